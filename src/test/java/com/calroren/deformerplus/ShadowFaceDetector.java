package com.calroren.deformerplus;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The platform's face detector finds nothing under Robolectric; this one finds the faces that a
 * test puts in the picture, given as fractions of its width and height.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    /** Each face: mid point x, y and eye distance, as fractions of the picture's width, height, width. */
    static float[][] faces = {};

    @RealObject
    private FaceDetector real;

    @Implementation
    protected void __constructor__(int width, int height, int maxFaces) {
    }

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] found) {
        int n = Math.min(faces.length, found.length);
        for (int i = 0; i < n; i++) {
            FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                    ClassParameter.from(FaceDetector.class, real));
            ReflectionHelpers.setField(face, "mMidPointX", faces[i][0] * bitmap.getWidth());
            ReflectionHelpers.setField(face, "mMidPointY", faces[i][1] * bitmap.getHeight());
            ReflectionHelpers.setField(face, "mEyesDist", faces[i][2] * bitmap.getWidth());
            ReflectionHelpers.setField(face, "mConfidence", 0.6f);
            found[i] = face;
        }
        return n;
    }
}
