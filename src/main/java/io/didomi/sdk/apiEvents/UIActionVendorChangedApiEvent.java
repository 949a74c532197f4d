/*
 * Builds a "ui.action" API event whose parameters carry the "preferences.vendorchanged" action,
 * with a threshold rate of 1.0.
 */
package io.didomi.sdk.apiEvents;

public class UIActionVendorChangedApiEvent extends ApiEvent {
    private static String TYPE = "ui.action";
    private static String ACTION = "preferences.vendorchanged";
    private static float THRESHOLD_RATE = 1.0F;

    public UIActionVendorChangedApiEvent(User user,
                                         Source source) {
        super(TYPE, THRESHOLD_RATE, user, source, new UIActionApiEventParameters(ACTION));
    }

    /**
     * Narrows the return type. The cast relies on the constructor having handed a
     * UIActionApiEventParameters to the base class.
     */
    @Override
    public UIActionApiEventParameters getParameters() {
        return (UIActionApiEventParameters) super.getParameters();
    }
}
