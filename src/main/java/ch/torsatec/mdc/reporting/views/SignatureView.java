package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad for a handwritten signature: records the finger's strokes and draws them in black.
 */
public class SignatureView extends View {

	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// The density factor turns 3 dp into pixels, e.g. 9 px at density 3.
		paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
	}

	/** Removes all strokes. */
	public void clear() {
		path.reset();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(event.getX(), event.getY());
				// a tap leaves a dot
				path.lineTo(event.getX() + 0.1f, event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Intermediate points batched into one move event are added first, so fast strokes
				// keep their shape.
				for (int i = 0; i < event.getHistorySize(); i++) {
					path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				path.lineTo(event.getX(), event.getY());
				break;
			default:
				// Other actions are not consumed and cause no redraw.
				return false;
		}
		invalidate();
		// Returning true for ACTION_DOWN is what makes the view receive the following move and up
		// events.
		return true;
	}
}
