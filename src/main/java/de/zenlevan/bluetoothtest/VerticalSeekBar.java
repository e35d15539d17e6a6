package de.zenlevan.bluetoothtest;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

// Slider in a vertical view, used for exposure compensation and zoom
public class VerticalSeekBar extends SeekBar {

    private static final String TAG = "VerticalSeekBar";
    int barPosition;
    private ChangeRequestListener listener;

    public void setChangeListener(ChangeRequestListener listener) {
        this.listener = listener;
    }

    // Interface for calling back the value chosen on the slider
    public interface ChangeRequestListener {
        void onChangeRequest(int progress);
    }

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width and height are passed swapped, matching onMeasure, so the base bar lays out along
        // the vertical length.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    // Swap width and height so the seekbar is measured vertically
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    // Draw the seekbar vertical
    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees and shifting by the height draws the horizontal bar bottom to
        // top within the view.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    // Handle touchscreen events to match the rotated view
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A disabled bar consumes no touch events.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN must return true to keep receiving the rest of the gesture.
                return true;

            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_UP:
                // Value is taken only on release, top of the view being max and bottom 0, e.g. max
                // 20, height 400, y 100 gives 15; a release above or below the bar gives max or 0.
                // The bar's own progress is not set here; the listener is asked to apply it.
                barPosition = Math.max(0, Math.min(getMax(), getMax() - (int) (getMax() * event.getY() / getHeight())));
                if (listener != null) {
                    listener.onChangeRequest(barPosition);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return true;
    }
}
