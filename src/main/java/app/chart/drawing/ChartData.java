/*
 * Holds the bars, pivot dates, price scale and time step that drawings use to turn chart points
 * into screen positions, and defines when two of these count as equal so a caller can tell whether
 * the chart changed.
 */
package app.chart.drawing;

import app.chart.BarData;
import app.chart.PointD;
import com.ralvevex.ChartProCommon.Misc.GeometryUtils;

import java.util.Date;
import java.util.List;

public class ChartData {
	
	private List<Date> pivots;
	private List<BarData> bars;
	private PointD priceScale;
	private double timeStep;
	
	public ChartData(List b, List p, PointD ps, double ts) {
		this.bars = b;
		this.pivots = p;
		this.priceScale = ps;
		this.timeStep = ts;
	}
	
	public List<Date> getPivots() { return this.pivots; }
	public List<BarData> getBars() { return this.bars; }
	public PointD getPriceScale() { return this.priceScale; }
	public double getTimeStep() { return this.timeStep; }
	
	@Override
	public boolean equals(Object object) {
		boolean equal = false;
		
		if (object != null && object instanceof ChartData) {
			ChartData cd = (ChartData)object;
			
			// Bars and price scale compare with equals when both sides are non-null and by
			// reference otherwise, so two nulls match and one null fails. Pivots take no part in
			// equality.
			if (bars != null && cd.bars != null) {
				equal = bars.equals(cd.bars);
			}
			else {
				equal = bars == cd.bars;
			}
			
			if (equal) {
				if (priceScale != null && cd.priceScale != null) {
					equal = priceScale.equals(cd.priceScale);
				}
				else {
					equal = priceScale == cd.priceScale;
				}
				
			}
			
			if (equal) {
				// Time steps that differ by less than GeometryUtils.EPSILON count as equal.
				equal = Math.abs(timeStep - cd.timeStep) < GeometryUtils.EPSILON;
			}
		}
		
		return equal;
	}
	
	@Override
	public int hashCode() {
		// Uses only the bar count, which equal objects always share.
		return bars != null ? bars.size() : 0;
	}
	
}
