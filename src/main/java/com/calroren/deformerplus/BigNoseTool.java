/*
 * Enlarges the nose area of a detected face with a single ToolZoomInStrong tool, the way each eye
 * is handled in BigEyesTool. apply fills a work grid, the remaining grid entries are interpolated
 * from their neighbours, and the grid is copied into the two-ints-per-pixel buf, clipped to the
 * image. The tool rect is returned unclipped.
 */
package com.calroren.deformerplus;

import android.graphics.PointF;
import android.graphics.Rect;

public class BigNoseTool extends FaceTool {

    @Override
    Rect process(float eyesDist, PointF middle, int[] buf, int w, int h)
    {
    	
    	
		middle.x += eyesDist/32;

		int size = (int)(3 * eyesDist / 4);
		int cx = (int)(middle.x);
		// The nose centre sits 17/27 of the eye distance below the midpoint: eyesDist 54 gives 34
		// px. Size is 3/4 eyesDist (40 px), which becomes 100*40/480 = 8 on a 480x640 image.
		int cy = (int)(middle.y + eyesDist * 17/27);
		
		size = 100*size/Math.min(w,h);
		
		ToolZoomIn tool = new ToolZoomInStrong(size, 1, 0);
		
		tool.initTool(cx, cy, w, h);
		
		Rect query = tool.getToolRect(cx, cy);
		int toolSize = query.width()/2;
		int right = w-1;
		int bottom = h-1;
		
		int tool_rep[] = tool.allocWorkRep();
		
		int rlen = tool_rep.length;
		
		for (int i=0;i<rlen;i++)
		{
			tool_rep[i] = 0;
		}

		
		tool.apply(buf, tool_rep, cx, cy);
		
		// Two grid rows measured in ints, the step between even rows.
		int toolEyeSize1_4 = (toolSize*2+1)*4;
		//fill the odd points of the even rows
		{
			int offset = 0;
			int wToolRep1 = toolSize*2+1;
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
			int offsetRow = (toolSize*2+1)*2;
			for (int jj=1;jj<toolSize*2+1;jj+=2)
			{
				int offset = offsetRow;
				for (int ii=0;ii<(toolSize*2+1);ii++)
				{
					int ww = (toolSize*2+1)*2;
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
		
		int off = query.top*w + query.left;
		int rep_off = 0;
		int wXline = toolSize*2-1;
		// Nothing is copied when the rect ends at or left of column 0; overflow past either side
		// is trimmed from the copy width.
		if (query.right<=0) wXline = 0;
		else
		if (query.left<0) 
		{
			off = query.top*w;
			rep_off = -query.left;
			wXline = toolSize*2-1 - rep_off;
		}
		else
		if (query.right>=right) wXline = toolSize*2-1 - (query.right - right);
		
		if (wXline>0)
		{
		
			rep_off *= 2;
			off *= 2;
			wXline *= 2;
			for (int jj=query.top;jj<query.bottom-2;jj++)
			{
				if (
					(jj>=0)&&(jj<bottom)
					)
					System.arraycopy(tool_rep, rep_off, buf, off, wXline);
				off += w*2;
				rep_off += toolEyeSize1_4/2;
			}
		}

		
		return query;
	
    }
}
