/*
 * A mutable point with double coordinates whose equals treats two points as equal when each
 * coordinate differs by less than GeometryUtils.EPSILON.
 */
package app.chart;

import com.ralvevex.ChartProCommon.Misc.GeometryUtils;

public class PointD
{
	public double x, y;
	
	public PointD (double x, double y)
	{
		this.x = x;
		this.y = y;
	}
	
	@Override
	public boolean equals (Object obj)
	{
		if (obj == null || !(obj instanceof PointD))
			return false;
		PointD p = (PointD)obj;
		return Math.abs(x - p.x) < GeometryUtils.EPSILON && Math.abs(y - p.y) < GeometryUtils.EPSILON;
	}
}
