/*
 * Consent-given analytics event with type "consent.given" and a 1.0 threshold. Since the rate
 * never exceeds 255/255, only the id checks in shouldEventBeSent can reject it.
 */
package io.didomi.sdk.apiEvents;

public class ConsentGivenApiEvent extends ApiEvent {

    private static String TYPE = "consent.given";
    private static float THRESHOLD_RATE = 1.0f;

    public ConsentGivenApiEvent(User user, Source source, ConsentGivenApiEventParameters parameters) {
        super(TYPE, THRESHOLD_RATE, user, source, parameters);
    }

    @Override
    public ConsentGivenApiEventParameters getParameters() {
        return (ConsentGivenApiEventParameters) super.getParameters();
    }

}
