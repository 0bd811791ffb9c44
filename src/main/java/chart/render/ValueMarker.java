/*
 * Keeps a bitmap layer sized to a rectangle and paints it at that rectangle's top-left corner.
 * scale and cursor are stored for callers and play no part in drawing.
 */
package chart.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class ValueMarker {
  private double scale;
  private int cursor;
  private RectF bounds;
  private BitmapLayer canvas;

  public ValueMarker(RectF rect) {
    this.bounds = rect;
    // The width and height are truncated to int, so a fractional size loses its remainder.
    this.canvas = new BitmapLayer((int)rect.width(), (int)rect.height());
  }

  public void draw(Canvas g) {
    // Copies the whole layer, from 0,0 to the bounds' width and height, onto g at the bounds' left
    // and top.
    this.canvas.draw(g, new PointF(this.bounds.left, this.bounds.top), new Rect(0, 0, (int)this.bounds.width(), (int)this.bounds.height()));
  }

  public RectF getBounds() {
    return this.bounds;
  }

  public int getCursor() {
    return this.cursor;
  }

  public Bitmap getBitmap() {
    return this.canvas.getBitmap();
  }

  public double getScale() {
    return this.scale;
  }

  public void setCursor(int cursor) {
    this.cursor = cursor;
  }

  public void setScale(double scale) {
    this.scale = scale;
  }
}
