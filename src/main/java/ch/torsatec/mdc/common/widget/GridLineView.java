/*
 * Draws a square grid with one line every 25 pixels across the view's measured size, in a color
 * taken from a resource. Every constructor routes through init so the paint color is set before
 * the first draw.
 */
package ch.torsatec.mdc.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ch.torsatec.mdc.common.R;

/**
 * View which draws grid lines over its whole area
 * 
 */
public class GridLineView extends View {

    /**
     * Spacing in pixels between neighbouring lines, used for both the vertical and the horizontal
     * lines.
     */
    private static final int GRID_SIZE = 25;

    private final Paint paint = new Paint();

    public GridLineView(Context context) {
        super(context);

        init();
    }



    public GridLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GridLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The color is resolved once at construction, so a later change to the resource is not
        // picked up by an existing view.
        paint.setColor(getResources().getColor(R.color.draw_gridlines));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // Starting at GRID_SIZE, and stopping while i is less than w, leaves out lines on the
        // edges. For a width of 60, vertical lines fall at x=25 and x=50 only.
        for (int i = GRID_SIZE; i < w; i += GRID_SIZE) {
            canvas.drawLine(i, 0, i, h, paint);
        }
        for (int i = GRID_SIZE; i < h; i += GRID_SIZE) {
            canvas.drawLine(0, i, w, i, paint);
        }
    }
}
