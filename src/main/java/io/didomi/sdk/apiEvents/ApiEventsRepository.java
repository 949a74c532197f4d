/*
 * Queues analytics events and posts them to the API's events endpoint on a background executor,
 * acting as both HTTP response listener and connectivity listener. A trigger call builds the event
 * through ApiEventsFactory and drops it when sampling rejects the user or a send is in flight.
 * Otherwise it appends the event to eventsArray and sets isSending. While offline, onFailure
 * clears the flag and the event stays queued; onBackOnline posts the whole queue as a JSON array.
 * A success response empties the queue. Most event types fire at most once per repository
 * instance, but consent-given events may repeat.
 */
package io.didomi.sdk.apiEvents;

import com.google.gson.Gson;

import io.didomi.sdk.ConsentRepository;
import io.didomi.sdk.ContextHelper;
import io.didomi.sdk.CountryHelper;
import io.didomi.sdk.DidomiExecutor;
import io.didomi.sdk.Log;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.remote.ConnectivityHelper;
import io.didomi.sdk.remote.ConnectivityListener;
import io.didomi.sdk.remote.HttpRequestHelper;
import io.didomi.sdk.remote.HttpResponseJSONListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class ApiEventsRepository implements HttpResponseJSONListener, ConnectivityListener {

    /**
     * Events not yet confirmed by a success response; emptied only in onSuccess, and handed out by
     * reference from getEventsArray.
     */
    private ArrayList<ApiEvent> eventsArray = new ArrayList<>();
    private ConnectivityHelper connectivityHelper;
    private ContextHelper contextHelper;
    private CountryHelper countryHelper;
    private HttpRequestHelper httpRequestHelper;
    private ConfigurationRepository configurationRepository;
    private ConsentRepository consentRepository;
    /**
     * True from queueing until onSuccess or onFailure. While true, shouldSkipEvent drops each new
     * event instead of queueing it.
     */
    private boolean isSending = false;
    private Gson gson;

    /**
     * Types already passed to requestToTriggerEvent, including those that sampling skipped, so a
     * skipped once-only event is never retried.
     */
    private Set<ApiEventType> triggeredEvents = new HashSet<>();

    public ApiEventsRepository(ContextHelper contextHelper, CountryHelper countryHelper, ConnectivityHelper connectivityHelper, HttpRequestHelper httpRequestHelper, ConfigurationRepository configurationRepository, ConsentRepository consentRepository) {
        this.contextHelper = contextHelper;
        this.countryHelper = countryHelper;
        this.connectivityHelper = connectivityHelper;
        this.httpRequestHelper = httpRequestHelper;
        this.configurationRepository = configurationRepository;
        this.consentRepository = consentRepository;

        // Registers this instance so that the connectivity helper calls onBackOnline on it.
        connectivityHelper.setDelegate(this);

        gson = new Gson();
    }

    private void requestToTriggerEvent(ApiEvent event) {
        if (shouldSkipEvent(event)) return;

        // The event is queued before any send, so a failed or offline send leaves it for the next
        // batch.
        eventsArray.add(event);
        isSending = true;

        if (!connectivityHelper.isConnected()) {
            // With no connection, onFailure with a null response only resets isSending; the event
            // waits in the queue for onBackOnline.
            onFailure(null);
        } else {
            // Use a background thread for HTTP requests
            DidomiExecutor.getInstance().execute(() -> triggerEvent(event));
        }
    }

    private void triggerEvent(ApiEvent event) {
        // When earlier events are still queued, the whole queue is posted as one array; otherwise
        // only this event is posted as a single JSON object. Either path schedules a further
        // executor task for the POST.
        if (eventsArray.size() > 1) {
            sendEvents();
        } else {
            sendEvent(event);
        }
    }

    private void sendEvents() {
        // Use a background thread for HTTP requests
        DidomiExecutor.getInstance().execute(() ->
                httpRequestHelper.doPostCall(
                        contextHelper.getAPIURL() + "events",
                        gson.toJson(eventsArray),
                        ApiEventsRepository.this
                )
        );
    }

    /**
     * Samples users by their id: the last two characters are parsed as hex and divided by 255, and
     * the event is sent when that rate is at most the threshold. For example, an id ending "33"
     * gives 51/255 = 0.2, which is sent at threshold 0.2 but not below it. Null or empty ids, ids
     * not 36 characters long, the all-zeros id, thresholds outside (0, 1] and non-hex endings all
     * return false.
     */
    public static boolean shouldEventBeSent(String uuid, double threshold) {
        try {
            if (uuid == null || uuid.length() == 0) return false;

            if (uuid.length() != 36) return false;

            if (uuid.equals("00000000-0000-0000-0000-000000000000")) return false;

            if (threshold <= 0 || threshold > 1) return false;

            String lastTwoSymbols = uuid.substring(uuid.length() - 2);

            int lastByteValue = hexToDec(lastTwoSymbols);

            double rate = lastByteValue / 255.0;

            if (rate > threshold) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private static int hexToDec(String hex) {
        // Throws NumberFormatException on non-hex input, which shouldEventBeSent catches.
        return Integer.parseInt(hex, 16);
    }

    /**
     * Does nothing when the queue is empty. Otherwise the batch counts as in flight until its
     * response, like a single event.
     */
    private void sendRemainingEvents() {
        if (eventsArray.size() == 0) return;
        isSending = true;
        sendEvents();
    }

    private void removeEvents() {
        if (eventsArray.size() > 0) {
            eventsArray.clear();
        }
    }

    public ArrayList<ApiEvent> getEventsArray() {
        return eventsArray;
    }

    public Set<ApiEventType> getTriggeredEvents() {
        return triggeredEvents;
    }

    public HttpRequestHelper getHttpRequestHelper() {
        return httpRequestHelper;
    }

    public void triggerPageViewEvent() {
        if (!triggeredEvents.contains(ApiEventType.PAGE_VIEW)) {
            ApiEvent event = ApiEventsFactory.create(ApiEventType.PAGE_VIEW, null, contextHelper, countryHelper, configurationRepository, consentRepository);
            requestToTriggerEvent(event);
            triggeredEvents.add(ApiEventType.PAGE_VIEW);
        }
    }

    public void triggerConsentAskedEvent(Set<String> purposeIds, Set<String> legIntPurposeIds, Set<String> vendorIds, Set<String> vendorLegIntIds, String position) {
        if (!triggeredEvents.contains(ApiEventType.CONSENT_ASKED)) {
            ApiEventParameters parameters = new ConsentAskedApiEventParameters(purposeIds, legIntPurposeIds, vendorIds, vendorLegIntIds, position);
            ApiEvent event = ApiEventsFactory.create(ApiEventType.CONSENT_ASKED, parameters, contextHelper, countryHelper, configurationRepository, consentRepository);
            requestToTriggerEvent(event);
            triggeredEvents.add(ApiEventType.CONSENT_ASKED);
        }
    }

    public void triggerConsentGivenEvent(
            Set<String> enabledPurposeIds,
            Set<String> disabledPurposeIds,
            Set<String> enabledLegitimatePurposeIds,
            Set<String> disabledLegitimatePurposeIds,
            Set<String> enabledVendorIds,
            Set<String> disabledVendorIds,
            Set<String> enabledLegIntVendorIds,
            Set<String> disabledLegIntVendorIds,
            Set<String> previousEnabledPurposeIds,
            Set<String> previousDisabledPurposeIds,
            Set<String> previousEnabledLegitimatePurposeIds,
            Set<String> previousDisabledLegitimatePurposeIds,
            Set<String> previousEnabledVendorIds,
            Set<String> previousDisabledVendorIds,
            Set<String> previousEnabledLegIntVendorIds,
            Set<String> previousDisabledLegIntVendorIds
    ) {
        // Not guarded by triggeredEvents, so a consent-given event is attempted on each call,
        // still subject to sampling and the in-flight check.
        ApiEventParameters parameters = new ConsentGivenApiEventParameters(enabledPurposeIds, disabledPurposeIds, enabledLegitimatePurposeIds, disabledLegitimatePurposeIds, enabledVendorIds, disabledVendorIds, enabledLegIntVendorIds, disabledLegIntVendorIds, previousEnabledPurposeIds, previousDisabledPurposeIds, previousEnabledLegitimatePurposeIds, previousDisabledLegitimatePurposeIds, previousEnabledVendorIds, previousDisabledVendorIds, previousEnabledLegIntVendorIds, previousDisabledLegIntVendorIds);
        ApiEvent event = ApiEventsFactory.create(ApiEventType.CONSENT_GIVEN, parameters, contextHelper, countryHelper, configurationRepository, consentRepository);
        requestToTriggerEvent(event);
    }

    public void triggerUIActionShownPurposesEvent() {
        if (!triggeredEvents.contains(ApiEventType.UI_ACTION_SHOWN_PURPOSES)) {
            ApiEvent event = ApiEventsFactory.create(ApiEventType.UI_ACTION_SHOWN_PURPOSES, null, contextHelper, countryHelper, configurationRepository, consentRepository);
            requestToTriggerEvent(event);
            triggeredEvents.add(ApiEventType.UI_ACTION_SHOWN_PURPOSES);
        }
    }

    public void triggerUIActionShownVendorsEvent() {
        if (!triggeredEvents.contains(ApiEventType.UI_ACTION_SHOWN_VENDORS)) {
            ApiEvent event = ApiEventsFactory.create(ApiEventType.UI_ACTION_SHOWN_VENDORS, null, contextHelper, countryHelper, configurationRepository, consentRepository);
            requestToTriggerEvent(event);
            triggeredEvents.add(ApiEventType.UI_ACTION_SHOWN_VENDORS);
        }
    }

    public void triggerUIActionPurposeChangedEvent() {
        if (!triggeredEvents.contains(ApiEventType.UI_ACTION_PURPOSE_CHANGED)) {
            ApiEvent event = ApiEventsFactory.create(ApiEventType.UI_ACTION_PURPOSE_CHANGED, null, contextHelper, countryHelper, configurationRepository, consentRepository);
            requestToTriggerEvent(event);
            triggeredEvents.add(ApiEventType.UI_ACTION_PURPOSE_CHANGED);
        }
    }

    public void triggerUIActionVendorChangedEvent() {
        if (!triggeredEvents.contains(ApiEventType.UI_ACTION_VENDOR_CHANGED)) {
            ApiEvent event = ApiEventsFactory.create(ApiEventType.UI_ACTION_VENDOR_CHANGED, null, contextHelper, countryHelper, configurationRepository, consentRepository);
            requestToTriggerEvent(event);
            triggeredEvents.add(ApiEventType.UI_ACTION_VENDOR_CHANGED);
        }
    }

    /**
     * Serializes only the given event, not the queue; a success response still empties the whole
     * queue through onSuccess.
     */
    public void sendEvent(ApiEvent event) {
        // Use a background thread for HTTP requests
        DidomiExecutor.getInstance().execute(() ->
                httpRequestHelper.doPostCall(
                        contextHelper.getAPIURL() + "events",
                        gson.toJson(event),
                        ApiEventsRepository.this
                )
        );
    }

    public boolean shouldSkipEvent(ApiEvent event) {
        try {
            // A null user or user id throws inside the try and counts as a skip.
            if (!ApiEventsRepository.shouldEventBeSent(event.getUser().getId(), event.getThresholdRate()) || isSending) {
                return true;
            }
        } catch (Exception e) {
            return true;
        }

        return false;
    }

    @Override
    public void onSuccess(JSONObject response) {
        isSending = false;
        Log.i("API events sent");
        // Success empties the whole queue.
        removeEvents();
    }

    @Override
    public void onFailure(JSONObject response) {
        // Queued events stay put; they are resent only when onBackOnline fires or a later trigger
        // posts them as a batch.
        isSending = false;
        Log.i("API events queued because previous sending failed");
    }

    @Override
    public void onBackOnline() {
        // Skipped while a send is in flight.
        if (!isSending) {
            sendRemainingEvents();
        }
    }

}
