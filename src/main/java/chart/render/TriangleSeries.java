/*
 * Draws a small filled triangle marker for a bar whose end item carries a tag. The tag "Up" gives
 * a triangle rising from the start item's high; any other tag gives one falling from its low. The
 * base spans the bar width placed by computeLeft, and the apex lies 10 pixels beyond it.
 */
package chart.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import app.chart.PriceField;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.Date;

public class TriangleSeries extends ColumnSeries
{
	private Paint paint;
	
	public TriangleSeries (SeriesType type, Date timestamp, SeriesSlot parent, SeriesSlot previous, int barWidth, int color)
	{
		super(type, timestamp, parent, previous, PriceField.Close, barWidth, color);
	
		paint = new Paint();
		
		paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
	}
	
	@Override
	public void applyValue (SeriesSlot slot, int barIndex, float maxY, boolean special) throws ChartException
	{
		ChartBitmap bmp = (ChartBitmap)slot.getCurrent();
		PriceBar item0 = getStartItem(), item1 = getEndItem();
		
		// Without a start item, end item or tag no marker is drawn.
		if (item0 == null || item1 == null || item1.tag == null)
			return;
		
		Canvas cv = new Canvas(bmp.getBitmap());
		boolean up = item1.tag.compareTo("Up") == 0;
		
		int barWidth = computeBarWidth(bmp.isFlipped() ? bmp.getWidth() : barIndex, bmp.isFlipped());
		float x = computeLeft(barWidth, bmp, slot.getNext() == null);
		int y0 = up ? (int)(item0.high) : (int)(item0.low);
		// Canvas y grows downward, so an up marker subtracts 10: a high of 200 puts the apex at y
		// 190.
		int y1 = up ? y0 - 10 : y0 + 10;
		// Flipped: the apex sits over the base's right end when a previous slot exists and its
		// left end otherwise. Unflipped: over the bitmap's center, made bitmap-local.
		float x1 = bmp.isFlipped() ? (slot.getPrevious() != null ? (x + barWidth) : x) : (bmp.getXPosition(false) - bmp.getX());
		
		Path p = new Path();
		
		p.moveTo(x, y0);
		p.lineTo(x + barWidth, y0);
		p.lineTo(x1, y1);
		p.close();
		
		cv.drawPath(p, paint);
	}
}
