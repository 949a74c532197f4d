/*
 * Lets the host code intercept taps on URL links in a TextView before the default link handling
 * runs. On a touch release it turns the touch point into a character offset in the text layout and
 * looks for a URLSpan there. The listener passed to the constructor receives that span's URL. If
 * the listener returns true the tap is consumed; otherwise the event goes to LinkMovementMethod as
 * usual.
 */
package io.didomi.sdk.utils;

import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class CatchableLinkMovementMethod extends LinkMovementMethod {

    public interface OnLinkClickedListener {
        /**
         * Return true to consume the tap and skip the default link handling; return false to let
         * LinkMovementMethod handle the link.
         */
        boolean onLinkClicked(String url);
    }

    @NonNull
    private OnLinkClickedListener linkClickedListener;

    public CatchableLinkMovementMethod(@NonNull OnLinkClickedListener linkClickedListener) {
        this.linkClickedListener = linkClickedListener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            // Raw event coordinates are relative to the view, so padding is subtracted and scroll
            // added to reach layout coordinates; without this, taps on padded or scrolled text
            // would hit the wrong character.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width range at the tapped offset finds every URLSpan covering that character;
            // only the first one is passed to the listener.
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
            if (link.length != 0) {
                String url = link[0].getURL();
                if (linkClickedListener.onLinkClicked(url)) {
                    return true;
                } else {
                    return super.onTouchEvent(widget, buffer, event);
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
