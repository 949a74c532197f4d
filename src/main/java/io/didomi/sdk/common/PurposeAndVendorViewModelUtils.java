package io.didomi.sdk.common;

import io.didomi.sdk.config.AppConfiguration;
import io.didomi.sdk.config.ConfigurationRepository;

public class PurposeAndVendorViewModelUtils {

    /**
     * The close button shows unless the preferences must stay open: they are shown when consent
     * is missing, cannot be closed in that case, and the user status is still partial.
     */
    public static boolean shouldShowDismissButton(ConfigurationRepository configurationRepository, boolean isUserStatusPartial) {
        AppConfiguration.Preferences preferences = configurationRepository.getAppConfiguration().getPreferences();
        return !(preferences.getShowWhenConsentIsMissing() && !preferences.getCanCloseWhenConsentIsMissing() && isUserStatusPartial);
    }
}
