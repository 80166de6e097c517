/*
 * Holds a rectangle's four edges read from an integer array resource, and rescales them in place
 * from a 160-dpi baseline.
 */
package app.norlario;

import android.content.res.Resources;

public class Area
{
	int left;
	int top;
	int right;
	int bottom;

	private Area(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	static Area fromResources(Resources res, int intArrayId)
	{
		int[] cd = res.getIntArray(intArrayId);
		// The array needs at least four entries, in left, top, right, bottom order.
		return new Area(cd[0], cd[1], cd[2], cd[3]);
	}

	void scale(int dpi)
	{
		// Integer division truncates: at dpi 240, left 30 becomes 30*240/160 = 45.
		left = left * dpi / 160;
		top = top * dpi / 160;
		right = right * dpi / 160;
		bottom = bottom * dpi / 160;
	}

    @Override
    public String toString()
    {
        return "[" + left + "," + top + "," + right + "," + bottom + "]";
    }
}
