/*
 * Draws a straight segment between two chart points, start and end, which also serve as its
 * vertices. Pointer gestures build it: onDragEnd sets start when none exists, and onDrag moves end
 * to the pointer. onDragStart fixes end and registers both points unless they coincide. The
 * subclasses in this package reuse start and end and extend these steps.
 */
package app.chart.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;

import com.ralvevex.ChartProCommon.Misc.GeometryUtils;

public class TrendLine extends ChartDrawing {
    protected ChartPoint start, end;

    public TrendLine(Context context) {
        super(context);
        id = 1;
    }

    /**
     * Expects at least two vertices; the same objects become start and end.
     */
    @Override
    public void setVertices(@NonNull ArrayList<ChartPoint> vertices) {
        if (!hasChartData())
            return;

        addVertex(vertices.get(0));
        addVertex(vertices.get(1));

        start = vertices.get(0);
        end = vertices.get(1);
    }

    @Override
    public boolean intersectsRect(@NonNull RectF rectF) {
        if (end == null || start == null)
            return false;

        PointF pt1 = toPixel(end);

        return GeometryUtils.segmentIntersectsRect(toPixel(start), pt1, rectF);
    }

    @Override
    public @Nullable PointF clampPoint(float deltaX, float deltaY) {
        // Moves both ends or neither. Null means one end could not move.
        if (!canMoveVertex(start, deltaX, deltaY) || !canMoveVertex(end, deltaX, deltaY))
            return null;

        return shiftVertices(new ArrayList<>(Arrays.asList(start, end)), deltaX, deltaY);
    }

    @Override
    public void moveVertex(@NonNull ChartPoint vertex, float deltaX, float deltaY) {
        shiftVertex(vertex, deltaX, deltaY);
    }

    @Override
    public void onDragStart(@NonNull PointF offset) {
        if (start == null)
            return;

        end = toChartPoint(offset);

        // A zero-length line is not registered as vertices, though editing still ends.
        if (end.getTime().getTime() != start.getTime().getTime() || end.getValue() != start.getValue()) {
            addVertex(start);
            addVertex(end);
        }

        cancelEdit();
    }

    @Override
    public void onDrag(@NonNull PointF offset) {
        if (start == null)
            return;

        end = toChartPoint(offset);
    }

    @Override
    public void onDragEnd(@NonNull PointF offset) {
        if (start == null)
            start = toChartPoint(offset);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (start == null || end == null || !hasChartData())
            return;

        PointF pt1 = toPixel(end);
        PointF pt2 = toPixel(start);

        canvas.drawLine(pt2.x, pt2.y, pt1.x, pt1.y, createPaint());
    }
}
