/*
 * An ImageView that passes size changes and touches to its DeformScreen host and skips drawing
 * once its bitmap is recycled. viewToImage maps view points into image coordinates through the
 * inverse image matrix. Both constructors cast the context, so the view has to live in a
 * DeformScreen.
 */
package com.calroren.deformerplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class DeformScreenView extends ImageView
{
	DeformScreen deformScreen = null;
	Bitmap curBitmap = null;
	public DeformScreenView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		deformScreen = (DeformScreen) context;
		
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	public DeformScreenView(Context context)
	{
		super(context);
		deformScreen = (DeformScreen) context;
		
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
			// Only positive sizes reach InitialScaleBitmap.
			if (
					(w > 0) && 
					(h > 0)
				)
			{
				deformScreen.InitialScaleBitmap(w,h);
			}
			super.onSizeChanged(w, h, oldw,oldh);
        }

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		{
			// Returning false leaves the event unconsumed.
			if (deformScreen.DontProcessMouseEvent(event)) return false;
			deformScreen.ProcessMouseEvent(event);
		}
		return true;
	}


	@Override
	public void setImageBitmap(Bitmap bm)
	{
		curBitmap = bm;
		super.setImageBitmap(bm);
	}
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Drawing is skipped only when the tracked bitmap is recycled, since drawing a recycled
		// bitmap throws.
		if (
				(curBitmap == null)||
				(!curBitmap.isRecycled())
			)
		{
			super.onDraw(canvas);
		}
	}

	/** Coordinate conversion from screen to image coordinate space. */
    public PointF viewToImage(PointF f) {
        // Returns the same PointF object unchanged when the matrix is null or cannot be inverted.
        PointF r = f;
        Matrix m = getImageMatrix();
        if (m != null) {
            Matrix vToI = new Matrix();
            if (m.invert(vToI)) {
                float pts[] = { f.x, f.y };
                vToI.mapPoints(pts);
                r = new PointF(pts[0], pts[1]);
            }
        }
        return r;
    }
    
}
