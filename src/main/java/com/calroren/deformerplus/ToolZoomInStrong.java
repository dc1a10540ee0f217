/*
 * Inward zoom whose power is fixed at 1024, sixteen times the default, whatever the strength.
 */
package com.calroren.deformerplus;

/**
 * a stronger variant of ToolZoomIn
 * 
 */
public class ToolZoomInStrong extends ToolZoomIn {

    public ToolZoomInStrong (int scale, int direction, int strength) {
        super(scale, direction, strength) ;
        power = 1024 ;

    }

}
