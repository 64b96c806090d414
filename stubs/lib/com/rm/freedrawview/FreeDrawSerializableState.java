/*
 * Stand-in for com.rm.freedrawview.FreeDrawSerializableState of the FreeDrawView library
 * (com.rm:freedrawview), which no reachable registry serves. Only what the app uses.
 */
package com.rm.freedrawview;

import java.io.Serializable;
import java.util.ArrayList;

/** The strokes of a drawing, kept (serialized) with a sketch so that it can be edited again. */
public class FreeDrawSerializableState implements Serializable {
	private static final long serialVersionUID = 1L;

	/** One stroke of the finger: its paint and its points (x, y, x, y, ... in pixels). */
	static class Stroke implements Serializable {
		private static final long serialVersionUID = 1L;
		final int color;
		final int alpha;
		final float width;
		final ArrayList<Float> points = new ArrayList<>();

		Stroke(int color, int alpha, float width) {
			this.color = color;
			this.alpha = alpha;
			this.width = width;
		}
	}

	final ArrayList<Stroke> strokes;
	final ArrayList<Stroke> undone;

	FreeDrawSerializableState(ArrayList<Stroke> strokes, ArrayList<Stroke> undone) {
		this.strokes = strokes;
		this.undone = undone;
	}
}
