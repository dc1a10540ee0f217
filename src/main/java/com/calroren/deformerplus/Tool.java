package com.calroren.deformerplus;

import android.graphics.Rect;

/**
 * The abstract class for tool implementations.
 *
 * A tool must define a method that does one operation.  The tool is
 * controlled by the instance's member values, which should be set
 * before apply() is called.
 *
 * "Local" tools process only a subset of the pixels.
 */
abstract public class Tool {
    /**
     * Positions and displacements use 64 sub-steps per pixel; PRECISION and the values below all
     * derive from this.
     */
    public static final int MAX_POS =64;
    // displacement is represented as an integer number of 1/PRECISION
    // of a pixel
    public static final int PRECISION = MAX_POS ;
    public static final int PRECISION1 = PRECISION-1 ;
    public static final int PRECISION_DIV_2 = PRECISION/2 ;
    /**
     * 64*64 = 4096; dividing by it removes two factors of 64 after a fixed-point multiply.
     */
    public static final int MAX_PREC = PRECISION * PRECISION ;
    public static final int MAX_PREC_DIV_2 = MAX_PREC/2 ;
    // divisor of the bilinear interpolation in do_shift()
    public static final int PREC_SQR = PRECISION * PRECISION ;
    /**
     * (PRECISION-1) squared: 4096 - 128 + 1 = 3969 = 63*63.
     */
    public static final int PREC1_SQR = PREC_SQR - 2*PRECISION +1 ;
    // lookup table for expx()
    private static final int [] mask = new int[MAX_POS] ;
    // tool parameters, set on init or start
    protected int scale, power, direction, strength ;
    protected int rad , d , r2 ;
    // some variables used for temporary results
    protected int h, w, h1, w1;
    protected int picH, picW;
    protected double alfa ;
    protected int cosa ;
    protected int sina ;

    /**
     * Marks that no point has been clicked yet.
     */
    public static final int NO_WHERE = -4000 ;
    protected int click_x = NO_WHERE, click_y = NO_WHERE ;
    protected int loc_power ;
    protected int max_loc_power ;

    protected Boolean isTimed = true ;

    public Boolean timed()
    {
        return isTimed ;
    }

    public Tool() {
        this.scale = 12;
        this.power = 64 ;
        this.direction = 1 ;
        this.click_x = NO_WHERE ;
        this.click_y = NO_WHERE ;
        isTimed=true ;
    }


    /**
     * strength 1 scales power to 2/3 (64 to 42), strength 2 halves it (32); any other value keeps
     * 64.
     */
    public Tool(int scale, int direction, int strength) {
    	this.scale = scale;
    	this.power = 64 ;
    	this.direction = direction ;
    	this.strength = strength ;
	    switch (this.strength) {
		    case 1 : { this.power = (this.power*2)/3 ; break ; }
		    case 2 : { this.power = this.power/2 ; break ; }
	    }
    	this.click_x = NO_WHERE ;
    	this.click_y = NO_WHERE ;
        isTimed=true ;
    }

    /**
     * rad is scale percent of the shorter side: a 1000x800 picture at scale 12 gives rad 96, d
     * 193, r2 9216.
     */
    protected void usePicSize(int w, int h)
    {
        picW = w ;
        picH = h ;
        rad = ( Math.min(picW,picH) * scale ) / 100 ;
        d = 2*rad+1 ;
        r2 = rad*rad ;
        this.w = picW ;
        this.h = picH ;
    }
    /**
     * Initialize the tool environment
     * Some calculations performed here, for example Atan().
     * These results are stored in the tool, and used in apply().
     * @param ptAtX x of the point selected by user
     * @param ptAtY y of the point selected by user
     * @param w picture width
     * @param h picture height
     */
    public void initTool(int ptAtX, int ptAtY, int w, int h)
    {
        // On the first call there is no previous point, so dx and dy below are 0.
        if (this.click_x==NO_WHERE) {
            this.click_x = ptAtX ;
            this.click_y = ptAtY ;
        }
        int dx = ptAtX - this.click_x ;
        int dy = ptAtY - this.click_y ;
        // atan2 gets (dx, dy), so the angle is measured from the y axis; sina and cosa are scaled
        // so that 64 stands for 1.0.
        alfa = Math.atan2(dx,dy) ;
        sina = (int)(Math.sin(alfa)*MAX_POS) ;
        cosa = (int)(Math.cos(alfa)*MAX_POS) ;
        this.click_x = ptAtX ;
        this.click_y = ptAtY ;
        this.w = w ;
        w1 = w-1 ;
        this.h = h ;
        h1 = h-1 ;

        // loc_power follows the length of the last stroke,
        // limited to half the tool radius
        loc_power = (int)Math.max(2.0, Math.sqrt((double)dx*dx + dy*dy)) ;
        loc_power = Math.min(rad/2, loc_power) ;

	    switch (strength) {
		    case 1 : { loc_power = (loc_power*2)/3 ; break ; }
		    case 2 : { loc_power = loc_power/2 ; break ; }
	    }

        // Largest loc_power since the last terminateTool().
        max_loc_power = Math.max(max_loc_power,loc_power) ;

	    // Runs after the clamp above, so that clamp sees rad from the previous call (0 on the
	    // first). Subclasses compare d before and after this call.
	    usePicSize(w,h) ;
    }

