/*
 * Wraps one slot's bitmap with its horizontal chart position and a flipped flag, and derives the x
 * coordinates that series draw at. width mirrors the bitmap's width and is 0 without a bitmap;
 * setBitmap recycles any bitmap it replaces.
 */
package chart.render;

import android.graphics.Bitmap;

public class ChartBitmap
{
	private Bitmap bitmap;
	private int width;
	private float x;
	private boolean flipped;

	public ChartBitmap (Bitmap bitmap, float x)
	{
		this.x = x;
		setBitmap(bitmap);
	}
	
	public void clearPixels ()
	{
		if (bitmap != null)
			bitmap.eraseColor(0);
	}
	
	public void recycleBitmap ()
	{
		if (bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	public float getHalfWidth ()
	{
		// Integer division, so odd widths round down: width 9 gives 4.
		return getWidth() / 2;
	}
	
	public float getXPosition (boolean right)
	{
		// Unflipped returns the center; flipped returns the left edge, or the last pixel column
		// when right is true. With x 100 and width 9: unflipped 104, flipped 100 or 108.
		return !flipped ? (x + getHalfWidth()) : (right ? (x + getWidth() - 1) : x); 
	}
	
	public float getX ()
	{
		return x;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public int getWidth()
	{
		return width;
	}

	public boolean isFlipped()
	{
		return flipped;
	}
	
	public void setFlipped (boolean flipped)
	{
		this.flipped = flipped;
	}

	public void setBitmap (Bitmap bitmap)
	{
		if (this.bitmap != null)
			this.bitmap.recycle();
		this.bitmap = bitmap;
		this.width = bitmap != null ? bitmap.getWidth() : 0;
	}
}
