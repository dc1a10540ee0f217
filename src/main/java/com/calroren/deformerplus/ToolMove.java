/*
 * Drags the area around the selected point along the last stroke. do_apply() builds a shift
 * against the stroke angle that initTool() stored in sina and cosa, scaled by loc_power and faded
 * by expx() to zero at the tool radius. apply() fills every second pixel and row of the d by d
 * work grid.
 */
package com.calroren.deformerplus;

import android.graphics.Rect;

/**
 * the most basic use of tool - move a bit in direction of move
 * 
 */
public class ToolMove extends ToolLocal {

    public ToolMove(int scale,int direction,int strength) {
        super(scale, direction,strength) ;
	    isTimed=false ;
    }


    void do_apply(int fromx, int fromy, int rep[], int offset, int outpt[])
    {
        int fx=0,fy=0 ;

	int dx=fromx-click_x ;
	int dy=fromy-click_y ;

	// Example: at the click point expx gives 64. With loc_power 10, power 64 and a stroke straight
	// down (cosa 64, sina 0), z becomes 320 and fy is -320, five pixels back along the stroke.
	int z=(loc_power*expx((dx*dx+dy*dy)*(MAX_POS)/r2)) ;	
	// so first we use (MAX_POS) precision to get expx() and then switch
	// to PRECISION units
	z/=2 ;

	fy= -z*cosa*power/(MAX_PREC) ;
	fx= -z*sina*power/(MAX_PREC) ;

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
            y+=2) {
            int fr_ind = fr_st ;
            int to_ind = to_st ;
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

            fr_st+=w*2 ;
            to_st+=4*d ;
        }
    }

}
