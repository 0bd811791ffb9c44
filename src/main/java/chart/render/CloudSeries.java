/*
 * Fills the band between the high and low traces on one tile and joins it up with the neighbouring
 * tiles. For each neighbour present in both the slot and the start slot, it computes the current
 * point and a tile-edge point interpolated toward that neighbour, for high and for low. The high
 * list forward plus the low list reversed forms a closed outline. That outline is shifted into
 * tile-local x and filled in CloudType's up or down color.
 */
package chart.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import app.chart.PriceField;
import com.ralvevex.ChartProCommon.Service.PriceBar;

import java.util.ArrayList;
import java.util.Date;

public class CloudSeries extends ChartSeries {
  private static Paint paint;

  public CloudSeries(SeriesType source, Date baseDate, SeriesSlot start, SeriesSlot end) {
    super(source, baseDate, start, end);
    if (paint == null) {
      paint = new Paint();
      paint.setAntiAlias(true);
      paint.setDither(true);
    }
  }

  /**
   * Adds the left-edge point, then the current point. The edge y lies on the straight line from
   * the previous tile's position and price (p0) to this tile's (p1), taken one pixel left of the
   * tile and rounded. Example: p0=(0,10) and p1=(20,30) with edge x=9 give y=19.
   */
  private void addHighPoints(SeriesSlot slot, ChartBitmap e, ArrayList highPoints, PriceField field) {
    float p1x = e.getXPosition(true);
    float p1y = (float)this.distanceFromStart(field);
    float p0x = ((ChartBitmap)slot.getPrevious()).getXPosition(false);
    float p0y = (float)PriceField.priceOf((PriceBar)this.getStart().getPrevious(), field);
    float p2x = e.getX() - 1;
    float p2y = Math.round((p1y - p0y) / (p1x - p0x) * (p2x - p0x) + p0y);
    highPoints.add(new PointF(p2x, p2y));
    highPoints.add(new PointF(p1x, p1y));
  }

  /**
   * Adds the current point, then the right-edge point. The edge y is interpolated on the line from
   * the current point toward the next tile's position and price, at the tile's right edge.
   */
  private void addLowPoints(SeriesSlot slot, ChartBitmap e, ArrayList lowPoints, PriceField field) {
    float p1x = e.getXPosition(slot.getPrevious() != null);
    float p1y = (float)this.distanceFromStart(field);
    float p0x = ((ChartBitmap)slot.getNext()).getXPosition(true);
    float p0y = (float)PriceField.priceOf((PriceBar)this.getStart().getNext(), field);
    float p2x = e.getX() + e.getWidth();
    float p2y = Math.round((p1y - p0y) / (p1x - p0x) * (p2x - p0x) + p0y);
    lowPoints.add(new PointF(p1x, p1y));
    lowPoints.add(new PointF(p2x, p2y));
  }

  @Override
  public void applyValue(SeriesSlot slot, int currentIndex, float date, boolean fillTile) {
    ChartBitmap tile = (ChartBitmap)slot.getCurrent();
    Canvas g = new Canvas(tile.getBitmap());
    CloudType config = (CloudType)this.getSource();
    ArrayList<PointF> points = new ArrayList<PointF>();
    ArrayList<PointF> highPoints = new ArrayList<PointF>();
    ArrayList<PointF> lowPoints = new ArrayList<PointF>();
    // Each side is added only when both the tile and the price data have that neighbour. With
    // neither neighbour the lists stay empty and nothing is drawn.
    if (slot.getPrevious() != null && this.getStart().getPrevious() != null) {
      this.addHighPoints(slot, tile, highPoints, PriceField.High);
      this.addHighPoints(slot, tile, lowPoints, PriceField.Low);
    }
    if (slot.getNext() != null && this.getStart().getNext() != null) {
      this.addLowPoints(slot, tile, highPoints, PriceField.High);
      this.addLowPoints(slot, tile, lowPoints, PriceField.Low);
    }

    // Outline: high points forward, then low points backward
    for (int i = 0; i < highPoints.size(); i++) {
      points.add(highPoints.get(i));
    }
    // The low trace is reversed so it runs back from right to left, letting the path close without
    // crossing itself.
    for (int i = lowPoints.size() - 1; i >= 0; ) {
      points.add(lowPoints.get(i));
      i--;
    }

    if (points.size() > 0) {
      for (int i = 0; i < points.size(); i++) {
        // The points are in strip coordinates; subtracting the tile's x moves them into the tile
        // bitmap.
        points.get(i).x = points.get(i).x - tile.getX();
      }
      Path fillPath = new Path();
      fillPath.moveTo(points.get(0).x, points.get(0).y);
      for (int i = 1; i < points.size(); i++) {
        fillPath.lineTo(points.get(i).x, points.get(i).y);
      }
      fillPath.close();

      // Uses the down color when the High field's distanceFromEnd is below the Low field's, and
      // the up color otherwise.
      int color = this.distanceFromEnd(PriceField.High) < this.distanceFromEnd(PriceField.Low) ? config.getDownColor(): config.getUpColor();

      paint.setColor(color);
      paint.setStyle(Paint.Style.FILL);
      g.drawPath(fillPath, paint);
    }
  }
}
