/*
 * Draws a small overview of a price series and lets the user drag a thumb across it to pick which
 * slice of bars is in view. setData copies close prices in, normalizeValues turns them in place
 * into y pixels, and rebuildPaths builds the area and line paths and the thumb rectangles that
 * onDraw paints. The position is kept as scrollPos, a bar count from the right edge. The thumb's
 * pixel left edge is derived from scrollPos, and scrollPos is derived back from it after a drag.
 * Dragging runs through onTouchEvent, moveThumbTo and updateScrollFromThumb, which is the only
 * path that notifies scroll listeners.
 */
package com.ralvevex.ChartProCommon.Chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import com.ralvevex.ChartProCommon.Service.PriceBar;
import event.ScrollEvent;
import event.ScrollListener;

public class ChartScrollBar extends View {
   /**
    * Raw close prices after setData, overwritten in place with y pixel coordinates once
    * normalizeValues has run; the normalized flag tells which of the two it holds.
    */
   private ArrayList values;
   private boolean normalized;
   private final int standardHeight = 50;
   private final int minimizedHeight = 5;
   private Path fillPath;
   private Path linePath;
   private Rect thumbRect;
   private Rect lowerThumbRect;
   private Paint fillPaint;
   private Paint linePaint;
   private Paint thumbPaint;
   private Paint lowerThumbPaint;
   /**
    * Number of bars between the right end of the data and the right edge of the thumb, held in
    * 0..getScrollMax() by clampScrollPos.
    */
   private int scrollPos = 0;
   /**
    * Thumb width counted in bars, not pixels.
    */
   private int pageWidth = 50;
   /**
    * Distance from the thumb's left edge to the finger during a drag; -1 means no drag is in
    * progress.
    */
   private int dragOffset = -1;
   private int gradientStartColor;
   private int gradientEndColor;
   private int lineColor;
   private int thumbGradientStart;
   private int thumbGradientEnd;
   private int backgroundColor;
   private int thumbAlpha;
   private DisplayMode displayMode;
   private ArrayList scrollListeners;

   public ChartScrollBar(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.gradientStartColor = Color.rgb(102, 102, 102);
      this.gradientEndColor = Color.rgb(32, 32, 32);
      this.lineColor = Color.rgb(102, 102, 102);
      this.thumbGradientStart = -12303292;
      this.thumbGradientEnd = Color.rgb(32, 32, 32);
      this.backgroundColor = -16777216;
      this.thumbAlpha = 75;
      this.displayMode = DisplayMode.Standard;
      this.scrollListeners = new ArrayList();
      this.initPaints();
   }

   /**
    * Pixels per value, and callers check first that values is non-empty. For a 400 px view and 200
    * values, each bar is 2 px wide.
    */
   private double computeBarWidth() {
      return (double)this.getWidth() / (double)this.values.size();
   }

   // Converts the raw values in place into y pixel coordinates, once per data set.
   private void normalizeValues() {
      if (!this.normalized && this.values != null && this.values.size() != 0) {
         // Starting at NaN lets the first value seed both extremes.
         double maxValue = 0.0D / 0.0;
         double minValue = 0.0D / 0.0;

         double diff;
         for(int i = 0; i < this.values.size(); ++i) {
            diff = (Double)this.values.get(i);
            if (Double.isNaN(minValue) || diff < minValue) {
               minValue = diff;
            }

            if (Double.isNaN(maxValue) || diff > maxValue) {
               maxValue = diff;
            }
         }

         diff = maxValue - minValue;
         // Plot height of 44 px (standardHeight minus 6), which leaves the rows below it for the
         // lower thumb strip.
         double targetHeight = (double)(this.standardHeight - 6);
         double dataToPixelScale = diff / targetHeight;

         for(int i = 0; i < this.values.size(); ++i) {
            // NaN entries are pinned to the bottom line at y 44.
            if (!Double.isNaN((Double)this.values.get(i))) {
               // Maps the minimum to y 44 and the maximum to y 0. With values 10, 20 and 15 the
               // scale is 10/44, and they become 44, 0 and 22.
               this.values.set(i, Math.max(0.0D, targetHeight - ((Double)this.values.get(i) - minValue) / dataToPixelScale));
            } else {
               this.values.set(i, targetHeight);
            }
         }

         this.normalized = true;
      }

   }

