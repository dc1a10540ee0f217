package com.calroren.deformerplus;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

/**
 * Lifts the two corners of the mouth.
 */
public class SmileTool extends FaceTool {

@Override
	Rect process(float eyesDist, PointF middle, int[] buf, int w, int h)
	{
		middle.x += eyesDist/32;
		// The mouth lies 50/27 of eyesDist below the eye midpoint, as in ChinTool; its corners are
		// about as far apart as the eyes.
		int mouthY = (int)(middle.y + eyesDist * 50/27);
		int size = (int)(eyesDist / 2);

		Point pntLeft = new Point((int)(middle.x - eyesDist/2), mouthY);
		Point pntRight = new Point((int)(middle.x + eyesDist/2), mouthY);

		Rect r = Move.process(pntLeft, new Point(pntLeft.x, pntLeft.y - size/4), size, buf, w, h);
		r.union(Move.process(pntRight, new Point(pntRight.x, pntRight.y - size/4), size, buf, w, h));
		return r;
	}

}
