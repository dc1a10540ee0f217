/*
 * Applies a face deformation loaded from the asset "templates/<name>": seven little-endian ints
 * (mask width, height, anchor x, anchor y, reference distance, inflated size, compressed size),
 * then zlib data. The mask is scaled by the ratio of the face distance to the reference distance
 * and placed around midPoint. ToolMask builds a displacement grid, gaps in it are filled by
 * averaging, and it is copied into repers clipped to the image. The affected Rect is returned, or
 * null on any failure.
 */
package com.calroren.deformerplus;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;

import java.io.InputStream;
import java.util.zip.Inflater;

public class FileFaceTool extends FaceTool
{
	private String strFile;
	Activity parent;
	
	FileFaceTool(Activity activity, String strMaskFile)
	{
		strFile=strMaskFile;
		parent=activity;
	}
	// ***********************************************************************************
	
	private int readint(InputStream is)
	{
		int i=0;
		try
		{
		int byte1=is.read();
		int byte2=is.read();
		int byte3=is.read();
		int byte4=is.read();
		// Little-endian: the bytes 0x10,0x00,0x02,0x00 give 0x00020010 = 131088. An exception
		// leaves 0.
		i = (byte2 << 8) | (byte1) | (byte4 << 8 | byte3) << 16;
		} catch(Exception e){}
		return i;
	}
	
	// ***********************************************************************************
	@Override
	Rect process(float distance, PointF midPoint, int[] repers, int w, int h)
	{
		Rect toolRect;
		try{
		InputStream is = parent.getAssets().open("templates/"+strFile);
		int wM=readint(is);
		int hM=readint(is);
		int mpX=readint(is);
		int mpY=readint(is);
		int dist=readint(is);
		int size=readint(is);
		int compSize=readint(is);
		byte[] compressedBytes=new byte[compSize];
		// A single read call fills the compressed buffer.
		is.read(compressedBytes,0,compSize);
		
		Inflater inflater=new Inflater();
		inflater.setInput(compressedBytes, 0, compressedBytes.length);
		
		byte[] buffer = new byte[size];
		// Inflates into a buffer of the size stated in the header.
		inflater.inflate(buffer);
		inflater.end();
		is.close();
		compressedBytes=null;
		
		int xx,yy,toolSize;
		// calculate center
		midPoint.x +=distance/32;
		// A 200x150 mask with dist 100 and distance 50 gives toolSize 100.
		toolSize= (int) (Math.max(wM, hM) * distance / dist);
		xx = (int) midPoint.x + (int) ((wM/2 - mpX) * distance / dist);
		yy = (int) midPoint.y + (int) ((hM/2 - mpY) * distance / dist);
		
		// Rescales by 50/min(w,h): 100 on a 400-pixel-short image gives 12.
		toolSize=toolSize * 50 /Math.min(w,h);
		ToolMask tool=new ToolMask(buffer, wM, hM, toolSize, 1, 0);
		tool.initTool(xx,yy,w,h);
		toolRect=tool.getToolRect(xx,yy);
		int tool_rad=toolRect.width()/2;
		int w1=w-1;
		int h1=h-1;
		int[] tool_rep=tool.allocWorkRep();
		int len=tool_rep.length;
		for (int i=0;i<len;i++) tool_rep[i]=0;
		tool.apply(repers, tool_rep, xx, yy);
		
		// tool_rep holds x,y pairs, d pairs per row. This pass fills the odd columns of even rows
		// by averaging the pairs to the left and right, stepping four ints (two pairs) at a time.
		int d=tool_rad*2+1;
		int off_start=2;
		for (int y=0;y<d;y+=2)
		{
			int i=off_start;
			for (int x=1;x<d;x+=2)
			{
				int r0x=tool_rep[i-2];
				int r0y=tool_rep[i-1];
				int r1x=tool_rep[i+2];
				int r1y=tool_rep[i+3];
				tool_rep[i]=(r0x+r1x)/2;
				tool_rep[i+1]=(r0y+r1y)/2;
				i+=2*2;
			}
			off_start+=2*d*2;
		}
		
		// Fills the odd rows by averaging the rows above and below, d2 ints apart.
		int d2=d*2;
		off_start=d2;
		for (int y=1;y<d;y+=2)
		{
			int i=off_start;
			for (int x=0;x<d;x++)
			{
				int r0x=tool_rep[i-d2];
				int r0y=tool_rep[i-d2+1];
				int r1x=tool_rep[i+d2];
				int r1y=tool_rep[i+d2+1];
				tool_rep[i]=(r0x+r1x)/2;
				tool_rep[i+1]=(r0y+r1y)/2;
				i+=2;
			}
			off_start+=2*d*2;
		}
		
		
		// Clips columns: the last two tool columns are never copied, and a left overhang shifts
		// the start into the tool.
		int off_dest=toolRect.top*w+toolRect.left;
		int off_tool=0;
		int x_len=d-2;
		if (toolRect.right<=0)
			x_len=0;
		else
		if (toolRect.left<0)
		{
			off_dest=toolRect.top*w;
			off_tool=-toolRect.left;
			x_len=d-2-off_tool;
		}
		else if (toolRect.right>=w1)
		{
			x_len=(d-2-(toolRect.right-w1));
		}
		
		if (x_len>0) {
		// Offsets and lengths are doubled because each point is an x,y pair.
		off_dest*=2;
		off_tool*=2;
		x_len*=2;
		for (int y=toolRect.top;y<toolRect.bottom-2;y++)
		{
			// Rows above the image or on its last row are skipped; only the offsets advance.
			if (y>=0)
				if (y<h1)
					System.arraycopy(tool_rep, off_tool, repers, off_dest, x_len);
			off_dest+=w*2;
			off_tool+=d*2;
		}
		}
		}
		catch(Exception e)
		{
			toolRect=null;
			
		}
		return toolRect;
	}

}
