package com.calroren.deformerplus;

import android.graphics.Rect;

/**
 * Displaces pixels by a fixed pseudo-random field of d x d shifts, scaled down with distance from
 * the center.
 */
public class ToolExplosion extends ToolLocal {

    int[] mask ;

    public ToolExplosion(int scale, int direction, int strength) {
        super(scale,direction,strength) ;
        d = 0 ; // forces creating the mask on first initTool()
        isTimed=true;
    }

    public void initTool(int ax, int ay, int w, int h)
    {
        // d before usePicSize() recomputes it; the mask is rebuilt only when the size changes.
        int d0 = d ;
        super.initTool(ax,ay,w,h);
        // if scale changed then recreate mask
        if (d!=d0) {
            int maskPower = 3200 ; //random vortex power
            int amplitude = 30 ;
            int period = d ;
            RandDeform rdA = new RandDeform(3, maskPower, amplitude, period) ;
            rdA.m_iRnd = 0 ; // reset random seed

            // Row-major x,y pairs, one per cell of the d x d square.
            mask = allocWorkRep() ;

            int xx, yy, mxy=0 ;
            int pt[] = new int[2] ;

            for (yy=0;yy<d;yy++) {
                for (xx=0; xx<d; xx++) {

                    rdA.GetShift(xx,yy,d,d,pt) ;
                    mask[mxy++]=pt[0] ;
                    mask[mxy++]=pt[1] ;

                } // for x
            } // for y
        }	// if changed
    }


    void do_apply(int fromx, int fromy, int rep[], int offset, int outpt[])
    {
        int x,y,dx,dy ;

        dx = fromx -click_x ;
        dy = fromy -click_y ;

        // strength falls off with distance from the center
        y = (loc_power * 2 * power * expx((dx*dx+dy*dy)*(MAX_POS)/r2));

        // Offset from the center moved to mask coordinates, 0..2*rad.
        dx = (rad + dx) ;
        dy = (rad + dy) ;

        // dy becomes the index of the interleaved pair.
        dy = (dy*d+dx)*2 ; // use dy as index
        // Only the upper end is tested; past it do_shift() is not called and outpt keeps its
        // previous contents.
        if (dy < (d*2*d)) {
            // scale the mask displacement by the strength
            dx = mask[dy] ;
            dy = mask[dy+1] ;
            // E.g. loc_power 10, power 64, expx 64: y = 81920, so a mask shift of 100 becomes
            // 100*81920/4096 = 2000.
            dx= (dx*y)/MAX_PREC ;
            dy= (dy*y)/MAX_PREC ;

            do_shift(fromx, fromy, rep, offset, dx, dy, outpt);
        }

    }

    public void apply(
            int[] rep_from, int[] rep_to,
            int ptAtX, int ptAtY
    ) {
        Rect rc = getToolRect(ptAtX,ptAtY) ;
        // if tool was not initialized, don't do a thing
        if (ptAtX==NO_WHERE || ptAtY==NO_WHERE) {
            return ;

        }

        int fr_st = rc.top*w+rc.left ;
        int to_st = 0 ;
        int[] outpt = new int[2];
        for (int y=rc.top;
             y<rc.bottom;
             y+=2) {
            int fr_ind = fr_st ;
            int to_ind = to_st ;
            // Edge rows are skipped, but to_st still advances below so rep_to stays on the d-wide
            // grid.
            if (y>0 && y<h1) {
                for (int x = rc.left;
                     x<rc.right;
                     x+=2) {
                    if (x>0 && x<w1) {
                        do_apply(x, y, rep_from, fr_ind, outpt);
                        rep_to[to_ind]=outpt[0];
                        rep_to[to_ind+1]=outpt[1];
                    }
                    to_ind+=4; // 2 points of 2 ints
                    fr_ind+=2 ; // 2 pixels
                }
            }

            // Every second row and column is sampled; 4*d ints skip two rows of d pairs.
            fr_st+=w*2 ;
            to_st+=4*d ;
        }
    }


}
