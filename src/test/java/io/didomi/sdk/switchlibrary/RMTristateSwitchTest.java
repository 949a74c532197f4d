/*
 * Tests the three-state switch view under Robolectric. Clicks must cycle the state and notify the
 * observers, and each state must draw a distinct picture. The drawing test records the track and
 * thumb calls through a Canvas subclass instead of rendering pixels.
 */
package io.didomi.sdk.switchlibrary;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RMTristateSwitchTest {

    /**
     * JUnit creates a new test object for each method, so each test gets a fresh switch.
     */
    private final RMTristateSwitch tristate = new RMTristateSwitch(RuntimeEnvironment.getApplication());

    @Test
    public void aTapMovesToTheNextStateAndTellsTheObservers() {
        List<Integer> told = new ArrayList<>();
        tristate.addSwitchObserver((view, state) -> told.add(state));
        // No observer hears about this call, as the next assertion checks; the click cycle then
        // starts from state 0.
        tristate.setState(0);
        assertTrue(told.isEmpty());

        tristate.performClick();
        tristate.performClick();
        tristate.performClick();
        // Three clicks from 0 go 0→1, 1→2 and 2→0, and each new state is reported once.
        assertEquals(asList(1, 2, 0), told);
        assertEquals(0, tristate.getState());

        tristate.removeSwitchObservers();
        tristate.performClick();
        // After the observers are removed, the fourth click adds nothing to the list.
        assertEquals(3, told.size());
    }

    /** Records what each state draws: the colours and places of the track and thumb. */
    @Test
    public void eachStateIsDrawnDifferently() {
        // UNSPECIFIED lets the view choose its own size; layout then applies that size so onDraw
        // has bounds to draw into.
        tristate.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        tristate.layout(0, 0, tristate.getMeasuredWidth(), tristate.getMeasuredHeight());
        assertTrue(tristate.getWidth() > tristate.getHeight());
        List<String> drawings = new ArrayList<>();
        for (int state = 0; state < 3; state++) {
            StringBuilder drawing = new StringBuilder();
            tristate.setState(state);
            // Only the two recorded calls are overridden; any other drawing call falls through to
            // Canvas and leaves no trace in the string.
            tristate.onDraw(new Canvas() {
                @Override
                public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                    drawing.append("track ").append(Integer.toHexString(paint.getColor()));
                }

                @Override
                public void drawCircle(float cx, float cy, float radius, Paint paint) {
                    drawing.append(" thumb ").append(Integer.toHexString(paint.getColor())).append(" at ").append(cx);
                }
            });
            drawings.add(drawing.toString());
        }
        // Three distinct strings mean every state differs in a colour or in the thumb's x
        // position; the list serves as the failure message.
        assertEquals(drawings.toString(), 3, new HashSet<>(drawings).size());
        // In state 0 the thumb is drawn too, not just the track.
        assertTrue(drawings.toString(), drawings.get(0).contains("thumb"));
    }
}
