/*
 * Base for face deformations: process(face, ...) reads the eye distance and midpoint of a detected
 * face and passes them to the subclass's process(eyesDist, middle, ...), which edits buf and
 * returns the changed rect.
 */
package com.calroren.deformerplus;

import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;

public abstract class FaceTool {

	Rect processRect = null;

	FaceTool()
	{
	}

	Rect getProcessRect()
	{
		return processRect;
	}
	
    Rect process(FaceDetector.Face face, int[] buf, int w, int h)
    {	
		float eyesDist = face.eyesDistance();
		// A fresh PointF per face, so subclasses may move middle without affecting other faces.
		PointF middle = new PointF();
		face.getMidPoint(middle);
		return process(eyesDist, middle, buf, w, h);
    }
    
    abstract Rect process(float eyesDist, PointF middle, int[] buf, int w, int h);

}
