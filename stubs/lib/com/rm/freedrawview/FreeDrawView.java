/*
 * Stand-in for com.rm.freedrawview.FreeDrawView of the FreeDrawView library (com.rm:freedrawview),
 * which no reachable registry serves. Only the members the app calls, with their behaviour: drawing
 * with the finger in a colour, width and alpha, undo/redo, the state to serialize and restore, and
 * a screenshot of the drawing on the view's background.
 */
package com.rm.freedrawview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class FreeDrawView extends View {

	public interface DrawCreatorListener {
		void onDrawCreated(Bitmap draw);

		void onDrawCreationError();
	}

	private ArrayList<FreeDrawSerializableState.Stroke> strokes = new ArrayList<>();
	private ArrayList<FreeDrawSerializableState.Stroke> undone = new ArrayList<>();
	private FreeDrawSerializableState.Stroke current;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int color = Color.BLACK;
	private int alpha = 255;
	private float width;

	public FreeDrawView(Context context) {
		this(context, null);
	}

	public FreeDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		setPaintWidthDp(4);
	}

	public void setPaintWidthDp(float dp) {
		width = dp * getResources().getDisplayMetrics().density;
	}

	public void setPaintColor(int color) {
		this.color = color;
	}

	/** 0 (transparent) to 255 (opaque). */
	public void setPaintAlpha(int alpha) {
		this.alpha = alpha;
	}

	public void undoLast() {
		if (!strokes.isEmpty()) {
			undone.add(strokes.remove(strokes.size() - 1));
			invalidate();
		}
	}

	public void redoLast() {
		if (!undone.isEmpty()) {
			strokes.add(undone.remove(undone.size() - 1));
			invalidate();
		}
	}

	public FreeDrawSerializableState getCurrentViewStateAsSerializable() {
		return new FreeDrawSerializableState(new ArrayList<>(strokes), new ArrayList<>(undone));
	}

	public void restoreStateFromSerializable(FreeDrawSerializableState state) {
		strokes = new ArrayList<>(state.strokes);
		undone = new ArrayList<>(state.undone);
		invalidate();
	}

	/** Hands the view's drawing (background and strokes) as a bitmap to the listener. */
	public void getDrawScreenshot(DrawCreatorListener listener) {
		if (getWidth() <= 0 || getHeight() <= 0) {
			listener.onDrawCreationError();
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		listener.onDrawCreated(bitmap);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				current = new FreeDrawSerializableState.Stroke(color, alpha, width);
				strokes.add(current);
				undone.clear();
				addPoint(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				if (current == null) {
					return false;
				}
				for (int i = 0; i < event.getHistorySize(); i++) {
					addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				addPoint(event.getX(), event.getY());
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					current = null;
				}
				break;
			default:
				return false;
		}
		invalidate();
		return true;
	}

	private void addPoint(float x, float y) {
		current.points.add(x);
		current.points.add(y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (FreeDrawSerializableState.Stroke stroke : strokes) {
			Path path = new Path();
			path.moveTo(stroke.points.get(0), stroke.points.get(1));
			// a single point still shows as a dot
			path.lineTo(stroke.points.get(0) + 0.1f, stroke.points.get(1));
			for (int i = 2; i + 1 < stroke.points.size(); i += 2) {
				path.lineTo(stroke.points.get(i), stroke.points.get(i + 1));
			}
			paint.setColor(stroke.color);
			paint.setAlpha(stroke.alpha);
			paint.setStrokeWidth(stroke.width);
			canvas.drawPath(path, paint);
		}
	}
}
