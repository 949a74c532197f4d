package io.didomi.sdk;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;

import io.didomi.sdk.TCF.TCFFactory;
import io.didomi.sdk.TCF.TCFRepository;
import io.didomi.sdk.apiEvents.ApiEventsRepository;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.ErrorEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.EventsRepository;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.InitializationEventListener;
import io.didomi.sdk.events.ReadyEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.functionalinterfaces.DidomiCallable;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;
import io.didomi.sdk.receivers.LanguageReceiver;
import io.didomi.sdk.remote.ConnectivityHelper;
import io.didomi.sdk.remote.ConnectivityHelperFactory;
import io.didomi.sdk.remote.HttpRequestHelper;
import io.didomi.sdk.remote.HttpRequestHelperFactory;
import io.didomi.sdk.remote.RemoteFilesHelper;
import io.didomi.sdk.remote.WebViewHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Didomi implements PurposesFragment.OnPurposesDismissedListener {
    private static final Object lock = new Object();
    private static volatile Didomi instance = null;
    public final static String VIEW_PURPOSES = "purposes";
    public final static String VIEW_VENDORS = "vendors";

    private BroadcastReceiver languageReceiver = null;
    private ConsentRepository consentRepository;
    private ContextHelper contextHelper;
    private ConfigurationRepository configurationRepository;
    private CountryHelper countryHelper;
    private EventsRepository eventsRepository;
    private VendorRepository vendorRepository;
    private ApiEventsRepository apiEventsRepository;
    private RemoteFilesHelper remoteFilesHelper;
    private HttpRequestHelperFactory httpRequestHelperFactory = new HttpRequestHelperFactory();
    private ConnectivityHelperFactory connectivityHelperFactory = new ConnectivityHelperFactory();
    private HttpRequestHelper httpRequestHelper;
    private ConnectivityHelper connectivityHelper;
    private WebViewHelper webViewHelper;
    private LanguagesHelper languagesHelper;
    private AppCompatDialogFragment noticeFragment;
    private AppCompatDialogFragment preferencesFragment;
    private Integer logoResourceId;
    private TCFRepository tcfRepository;

    /**
     * Internal flag indicating SDK is ready
     */
    private boolean ready = false;

    /**
     * Internal flag indicating an error occurred during SDK initialization
     */
    private boolean error = false;

    /**
     * Internal flag to avoid initialization more than once
     */
    private boolean initialized = false;

    /**
     * Only the events repository and the context helper exist before initialize. That lets
     * listeners be added and setUserAgent be called early. Every other field stays null until the
     * background initialization sets it.
     */
    private Didomi() {
        eventsRepository = new EventsRepository();
        contextHelper = new ContextHelper();
    }

    /**
     * Get the singleton instance of this class
     * Note: at this stage, the SDK may not be ready (``isReady()`` will return ``false``)
     * It is recommended to call ``onReady()`` if you need to access data from the SDK
     */
    public static Didomi getInstance() {
        // The outer check avoids taking the lock on every call. The inner check stops two threads
        // that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new Didomi();
            }
        }
        return instance;
    }

    /**
     * The receiver is created once, and later calls return it regardless of the context passed.
     */
    private BroadcastReceiver getLanguageReceiver(Context context) {
        if (languageReceiver == null) {
            languageReceiver = new LanguageReceiver(context);
        }

        return languageReceiver;
    }

    /**
     * This must run after connectivityHelper and httpRequestHelper are created in initialize. The
     * connectivity helper is registered on the application context for connectivity broadcasts and
     * then given the API events repository as its delegate.
     */
    private void initializeApiEvents(Application application, ConfigurationRepository configurationRepository, ContextHelper contextHelper, CountryHelper countryHelper, ConsentRepository consentRepository) {
        application.getApplicationContext().registerReceiver(
                connectivityHelper,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        apiEventsRepository = new ApiEventsRepository(
                contextHelper,
                countryHelper,
                connectivityHelper,
                httpRequestHelper,
                configurationRepository,
                consentRepository);

        connectivityHelper.setDelegate(apiEventsRepository);
    }

    /**
     * One error is logged per essential purpose ID found in either set. The sets are merged first,
     * so an ID listed as both enabled and disabled is logged once. Empty sets log nothing.
     */
    private void logEssentialPurposeErrors(final Set<String> enabledPurposeIds, final Set<String> disabledPurposeIds) {
        final Set<String> enabledEssentialPurposeIds = new HashSet<>();
        final Set<String> disabledEssentialPurposeIds = new HashSet<>();
        final Set<String> allEssentialPurposeIds = new HashSet<>();

        for (String purposeId : enabledPurposeIds) {
            if (consentRepository.isEssentialPurpose(purposeId)) {
                enabledEssentialPurposeIds.add(purposeId);
            }
        }

        for (String purposeId : disabledPurposeIds) {
            if (consentRepository.isEssentialPurpose(purposeId)) {
                disabledEssentialPurposeIds.add(purposeId);
            }
        }

        for (String purposeId : enabledEssentialPurposeIds) {
            allEssentialPurposeIds.add(purposeId);
        }

        for (String purposeId : disabledEssentialPurposeIds) {
            allEssentialPurposeIds.add(purposeId);
        }

        for (String purposeId : allEssentialPurposeIds) {
            Log.e("Cannot set consent status for essential purpose " + purposeId);
        }
    }

    /**
     * Sets minimum SDK log level
     *
     * @param logLevel Level corresponding to a class constant in {@link Log}
     */
    public void setLogLevel(int logLevel) {
        Log.setLevel(logLevel);
    }

    /**
     * Get the logo local image resource ID
     */
    public Integer getLogoResourceId() {
        // This is null until initialization resolves the logo, and that happens after the ready
        // event.
        return logoResourceId;
    }

    /**
     * Get the events repository
     */
    public EventsRepository getEventsRepository() throws DidomiNotReadyException {
        ensureReady();
        return eventsRepository;
    }

    /**
     * Gets the vendors repository (does not check that the SDK is ready)
     */
    VendorRepository getVendorRepository() {
        return vendorRepository;
    }

    /**
     * Initialize the SDK asynchronously (see {@link #onReady(DidomiCallable)}}
     *
     * @param application                 Application
     * @param apiKey                      API key
     * @param localConfigurationPath      Optional local configuration path
     * @param providerId                  Optional provider ID
     * @param remoteConfigurationURL      Optional remote configuration
     * @param disableDidomiRemoteConfig   Disables Didomi remote configurations
     * @param languageCode                Language code for translations (optional)
     */
    public void initialize(final Application application,
                           String apiKey,
                           @Nullable String localConfigurationPath,
                           @Nullable String remoteConfigurationURL,
                           @Nullable String providerId,
                           Boolean disableDidomiRemoteConfig,
                           String languageCode
    ) throws Exception {
        // There is no notice ID.
        initialize(application, apiKey, localConfigurationPath, remoteConfigurationURL, providerId, disableDidomiRemoteConfig, languageCode, null);
    }

    /**
     * Initialize the SDK asynchronously (see {@link #onReady(DidomiCallable)}}
     *
     * @param application                 Application
     * @param apiKey                      API key
     * @param localConfigurationPath      Optional local configuration path
     * @param providerId                  Optional provider ID
     * @param remoteConfigurationURL      Optional remote configuration
     * @param disableDidomiRemoteConfig   Disables Didomi remote configurations
     * @param languageCode                Language code for translations (optional)
     * @param noticeId                    Optional notice ID
     */
    public void initialize(final Application application,
                           String apiKey,
                           @Nullable String localConfigurationPath,
                           @Nullable String remoteConfigurationURL,
                           @Nullable String providerId,
                           Boolean disableDidomiRemoteConfig,
                           String languageCode,
                           String noticeId
    ) throws Exception {

        // The flag is set before the key check and before the background work. A call that throws
        // for a bad key, or that fails on the executor, still counts, and every later call returns
        // here.
        if (isInitialized()) {
            Log.w("Not initializing the SDK as it has already been initialized. The initialize() " +
                    "function should not be called more than once.");
            return;
        }
        initialized = true;

        // Only the length is checked: exactly 36 characters, not the format. A null or
        // wrong-length key throws on the calling thread before any background work starts.
        if (apiKey == null || apiKey.length() != 36) {
            throw new Exception("Invalid Didomi API key");
        }

        // Everything below runs on DidomiExecutor, and initialize returns before the SDK is ready.
        // Failures in here are reported through isError() and ErrorEvent, never thrown to the
        // caller.
        DidomiExecutor.getInstance().execute(() -> {
            try {
                Log.i("Initialization started.");
                final Context context = application.getApplicationContext();
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);

                // Create the language broadcast receiver and register it for device locale changes
                context.registerReceiver(getLanguageReceiver(context), new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

                // Instantiate the web view helper
                webViewHelper = new WebViewHelper();

                // Instantiate the connectivity helper
                connectivityHelper = connectivityHelperFactory.createConnectivityHelper(context);

                // Initialize Didomi context helper.
                contextHelper.initialize(context, sharedPreferences);

                // Instantiate the HTTP request helper
                httpRequestHelper = httpRequestHelperFactory.createHttpRequestHelper(contextHelper);

                // Instantiate the remote files helper
                remoteFilesHelper = new RemoteFilesHelper(
                        PreferenceManager.getDefaultSharedPreferences(application),
                        application.getAssets(),
                        application.getFilesDir().getAbsolutePath(),
                        connectivityHelper,
                        httpRequestHelper);

                // Instantiate the configuration repository and synchronously load configurations
                configurationRepository = new ConfigurationRepository(
                        remoteFilesHelper,
                        contextHelper,
                        apiKey,
                        localConfigurationPath,
                        remoteConfigurationURL,
                        providerId,
                        disableDidomiRemoteConfig,
                        noticeId
                );

                // Loading is synchronous and must finish before the helpers below are built, since
                // languages, TCF, country, vendor and consent objects all read the loaded
                // configuration.
                configurationRepository.load(application);

                // Instantiate the languages helper
                languagesHelper = new LanguagesHelper(configurationRepository);

                // Instantiate the TCF Repository
                tcfRepository = TCFFactory.make(configurationRepository.getAppConfiguration());
                tcfRepository.setCMPPresent(sharedPreferences);

                // Instantiate the country helper
                countryHelper = new CountryHelper(configurationRepository, context, connectivityHelper,
                        httpRequestHelper);

                // Instantiate the vendor repository and consent repository
                vendorRepository = new VendorRepository(configurationRepository, languagesHelper);
                // The consent repository is built last, because it takes the vendor repository,
                // the TCF repository and the languages helper, which must already exist.
                consentRepository = new ConsentRepository(
                        sharedPreferences,
                        vendorRepository,
                        configurationRepository,
                        contextHelper,
                        tcfRepository,
                        languagesHelper
                );

                // Instantiate the API events repository
                initializeApiEvents(application, configurationRepository, contextHelper, countryHelper, consentRepository);

                // Set SDK flags
                ready = true;
                Log.i("SDK is ready.");

                // This must come after ready is set, because isConsentRequired calls ensureReady
                // and would throw DidomiNotReadyException inside the initializer. The ready event
                // is also fired only after the flag is set, so listeners that call the getters
                // from that event succeed.
                tcfRepository.setSubjectToGDPR(sharedPreferences, isConsentRequired());

                // Broadcast SDK ready event
                eventsRepository.triggerEvent(new ReadyEvent());

                // Trigger page view event
                apiEventsRepository.triggerPageViewEvent();

                // The logo is resolved only after ReadyEvent and the page view event. onReady
                // callbacks that run on that event can still see getLogoResourceId() return null.
                String logoUrl = configurationRepository.getAppConfiguration().getApp().getLogoUrl();
                logoResourceId = contextHelper.getImageResourceId(application.getApplicationContext(), logoUrl);

                // A language is applied only when the code is non-null and exactly two characters
                // long. Otherwise the configured language is kept without any log. A two-letter
                // code that is not enabled is logged, not thrown.
                if (languageCode != null && !languageCode.equals("") && languageCode.length() == 2) {
                    if (languagesHelper.checkIfLanguageIsEnabledAndAvailable(languageCode)) {
                        updateSelectedLanguage(languageCode);
                    } else {
                        Log.e("Language " + languageCode + " is not enabled or available");
                    }
                }

            } catch (Exception ex) {
                // An exception thrown after ready was set, for example while resolving the logo or
                // the language, is only logged. error stays false and no ErrorEvent fires, because
                // ready listeners have already run. Before that point the SDK stays not ready and
                // onError callbacks are triggered.
                Log.e("Unable to initialize the SDK", ex);
                if (!ready) {
                    error = true;
                    eventsRepository.triggerEvent(new ErrorEvent(ex.getMessage()));
                }
            }
        });
    }

    /**
     * Initialize the SDK asynchronously (see {@link #onReady(DidomiCallable)}}
     *
     * @param application                 Application
     * @param apiKey                      API key
     * @param localConfigurationPath      Optional local configuration path
     * @param providerId                  Optional provider ID
     * @param remoteConfigurationURL      Optional remote configuration
     * @param disableDidomiRemoteConfig   Disables Didomi remote configurations
     */
    public void initialize(final Application application,
                           String apiKey,
                           @Nullable String localConfigurationPath,
                           @Nullable String remoteConfigurationURL,
                           @Nullable String providerId,
                           Boolean disableDidomiRemoteConfig) throws Exception {
        // There is no language code and no notice ID.
        initialize(application, apiKey, localConfigurationPath, remoteConfigurationURL, providerId, disableDidomiRemoteConfig, null);
    }

    /**
     * Initialize the SDK asynchronously (see {@link #onReady(DidomiCallable)}}
     *
     * @param application                 Application
     * @param apiKey                      API key
     * @param localConfigurationPath      Optional local configuration path
     * @param providerId                  Optional provider ID
     * @param remoteConfigurationURL      Optional remote configuration
     */
    public void initialize(final Application application,
                           String apiKey,
                           @Nullable String localConfigurationPath,
                           @Nullable String remoteConfigurationURL,
                           @Nullable String providerId
    ) throws Exception {
        // This overload defaults disableDidomiRemoteConfig to true and passes no language or
        // notice ID.
        initialize(application, apiKey, localConfigurationPath, remoteConfigurationURL, providerId, true, null);
    }

    /**
     * Gets the languages helper
     */
    public LanguagesHelper getLanguagesHelper() throws DidomiNotReadyException {
        ensureReady();
        return languagesHelper;
    }

    /**
     * Checks if consent is required from the user
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public boolean isConsentRequired() throws DidomiNotReadyException {
        ensureReady();
        // Consent is required when any of these holds: the country is a GDPR country, GDPR applies
        // globally, or the country code is null and GDPR applies when the country is unknown.
        // Example: code null, global false, unknown true gives true. Code "US" (not a GDPR
        // country), global false, unknown true gives false.
        return getCountryHelper().isGDPRCountry() ||
                getConfigurationRepository().getAppConfiguration().getApp().getGdprAppliesGlobally() ||
                ((getCountryHelper().getCode() == null) && getConfigurationRepository().getAppConfiguration().getApp().getGdprAppliesWhenUnknown());
    }

    /**
     * Checks if user consent status is partial
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public boolean isUserConsentStatusPartial() throws DidomiNotReadyException {
        ensureReady();
        // When consent is not required the status is never partial, so showNotice never displays
        // the notice.
        if (!isConsentRequired()) {
            return false;
        }
        // With no required vendors there is nothing to collect, and the status is not partial even
        // if purposes are configured.
        if (vendorRepository.getAllRequiredVendors().size() == 0) {
            return false;
        }
        return !consentRepository.hasAllConsentStatus(
                vendorRepository.getRequiredPurposesConsent(),
                vendorRepository.getRequiredVendorsConsent()
        );
    }

    /**
     * Checks if user legitimate interest status is partial
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public boolean isUserLegitimateInterestStatusPartial() throws DidomiNotReadyException {
        ensureReady();
        if (!isConsentRequired()) {
            return false;
        }
        if (vendorRepository.getRequiredVendorsLegInt().size() == 0) {
            return false;
        }

        // Legitimate interest is tracked only with v2 configuration; under v1 this status is never
        // partial.
        if (!configurationRepository.shouldUseV2()) return false;

        return !consentRepository.hasAllLegitimateInterestStatus(
                vendorRepository.getRequiredPurposesLegInt(),
                vendorRepository.getRequiredVendorsLegInt()
        );
    }

    /**
     * Checks if user status is partial
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public boolean isUserStatusPartial() throws DidomiNotReadyException {
        return isUserConsentStatusPartial() || isUserLegitimateInterestStatusPartial();
    }

    /**
     * Get the user consent status for the given vendor
     *
     * @param vendorId Vendor ID
     * @return TRUE if the user gave consent, FALSE if not, NULL if the user did not express a
     * choice
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    @Nullable
    public Boolean getUserConsentStatusForVendor(final String vendorId) throws DidomiNotReadyException {
        ensureReady();
        // When consent is not required this returns true whatever was stored, so callers cannot
        // tell a stored choice from none. The trailing null return is reached only if the status
        // matches no listed case.
        if (!isConsentRequired()) {
            return true;
        }

        switch (consentRepository.getVendorConsentStatus(vendorId)) {
            case ENABLED:
                return true;
            case DISABLED:
                return false;
            case UNKNOWN:
                return null;
        }

        return null;
    }

    /**
     * Get the user consent status for the given purpose
     *
     * @param purposeId Purpose ID
     * @return TRUE if the user gave consent, FALSE if not, NULL if the user did not express a
     * choice
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    @Nullable
    public Boolean getUserConsentStatusForPurpose(final String purposeId) throws DidomiNotReadyException {
        // As with vendors, this is true when consent is not required. A stored status is returned
        // as true, false or null only when consent is required.
        ensureReady();
        if (!isConsentRequired()) {
            return true;
        }
        switch (consentRepository.getPurposeConsentStatus(purposeId)) {
            case ENABLED:
                return true;
            case DISABLED:
                return false;
            case UNKNOWN:
                return null;
        }

        return null;
    }

    /**
     * Get the user consent status for the vendor and the required purposes
     *
     * @param vendorId Vendor ID
     * @return TRUE if the user gave consent to the vendor and every purpose, FALSE if the user did
     * not give consent to the vendor, or any of its purposes, NULL if the user did not express a
     * choice
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public Boolean getUserConsentStatusForVendorAndRequiredPurposes(final String vendorId) throws DidomiNotReadyException {
        ensureReady();

        // Returns true when consent is not required. Otherwise the combined status of the vendor
        // and its required purposes is returned as true, false or null.
        if (!isConsentRequired()) {
            return true;
        }

        switch (consentRepository.getVendorAndRequiredPurposesConsentStatus(vendorId)) {
            case ENABLED:
                return true;
            case DISABLED:
                return false;
            case UNKNOWN:
                return null;
        }

        return null;
    }

    /**
     * Set user consents for all purposes
     *
     * @return TRUE if the user consents changed, FALSE if not
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public boolean setUserAgreeToAll() throws DidomiNotReadyException {
        ensureReady();

        // Under v2 the consent and legitimate interest sets are enabled separately. Under v1 all
        // required purposes and vendors are enabled, and the legitimate interest sets stay empty.
        final Set<Purpose> enabledPurposes = configurationRepository.shouldUseV2() ? vendorRepository.getRequiredPurposesConsent() : vendorRepository.getRequiredPurposes();
        final Set<Purpose> disabledPurposes = new HashSet<>();
        final Set<Purpose> enabledLegitimatePurposes = configurationRepository.shouldUseV2() ? vendorRepository.getRequiredPurposesLegInt() : new HashSet<>();
        final Set<Purpose> disabledLegitimatePurposes = new HashSet<>();
        final Set<Vendor> enabledVendors = configurationRepository.shouldUseV2() ? vendorRepository.getRequiredVendorsConsent() : vendorRepository.getAllRequiredVendors();
        final Set<Vendor> disabledVendors = new HashSet<>();
        final Set<Vendor> enabledLegitimateVendors = configurationRepository.shouldUseV2() ? vendorRepository.getRequiredVendorsLegInt() : new HashSet<>();
        final Set<Vendor> disabledLegitimateVendors = new HashSet<>();

        // Set the user consent status according to the above arrays
        return setUserConsentStatusFromObjects(
                enabledPurposes,
                disabledPurposes,
                enabledLegitimatePurposes,
                disabledLegitimatePurposes,
                enabledVendors,
                disabledVendors,
                enabledLegitimateVendors,
                disabledLegitimateVendors);
    }

    /**
     * Set user consents to disagree all purposes
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public boolean setUserDisagreeToAll() throws DidomiNotReadyException {
        ensureReady();

        // Gather all enabled/disabled purposes (legitimate/not legitimate)
        final Set<Purpose> enabledPurposes = new HashSet<>();
        // Under v1 all required purposes and vendors are disabled, and the legitimate interest
        // sets stay empty.
        final Set<Purpose> disabledPurposes = configurationRepository.shouldUseV2() ? vendorRepository.getRequiredPurposesConsent() : vendorRepository.getRequiredPurposes();
        final Set<Purpose> enabledLegitimatePurposes = new HashSet<>();
        final Set<Purpose> disabledLegitimatePurposes = configurationRepository.shouldUseV2() ? vendorRepository.getRequiredPurposesLegInt() : new HashSet<>();

        // Gather all enabled/disabled vendors (legitimate/not legitimate)
        final Set<Vendor> enabledVendors = new HashSet<>();
        final Set<Vendor> disabledVendors = configurationRepository.shouldUseV2() ? vendorRepository.getRequiredVendorsConsent() : vendorRepository.getAllRequiredVendors();
        final Set<Vendor> enabledLegitimateVendors = new HashSet<>();
        final Set<Vendor> disabledLegitimateVendors = configurationRepository.shouldUseV2() ? vendorRepository.getRequiredVendorsLegInt() : new HashSet<>();

        // Set the user consent status according to the above arrays
        return setUserConsentStatusFromObjects(
                enabledPurposes,
                disabledPurposes,
                enabledLegitimatePurposes,
                disabledLegitimatePurposes,
                enabledVendors,
                disabledVendors,
                enabledLegitimateVendors,
                disabledLegitimateVendors);
    }

    /**
     * Set the user consent status using IDs
     *
     * @param enabledPurposeIds            IDs of enabled purposes
     * @param disabledPurposeIds           IDs of disabled purposes
     * @param enabledLegitimatePurposeIds  IDs of enabled legitimate interest purposes
     * @param disabledLegitimatePurposeIds IDs of disabled legitimate interest purposes
     * @param enabledVendorIds             IDs of enabled vendors
     * @param disabledVendorIds            IDs of disabled vendors
     * @param enabledVendorLegitimateIds   IDs of enabled legitimate interest vendors
     * @param disabledVendorLegitimateIds  IDs of disabled legitimate interest vendors
     * @return True if the consent status has changed, false otherwise
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public boolean setUserConsentStatus(final Set<String> enabledPurposeIds, final Set<String> disabledPurposeIds, final Set<String> enabledLegitimatePurposeIds, final Set<String> disabledLegitimatePurposeIds, final Set<String> enabledVendorIds, final Set<String> disabledVendorIds, final Set<String> enabledVendorLegitimateIds, final Set<String> disabledVendorLegitimateIds) throws DidomiNotReadyException {
        ensureReady();

        // Essential purpose IDs are only logged here. They are still passed on to the conversion
        // and the update below.
        logEssentialPurposeErrors(enabledPurposeIds, disabledPurposeIds);

        // Convert API objects to consent objects
        final Set<Purpose> enabledPurposes = vendorRepository.getPurposesByID(enabledPurposeIds);
        final Set<Purpose> disabledPurposes = vendorRepository.getPurposesByID(disabledPurposeIds);
        final Set<Purpose> enabledLegitimatePurposes = vendorRepository.getPurposesByID(enabledLegitimatePurposeIds);
        final Set<Purpose> disabledLegitimatePurposes = vendorRepository.getPurposesByID(disabledLegitimatePurposeIds);
        final Set<Vendor> enabledVendors = vendorRepository.getVendorsByID(enabledVendorIds);
        final Set<Vendor> disabledVendors = vendorRepository.getVendorsByID(disabledVendorIds);
        final Set<Vendor> enabledVendorLegitimate = vendorRepository.getVendorsByID(enabledVendorLegitimateIds);
        final Set<Vendor> disabledVendorLegitimate = vendorRepository.getVendorsByID(disabledVendorLegitimateIds);

        // Set the user consent status according to the above arrays
        return setUserConsentStatusFromObjects(
                enabledPurposes,
                disabledPurposes,
                enabledLegitimatePurposes,
                disabledLegitimatePurposes,
                enabledVendors,
                disabledVendors,
                enabledVendorLegitimate,
                disabledVendorLegitimate);
    }

    /**
     * Set the user consent status using consent objects (advanced use)
     *
     * @param enabledPurposes            Enabled purposes
     * @param disabledPurposes           Disabled purposes
     * @param enabledLegitimatePurposes  Enabled legitimate purposes
     * @param disabledLegitimatePurposes Disabled legitimate purposes
     * @param enabledVendors             Enabled vendors
     * @param disabledVendors            Disabled vendors
     * @param enabledVendorsLegitimate   Enabled legitimate vendors
     * @param disabledVendorsLegitimate  Disabled legitimate vendors
     * @return True if the consent status has changed, false otherwise
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public boolean setUserConsentStatusFromObjects(
            final Set<Purpose> enabledPurposes,
            final Set<Purpose> disabledPurposes,
            final Set<Purpose> enabledLegitimatePurposes,
            final Set<Purpose> disabledLegitimatePurposes,
            final Set<Vendor> enabledVendors, final Set<Vendor> disabledVendors,
            final Set<Vendor> enabledVendorsLegitimate,
            final Set<Vendor> disabledVendorsLegitimate) throws DidomiNotReadyException {
        ensureReady();

        // The previous IDs must be read before consentRepository.setUserConsentStatus runs, since
        // that call updates the token. The API event below needs both the old state and the new
        // one, so moving these reads after the update would make both sides match.
        final Set<String> previouslyEnabledPurposeIds = consentRepository.getConsentToken().getEnabledPurposeIds();
        final Set<String> previouslyDisabledPurposeIds = consentRepository.getConsentToken().getDisabledPurposeIds();
        final Set<String> previouslyEnabledLegitimatePurposeIds = consentRepository.getConsentToken().getEnabledLegitimatePurposeIds();
        final Set<String> previouslyDisabledLegitimatePurposeIds = consentRepository.getConsentToken().getDisabledLegitimatePurposeIds();
        final Set<String> previouslyEnabledVendorIds = consentRepository.getConsentToken().getEnabledVendorIds();
        final Set<String> previouslyDisabledVendorIds = consentRepository.getConsentToken().getDisabledVendorIds();
        final Set<String> previouslyEnabledVendorLegitimateIds = consentRepository.getConsentToken().getEnabledLegIntVendorIds();
        final Set<String> previouslyDisabledVendorLegitimateIds = consentRepository.getConsentToken().getDisabledLegIntVendorIds();

        // Set the user consent status according to the above arrays
        boolean consentChanged = consentRepository.setUserConsentStatus(
                enabledPurposes,
                disabledPurposes,
                enabledLegitimatePurposes,
                disabledLegitimatePurposes,
                enabledVendors,
                disabledVendors,
                enabledVendorsLegitimate,
                disabledVendorsLegitimate);

        // Events are sent only on a real change. Calling again with the same choices triggers
        // neither ConsentChangedEvent nor the API event.
        if (consentChanged) {
            // Notify of the consent change
            eventsRepository.triggerEvent(new ConsentChangedEvent());

            // Essential purposes are stripped only from the consent purpose sets sent to the API.
            // The legitimate interest and vendor sets are sent as given.
            final Set<Purpose> enabledPurposesWithoutEssential = consentRepository.removeEssentialPurposes(enabledPurposes);
            final Set<Purpose> disabledPurposesWithoutEssential = consentRepository.removeEssentialPurposes(disabledPurposes);

            // Send user_consent event to the API
            apiEventsRepository.triggerConsentGivenEvent(
                    Purpose.getIds(enabledPurposesWithoutEssential),
                    Purpose.getIds(disabledPurposesWithoutEssential),
                    Purpose.getIds(enabledLegitimatePurposes),
                    Purpose.getIds(disabledLegitimatePurposes),
                    Vendor.getIds(enabledVendors),
                    Vendor.getIds(disabledVendors),
                    Vendor.getIds(enabledVendorsLegitimate),
                    Vendor.getIds(disabledVendorsLegitimate),
                    previouslyEnabledPurposeIds,
                    previouslyDisabledPurposeIds,
                    previouslyEnabledLegitimatePurposeIds,
                    previouslyDisabledLegitimatePurposeIds,
                    previouslyEnabledVendorIds,
                    previouslyDisabledVendorIds,
                    previouslyEnabledVendorLegitimateIds,
                    previouslyDisabledVendorLegitimateIds
            );
        }

        return consentChanged;
    }

    /**
     * Get the configuration repository
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public ConfigurationRepository getConfigurationRepository() throws DidomiNotReadyException {
        ensureReady();
        return configurationRepository;
    }

    /**
     * Get the consent repository
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public ConsentRepository getConsentRepository() throws DidomiNotReadyException {
        ensureReady();
        return consentRepository;
    }

    /**
     * Get the country helper
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public CountryHelper getCountryHelper() throws DidomiNotReadyException {
        ensureReady();
        return countryHelper;
    }

    /**
     * Get the context helper
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public ContextHelper getContextHelper() throws DidomiNotReadyException {
        ensureReady();
        return contextHelper;
    }

    /**
     * Get the API event helper
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public ApiEventsRepository getApiEventsRepository() throws DidomiNotReadyException {
        ensureReady();
        return apiEventsRepository;
    }

    /**
     * Add an event listener
     *
     * @param listener Event listener
     */
    public void addEventListener(EventListener listener) {
        eventsRepository.addEventListener(listener);
    }

    /**
     * Add an event listener
     *
     * @param listener Event listener
     */
    public void addEventListener(DidomiEventListener listener) {
        eventsRepository.addEventListener(listener);
    }

    /**
     * Remove an event listener
     *
     * @param listener Event listener
     */
    public void removeEventListener(DidomiEventListener listener) {
        eventsRepository.removeEventListener(listener);
    }

    /**
     * Register the Didomi SDK with the activity so that the notice is shown, if needed, each time
     * the activity resumes. Should be called from the main thread.
     *
     * @param activity Activity extending AppCompatActivity
     */
    public void setupUI(AppCompatActivity activity) {
        if (activity == null) {
            Log.w("Activity passed to setupUI is null");
            return;
        }

        // Off the main thread this only logs. The observer is still registered.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.e("IMPORTANT: you are calling the setupUI method from a thread other than the " +
                    "main thread. This method must be called from the main thread to prevent " +
                    "unexpected issues.");
        }

        // The observer runs on every ON_RESUME of this activity. Each call to setupUI adds another
        // observer. onReady defers the notice until initialization has finished, and exceptions
        // from showNotice are printed, not propagated.
        activity.getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            public void onResume() {
                try {
                    onReady(() -> Didomi.this.showNotice(activity));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Forces display of the notice irrespective of user's choice
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public void forceShowNotice(AppCompatActivity activity) throws DidomiNotReadyException {
        ensureReady();

        if (activity == null) {
            Log.w("Activity passed to forceShowNotice is null");
            return;
        }

        if (activity.getSupportFragmentManager() == null) {
            Log.w("Fragment manager from activity passed to showNotice is null");
            return;
        }

        // ShowNoticeEvent and the consent asked event below are sent on every call, even when the
        // notice is disabled or already shown.
        eventsRepository.triggerEvent(new ShowNoticeEvent());

        // A new notice fragment is created only when the notice is enabled and none is tracked, so
        // repeated calls do not stack notices. "bottom" selects the bottom fragment; any other
        // position selects the popup.
        if (configurationRepository.getAppConfiguration().getNotice().isEnabled() && noticeFragment == null) {
            if (configurationRepository.getAppConfiguration().getNotice().getPosition().equals("bottom")) {
                noticeFragment = ConsentNoticeBottomFragment.show(activity.getSupportFragmentManager());
            } else {
                noticeFragment = ConsentNoticePopupFragment.show(activity.getSupportFragmentManager());
            }
        }

        if (configurationRepository.getAppConfiguration().getPreferences().getShowWhenConsentIsMissing()) {
            showPreferences(activity);
        }

        // With v1 configuration, the legitimate interest ID sets are empty, and the vendor consent
        // IDs are all required vendors.
        Set<String> requiredPurposeLegIntIds = configurationRepository.shouldUseV2() ? vendorRepository.getRequiredPurposeLegIntIds() : new HashSet<>();
        Set<String> requiredVendorConsentIds = configurationRepository.shouldUseV2() ? vendorRepository.getRequiredVendorConsentIds() : vendorRepository.getAllRequiredVendorsIds();
        Set<String> requiredVendorLegIntIds = configurationRepository.shouldUseV2() ? vendorRepository.getRequiredVendorLegIntIds() : new HashSet<>();

        // Trigger consent asked event
        apiEventsRepository.triggerConsentAskedEvent(
                vendorRepository.getRequiredPurposeIds(),
                requiredPurposeLegIntIds,
                requiredVendorConsentIds,
                requiredVendorLegIntIds,
                configurationRepository.getAppConfiguration().getNotice().getPosition()
        );
    }

    /**
     * Display the notice if it has to be shown
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public void showNotice(AppCompatActivity activity) throws DidomiNotReadyException {
        ensureReady();

        if (activity == null) {
            Log.w("Activity passed to showNotice is null");
            return;
        }

        // The notice is shown only when the status is partial and the stored choice has expired or
        // no choice exists at all. A user who answered partially within the allowed number of days
        // is not asked again.
        if (shouldConsentBeCollected()) {
            forceShowNotice(activity);
        }
    }

    /**
     * Hides the notice if it's currently visible
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public void hideNotice() throws DidomiNotReadyException {
        ensureReady();
        eventsRepository.triggerEvent(new HideNoticeEvent());

        // HideNoticeEvent has already fired, even when nothing is dismissed. A detached fragment,
        // with no fragment manager, keeps its reference.
        if (noticeFragment == null) {
            Log.w("Cannot hide notice as the fragment is null");
            return;
        }

        if (noticeFragment.getFragmentManager() == null) {
            Log.w("Cannot hide notice as the activity fragment manager is null");
            return;
        }

        // Clearing the reference after dismissing lets the next forceShowNotice create a fresh
        // notice.
        noticeFragment.dismiss();
        noticeFragment = null;
    }

    /**
     * Returns true if the notice is currently visible
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public boolean isNoticeVisible() throws DidomiNotReadyException {
        ensureReady();
        // Visible means a fragment is tracked and still attached to a fragment manager.
        return noticeFragment != null && noticeFragment.getFragmentManager() != null;
    }

    /**
     * Check if Didomi should request the consent status of the user
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public boolean shouldConsentBeCollected() throws DidomiNotReadyException {
        ensureReady();

        if (isUserStatusPartial() &&
                (getConsentRepository().numberOfDaysHasExceeded() || !getConsentRepository().hasAnyConsentStatus())) {
            return true;
        }

        return false;
    }

    /**
     * Shows the preferences modal, if any
     *
     * @param activity Activity extending AppCompatActivity
     */
    public AppCompatDialogFragment showPreferences(AppCompatActivity activity) throws DidomiNotReadyException {
        ensureReady();

        if (activity == null) {
            Log.w("Activity passed to showPreferences is null");
            return null;
        }

        if (activity.getSupportFragmentManager() == null) {
            Log.w("Fragment manager from activity passed to showPreferences is null");
            return null;
        }

        return showPreferencesFragment(activity, false);
    }

    /**
     * Shows the preferences modal, if any
     *
     * @param activity Activity extending AppCompatActivity
     * @param view     Can be `vendors` or null
     */
    public AppCompatDialogFragment showPreferences(AppCompatActivity activity, String view) throws DidomiNotReadyException {
        // This overload has no ensureReady of its own. showPreferencesFragment still throws
        // DidomiNotReadyException, but only after these null checks.
        if (activity == null) {
            Log.w("Activity passed to showPreferences is null");
            return null;
        }

        if (activity.getSupportFragmentManager() == null) {
            Log.w("Fragment manager from activity passed to showPreferences is null");
            return null;
        }

        boolean isVendors = false;
        if (view != null) {
            // Only the exact value "vendors" opens the vendors view. null, "purposes" or anything
            // else opens purposes.
            isVendors = view.contentEquals(Didomi.VIEW_VENDORS);
        }

        return showPreferencesFragment(activity, isVendors);
    }

    /**
     * Hides any visible preference modal
     */
    public void hidePreferences() throws DidomiNotReadyException {
        ensureReady();

        if (preferencesFragment == null) {
            Log.w("Cannot hide preferences as the fragment is null");
            return;
        }

        if (preferencesFragment.getFragmentManager() == null) {
            Log.w("Cannot hide preferences as the activity fragment manager is null");
            return;
        }

        preferencesFragment.dismiss();
        preferencesFragment = null;
    }

    /**
     * Check if the preferences are visible
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public boolean isPreferencesVisible() throws DidomiNotReadyException {
        ensureReady();
        return preferencesFragment != null && preferencesFragment.getFragmentManager() != null;
    }

    /**
     * Check if the SDK is ready
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Check if an error occurred during SDK initialization
     */
    public boolean isError() {
        return error;
    }

    /**
     * Check if the SDK has been initialized
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Call a callback when SDK is ready (or immediately if the SDK is already ready)
     *
     * @param callback Callable
     */
    public void onReady(final DidomiCallable callback) throws Exception {
        // When already ready, the callback runs at once on the calling thread, and its exceptions
        // reach the caller. Otherwise it runs from the ready event listener, where exceptions are
        // only printed.
        if (ready) {
            callback.call();
        } else {
            eventsRepository.addEventListener(new InitializationEventListener() {
                @Override
                public void ready(ReadyEvent event) {
                    try {
                        callback.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Call a callback when SDK initialization failed so the app can handle it manually (or
     * immediately if the SDK is already in error)
     *
     * @param callback Callable
     */
    public void onError(final DidomiCallable callback) throws Exception {
        // This mirrors onReady: immediate when error is already set; otherwise run from the error
        // event, where exceptions are only printed.
        if (error) {
            callback.call();
        } else {
            eventsRepository.addEventListener(new InitializationEventListener() {
                @Override
                public void error(ErrorEvent event) {
                    try {
                        callback.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Resets all consent choices to a clean state
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public void reset() throws DidomiNotReadyException {
        ensureReady();

        // Only the consent token is reset. Configuration and readiness are unchanged.
        consentRepository.resetConsentToken();
    }

    /**
     * Gets the list of purpose IDs required by the app UI and business purposes
     */
    public Set<String> getRequiredPurposeIds() throws DidomiNotReadyException {
        ensureReady();
        return vendorRepository.getRequiredPurposeIds();
    }

    /**
     * Gets the list of vendor IDs required by the app UI
     */
    public Set<String> getRequiredVendorIds() throws DidomiNotReadyException {
        ensureReady();
        return vendorRepository.getRequiredVendorConsentIds();
    }

    /**
     * Gets the list of purposes required by the app UI and business purposes
     */
    public Set<Purpose> getRequiredPurposes() throws DidomiNotReadyException {
        ensureReady();
        return vendorRepository.getRequiredPurposes();
    }

    /**
     * Gets the list of vendors required by the app UI
     */
    public Set<Vendor> getRequiredVendors() throws DidomiNotReadyException {
        ensureReady();
        return vendorRepository.getAllRequiredVendors();
    }

    /**
     * Gets the list of all enabled purposes
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public Set<Purpose> getEnabledPurposes() throws DidomiNotReadyException {
        ensureReady();
        // The returned set is a new HashSet, so changes to it do not reach the consent repository.
        return new HashSet<>(consentRepository.getEnabledPurposes());
    }

    /**
     * Gets the list of IDs of all enabled purposes
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public Set<String> getEnabledPurposeIds() throws DidomiNotReadyException {
        ensureReady();
        return consentRepository.getEnabledPurposeIds();
    }

    public Set<Purpose> getDisabledPurposes() throws DidomiNotReadyException {
        ensureReady();
        // The values of the disabled purposes map are copied into a new set.
        return new HashSet<>(consentRepository.getConsentToken().getDisabledPurposes().values());
    }

    /**
     * Gets the list of IDs of all disabled purposes
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public Set<String> getDisabledPurposeIds() throws DidomiNotReadyException {
        ensureReady();
        return consentRepository.getConsentToken().getDisabledPurposeIds();
    }

    public Set<Vendor> getEnabledVendors() throws DidomiNotReadyException {
        ensureReady();

        return new HashSet<>(consentRepository.getConsentToken().getEnabledVendors().values());
    }

    /**
     * Gets the list of IDs of all enabled vendors
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public Set<String> getEnabledVendorIds() throws DidomiNotReadyException {
        ensureReady();
        return consentRepository.getConsentToken().getEnabledVendorIds();
    }

    public Set<Vendor> getDisabledVendors() throws DidomiNotReadyException {
        ensureReady();

        return new HashSet<>(consentRepository.getConsentToken().getDisabledVendors().values());
    }

    /**
     * Gets the list of IDs of all disabled vendors
     *
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public Set<String> getDisabledVendorIds() throws DidomiNotReadyException {
        ensureReady();
        return consentRepository.getConsentToken().getDisabledVendorIds();
    }

    /**
     * Gets a purpose by ID
     *
     * @param id Purpose ID
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public Purpose getPurpose(String id) throws DidomiNotReadyException {
        ensureReady();
        return vendorRepository.getPurpose(id);
    }

    /**
     * Gets a vendor by ID
     *
     * @param id Vendor ID
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public Vendor getVendor(String id) throws DidomiNotReadyException {
        ensureReady();
        return vendorRepository.getVendor(id);
    }

    /**
     * Get the Java Script to paste into your web view
     *
     * @param scriptVariableName (Optional) Extra value passed to the web view helper
     * @return Javascript
     * @throws DidomiNotReadyException Thrown if SDK is not ready yet
     */
    public String getJavaScriptForWebView(String scriptVariableName) throws DidomiNotReadyException {
        ensureReady();

        // The sets are turned into lists, so the order follows set iteration.
        return webViewHelper.getJavaScriptForWebView(
                new ArrayList<>(getEnabledPurposeIds()),
                new ArrayList<>(getDisabledPurposeIds()),
                new ArrayList<>(getEnabledVendorIds()),
                new ArrayList<>(getDisabledVendorIds()),
                scriptVariableName);
    }

    public String getQueryStringForWebView() throws DidomiNotReadyException {
        ensureReady();

        return webViewHelper.getQueryStringForWebView(
                new ArrayList<>(getEnabledPurposeIds()),
                new ArrayList<>(getDisabledPurposeIds()),
                new ArrayList<>(getEnabledVendorIds()),
                new ArrayList<>(getDisabledVendorIds()));
    }

    public String getJavaScriptForWebView() throws DidomiNotReadyException {
        return getJavaScriptForWebView(null);
    }

    void setNoticeFragment(AppCompatDialogFragment fragment) {
        noticeFragment = fragment;
    }

    /**
     * The field is cleared only when it still holds this exact instance. A dismissed older
     * fragment then cannot drop the reference to a newer notice.
     */
    void clearNoticeFragment(AppCompatDialogFragment fragment) {
        if (noticeFragment == fragment) {
            noticeFragment = null;
        }
    }

    public AppCompatDialogFragment getNoticeFragment() {
        return noticeFragment;
    }

    public void setPreferencesFragment(AppCompatDialogFragment fragment) {
        preferencesFragment = fragment;
    }

    /**
     * The same identity check as clearNoticeFragment, so an older preferences fragment cannot
     * clear a newer one.
     */
    void clearPreferencesFragment(AppCompatDialogFragment fragment) {
        if (preferencesFragment == fragment) {
            preferencesFragment = null;
        }
    }

    private AppCompatDialogFragment showPreferencesFragment(AppCompatActivity activity, boolean isVendors) throws DidomiNotReadyException {
        ensureReady();

        // An already tracked fragment is reused, and isVendors is then ignored. The cast below
        // requires any fragment stored through setPreferencesFragment to be a PurposesFragment.
        // The listener is set again on every call.
        if (preferencesFragment == null) {
            preferencesFragment = PurposesFragment.show(activity.getSupportFragmentManager(), isVendors);
        }

        ((PurposesFragment) preferencesFragment).setOnPurposesDismissedListener(this);
        return preferencesFragment;
    }

    private void ensureReady() throws DidomiNotReadyException {
        if (!isReady()) {
            throw new DidomiNotReadyException();
        }
    }

    @Override
    public void onPurposesDismissed(boolean hide) {
        // Dismissal with hide set also closes the notice, through the singleton, which is this
        // same instance.
        if (hide) {
            try {
                getInstance().hideNotice();
            } catch (DidomiNotReadyException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Update the selected language and reset the vendor repository.
     *
     * @param languageCode 2 character language code (e.g.: en, fr, de, ...)
     * @throws Exception Thrown if the languages helper fails to update the language
     */
    public void updateSelectedLanguage(String languageCode) throws Exception {
        // There is no ready check here. languagesHelper exists only after initialization, and the
        // vendor repository is rebuilt so vendor and purpose texts use the new language.
        languagesHelper.updateSelectedLanguage(languageCode);
        resetVendorRepository();
    }

    /**
     * Reset the vendor repository. To be called after updating the selected language.
     */
    public void resetVendorRepository() {
        // Purpose and vendor objects fetched before this call come from the replaced repository.
        vendorRepository = new VendorRepository(configurationRepository, languagesHelper);
    }

    /**
     * Get the translations defined for a specific key.
     *
     * @param key ID of the translation
     * @return Map Map containing translations
     */
    public Map<String, String> getText(String key) {
        // There is no ready check; languagesHelper exists only after initialization.
        return languagesHelper.getText(key);
    }

    /**
     * Get the translated text for a specific key.
     *
     * @param key Translation key
     * @return String Static translation
     */
    public String getTranslatedText(String key) {
        return languagesHelper.getTranslatedText(key);
    }

    /**
     * Set the user agent for this app
     *
     * @param userAgent The name of the user agent of the app
     * @param version   The version of the app
     */
    public void setUserAgent(String userAgent, String version) {
        // This works before initialize, because contextHelper is created in the constructor.
        contextHelper.setUserAgent(userAgent, version);
    }
}