   private void clampScrollPos() {
      if (this.values != null) {
         // Clamps into [0, size - pageWidth]. With fewer values than pageWidth the upper bound is
         // negative, and Math.max makes the result 0.
         this.scrollPos = Math.max(0, Math.min(this.scrollPos, this.getScrollMax()));
      }
   }

   /**
    * Moves the upper thumb so its left edge sits at (scrollMax - scrollPos) * barWidth, the same
    * place updateThumbRects computes. Returns false before the rectangle exists so callers can
    * skip the redraw. Example: 200 values, pageWidth 50, scrollPos 10 and 2 px bars give (150 -
    * 10) * 2 = 280.
    */
   private boolean syncThumbPosition() {
      if (this.thumbRect == null) {
         return false;
      } else {
         double barWidth = this.computeBarWidth();
         double targetLeft = (double)(this.getScrollMax() - this.scrollPos) * barWidth;
         this.thumbRect.offset((int)(targetLeft - (double)this.thumbRect.left), 0);
         return true;
      }
   }

   private void updateScrollFromThumb() {
      if (this.values != null && this.values.size() != 0) {
         double barWidth = this.computeBarWidth();
         // Inverts the pixel mapping. With 2 px bars a left edge of 280 gives bar 140, and 200 -
         // (140 + 50) yields scrollPos 10.
         double barPos = Math.round((double)this.thumbRect.left / barWidth);
         this.scrollPos = Math.max(0, Math.min(this.values.size() - (int)(barPos + (double)this.pageWidth), this.getScrollMax()));
         this.notifyScrollListeners(new ScrollEvent(this, this.scrollPos));
      } else {
         // With no data the position resets to 0, and listeners are not told.
         this.scrollPos = 0;
      }

   }

   /**
    * Null and already registered listeners are ignored. The method shares the object lock with
    * notifyScrollListeners, so the list does not change while it is being walked.
    */
   public synchronized void addScrollListener(ScrollListener listener) {
      if (listener != null) {
         if (!this.scrollListeners.contains(listener)) {
            this.scrollListeners.add(listener);
         }

      }
   }

   /**
    * Empties the list in place; paths and thumb rectangles stay as built until the next rebuild.
    */
   public void clearData() {
      if (this.values != null) {
         this.values.clear();
      }

   }

