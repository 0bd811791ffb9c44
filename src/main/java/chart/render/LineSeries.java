/*
 * Draws one bar's share of a line series into a slot bitmap. Segments toward the previous and next
 * bars are extended by linear interpolation to the bitmap's edges, so adjacent slots join into one
 * line. The points are stroked as a path, with a gradient-filled area beneath it when the line
 * type is smooth; a lone point, points-only mode or a special bar draws a dot instead. The three
 * Paints are static and shared by every instance.
 */
package chart.render;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;

import app.chart.PriceField;
import com.ralvevex.ChartProCommon.Service.PriceBar;
import util.ColorUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LineSeries extends ChartSeries
{
	private static Paint linePaint, pointPaint, fillPaint;
	private final int pointRadius = 2;
	private PriceField priceField;
	private boolean pointsOnly;
	
	public LineSeries (SeriesType type, Date timestamp, SeriesSlot parent, SeriesSlot previous, PriceField priceField, boolean pointsOnly)
	{
		super(type, timestamp, parent, previous);
		
		this.priceField = priceField;
		this.pointsOnly = pointsOnly;
		
		if (pointPaint == null)
			pointPaint = new Paint();
		
		if (fillPaint == null)
		{
			fillPaint = new Paint();
			fillPaint.setAntiAlias(true);
			fillPaint.setDither(true);
			fillPaint.setStyle(Paint.Style.FILL);
		}
		
		if (linePaint == null)
			linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	public void applyValue (SeriesSlot slot, int barIndex, float maxY, boolean special)
	{
		ChartBitmap bmp = (ChartBitmap)slot.getCurrent();
		Canvas cv = new Canvas(bmp.getBitmap());
		LineType lt = (LineType)getSource();
        
        // Special bars and points-only mode draw a single dot, faded when special; a null or empty
        // start item draws nothing.
        if (special || pointsOnly)
        {
        	if (getStartItem() != null && !getStartItem().empty)
        	{
	        	int clr = special ? ColorUtil.fade(lt.getHeight(), 50) : lt.getHeight();
	        	
	        	pointPaint.setColor(clr);
	        	pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	        	// The dot uses the right x position when a previous slot exists, made bitmap-local
	        	// by subtracting the bitmap's x.
	        	cv.drawCircle(bmp.getXPosition(slot.getPrevious() != null) - bmp.getX(), (float)distanceFromStart(priceField), 2, pointPaint);
        	}
        }
        else
        {
        	if (getStartItem() == null)
        		return;

        	List<PointF> points = new ArrayList<PointF>();
        	
	        // The left segment needs both a neighbouring slot and a previous bar to interpolate
	        // from.
	        if (slot.getPrevious() != null && getStart().getPrevious() != null)
	        {
	        	float xl = bmp.getXPosition(true), yl = (float)distanceFromStart(priceField);
	        	float xp = ((ChartBitmap)slot.getPrevious()).getXPosition(false), yp = (float)PriceField.priceOf((PriceBar)getStart().getPrevious(), priceField);
	        	float xn = bmp.getX() - 1;
	        	// alpha is the slope through the previous point and this point, evaluated one
	        	// pixel left of the bitmap. With the bitmap at x 100, previous (90, 50) and this
	        	// (110, 30): alpha = 20 / -20 = -1, xn = 99, yn = -1 * 9 + 50 = 41.
	        	float alpha = (yp - yl) / (xp - xl);
	        	float yn = (float)((double)alpha * (xn - xp) + yp);
	        	
	        	points.add(new PointF(xn, yn));
	        	points.add(new PointF(xl, yl));
	        }
	        
	        if (slot.getNext() != null && getStart().getNext() != null)
	        {
	        	// The start x is the right position only when a previous slot exists, so with both
	        	// neighbours the left segment ends where this segment begins.
	        	float xl = bmp.getXPosition(slot.getPrevious() != null), yl = (float)distanceFromStart(priceField);
	        	float xp = ((ChartBitmap)slot.getNext()).getXPosition(true), yp = (float)PriceField.priceOf((PriceBar)getStart().getNext(), priceField);
	        	// The segment is extended to the bitmap's right edge, where the next slot's left
	        	// segment begins.
	        	float xn = bmp.getX() + bmp.getWidth();
	        	float alpha = (yp - yl) / (xp - xl);
	        	float yn = (float)((double)alpha * (xn - xp) + yp);
	        	
	        	points.add(new PointF(xl, yl));
	        	points.add(new PointF(xn, yn));
	        }
	        
	        // With no neighbouring slot only the bitmap's center point is added, which leads to
	        // the single-dot branch below.
	        if (slot.getPrevious() == null && slot.getNext() == null)
	        	points.add(new PointF(bmp.getX() + bmp.getHalfWidth(), (float)distanceFromStart(priceField)));
	        
	        // Converts to bitmap-local x; this must come after the interpolation, which works in
	        // chart coordinates.
	        for (int i = 0; i < points.size(); ++i)
	        	points.get(i).x = points.get(i).x - bmp.getX();
	        
	        if (points.size() > 1)
	        {
	        	Path p = new Path();
	        	
	        	// A separate path for the fill, because it is closed down to maxY while the
	        	// stroked path stays open.
	        	Path pp = lt.isSmooth() ? new Path() : null;
	        	
	        	p.moveTo(points.get(0).x, points.get(0).y);
	        	
	        	if (pp != null)
	        		pp.moveTo(points.get(0).x, points.get(0).y);
	        	
	        	for (int i = 1; i < points.size(); ++i)
	        	{
	        		p.lineTo(points.get(i).x, points.get(i).y);
	        	
	        		if (pp != null)
	        			pp.lineTo(points.get(i).x, points.get(i).y);
	        	}
	        	
	        	if (lt.isSmooth())
	        	{
		        	int topColor = lt.getColor(), bottomColor = lt.getSecondaryColor();
	        	
		        	// Vertical gradient from the top color at y 0 to the secondary color at maxY.
		        	LinearGradient gradient = new LinearGradient(0, 0, 0, maxY, topColor, bottomColor, Shader.TileMode.MIRROR);
		        	fillPaint.setShader(gradient);
		        	
		        	// Closes the fill area by dropping below the last point to maxY, running back
		        	// under the first point and returning to the start.
		        	pp.lineTo(points.get(points.size() - 1).x, maxY);
			        pp.lineTo(points.get(0).x, maxY);
	        	
			        pp.close();
					
					cv.drawPath(pp, fillPaint);
	        	}
	        
		        // getHeight supplies the stroke color and getWidth the stroke width.
		        linePaint.setColor(lt.getHeight());
		        linePaint.setStyle(Paint.Style.STROKE);
			    linePaint.setStrokeWidth(lt.getWidth());
				
				// The line is drawn after the fill so it stays on top of it.
				cv.drawPath(p, linePaint);
	        }
	        else if (points.size() > 0)
	        {
	        	int clr = lt.getHeight();
	        	
	        	pointPaint.setColor(clr);
	        	pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				
				cv.drawCircle(points.get(0).x, points.get(0).y, 2.0f, pointPaint);
	        }
        }
	}
}
