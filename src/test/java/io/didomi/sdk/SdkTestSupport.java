package io.didomi.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import io.didomi.sdk.config.SDKConfiguration;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;

/**
 * Starts the SDK as a host app does: a fresh singleton, initialize with one of the host app's
 * configurations (src/test/assets), then the main looper run until the background work is done.
 */
public final class SdkTestSupport {
    public static final String API_KEY = "0123456789abcdef0123456789abcdef0123";

    private SdkTestSupport() {
    }

    /**
     * A new singleton, as after a restart of the app. Also clears the purpose id mappings that
     * SDKConfiguration keeps in statics (one configuration per process), as tests mix v1 and v2.
     */
    public static Didomi newDidomi() throws Exception {
        SDKConfiguration.iabPurposeIdsToDidomi.clear();
        SDKConfiguration.didomiPurposeIdsToIAB.clear();
        Field instance = Didomi.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return Didomi.getInstance();
    }

    public static Didomi start(String configuration) throws Exception {
        Didomi didomi = newDidomi();
        didomi.initialize(application(), API_KEY, configuration, null, null);
        awaitBackground();
        return didomi;
    }

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits for the SDK's executor to run all it was given, then delivers the posted events. */
    public static void awaitBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        DidomiExecutor.getInstance().execute(done::countDown);
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("the SDK's background work did not finish");
        }
        idleMain();
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background work that queues more of it (an API event's post, a scheduled download). */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            awaitBackground();
        }
    }

    /**
     * Takes the device offline, so API events stay queued (getApiEventsRepository().getEventsArray())
     * and no country is asked of the network.
     */
    public static void offline() {
        shadowOf((ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    public static Didomi startOffline(String configuration) throws Exception {
        offline();
        return start(configuration);
    }

    /** Gives CountryHelper a country, as if the device or the locations API had found it. */
    public static void setCountry(Didomi didomi, String code) throws Exception {
        Field countryCode = CountryHelper.class.getDeclaredField("countryCode");
        countryCode.setAccessible(true);
        countryCode.set(didomi.getCountryHelper(), code);
    }

    public static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(application());
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /** Records the class of every event the SDK delivers to the app's listeners. */
    public static List<Class<?>> recordEvents(Didomi didomi) {
        List<Class<?>> events = new ArrayList<>();
        didomi.addEventListener((DidomiEventListener) Proxy.newProxyInstance(
                DidomiEventListener.class.getClassLoader(), new Class<?>[]{DidomiEventListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    } else if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    events.add(args[0].getClass());
                    return null;
                }));
        return events;
    }

    /** A view of a shown dialog fragment (the SDK's screens are all dialogs). */
    public static <T extends View> T view(Fragment dialogFragment, int id) {
        return ((DialogFragment) dialogFragment).getDialog().findViewById(id);
    }

    public static String text(Fragment dialogFragment, int id) {
        return SdkTestSupport.<TextView>view(dialogFragment, id).getText().toString();
    }

    /** The view with the given id in the list row whose title view reads title. */
    public static View rowView(RecyclerView list, int titleId, String title, int id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(titleId)).getText().toString().equals(title)) {
                return row.findViewById(id);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Whether an image view shows an image: shown, with a drawable and a size. */
    public static boolean showsImage(ImageView image) {
        return image.isShown() && image.getDrawable() != null && image.getWidth() > 0 && image.getHeight() > 0;
    }

    /** Taps a view as a user does, then lets the main thread run what the tap posted. */
    public static void tap(View view) {
        if (!view.isShown() || !view.isEnabled()) {
            throw new AssertionError("a user cannot tap this hidden or disabled view: " + view);
        }
        view.performClick();
        idleMain();
    }
}