   protected void initPaints() {
      this.fillPaint = new Paint();
      // The fill gradient spans the 45 px plot area and mirrors beyond it.
      this.fillPaint.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, 45.0F, this.gradientStartColor, this.gradientEndColor, Shader.TileMode.MIRROR));
      this.fillPaint.setStyle(Paint.Style.FILL);
      this.linePaint = new Paint();
      this.linePaint.setAntiAlias(true);
      this.linePaint.setStyle(Paint.Style.STROKE);
      this.linePaint.setColor(this.lineColor);
      this.linePaint.setStrokeWidth(1.0F);
      this.thumbPaint = new Paint();
      // Translucent white overlay painted over the plot where the thumb sits.
      this.thumbPaint.setColor(Color.argb(this.thumbAlpha, 255, 255, 255));
      this.thumbPaint.setStyle(Paint.Style.FILL);
      this.lowerThumbPaint = new Paint();
      // In Standard mode the lower thumb gradient covers only the strip from 45 to 50; in
      // Minimized mode it covers the whole 0..50 band.
      int thumbTopHeight = this.displayMode == DisplayMode.Standard ? 45 : 0;
      this.lowerThumbPaint.setShader(new LinearGradient(0.0F, (float)thumbTopHeight, 0.0F, 50.0F, this.thumbGradientStart, this.thumbGradientEnd, Shader.TileMode.MIRROR));
      this.lowerThumbPaint.setStyle(Paint.Style.FILL);
      this.setBackgroundColor(this.backgroundColor);
   }

   /**
    * Does nothing until the view has a width and data. In Minimized mode only the thumbs are
    * rebuilt and the fill path is dropped, so onDraw skips the chart.
    */
   protected void rebuildPaths() {
      if (this.getWidth() > 0 && this.values != null && this.values.size() != 0) {
         if (this.displayMode == DisplayMode.Standard) {
            this.fillPath = new Path();
            this.linePath = new Path();
            double barWidth = this.computeBarWidth();
            double currentOffset = 0.0D;
            // The fill starts and ends on the baseline at y 44, so closing the path encloses the
            // area under the line.
            this.fillPath.moveTo(0.0F, 44.0F);
            // Must run before the loop, because the loop reads pixel y values, not prices.
            this.normalizeValues();

            for(int i = 0; i < this.values.size(); ++i) {
               int lastPointY = ((Double)this.values.get(i)).intValue();
               this.fillPath.lineTo((float)((int)currentOffset), (float)lastPointY);
               if (i == 0) {
                  this.linePath.moveTo((float)((int)currentOffset), (float)lastPointY);
               } else {
                  this.linePath.lineTo((float)((int)currentOffset), (float)lastPointY);
               }

               // X advances as a double and is truncated only when drawn, so rounding does not add
               // up across bars.
               currentOffset += barWidth;
            }

            this.fillPath.lineTo((float)((int)currentOffset), 44.0F);
            this.fillPath.close();
         } else {
            this.fillPath = null;
         }

         // Rects are created first because syncThumbPosition does nothing while thumbRect is null.
         this.updateThumbRects();
         this.syncThumbPosition();
      }

   }

   public DisplayMode getDisplayMode() {
      return this.displayMode;
   }

   public int getPageWidth() {
      return this.pageWidth;
   }

   /**
    * Highest allowed scrollPos: the number of bars that do not fit in one page. It is negative
    * when there are fewer values than pageWidth.
    */
   public int getScrollMax() {
      return this.values != null ? this.values.size() - this.pageWidth : 0;
   }

   public int getScrollPos() {
      return this.scrollPos;
   }

   /**
    * newPos is clamped to 0..width minus the thumb width, then both rectangles move together. The
    * scroll position and listeners are updated only when the left edge actually changes, so
    * repeated moves to the same x send no events.
    */
   protected void moveThumbTo(int newPos) {
      int maxPos = this.getWidth() - this.thumbRect.width();
      newPos = Math.max(Math.min(newPos, maxPos), 0);
      if (this.thumbRect.left != newPos) {
         this.thumbRect.offsetTo(newPos, this.thumbRect.top);
         this.lowerThumbRect.offsetTo(newPos, this.lowerThumbRect.top);
         this.invalidate();
         this.updateScrollFromThumb();
      }

   }

   protected synchronized void notifyScrollListeners(ScrollEvent e) {
      for(int i = 0; i < this.scrollListeners.size(); ++i) {
         ((ScrollListener)this.scrollListeners.get(i)).onScroll(e);
      }

   }

   /**
    * Builds both thumb rectangles from scrollPos and pageWidth. In Standard mode the upper rect
    * spans y 0..44 and the lower strip 45..50. In Minimized mode the upper rect has zero height
    * and the lower one fills the band.
    */
   protected void updateThumbRects() {
      if (this.getWidth() > 0 && this.values != null && this.values.size() != 0) {
         double barWidth = this.computeBarWidth();
         // Scroll position counts bars from the right edge.
         double lastX = (double)this.getWidth() - (double)this.scrollPos * barWidth;
         // Example: a 400 px view with 200 values, pageWidth 50 and scrollPos 10 gives lastX 380,
         // a thumb width of 100 and left 280.
         double thick = (double)this.pageWidth * barWidth;
         int left = (int)(lastX - thick);
         int top = 0;
         int bottom;
         int lowerTop;
         if (this.displayMode == DisplayMode.Standard) {
            bottom = this.standardHeight - 6;
            lowerTop = bottom + 1;
         } else {
            bottom = 0;
            lowerTop = 0;
         }

         this.thumbRect = new Rect(left, top, (int)lastX, bottom);
         this.lowerThumbRect = new Rect(left, lowerTop, (int)lastX, this.standardHeight);
      }

   }

   @Override
   public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // The fill and line paths are only built in Standard mode, so in Minimized mode just the
      // thumbs are painted.
      if (this.fillPath != null && this.fillPaint != null) {
         canvas.drawPath(this.fillPath, this.fillPaint);
         canvas.drawPath(this.linePath, this.linePaint);
      }

      if (this.thumbRect != null) {
         canvas.drawRect(this.thumbRect, this.thumbPaint);
      }

      if (this.lowerThumbRect != null) {
         canvas.drawRect(this.lowerThumbRect, this.lowerThumbPaint);
      }

   }

   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Height is fixed by the mode and ignores the height spec; width takes whatever the parent
      // offers.
      int desiredHeight = this.displayMode == DisplayMode.Standard ? 50 : 5;
      this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), desiredHeight);
      // rebuildPaths reads getWidth, which reflects the last layout rather than the width just
      // measured.
      this.rebuildPaths();
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Raw action codes: 0 down, 1 up, 2 move, 3 cancel, 4 outside.
      switch(event.getAction()) {
      case 0:
         // A drag starts only when the press lands within the thumb's horizontal span. The stored
         // grab offset keeps the thumb from jumping under the finger.
         if (this.thumbRect != null && event.getX() >= (float)this.thumbRect.left && event.getX() < (float)this.thumbRect.right) {
            this.dragOffset = (int)event.getX() - this.thumbRect.left;
         }
         break;
      case 1:
      case 3:
      case 4:
         this.dragOffset = -1;
         break;
      case 2:
         if (this.dragOffset >= 0) {
            this.moveThumbTo((int)event.getX() - this.dragOffset);
         }
      }

      // Every event is consumed, so the view keeps receiving the move events of a drag.
      return true;
   }

   /**
    * Only the close of each bar is kept. A null or empty list leaves values empty and the
    * normalized flag unchanged.
    */
   public void setData(List<PriceBar> data) {
      if (this.values != null) {
         this.values.clear();
      } else {
         this.values = new ArrayList();
      }

      if (data != null && data.size() > 0) {
         // Reset so the next rebuildPaths normalizes the new raw prices.
         this.normalized = false;

         for(int i = 0; i < data.size(); ++i) {
            this.values.add(data.get(i).close);
         }
      }

      // Clamps against the new data length before any thumb geometry is rebuilt.
      this.clampScrollPos();
      // Paths wait until the view has a height.
      if (this.getHeight() > 0) {
         this.rebuildPaths();
      }

   }

   /**
    * The lower thumb gradient depends on the mode, so paints are rebuilt before the geometry;
    * requestLayout lets onMeasure apply the new height.
    */
   public void setDisplayMode(DisplayMode displayMode) {
      this.displayMode = displayMode;
      this.initPaints();
      this.rebuildPaths();
      this.requestLayout();
      this.invalidate();
   }

   /**
    * Rebuilds the thumb rectangles for the new width in bars; geometry only changes once the view
    * has a width and data.
    */
   public void setPageWidth(int pageWidth) {
      this.pageWidth = pageWidth;
      this.updateThumbRects();
      this.syncThumbPosition();
   }

   /**
    * Clamps and moves the thumb without notifying listeners, so setting the position from code
    * does not come back as a scroll event.
    */
   public void setScrollPos(int scrollPos) {
      this.scrollPos = scrollPos;
      this.clampScrollPos();
      if (this.syncThumbPosition()) {
         this.invalidate();
      }

   }

   /**
    * Standard shows the 50 px chart under the thumb; Minimized shows only a 5 px thumb strip.
    */
   public static enum DisplayMode {
      Standard,
      Minimized;
   }
}
