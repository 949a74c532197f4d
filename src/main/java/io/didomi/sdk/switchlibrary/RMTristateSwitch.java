package io.didomi.sdk.switchlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Three-state switch: 0 = off (thumb left, grey), 1 = middle (thumb centred, amber), 2 = on
 * (thumb right, green). A tap moves it to the next state (0, 1, 2, then back to 0) and tells the
 * observers. setState only changes what is shown and tells no observer, so callers can set the
 * stored state while binding. A click listener set from outside replaces the tap behaviour.
 */
public class RMTristateSwitch extends View {

    public interface RMTristateSwitchObserver {
        void onCheckStateChange(RMTristateSwitch switchView, int state);
    }

    private static final int[] TRACK_COLORS = {0xFFE0E0E0, 0xFFFFE082, 0xFFA5D6A7};
    private static final int[] THUMB_COLORS = {0xFF9E9E9E, 0xFFFFB300, 0xFF43A047};

    private final List<RMTristateSwitchObserver> observers = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private int state = 1;
    private int animationDuration;

    public RMTristateSwitch(Context context) {
        this(context, null);
    }

    public RMTristateSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            setState((state + 1) % 3);
            for (RMTristateSwitchObserver observer : observers) {
                observer.onCheckStateChange(this, state);
            }
        });
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    /**
     * Stored only: the thumb moves without animation.
     */
    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    public void addSwitchObserver(RMTristateSwitchObserver observer) {
        observers.add(observer);
    }

    public void removeSwitchObservers() {
        observers.clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (32 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width / 2, height / 2);
        float left = getPaddingLeft();
        float centerY = getPaddingTop() + height / 2;

        track.set(left, centerY - radius / 2, left + width, centerY + radius / 2);
        paint.setColor(TRACK_COLORS[state]);
        canvas.drawRoundRect(track, radius / 2, radius / 2, paint);

        float centerX = left + radius + (width - 2 * radius) * state / 2;
        paint.setColor(THUMB_COLORS[state]);
        canvas.drawCircle(centerX, centerY, radius, paint);
    }
}
