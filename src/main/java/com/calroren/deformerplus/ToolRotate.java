/*
 * Twists the area around the selected point by an angle that is largest at the centre and fades to
 * zero at the tool radius. do_apply() turns the expx() falloff into an angle and looks up its sine
 * and cosine in shared, lazily built tables through sinx() and cosx(). It then gives do_shift()
 * the difference between the rotated and the original offset, and the sign of direction picks the
 * turn. apply() fills every second pixel and row of the d by d work grid.
 */
package com.calroren.deformerplus;

import android.graphics.Rect;

/**
 * rotates the area around the selected point,
 * the angle falling off with distance from the center.
 *
 */

public class ToolRotate extends ToolLocal {

    /**
     * Shared by all instances: sin and cos over 0 to 180 degrees in MAX_PREC+1 steps, scaled by
     * MAX_PREC. The entries cleared in the constructor act as not-built flags, so the tables are
     * rebuilt on the next call after a tool is created.
     */
    private static int[] maskSin = new int[MAX_PREC+1] ;
    private static int[] maskCos = new int[MAX_PREC+1] ;

    public ToolRotate(int scale,int direction,int strength) {
        super(scale, direction,strength) ;
        isTimed=true ;
        maskSin[MAX_PREC_DIV_2]=0 ;
        maskCos[0]=0 ;

    }

	/*
	 * sinx, cosx take an angle where MAX_PREC stands for 180 degrees
	 * and return the value scaled by MAX_PREC
	 */

    int  sinx(int x)
    {
        double a ;

        if (maskSin[MAX_PREC_DIV_2]==0) {
            for (int i=0; i<=MAX_PREC; i++) {
                a=(3.14159265*i)/MAX_PREC  ;
                maskSin[i]=(int)(Math.sin(a)*MAX_PREC) ;
            }
        }

        if (x<0) {
            x=-x ;
            if (x>2*MAX_PREC) x%=(2*MAX_PREC) ;
            if (x>MAX_PREC) {
                x = 2*MAX_PREC - x ;
                return maskSin[x] ;
            } else
                return -maskSin[x] ;
        } else {
            if (x>2*MAX_PREC) x%=(2*MAX_PREC) ;
            // Example: sinx(6144), 270 degrees, is mirrored to 2048 and returns -maskSin[2048],
            // about -MAX_PREC.
            if (x>MAX_PREC) {
                x = 2*MAX_PREC - x ;
                return -maskSin[x] ;
            }
            else
                return   maskSin[x] ;
        }
    }

    int cosx(int x)
    {
        if (maskCos[0]==0) {
            for (int i=0; i<=MAX_PREC; i++)
                maskCos[i] = (int)(Math.cos(3.14159265*i/(MAX_PREC))*MAX_PREC) ;
        }

        if (x<0) { x=-x ; }
        if (x>2*MAX_PREC) x%=(2*MAX_PREC) ;
        // Cosine is even and symmetric about 180 degrees, so one half table serves every angle.
        if (x>MAX_PREC) x =  2*MAX_PREC - x  ;

        return maskCos[ x ] ;
    }



    protected void do_apply(int fromx, int fromy, int rep[], int offset, int outpt[]) {
        int x=0,y=0,dx,dy ;

        //rotate the displacement dx,dy by a
        dx=fromx-click_x ;
        dy=fromy-click_y ;

        int r2_dx_dy=(dx*dx+dy*dy)*(MAX_POS)/r2 ;
        int z=expx(r2_dx_dy);
        if (z!=0) {

            // rotation angle, falling off with distance from the center
            double a = direction * 2.0 * power * z * MAX_PREC / (double)(MAX_PREC * MAX_POS);

            // Example: at the centre z is 64, so with power 64 and direction 1 the angle is 128,
            // which is 5.625 degrees. A pixel 10 to the right then gets x -3 and y -62, just under
            // one pixel.
            int cosa1 = cosx((int) (0.5 + a));
            int sina1 = sinx((int) (0.5 + a));

            // c and s are the cosine and sine scaled so that 64 stands for 1.0.
            double c = (double) cosa1 * MAX_POS / MAX_PREC;
            double s = (double) sina1 * MAX_POS / MAX_PREC;

            x = (int) (dx * c + dy * s - dx * MAX_POS);
            y = (int) (-dx * s + dy * c - dy * MAX_POS);
        }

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
