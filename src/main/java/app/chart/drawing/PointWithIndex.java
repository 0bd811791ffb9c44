package app.chart.drawing;

import android.graphics.PointF;

/**
 * A screen point paired with an index.
 */
class PointWithIndex {
	
	/**
	 * Kept by reference, so later changes to the PointF show through.
	 */
	private PointF point;
	private int index;
	
	public PointWithIndex(PointF p, int i) {
		this.point = p;
		this.index = i;
	}
	
	public PointF getPoint() { return this.point; }
	public int getIndex() { return this.index; }
	
}
