package com.calroren.deformerplus;

/**
 * A pseudo-random vortex field: n vortices at places drawn from the seed m_iRnd, each turning the
 * points around it, strongest at its centre and fading with distance. The field repeats every
 * period pixels, and the same seed gives the same field.
 */
public class RandDeform {

	/**
	 * Seed of the generator; the vortices are drawn from it at the first GetShift.
	 */
	public int m_iRnd = 1;

	private final int n;
	private final int power;
	private final int amplitude;
	private final int period;
	private int[] vortex;

	/**
	 * @param n number of vortices
	 * @param power squared distance, in pixels, at which a vortex turns at half its amplitude
	 * @param amplitude largest shift of a vortex, in 1/64 pixel
	 * @param period the field repeats every period pixels in x and y
	 */
	public RandDeform(int n, int power, int amplitude, int period) {
		this.n = n;
		this.power = power;
		this.amplitude = amplitude;
		this.period = Math.max(period, 1);
	}

	private int rnd() {
		m_iRnd = m_iRnd * 1103515245 + 12345;
		return (m_iRnd >>> 16) & 0x7FFF;
	}

	/**
	 * The shift at (x, y) of a w x h field, in pt[0], pt[1].
	 */
	public void GetShift(int x, int y, int w, int h, int[] pt) {
		if (vortex == null) {
			// centre x, centre y and turning sense of each vortex
			vortex = new int[n * 3];
			for (int i = 0; i < n; i++) {
				vortex[i * 3] = rnd() % Math.max(w, 1);
				vortex[i * 3 + 1] = rnd() % Math.max(h, 1);
				vortex[i * 3 + 2] = (rnd() & 1) == 0 ? 1 : -1;
			}
		}
		double sx = 0, sy = 0;
		for (int i = 0; i < n; i++) {
			int dx = wrap(x - vortex[i * 3]);
			int dy = wrap(y - vortex[i * 3 + 1]);
			double r = Math.sqrt(dx * dx + dy * dy);
			if (r == 0)
				continue;
			double f = vortex[i * 3 + 2] * amplitude * (double) power / (dx * dx + dy * dy + power);
			// tangent to the circle around the vortex
			sx += -dy / r * f;
			sy += dx / r * f;
		}
		pt[0] = (int) Math.round(sx);
		pt[1] = (int) Math.round(sy);
	}

	/**
	 * The nearest repeat of an offset, within half a period.
	 */
	private int wrap(int d) {
		d %= period;
		if (d > period / 2)
			d -= period;
		else if (d < -period / 2)
			d += period;
		return d;
	}
}
