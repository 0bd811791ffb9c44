/*
 * Splits a horizontal strip of a given width into side-by-side tile bitmaps and paints them onto a
 * canvas at a stored origin. layout must run first: it checks sizes, clears and recycles any
 * earlier tiles, works out a shared tile width, and creates one ChartBitmap per tile at a running
 * x offset. When half-width edges are on, it marks the two end tiles as flipped. draw and
 * drawClipped read the tiles back by index, and release recycles them. The static helpers estimate
 * how many pixels a tile count needs, so callers can lower the count to fit a viewport.
 */
package chart.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

public class BitmapStrip {
  private int height;
  private boolean halfEdge;
  private float originX;
  private float originY;
  private int minTileWidth;
  private int tileCount;
  private int width;

  /**
   * ChartBitmap tiles in left-to-right order; the index passed to getTile follows this order.
   */
  private ArrayList tiles = new ArrayList();

  /**
   * Recycles each tile bitmap before dropping the list, so relayout and release don't leave old
   * bitmaps allocated.
   */
  private void clearTiles() {
    for (int i = 0; i < this.tiles.size(); i++) {
      ((ChartBitmap)this.tiles.get(i)).recycleBitmap();
    }
    this.tiles.clear();
  }

  /**
   * Both sides are capped at 4096 pixels, so a tile can be narrower or shorter than the span that
   * layout asked for.
   */
  private Bitmap createTileBitmap(int width){
    return Bitmap.createBitmap(Math.min(width, 4096), Math.min(this.height, 4096), Bitmap.Config.ARGB_8888);
  }

  /**
   * Keeps the requested count when the viewport is wider than that count's minimum pixels, and
   * otherwise falls back to one per four pixels. Without half edges, it=5 needs 20 pixels: a
   * 100-pixel viewport keeps 5, and a 10-pixel one gets floor(2.5)=2. Integer.MAX_VALUE always
   * falls back, since no int width exceeds it.
   */
  public static int computeFittedSize(int viewportWidth, boolean halfEdge, int it) {
    int numTiles = it == Integer.MAX_VALUE ? Integer.MAX_VALUE : computeMinPixels(halfEdge, it);

    return viewportWidth > numTiles ? it : (int)Math.floor(viewportWidth / 4.0);
  }

  /**
   * Allows four pixels per tile. With half edges and more than two tiles, the two edge tiles are
   * left out before multiplying and 6 is added back. For 5 tiles that gives (5-2)*4+6=18 with half
   * edges and 20 without; 2 tiles give 8 either way.
   */
  public static int computeMinPixels(boolean halfEdge, int it) {
    if (it == 0) {
      return 0;
    }

    int numTiles = it;
    if (it > 2) {
      numTiles = halfEdge ? numTiles - 2 : numTiles;
      numTiles *= 4;
      numTiles = halfEdge ? numTiles + 6 : numTiles;
    }
    else {
      numTiles *= 4;
    }
    return numTiles;
  }

  private boolean isBetween(float value, float low, float high) {
    return value >= low && value <= high;
  }

  public void release() {
    this.clearTiles();
  }

  public void draw(Canvas g) {
    this.drawClipped(g, null);
  }

  public void drawClipped(Canvas g, RectF clipping) {
    if (!this.hasTiles()) return;

    ArrayList<Integer> tileInClipping = new ArrayList<Integer>();
    for (int i = 0; i < this.tileCount; i++) {
      if (clipping != null) {
        ChartBitmap tile = this.getTile(i);
        float left = tile.getX();
        float right = tile.getX() + tile.getWidth() - 1;
        if (isBetween(clipping.left, left, right) || isBetween(clipping.right, left, right)) {
          tileInClipping.add(i);
        }
      }
    }

    Paint paint = new Paint();
    paint.setDither(true);
    // When the clip is shorter than the strip, only the rows from clipping.top to clipping.bottom
    // of each tile are copied, onto the same rows below the origin. A null clip, or one at least
    // as tall as the strip, draws every tile whole.
    if (clipping != null && clipping.height() < this.height) {
      RectF sourceRect = new RectF(0, clipping.top, 0, clipping.bottom);
      for (int i = 0; i < this.tileCount; i++) {
        ChartBitmap tile = this.getTile(i);
        // The source covers the tile's width minus its last column, and the destination uses the
        // same offsets, so rows map one to one with no vertical scaling.
        Rect src = new Rect(0, (int)sourceRect.top, tile.getWidth() - 1, (int)sourceRect.bottom);
        float left = this.originX + tile.getX() + src.left;
        float top = this.originY + src.top;
        float right = this.originX + tile.getX() + src.right;
        float bottom = this.originY + src.bottom;
        g.drawBitmap(tile.getBitmap(), src, new RectF(left, top, right, bottom), paint);
      }
    }
    else {
      for (int i = 0; i < this.tileCount; i++) {
        ChartBitmap tile = this.getTile(i);
        g.drawBitmap(tile.getBitmap(), this.originX + tile.getX(), this.originY, paint);
      }
    }
  }

