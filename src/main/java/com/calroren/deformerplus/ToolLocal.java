package com.calroren.deformerplus;

/**
 * base class for tools that process only the area
 * around the selected point
 */
abstract public class ToolLocal extends Tool {

    public ToolLocal() {
        super() ;
    }

    public ToolLocal(int scale, int direction, int strength) {
	    super(scale,direction,strength) ;
    }

    /**
     * One x,y pair per pixel of the d x d square; d is 0 until initTool() has run, which gives an
     * empty array.
     */
    public int[] allocWorkRep()
    {
        return new int[2*d*d] ;
    }

    public Boolean isLocal() { return true ; }
}
