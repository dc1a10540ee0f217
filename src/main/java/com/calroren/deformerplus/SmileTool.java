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

		int xMin = w;
		int xMax = 0;
		int yMin = h;
		int yMax = 0;

		for (int side = -1; side <= 1; side += 2)
		{
			Point pntCorner = new Point((int)(middle.x + side * eyesDist / 2), mouthY);
			Point pntUp = new Point(pntCorner.x, pntCorner.y - size/4);

			Rect r = Move.process(pntCorner, pntUp, size, buf, w, h);

			xMin = Math.min(r.left, xMin);
			xMax = Math.max(r.right, xMax);
			yMin = Math.min(r.top, yMin);
			yMax = Math.max(r.bottom, yMax);
		}

		return new Rect(xMin,yMin,xMax,yMax);
	}

}
