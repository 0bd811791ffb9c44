/*
 * Owns an ARGB_8888 bitmap sized to the layer and paints its top-left region onto a canvas. The
 * bitmap exists only while both width and height are positive; otherwise it is null and draw does
 * nothing.
 */
package chart.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapLayer
{
	private Bitmap bitmap;
	private int width, height;
	
	public BitmapLayer (int width, int height)
	{
		this.width = width;
		this.height = height;
		
		createBitmap();
	}

	private void createBitmap()
	{
		bitmap = width > 0 && height > 0 ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null;
	}
	
	public void recycle ()
	{
		if (bitmap != null)
			bitmap.recycle();
	}
	
	public void draw (Canvas c, PointF org, Rect clip)
	{
		if (bitmap == null)
			return;
		
		Paint p = new Paint();
		p.setDither(true);
		// The source rectangle starts at the bitmap's origin and has the clip's size; the
		// destination has the same size at org, so the copy is unscaled and the clip's own offset
		// is not used.
		Rect src = new Rect(0, 0, clip.width(), clip.height());
		RectF dst = new RectF(org.x, org.y, org.x + clip.width(), org.y + clip.height());
		c.drawBitmap(bitmap, src, dst, p);
	}
	
	public Bitmap getBitmap ()
	{
		return bitmap;
	}
	
	public boolean resize (int width, int height)
	{
		if (this.width == width && this.height == height)
			return false;
		
		this.width = width;
		this.height = height;
		
		createBitmap();
		
		// True means a new bitmap was created, so earlier pixels are gone and must be drawn again.
		return true;
	}
}
