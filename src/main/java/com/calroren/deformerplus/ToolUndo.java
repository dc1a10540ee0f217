package com.calroren.deformerplus;

import android.graphics.Rect;

/**
 * the undo tool - fades the displacement back towards zero
 * 
 */
public class ToolUndo extends ToolLocal {
    
    public ToolUndo (int scale,int direction, int strength) {
        super(scale, direction, strength) ;
        isTimed = true ;
    }

    /**
     * this function is used to do the most basic operation of moving between
     * specific points in the source and destination pictures. 
     */
    protected void do_apply(int fromx, int fromy, int rep[], int offset, int outpt[])
    {
        int x,y ;

        x= fromx -click_x ;
        y= fromy -click_y ;

        // get displacement
        offset*=2 ;
        int r22 = (x*x+y*y)*MAX_POS/r2 ;

	// At the center with power 64, f = 64*64/8 = 512, so each step shifts back by 512/4096, an
	// eighth of the current displacement.
	int f = (power*expx(r22))/8 ;
	x= (-(rep[offset ]*f)/(MAX_PREC)) ;
	y= (-(rep[offset + 1 ]*f)/(MAX_PREC)) ;

	do_shift(fromx, fromy, rep, offset/2, x, y, outpt);
       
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
            // Rows outside the picture are skipped; to_st still advances so rep_to keeps the
            // d-wide layout.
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

} // class ToolUndo
