/*
 * Runs the Android FaceDetector once, in the constructor, for up to NUM_FACES faces. A FaceTool
 * can then deform each found face in a pixel buffer, and the combined area is reported.
 */
package com.calroren.deformerplus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.FaceDetector;

public class FaceProcess {
	
	public static final int NUM_FACES = 4;
    public FaceDetector.Face[] faces = new FaceDetector.Face[NUM_FACES];
    public int facesFound;

    FaceProcess(Bitmap bitmap1)
    {
        	
        	int oldWidth = bitmap1.getWidth();
        
        	int oldHeight = bitmap1.getHeight(); 
        	
        	// FaceDetector needs an even bitmap width
        	if (oldWidth != (oldWidth/2)*2)
        	{
        		bitmap1 = Bitmap.createScaledBitmap(bitmap1, 
        				(oldWidth/2)*2, 
        				oldHeight, true);
        		oldWidth = bitmap1.getWidth();
        		oldHeight = bitmap1.getHeight(); 
        	}
        	
        FaceDetector fd = new FaceDetector(oldWidth, oldHeight, NUM_FACES);
        // Only the first facesFound entries of faces are filled.
        facesFound = fd.findFaces(bitmap1, faces);
    }

    public void draw(Canvas canvas, Point offset)
    {
    }
    
    Rect process(int[] buf,int w,int h, FaceTool ft)
    {
    	// The union starts from the full image 0,0,w,h, so the result is never smaller than that,
    	// even with no faces.
    	int left = 0;
    	int top = 0; 
    	int right = w;
    	int bottom = h;
    	
        for (int i = 0; i < facesFound; i++) {

            FaceDetector.Face face = faces[i];
            
            Rect r = ft.process(face, buf, w, h);
            
            
            left = Math.min(left,r.left);
			right = Math.max(right,r.right);
			top = Math.min(top,r.top);
			bottom = Math.max(bottom,r.bottom);

        }
        return new Rect(left,top,right, bottom);
			
    }

	public int numFaces() {
		return facesFound;
	}
}