  public int getHeight() {
    return this.height;
  }

  public int getMinTileWidth() {
    return this.minTileWidth;
  }

  public ChartBitmap getTile(int index) {
    return index < this.tiles.size()?(ChartBitmap)this.tiles.get(index): null;
  }

  public int getTileCount() {
    return this.tileCount;
  }

  public boolean hasTiles() {
    return this.tiles.size() > 0;
  }

  public boolean isHalfEdge() {
    return this.halfEdge;
  }

  /**
   * Stores the origin and size, then rebuilds the tiles. Half edges apply only with more than two
   * tiles. The width left after the fixed pixels per tile is shared out, with the two half-width
   * edges counting as one tile. Example: width 120, 5 tiles, half edges:
   * tileWidth=(120-18)/4=25.5. The tile ends fall at 15.75, 45.25, 74.75 and 104.25, and the last
   * tile takes the rest, giving widths 15, 30, 29, 30 and 16, which sum to 120.
   */
  public void layout(float originX, float originY, int width, int height, boolean halfEdge, int tileCount) throws ChartException {
    int recWidth = 4;
    if (width == 0 || height == 0) {
      throw new ChartException("Invalid size: width and height must greater then zero.");
    }
    this.originX = originX;
    this.originY = originY;

    this.width = width;
    this.height = height;
    this.halfEdge = tileCount > 2 ? halfEdge : false;
    this.tileCount = tileCount;
    int numTiles = this.tileCount;
    float start = 0;
    // computeMinPixels receives the halfEdge argument, while the divisor uses the stored flag,
    // which is false when there are two or fewer tiles.
    float tileWidth = (float)(width - computeMinPixels(halfEdge, tileCount)) / (float)(numTiles - (this.halfEdge?1: 0));

    float end;
    if (tileWidth < 0) {
      throw new ChartException("Invalid setup parameters");
    }

    // Starts at Integer.MAX_VALUE so the first non-flipped tile sets it; flipped tiles never
    // count.
    this.minTileWidth = Integer.MAX_VALUE;
    this.clearTiles();
    end = 0;

    for (int i = 0; i < tileCount; i++) {
      // Half-width edge tiles at both ends; the last tile takes the remaining width
      end = i < tileCount - 1 ? (
          i == 0 && this.halfEdge ? end + ((tileWidth / 2) + recWidth - 1) : end + (tileWidth + recWidth)) : (float)width;
      // end accumulates as a float while start is rounded up after each tile. Fractional widths
      // are therefore truncated per tile, and the last tile absorbs the remainder up to width.
      int clientWidth = (int)(end - start);
      Bitmap bitmap = this.createTileBitmap(clientWidth);
      ChartBitmap tile = new ChartBitmap(bitmap, start);
      // The first and last tiles, which are the half-width ones, are flipped; without half edges
      // no tile is flipped.
      if (this.halfEdge) {
        tile.setFlipped(i == 0 || i == tileCount - 1);
      }
      else {
        tile.setFlipped(false);
      }
      if (!tile.isFlipped()) {
        this.minTileWidth = Math.min(this.minTileWidth, tile.getWidth());
      }
      this.tiles.add(tile);
      start = (float)Math.ceil(start + clientWidth);
    }
  }
}