    public void terminateTool() {
        max_loc_power = 0 ;
    }

    /**
     * whether the tool processes only the area around the selected point
     */
    abstract public Boolean isLocal() ;

    /**
     * must define this to allocate the work rep area
     */
    abstract public int[] allocWorkRep() ;


    /**
     * this must be defined to run the actual deformation
     *
     * @param rep_from displacement map of the 'from' pixels
     *
     * @param rep_to work area receiving the new displacements
     * @param ptAtX is x selected by user
     * @param ptAtY is y selected by user
     */
    abstract public void apply(
        int[] rep_from, int[] rep_to,
        int ptAtX, int ptAtY
        ) ;


    /**
     * this should not be called directly,
     * but Tool child classes should call it.
     * Interpolates the displacement map at the shifted point and
     * stores the resulting displacement in outpt.
     */
    protected void do_shift(int fromx, int fromy, int rep[], int offset, int x, int y, int outpt[])
    {
        // With a null map outpt is left unchanged.
        if (rep != null) {
            int ix, iy ;
            // round towards negative infinity
            ix = (x>=0)? x : (x-PRECISION+1) ;
            iy = (y>=0)? y : (y-PRECISION+1) ;
            // get the indexes
            ix /= PRECISION ;
            iy /= PRECISION ;
            int xoff = fromx + ix ;
            int yoff = fromy + iy ;

            // The 2x2 read below needs the next column and row inside the picture; points too
            // close to an edge get zero displacement.
            if (xoff<1 || xoff>=w1-1 || yoff<1 || yoff>=h1-1 ) {
                outpt[1]=outpt[0]=0 ;
                return ;
            }

            // making sure we don't read from outside data
            ix = Math.max(1-fromx,Math.min(w-2-fromx,ix)) ;
            iy = Math.max(1-fromy,Math.min(h-2-fromy,iy)) ;
            // offset counts pixels; rep interleaves x and y, hence the factor 2 in the reads.
            offset += ix + (w*iy) ;
            int r1x, r1y, r2x, r2y, r3x, r3y, r4x, r4y ;
            r1x = rep[2*(offset)] ;
            r2x = rep[2*(offset+1)] ;
            r3x = rep[2*(offset+w)] ;
            r4x = rep[2*(offset+w+1)] ;
            r1y = rep[2*(offset)+1] ;
            r2y = rep[2*(offset+1)+1] ;
            r3y = rep[2*(offset+w)+1] ;
            r4y = rep[2*(offset+w+1)+1] ;

            // get the rest
            ix *= PRECISION ;
            iy *= PRECISION ;
            // sx and sy are the fractional parts, 0..63.
            int sx=x-ix ;
            int sy=y-iy ;

            // bilinear weights of the four neighbours
            int f11 = (PRECISION-sx)*(PRECISION-sy) ;
            int f01 = sx*(PRECISION-sy) ;
            int f10 = (PRECISION-sx)*sy ;
            int f00 = sx*sy ;

            // fill in the results
            outpt[0] = x + (r1x*f11 + r2x*f01 + r3x*f10 + r4x*f00) / PREC_SQR ;
            outpt[1] = y + (r1y*f11 + r2y*f01 + r3y*f10 + r4y*f00) / PREC_SQR ;
        }
    }

    /**
     * some tools use exp(-r*r*4) mask - get value at x
     * @param x with scale of MAX_POS
     * @return 0 if x>=max (=MAX_POS)
     *         else exp(-x*x*4)*PRECISION
     */
    protected int expx(int x)
    {
        // not optimal, but cheap
        if (mask[0]==0) {
            // mask[0] becomes 64 once filled, so zero means not yet built. E.g. i = 32 gives
            // 64*exp(-1), stored as 23.
            for (int i=0; i<MAX_POS; i++)
                mask[i] = (int)(PRECISION*Math.exp(-(double)(4*i*i)/(MAX_PREC))) ;
        }
        // The mask is symmetric and 0 from 64 on, i.e. at and beyond the tool radius for callers
        // passing distance squared *64 / r2.
        if (x<0) x=-x ;
        return (x<MAX_POS)? mask[x] : 0 ;
    }

    /**
     * @param ptCenterx - center pixel x
     * @param ptCentery - center pixel y
     * @return a rectangle around the ptCenter pixel for which to do calculations
     */
    protected Rect getToolRect(int ptCenterx, int ptCentery)
    {
        // if tool was not initialized, don't do a thing
        if (click_x==NO_WHERE || click_y==NO_WHERE) {
            // An empty rectangle makes the apply loops run zero times.
            return new Rect(0,0,0,0) ;
        }

        int y1 = -rad + ptCentery ;
        int x1 = -rad + ptCenterx ;
        int x2 = rad + ptCenterx ;
        int y2 = rad + ptCentery ;
        // The apply loops treat right and bottom as exclusive, covering 2*rad rows and columns.
        return new Rect(x1,y1,x2,y2) ;
    }

}
