/*
 * Draws a trend line from start to end plus three half circles centred on the end point, with
 * radii of 0.382, 0.5 and 0.618 of the line's pixel length. The radii are cached in pixels, so
 * each path that moves an endpoint or reattaches chart data recomputes them. draw paints nothing
 * until all three radii exist.
 */
package app.chart.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class FibonacciArcDrawing extends TrendLine {
	
	/**
	 * Number of radii that draw needs before it paints; recalculateRadii adds three.
	 */
	protected final int ARC_COUNT = 3;
	protected ArrayList radii;
	
	public FibonacciArcDrawing(Context context) {
		super (context);
		
		id = 2;
		radii = new ArrayList();
	}
	
	/**
	 * Ignored until the drawing is attached to chart data.
	 */
	@Override
	public void setVertices(ArrayList vertices) {
		if (!hasChartData()) {
			return;
		}
		
		super.setVertices(vertices);
		recalculateRadii();
	}
	
	@Override
	public PointF clampPoint(float dx, float dy) {
		PointF point = super.clampPoint(dx, dy);
		
		if (point != null) {
			recalculateRadii();
		}
		
		return point;
	}
	
	/*
	Moving any vertex changes the arcs, so they are recalculated.
	*/
	
	@Override
	public void moveVertex(ChartPoint point, float dx, float dy) {
		super.moveVertex(point, dx, dy);
		recalculateRadii();
	}
	
	@Override
	public void onDrag(PointF point) {
		if (this.start == null) {
			return;
		}
		
		// Only the end point moves while dragging, and TrendLine.onDrag is not called.
		this.end = toChartPoint(point);
		recalculateRadii();
	}
	
	@Override
	public void onDragEnd(PointF point) {
		super.onDragEnd(point);
		
		if (this.start == null || this.end == null) {
			return;
		}
		
		recalculateRadii();
	}
	
	@Override
	public void draw(Canvas c) {
		if (this.start == null || this.end == null) {
			return;
		}
		
		if (!hasChartData()) {
			return;
		}
		
		if (radii.size() < ARC_COUNT) {
			return;
		}
		
		super.draw(c);
		
		PointF start = toPixel(this.start);
		PointF end = toPixel(this.end);
		
		Paint paint = createPaint();
		// Screen y grows downward. When the end is at or below the start, each arc sweeps from 0
		// back over the top to 180 degrees; otherwise it sweeps under the bottom, so the arcs
		// bulge toward the start.
		boolean reverse = end.y >= start.y;
		
		for (int i = 0; i < ARC_COUNT; i++) {
			float radius = (Float)radii.get(i);
			
			float left = end.x - radius;
			float top = end.y - radius;
			float width = radius * 2;
			c.drawArc(new RectF(left, top, left + width, top + width), reverse ? 0 : 180, -180, false, paint);
		}
	}
	
	/**
	 * The radii depend on the chart's scale, so they are recalculated when attached.
	 */
	@Override
	public void attachToChart(ChartData chartData, RectF viewport) {
		super.attachToChart(chartData, viewport);
		recalculateRadii();
	}
	
	protected void recalculateRadii() {
		if (this.start == null || this.end == null) {
			return;
		}
		
		if (!hasChartData()) {
			return;
		}
		
		PointF start = toPixel(this.start);
		PointF end = toPixel(this.end);
		
		// Example: start (0, 0) and end (60, 80) give a length of 100 and radii of 38.2, 50 and
		// 61.8 px.
		float pixelHeight = (float)Math.sqrt(Math.pow(end.y - start.y, 2) + Math.pow(end.x - start.x, 2));
		
		radii.clear();
		radii.add(pixelHeight * 0.382f);
		radii.add(pixelHeight * 0.5f);
		radii.add(pixelHeight * 0.618f);
	}
	

}
