/*
 * Keeps a set of event listeners and delivers each triggered event to them on the Android main
 * thread. triggerEvent snapshots the set, posts one task to the main looper, checks that the event
 * is one of the known types, then calls the matching listener method for each listener.
 * Initialization listeners unsubscribe themselves after the first ready or error event. Listeners
 * are added and removed through the public methods, and removal may also happen from inside a
 * delivery.
 */
package io.didomi.sdk.events;

import android.os.Handler;
import android.os.Looper;

import io.didomi.sdk.Log;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Observer class for the SDK which handles event listening and sending.
 */
public class EventsRepository {
    /**
     * A HashSet, so registering the same listener twice keeps one entry, and the order of delivery
     * across listeners is not defined.
     */
    private Set<DidomiEventListener> listeners = new HashSet<>();

    /**
     * Must list exactly the types the dispatch chain in triggerEvent handles; instanceof also
     * matches subclasses, so a subclass of a listed event counts as known.
     */
    private boolean isKnownEvent(Event event) {
        return event instanceof ConsentChangedEvent ||
                event instanceof HideNoticeEvent ||
                event instanceof ReadyEvent ||
                event instanceof ShowNoticeEvent ||
                event instanceof NoticeClickAgreeEvent ||
                event instanceof NoticeClickMoreInfoEvent ||
                event instanceof PreferencesClickAgreeToAllEvent ||
                event instanceof PreferencesClickDisagreeToAllEvent ||
                event instanceof PreferencesClickPurposeAgreeEvent ||
                event instanceof PreferencesClickPurposeDisagreeEvent ||
                event instanceof PreferencesClickViewVendorsEvent ||
                event instanceof PreferencesClickSaveChoicesEvent ||
                event instanceof PreferencesClickVendorAgreeEvent ||
                event instanceof PreferencesClickVendorDisagreeEvent ||
                event instanceof PreferencesClickVendorSaveChoicesEvent ||
                event instanceof ErrorEvent;
    }

    /**
     * Marks the events after which an InitializationEventListener is dropped.
     */
    private boolean isReadyOrErrorEvent(final Event event) {
        return event instanceof ReadyEvent || event instanceof ErrorEvent;
    }

    /**
     * Add a listener to be called each time an event occurs
     *
     * @param listener the listener to be called
     */
    public void addEventListener(DidomiEventListener listener) {
        // A listener already present is not added again, going by the set's equality.
        this.listeners.add(listener);
    }


    /**
     * Trigger a known event on the main thread. Unknown events are logged as errors.
     *
     * @param event the event to handle
     */
    public void triggerEvent(final Event event) {
        // Taken on the caller's thread when the event is triggered: listeners added before the
        // task runs miss this event, and removals inside the loop change only the real set, so the
        // iteration does not fail.
        final Set<DidomiEventListener> listenersCopy = new HashSet<>(this.listeners);
        // Posting makes delivery asynchronous: triggerEvent returns before any listener runs, and
        // events posted from one thread reach listeners in posting order.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isKnownEvent(event)) {
                    // Computed once before the loop, since it depends only on the event.
                    final boolean isReadyOrError = isReadyOrErrorEvent(event);
                    for (DidomiEventListener listener : listenersCopy) {
                        // The first matching branch wins, so an event that is an instance of two
                        // listed types reaches only the earlier method.
                        if (event instanceof ConsentChangedEvent) {
                            listener.consentChanged((ConsentChangedEvent) event);
                        } else if (event instanceof HideNoticeEvent) {
                            listener.hideNotice((HideNoticeEvent) event);
                        } else if (event instanceof ReadyEvent) {
                            listener.ready((ReadyEvent) event);
                        } else if (event instanceof ShowNoticeEvent) {
                            listener.showNotice((ShowNoticeEvent) event);
                        } else if (event instanceof NoticeClickAgreeEvent) {
                            listener.noticeClickAgree((NoticeClickAgreeEvent) event);
                        } else if (event instanceof NoticeClickMoreInfoEvent) {
                            listener.noticeClickMoreInfo((NoticeClickMoreInfoEvent) event);
                        } else if (event instanceof PreferencesClickAgreeToAllEvent) {
                            listener.preferencesClickAgreeToAll((PreferencesClickAgreeToAllEvent) event);
                        } else if (event instanceof PreferencesClickDisagreeToAllEvent) {
                            listener.preferencesClickDisagreeToAll((PreferencesClickDisagreeToAllEvent) event);
                        } else if (event instanceof PreferencesClickPurposeAgreeEvent) {
                            listener.preferencesClickPurposeAgree((PreferencesClickPurposeAgreeEvent) event);
                        } else if (event instanceof PreferencesClickPurposeDisagreeEvent) {
                            listener.preferencesClickPurposeDisagree((PreferencesClickPurposeDisagreeEvent) event);
                        } else if (event instanceof PreferencesClickViewVendorsEvent) {
                            listener.preferencesClickViewVendors((PreferencesClickViewVendorsEvent) event);
                        } else if (event instanceof PreferencesClickSaveChoicesEvent) {
                            listener.preferencesClickSaveChoices((PreferencesClickSaveChoicesEvent) event);
                        } else if (event instanceof PreferencesClickVendorAgreeEvent) {
                            listener.preferencesClickVendorAgree((PreferencesClickVendorAgreeEvent) event);
                        } else if (event instanceof PreferencesClickVendorDisagreeEvent) {
                            listener.preferencesClickVendorDisagree((PreferencesClickVendorDisagreeEvent) event);
                        } else if (event instanceof PreferencesClickVendorSaveChoicesEvent) {
                            listener.preferencesClickVendorSaveChoices((PreferencesClickVendorSaveChoicesEvent) event);
                        } else if (event instanceof ErrorEvent) {
                            listener.error((ErrorEvent) event);
                        }
                        // If the listener is initialization-oriented, we remove it when we notify
                        // of an initialization event
                        if (isReadyOrError && listener instanceof InitializationEventListener) {
                            removeEventListener(listener);
                        }
                    }
                } else {
                    // No listener is called for such an event.
                    Log.e("Unable to trigger event of unknown type " + event.getClass().getName());
                }
            }
        });
    }

    /**
     * Remove a listener so that it is no longer called
     *
     * @param listener the listener to remove
     */
    public void removeEventListener(DidomiEventListener listener) {
        // Removing a listener that is not registered has no effect.
        this.listeners.remove(listener);
    }

}
