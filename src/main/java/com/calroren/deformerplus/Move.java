package com.calroren.deformerplus;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * One stroke of the move tool for the face presets.
 */
public class Move {

	/**
	 * Drags the pixels at from towards to with a ToolMove of radius size pixels, as a finger
	 * stroke does, and writes the displacements into buf (x, y pairs per pixel, w x h). Returns the
	 * changed rect.
	 */
	static Rect process(Point from, Point to, int size, int[] buf, int w, int h) {
		// the tool takes its radius in percent of the shorter side
		ToolMove tool = new ToolMove(100 * size / Math.min(w, h), 1, 0);

		tool.initTool(from.x, from.y, w, h);
		tool.initTool(to.x, to.y, w, h);

		Rect query = tool.getToolRect(to.x, to.y);
		int toolSize = query.width() / 2;
		int d = toolSize * 2 + 1;

		int tool_rep[] = tool.allocWorkRep();
		tool.apply(buf, tool_rep, to.x, to.y);

		// The tool fills every second point of every second row; odd columns of the even rows
		// take the mean of their left and right neighbours, then odd rows the mean of the rows
		// above and below.
		for (int jj = 0; jj < d; jj += 2) {
			for (int ii = 1; ii < d; ii += 2) {
				int off = (jj * d + ii) * 2;
				tool_rep[off] = (tool_rep[off - 2] + tool_rep[off + 2]) / 2;
				tool_rep[off + 1] = (tool_rep[off - 1] + tool_rep[off + 3]) / 2;
			}
		}
		for (int jj = 1; jj < d; jj += 2) {
			for (int ii = 0; ii < d; ii++) {
				int off = (jj * d + ii) * 2;
				tool_rep[off] = (tool_rep[off - d * 2] + tool_rep[off + d * 2]) / 2;
				tool_rep[off + 1] = (tool_rep[off - d * 2 + 1] + tool_rep[off + d * 2 + 1]) / 2;
			}
		}

		// Clipped copy-back as in BigNoseTool.
		int right = w - 1;
		int off = query.top * w + query.left;
		int rep_off = 0;
		int wXline = d - 2;
		if (query.right <= 0)
			wXline = 0;
		else if (query.left < 0) {
			off = query.top * w;
			rep_off = -query.left;
			wXline = d - 2 - rep_off;
		} else if (query.right >= right)
			wXline = d - 2 - (query.right - right);

		if (wXline > 0) {
			rep_off *= 2;
			off *= 2;
			wXline *= 2;
			for (int jj = query.top; jj < query.bottom - 2; jj++) {
				if (jj >= 0 && jj < h - 1)
					System.arraycopy(tool_rep, rep_off, buf, off, wXline);
				off += w * 2;
				rep_off += d * 2;
			}
		}

		return query;
	}
}
