/*
 * Refreshes the image, power, undo/redo and play state displays, and converts view points to image
 * points.
 */
package com.calroren.deformerplus;

import android.graphics.PointF;

public interface ViewHolder {
    void updateImage() ;
    void updatePower(int p) ;
    void updateUndoRedo() ;
    /**
     * updates the play/pause state
     */
    void updatePlayState();

    PointF viewToImage(PointF from) ;

}
