/*
 * Reshapes the chin by running Move.process twice, from a mouth point toward a point just below
 * it, and returns the union of the two changed rects.
 */
package com.calroren.deformerplus;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

public class ChinTool extends FaceTool {

@Override
	Rect process(float eyesDist, PointF middle, int[] buf, int w, int h)
	{
		middle.x += eyesDist/32;
		// With eyesDist 54, the mouth lands 100 px below the midpoint, size is 81, and the target
		// lies 81/8 = 10 px lower.
		Point pntMouth = new Point((int)(middle.x), (int)(middle.y + eyesDist * 50/27));
		int size = (int)(3 * eyesDist / 2);
		
		Point pntNull = new Point(pntMouth.x, pntMouth.y + size/8);
				
		int xMin = w;
		int xMax = 0;
		int yMin = h;
		int yMax = 0;
		
		for (int i=0;i<2;i++)
		{
			Rect r = Move.process(pntMouth, pntNull, size, buf, w, h);
			
			xMin = Math.min(r.left, xMin);
			xMax = Math.max(r.right, xMax);
			yMin = Math.min(r.top, yMin);
			yMax = Math.max(r.bottom, yMax);
		}
		
		return new Rect(xMin,yMin,xMax,yMax);
			
	}

}
