/*
 * Draws one candlestick bar into a slot's bitmap: a wick from high to low in the stroke color,
 * then a body between open and close, filled with the series color and outlined in the outline
 * color, both faded when the bar is special. Bar and line widths depend on whether the bitmap is
 * flipped and on the neighbouring slots. Price values are used directly as pixel y coordinates.
 */
package chart.render;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.ralvevex.ChartProCommon.Service.PriceBar;
import util.ColorUtil;

import java.util.Date;

public class BarSeries extends ColumnSeries
{
	/**
	 * Shared by every instance and created by the first constructor; each draw sets its width,
	 * color and style again before use.
	 */
	private static Paint strokePaint;
	private int strokeColor, outlineColor;
	
	public BarSeries (SeriesType type, Date timestamp, SeriesSlot parent, SeriesSlot previous, int maxWidth, int thickness, int outlineColor, int strokeColor)
	{
		super(type, timestamp, parent, previous, null, maxWidth, thickness);
		
		this.strokeColor = strokeColor;
		this.outlineColor = outlineColor;
		
		if (strokePaint == null)
			strokePaint = new Paint();
	}
	
	private static Paint paintWithWidth (int width)
	{
		strokePaint.setStrokeWidth(width);
		return strokePaint;
	}
	
	@Override
	public void applyValue (SeriesSlot slot, int barIndex, float maxHeight, boolean special) throws ChartException
	{
		ChartBitmap bmp = (ChartBitmap)slot.getCurrent();
		PriceBar item = getStartItem();
		
		if (item == null)
			return;
		
		Canvas cv = new Canvas(bmp.getBitmap());
		// A flipped bitmap derives the bar width from its own width; an unflipped one passes
		// barIndex instead.
		int barWidth = computeBarWidth(bmp.isFlipped() ? bmp.getWidth() : barIndex, bmp.isFlipped());

		// barY is the smaller of open and close and barHeight the larger, so they are the body's
		// upper and lower edge y values, truncated to int; open 40 and close 25 give a body from
		// 25 to 40.
		int barY = (int)Math.min(item.open, item.close);
		int barHeight = (int)Math.max(item.open, item.close);

		float barX = computeLeft(barWidth, bmp, slot.getNext() == null);
        
        int lineWidth = computeLineWidth(slot, barWidth);
        
        // A bar whose high equals its low gets no wick and is drawn as the single horizontal line
        // in the else branch.
        if ((float)Math.abs(item.low - item.high) > 0)
        {
        	// Flipped: the wick sits half a line width inside the left edge for the first slot (no
        	// previous) and inside the right edge otherwise. Unflipped: the bitmap's center, made
        	// bitmap-local by subtracting its x.
        	float lineX = bmp.isFlipped() ? (slot.getPrevious() == null ? (barX + lineWidth / 2) : (barX + barWidth - lineWidth / 2)) :
        		(bmp.getXPosition(false) - bmp.getX());
        	Paint p = paintWithWidth(lineWidth);
        	p.setColor(strokeColor);
        	p.setStyle(Paint.Style.STROKE);
        	
        	// draw the wicks above and below the body
        	cv.drawLine(lineX, (float)item.high, lineX, barY, p);
        	cv.drawLine(lineX, barHeight, lineX, (float)item.low, p);
	        
        	// draw body
        	if (barY < barHeight)
        	{
        		if (getColor() != 0)
        		{
        			int fillColor = special ? ColorUtil.fade(getColor(), 50) : getColor();
        			
        			p.setColor(fillColor);
        			p.setStyle(Paint.Style.FILL);
					cv.drawRect(barX, barY, barX + barWidth, barHeight, p);
        		}
        		
        		if (outlineColor != 0)
        		{
	        		p.setStyle(Paint.Style.STROKE);
        			int outlineClr = special ? ColorUtil.fade(outlineColor, 50) : outlineColor;
        			
					p.setColor(outlineClr);
					// The outline is always 1 pixel wide whatever the wick width; the next
					// paintWithWidth call sets the shared paint's width again.
					p.setStrokeWidth(1);
					cv.drawRect(barX, barY, barX + barWidth, barHeight, p);
        		}
        	}
        	else
        		cv.drawLine(barX, barY, barX + barWidth, barY, p);
        }
        else
        {
    		Paint p = paintWithWidth(lineWidth);
        	p.setColor(strokeColor);
        	p.setStyle(Paint.Style.STROKE);
        	cv.drawLine(barX, barY, barX + barWidth, barY, p);
        }
	}
	
	public int getStrokeColor ()
	{
		return strokeColor;
	}

	protected int computeStrokeWidth (int barWidth, int maxWidth)
	{
		if (barWidth <= 0)
			return 1;
		
		// maxWidth / 15 clamped to 1..6 and truncated: 45 gives 3, 120 gives 8 capped at 6, 10
		// gives 0.67 raised to 1. barWidth only decides the early return of 1.
		return (int)Math.min(6.0F, Math.max(1.0F, maxWidth / 15.0F));
	}

	protected int computeLineWidth (SeriesSlot slot, int barWidth) throws ChartException
	{
		// Flipped slots take the stroke width from the previous slot's bitmap, otherwise from the
		// next slot's, and 0 when the slot has neither, which Android draws as a hairline.
		// Unflipped slots use their own bar width and bitmap width.
		return ((ChartBitmap)slot.getCurrent()).isFlipped() ? (slot.getPrevious() != null ? computeStrokeWidth(
				computeBarWidth(((ChartBitmap)slot.getPrevious()).getWidth(), ((ChartBitmap)slot.getCurrent()).isFlipped()),
				((ChartBitmap)slot.getPrevious()).getWidth()) : 
			 (slot.getNext() != null ? computeStrokeWidth(
					computeBarWidth(((ChartBitmap)slot.getNext()).getWidth(), ((ChartBitmap)slot.getCurrent()).isFlipped()),
					((ChartBitmap)slot.getNext()).getWidth()) :
				0)) :
			computeStrokeWidth(barWidth, ((ChartBitmap)slot.getCurrent()).getWidth());
	}
}
