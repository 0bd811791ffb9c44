/*
 * Pairs a vertex's chart point with a screen rectangle, color, stroke width and index, and draws
 * that rectangle as an anti-aliased outline.
 */
package app.chart.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.NonNull;

class HandleBox {
    private ChartPoint point;
    private RectF bounds;
    private int color;
    private float strokeWidth;
    private int index;

    public HandleBox(@NonNull ChartPoint point, @NonNull RectF bounds, int color, float strokeWidth, int index) {
        this.point = point;
        this.bounds = bounds;
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.index = index;
    }

    public int getIndex() { return index; }

    public int getColor() {
        return color;
    }

    public RectF getBounds() {
        return bounds;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public ChartPoint getPoint() { return point; }

    /**
     * Builds a fresh Paint each call, so a color set through setColor shows on the next draw.
     */
    public void draw(@NonNull Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(getColor());

        canvas.drawRect(bounds, paint);
    }

    public void setColor(int color) {
        this.color = color;
    }
}
