/*
 * Consent-asked analytics event with type "consent.asked" and a 0.2 sampling threshold. It is
 * posted only for users whose id ends in a hex value from 0 to 51.
 */
package io.didomi.sdk.apiEvents;

public class ConsentAskedApiEvent extends ApiEvent {

    private static String TYPE = "consent.asked";
    private static float THRESHOLD_RATE = 0.2f;

    public ConsentAskedApiEvent(User user, Source source, ConsentAskedApiEventParameters parameters) {
        super(TYPE, THRESHOLD_RATE, user, source, parameters);
    }

    @Override
    public ConsentAskedApiEventParameters getParameters() {
        return (ConsentAskedApiEventParameters) super.getParameters();
    }

}
