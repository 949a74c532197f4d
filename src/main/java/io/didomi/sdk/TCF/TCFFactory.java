/*
 * Picks the TCF repository implementation from the app configuration: the v2 repository when the
 * vendor settings ask for v2, otherwise the v1 repository.
 */
package io.didomi.sdk.TCF;

import io.didomi.sdk.config.AppConfiguration;

public class TCFFactory {
    public static TCFRepository make(AppConfiguration appConfiguration) {
        if (appConfiguration.getApp().getVendors().getIab().shouldUseV2()) {
            return new TCFV2Repository();
        }
        return new TCFV1Repository();
    }
}
