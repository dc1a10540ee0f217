/*
 * Displaces the area around the selected point by a vector mask scaled to the tool radius. apply()
 * steps over the tool rectangle two pixels at a time. For each pixel, do_apply() maps its offset
 * from the click point into mask coordinates and reads an x,y pair. do_shift() then combines that
 * pair with the displacement interpolated from rep_from, and the results fill rep_to as a d by d
 * grid.
 */
package com.calroren.deformerplus;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * deformation using a mask
 *
 */
public class ToolMask extends ToolLocal {

    /**
     * Row-major, maskW entries per row, each entry eight bytes holding two little-endian ints, x
     * then y.
     */
    private byte[] mask ;
    private int maskW ;
    private int maskH ;
    private int maskSize ;

    public ToolMask(byte[] mask, int maskW,int maskH,int scale,int direction,int strength)
    {
        super(scale,direction,strength) ;
        this.mask = mask;
        this.maskW = maskW;
        this.maskH = maskH;
        maskSize = Math.max(maskW,maskH);
        isTimed = false ;
    }

    /**
     * this function is used to do the most basic operation of moving between
     * specific points in the source and destination pictures. 
     */
    protected void do_apply(int fromx, int fromy, int rep[], int offset, int outpt[])
    {
        int x=0,y=0 ;
        int fx=0,fy=0 ;

        // These offsets centre the shorter side in a maskSize square. With maskW 100 and maskH 60,
        // dy is 20, so a pixel level with the click reads row 50-20 = 30, the middle row.
        int dx=(maskSize-maskW)/2 ;
        int dy=(maskSize-maskH)/2 ;

        x = (fromx-click_x)*maskSize/(rad*2) + (maskSize/2) - dx ;
        y = (fromy-click_y)*maskSize/(rad*2) + (maskSize/2) - dy ;
        if (x>=0 && x<maskW && y>=0 && y<maskH) {
            int off=(maskW*y+x)*8 ;
	        ByteBuffer bb = ByteBuffer.wrap(mask,off,8) ;
	        bb.order(ByteOrder.LITTLE_ENDIAN) ;
            fx=rad*2*bb.getInt()/maskSize ;
	        fy=rad*2*bb.getInt()/maskSize ;
        }
        // Outside the mask, fx and fy stay 0, so the pixel keeps its own interpolated existing
        // displacement.
        do_shift(fromx, fromy, rep, offset, fx, fy, outpt);
    }



    public void apply(

        int[] rep_from, int[] rep_to,
        int ptAtX, int ptAtY

        ) {

        if (ptAtX==NO_WHERE || ptAtY==NO_WHERE) {
            return ;

        }

        Rect rc = getToolRect(ptAtX,ptAtY) ;

        int fr_st = rc.top*w+rc.left ;
        int to_st = 0 ;
        int[] outpt = new int[2];
        for (int y=rc.top;
            y<rc.bottom;
	    y+=2)
        {
            int fr_ind = fr_st ;
            int to_ind = to_st ;
            if (y>=0 && y<h) {
                for (int x = rc.left;
                     x<rc.right;
	            x+=2)
                {
                    if (x>0 && x<w) {
                        do_apply(x, y, rep_from, fr_ind, outpt);
                        rep_to[to_ind]=outpt[0];
                        rep_to[to_ind+1]=outpt[1];
                    }
                    to_ind+=4; // 2 points of 2 ints
                    fr_ind+=2 ; // 2 pixels
                }
            }

            fr_st+=w*2 ;
            to_st+=4*d ;
        }
    }

}
