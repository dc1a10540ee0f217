/*
 * Shrinks the area around the selected point. do_apply() mirrors the inward zoom, giving each
 * pixel a shift away from the click point, proportional to its offset and faded by expx() to zero
 * at the tool radius. apply() fills every second pixel and row of the d by d work grid.
 */
package com.calroren.deformerplus;

import android.graphics.Rect;

/**
 * the actual implementation of ZoomOut - shrinks the area around the selected point
 * 
 */
public class ToolZoomOut extends ToolLocal {

    public ToolZoomOut (int scale, int direction, int strength) {
        super(scale, direction, strength) ;
        isTimed = true ;
    }

    protected void do_apply(int fromx, int fromy, int rep[], int offset, int outpt[])
    {
        int x,y ;

        x = fromx -click_x ;
        y = fromy -click_y ;

        // get displacement
        int r2_x_y=(x*x+y*y)*(MAX_POS) ;

        // Example: rad 50 and offset 32,0 give expx(26) = 33 and f = 4224, so x becomes
        // 32*4224/4096 = 33, about half a pixel outward. Power drops to 42 or 32 for strength 1 or
        // 2.
        int f = (power * 2 * expx(r2_x_y / r2)) ;

        x = (x*f/MAX_PREC) ;
        y = (y*f/MAX_PREC) ;

        do_shift(fromx, fromy, rep, offset, x, y, outpt);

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
             y+=2) {
            int fr_ind = fr_st ;
            int to_ind = to_st ;
            if (y>=0 && y<h) {
                for (int x = rc.left;
                     x<rc.right;
                     x+=2) {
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
