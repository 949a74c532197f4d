/*
 * Builds a "pageview" API event with a 0.1 threshold rate and passes null as its parameters to the
 * ApiEvent base class.
 */
package io.didomi.sdk.apiEvents;

public class PageViewApiEvent extends ApiEvent {
    private static String TYPE = "pageview";
    private static float THRESHOLD_RATE = 0.1F;


    public PageViewApiEvent(User user,
                            Source source) {
        super(TYPE, THRESHOLD_RATE, user, source,null);
    }
}
