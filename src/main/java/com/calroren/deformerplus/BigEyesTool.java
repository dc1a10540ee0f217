/*
 * Enlarges both eyes of a detected face in buf, which holds two ints per pixel. For each eye, a
 * ToolZoomInStrong tool fills a work grid through apply. The grid's remaining entries are
 * interpolated from their neighbours, and its rows are copied into buf, clipped to the image. Eye
 * one is written into buf before toolEye2.apply gets buf, and the returned rect spans from eye
 * one's top-left to eye two's bottom-right.
 */
package com.calroren.deformerplus;

import android.graphics.PointF;
import android.graphics.Rect;

public class BigEyesTool extends FaceTool {

    BigEyesTool()
    {
    	super();
    }
    @Override
    Rect process(float eyesDist, PointF middle, int[] buf, int w, int h)
    {
    	
    	if (StartActivity.deformerDoc.isWomanSample())
    	{
    		// For the woman sample the eye line is forced to 625/1200 of the height, e.g. h=1200 gives
    		// y=625.
    		middle.y = h*625/1200;
    	}
		// The midpoint is nudged right by 1/32 of the eye distance (2 px for eyesDist 64), and the
		// eyes are placed half the eye distance on either side of it.
		middle.x += eyesDist/32;

		int size = (int)(2 * eyesDist / 3);
		int eyex1 = (int)(middle.x - eyesDist/2);
		int eyex2 = (int)(middle.x + eyesDist/2);
		int eyey = (int)middle.y;
		
		// The tool size becomes a percentage of the shorter image side: eyesDist 90 gives 60 px,
		// which on a 480x640 image becomes 100*60/480 = 12.
		size = 100*size / Math.min(w, h);
		
		ToolZoomIn toolEye1 = new ToolZoomInStrong(size, 1, 0);
		ToolZoomIn toolEye2 = new ToolZoomInStrong(size, 1, 0);
		
		toolEye1.initTool(eyex1, eyey, w, h);
		toolEye2.initTool(eyex2, eyey, w, h);
		
		Rect queryEye1 = toolEye1.getToolRect(eyex1, eyey);
		// Half the tool rect width. The loops below treat the grid as 2*toolEyeSize1+1 entries per
		// row, two ints per entry, so one row is (2*toolEyeSize1+1)*2 ints.
		int toolEyeSize1 = queryEye1.width()/2;

		Rect queryEye2 = toolEye2.getToolRect(eyex2, eyey);

		int right = w-1;
		int bottom = h-1;
		
		int tool_rep[] = toolEye1.allocWorkRep();
		int tool_rep2[] = toolEye2.allocWorkRep();
		
		int rlen = tool_rep.length;
		
		// Both grids start zeroed, so entries apply does not set stay 0 until interpolated.
		for (int i=0;i<rlen;i++)
		{
			tool_rep2[i] = 0;
			tool_rep[i] = 0;
		}

		
		toolEye1.apply(buf, tool_rep, eyex1, eyey);
		
		// Two grid rows measured in ints, the step from one even row to the next.
		int toolEyeSize1_4 = (toolEyeSize1*2+1)*4;
		//fill the odd points of the even rows
		{
			int offset = 0;
			int wToolRep1 = toolEyeSize1*2+1;
			// Even rows: each odd entry becomes the truncated average of its left and right
			// neighbours, so only even-row, even-column entries have to come from apply.
			for (int jj=0;jj<wToolRep1;jj+=2)
			{			
				int offset2 = offset + 2;
				for (int ii=1;ii<wToolRep1;ii+=2)
				{
					int indx1 = offset2 - 2;
					int indx2 = offset2 + 2;
					int pntx1 = tool_rep[indx1];
					int pnty1 = tool_rep[indx1 + 1];
					int pntx2 = tool_rep[indx2];
					int pnty2 = tool_rep[indx2 + 1];
					tool_rep[offset2  ] = (pntx1+pntx2) / 2;
					tool_rep[offset2+1] = (pnty1+pnty2) / 2;
					offset2 += 4;
				}
				offset += toolEyeSize1_4;
			}
		}
		//fill the odd rows
		{
			int offsetRow = (toolEyeSize1*2+1)*2;
			// Odd rows: every entry becomes the average of the entries directly above and below,
			// one row width (ww ints) away.
			for (int jj=1;jj<toolEyeSize1*2+1;jj+=2)
			{
				int offset = offsetRow;
				for (int ii=0;ii<(toolEyeSize1*2+1);ii++)
				{
					int ww = (toolEyeSize1*2+1)*2;
					int indx1 = offset - ww;
					int indx2 = offset + ww;
					int pntx1 = tool_rep[indx1];
					int pnty1 = tool_rep[indx1 + 1];
					int pntx2 = tool_rep[indx2];
					int pnty2 = tool_rep[indx2 + 1];
					tool_rep[offset  ] = (pntx1+pntx2) / 2;
					tool_rep[offset+1] = (pnty1+pnty2) / 2;
					offset += 2;
				}
				offsetRow += toolEyeSize1_4;
			}
		}
		
		
		// The copy window is 2*toolEyeSize1-1 entries per row, trimmed at the image edges. With
		// toolEyeSize1 10 and left -4, copying starts at column 0 and skips 4 grid entries,
		// leaving 15; a rect with right <= 0 copies nothing.
		int off = queryEye1.top*w + queryEye1.left;
		int rep_off = 0;
		int wXline = toolEyeSize1*2-1;
		if (queryEye1.right<=0) wXline = 0;
		else
		if (queryEye1.left<0) 
		{
			off = queryEye1.top*w;
			rep_off = -queryEye1.left;
			wXline = toolEyeSize1*2-1 - rep_off;
		}
		else
		if (queryEye1.right>=right) wXline = toolEyeSize1*2-1 - (queryEye1.right - right);
		
		if (wXline>0)
		{
		
			// Entry and pixel counts become int offsets here because buf and the grid both hold
			// two ints per point.
			rep_off *= 2;
			off *= 2;
			wXline *= 2;
			// Rows run from top to bottom-3, and only rows 0 to h-2 are written; rep_off advances
			// one grid row per image row.
			for (int jj=queryEye1.top;jj<queryEye1.bottom-2;jj++)
			{
				if (
					(jj>=0)&&(jj<bottom)
					)
					System.arraycopy(tool_rep, rep_off, buf, off, wXline);
				off += w*2;
				rep_off += toolEyeSize1_4/2;
			}
		}

		
		// The second grid is laid out and copied with eye one's toolEyeSize1; both tools were
		// built with the same size.
		toolEye2.apply(buf, tool_rep2, eyex2, eyey);
	
		//fill the odd points of the even rows
		{
			int offset = 0;
			int wToolRep1 = toolEyeSize1*2+1;
			for (int jj=0;jj<wToolRep1;jj+=2)
			{			
				int offset2 = offset + 2;
				for (int ii=1;ii<wToolRep1;ii+=2)
				{
					int indx1 = offset2 - 2;
					int indx2 = offset2 + 2;
					int pntx1 = tool_rep2[indx1];
					int pnty1 = tool_rep2[indx1 + 1];
					int pntx2 = tool_rep2[indx2];
					int pnty2 = tool_rep2[indx2 + 1];
					tool_rep2[offset2  ] = (pntx1+pntx2) / 2;
					tool_rep2[offset2+1] = (pnty1+pnty2) / 2;
					offset2 += 4;
				}
				offset += toolEyeSize1_4;
			}
		}
		//fill the odd rows
		{
			int offsetRow = (toolEyeSize1*2+1)*2;
			for (int jj=1;jj<toolEyeSize1*2+1;jj+=2)
			{
				int offset = offsetRow;
				for (int ii=0;ii<(toolEyeSize1*2+1);ii++)
				{
					int ww = (toolEyeSize1*2+1)*2;
					int indx1 = offset - ww;
					int indx2 = offset + ww;
					int pntx1 = tool_rep2[indx1];
					int pnty1 = tool_rep2[indx1 + 1];
					int pntx2 = tool_rep2[indx2];
					int pnty2 = tool_rep2[indx2 + 1];
					tool_rep2[offset  ] = (pntx1+pntx2) / 2;
					tool_rep2[offset+1] = (pnty1+pnty2) / 2;
					offset += 2;
				}
				offsetRow += toolEyeSize1_4;
			}
		}
		
		off = queryEye2.top*w + queryEye2.left;
		rep_off = 0;
		wXline = toolEyeSize1*2-1;
		if (queryEye2.right<=0) wXline = 0;
		else
		if (queryEye2.left<0) 
		{
			off = queryEye2.top*w;
			rep_off = -queryEye2.left;
			wXline = toolEyeSize1*2-1 - rep_off;
		}
		else
		if (queryEye2.right>=right) wXline = toolEyeSize1*2-1 - (queryEye2.right - right);
		
		if (wXline>0)
		{
		
			rep_off *= 2;
			off *= 2;
			wXline *= 2;
			for (int jj=queryEye2.top;jj<queryEye2.bottom-2;jj++)
			{
				if (
					(jj>=0)&&(jj<bottom)
					)
					System.arraycopy(tool_rep2, rep_off, buf, off, wXline);
				off += w*2;
				rep_off += toolEyeSize1_4/2;
			}
		}

		
		return new Rect(queryEye1.left, queryEye1.top, queryEye2.right, queryEye2.bottom);

    }
}
