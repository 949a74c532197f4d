/*
 * Builds an ApiEvent of the requested type from the current SDK state. The consent token's user
 * id, dates and id sets are copied into a Token. That Token is wrapped with the advertising id,
 * country code and agent name into a User, and paired with a Source made of the API key, package
 * name and SDK version. A switch on the event type then picks the concrete subclass.
 */
package io.didomi.sdk.apiEvents;

import io.didomi.sdk.ConsentRepository;
import io.didomi.sdk.ContextHelper;
import io.didomi.sdk.CountryHelper;
import io.didomi.sdk.config.ConfigurationRepository;

public class ApiEventsFactory {
    public static ApiEvent create(ApiEventType eventType, ApiEventParameters parameters, ContextHelper contextHelper, CountryHelper countryHelper, ConfigurationRepository configurationRepository, ConsentRepository consentRepository) {
        Token token = new Token(
                consentRepository.getConsentToken().getUserId(),
                consentRepository.getConsentToken().getUserIdType(),
                consentRepository.getConsentToken().getCreated(),
                consentRepository.getConsentToken().getUpdated(),
                consentRepository.getConsentToken().getEnabledPurposeIds(),
                consentRepository.getConsentToken().getDisabledPurposeIds(),
                consentRepository.getConsentToken().getEnabledLegitimatePurposeIds(),
                consentRepository.getConsentToken().getDisabledLegitimatePurposeIds(),
                consentRepository.getConsentToken().getEnabledVendorIds(),
                consentRepository.getConsentToken().getDisabledVendorIds(),
                consentRepository.getConsentToken().getEnabledLegIntVendorIds(),
                consentRepository.getConsentToken().getDisabledLegIntVendorIds()
        );

        // The advertising id is labeled with the literal id type "adid".
        User user = new User(contextHelper.getAdvertisingId(), "adid", countryHelper.getCode(), token, contextHelper.getAgentName());
        Source source = new Source(configurationRepository.getApiKey(), contextHelper.getPackageName(), contextHelper.getSDKVersionName());
        ApiEvent event = null;

        // Only CONSENT_ASKED and CONSENT_GIVEN use parameters, cast to their concrete classes, so
        // passing the wrong parameters class throws ClassCastException, while null passes the
        // cast. A type with no case here leaves event null.
        switch (eventType) {
            case PAGE_VIEW:
                event = new PageViewApiEvent(user, source);
                break;
            case CONSENT_ASKED:
                event = new ConsentAskedApiEvent(user, source, (ConsentAskedApiEventParameters) parameters);
                break;
            case CONSENT_GIVEN:
                event = new ConsentGivenApiEvent(user, source, (ConsentGivenApiEventParameters) parameters);
                break;
            case UI_ACTION_SHOWN_PURPOSES:
                event = new UIActionShownPurposesApiEvent(user, source);
                break;
            case UI_ACTION_SHOWN_VENDORS:
                event = new UIActionShownVendorsApiEvent(user, source);
                break;
            case UI_ACTION_PURPOSE_CHANGED:
                event = new UIActionPurposeChangedApiEvent(user, source);
                break;
            case UI_ACTION_VENDOR_CHANGED:
                event = new UIActionVendorChangedApiEvent(user, source);
                break;
        }

        return event;
    }
}
