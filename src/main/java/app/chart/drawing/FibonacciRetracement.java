/*
 * Draws a retracement: four horizontal lines at 23.6%, 38.2%, 50% and 61.8% of the vertical
 * distance from start to end, labeled with those figures, inside a dashed box spanned by start and
 * end. levelPrices caches the levels as screen Y pixels. updateLevels must therefore run after any
 * change to start, end or the chart mapping, and each mutator and attachToChart call it. Two extra
 * vertices hold the other box corners, and moveVertex keeps all four corners aligned.
 */
package app.chart.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.GeometryUtils;

public class FibonacciRetracement extends TrendLine {
    protected final int defaultLevels = 4;
    protected final int maxLevels = 10;
    protected final int minLevels = 5;
    protected final int levelSpacing = 3;

    /**
     * Dash and gap lengths in pixels for the box edges, converted from dp in the constructor.
     */
    private float[] dashPattern = new float[2];

    /**
     * Screen Y pixel of each level in 23.6%, 38.2%, 50%, 61.8% order, rebuilt by updateLevels.
     */
    protected ArrayList<Float> levelPrices;

    private float labelTextSize;

    public FibonacciRetracement(Context context) {
        super(context);
        id = 4;
        levelPrices = new ArrayList<>();
        dashPattern[0] = AppHelper.dpToPx(context, 5.0f);
        dashPattern[1] = AppHelper.dpToPx(context, 3.0f);
        labelTextSize = AppHelper.dpToPx(context, 10.0f);
    }

    /**
     * Expects at least four vertices: start, end, then (end time, start value) and (start time,
     * end value). moveVertex relies on this order.
     */
    @Override
    public void setVertices(@NonNull ArrayList<ChartPoint> vertices) {
        if (!hasChartData())
            return;

        super.setVertices(vertices);

        // Opposite corners of the box spanned by start and end.
        addVertex(vertices.get(2));
        addVertex(vertices.get(3));

        updateLevels();
    }

    /**
     * Tests the top and bottom box edges, then each level line. The vertical sides are not tested.
     */
    @Override
    public boolean intersectsRect(@NonNull RectF rectF) {
        PointF p1 = toPixel(start);
        PointF p2 = toPixel(end);

        boolean intersects = GeometryUtils.segmentIntersectsRect(p1, new PointF(p2.x, p1.y), rectF);

        if (!intersects)
            intersects = GeometryUtils.segmentIntersectsRect(new PointF(p1.x, p2.y), p2, rectF);

        if (!intersects) {
            for (int i = 0; i < levelPrices.size(); ++i) {
                float priceY = levelPrices.get(i);

                intersects = GeometryUtils.segmentIntersectsRect(new PointF(p1.x, priceY), new PointF(p2.x, priceY), rectF);

                if (intersects)
                    break;
            }
        }

        return intersects;
    }

    @Override
    public @Nullable PointF clampPoint(float deltaX, float deltaY) {
        // Moves every vertex together or none. Null means some vertex could not move.
        ArrayList<ChartPoint> vertices = getVertices();

        for (int i = 0; i < vertices.size(); ++i) {
            if (!canMoveVertex(vertices.get(i), deltaX, deltaY))
                return null;
        }

        PointF pt = shiftVertices(vertices, deltaX, deltaY);

        updateLevels();

        return pt;
    }

    @Override
    public void moveVertex(@NonNull ChartPoint vertex, float deltaX, float deltaY) {
        super.moveVertex(vertex, deltaX, deltaY);

        ArrayList<ChartPoint> vertices = getVertices();

        // These are reference checks. A moved corner copies its time or value to the two corners
        // sharing that coordinate, so the four stay a rectangle. Example: moving start updates
        // corner 2's value and corner 3's time.
        if (vertex == start) {
            vertices.get(2).setValue(start.getValue());
            vertices.get(3).setTime(start.getTime());
        }

        if (vertex == end) {
            vertices.get(2).setTime(end.getTime());
            vertices.get(3).setValue(end.getValue());
        }

        if (vertex == vertices.get(2)) {
            start.setValue(vertex.getValue());
            end.setTime(vertex.getTime());
        }

        if (vertex == vertices.get(3)) {
            start.setTime(vertex.getTime());
            end.setValue(vertex.getValue());
        }

        updateLevels();
    }

    @Override
    public void onDragStart(@NonNull PointF offset) {
        if (start == null || end == null)
            return;

        addVertex(start);
        addVertex(end);

        // Opposite corners of the box spanned by start and end.
        addVertex(new ChartPoint(end.getTime(), start.getValue()));
        addVertex(new ChartPoint(start.getTime(), end.getValue()));

        cancelEdit();
    }

    /**
     * Only end follows the pointer; start stays fixed.
     */
    @Override
    public void onDrag(@NonNull PointF offset) {
        if (start == null)
            return;

        end = toChartPoint(offset);

        updateLevels();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (start == null || end == null || !hasChartData())
            return;

        // Skips drawing until updateLevels has produced all four levels.
        if (levelPrices.size() < defaultLevels)
            return;

        Paint paint = createPaint();
        PointF pt1 = toPixel(end);
        PointF pt2 = toPixel(start);

        paint.setTextSize(labelTextSize);

        for (int i = 0; i < levelPrices.size(); ++i) {
            float priceY = levelPrices.get(i);

            canvas.drawLine(pt2.x, priceY, pt1.x, priceY, paint);

            String priceStr = "";

            switch (i) {
                case 0: priceStr = "23.6"; break;
                case 1: priceStr = "38.2"; break;
                case 2: priceStr = "50"; break;
                case 3: priceStr = "61.8"; break;
            }

            // Each label sits at the box's left edge, one pixel above its line.
            canvas.drawText(priceStr + "%", Math.min(pt2.x, pt1.x), priceY - 1, paint);
        }

        // Set after the level lines so they stay solid while only the box edges are dashed.
        paint.setPathEffect(new DashPathEffect(dashPattern, 0));
        canvas.drawLine(pt2.x, pt2.y, pt1.x, pt2.y, paint);
        canvas.drawLine(pt2.x, pt1.y, pt1.x, pt1.y, paint);

        // The vertical sides appear only while selected.
        if (isSelected()) {
            canvas.drawLine(pt2.x, pt2.y, pt2.x, pt1.y, paint);
            canvas.drawLine(pt1.x, pt2.y, pt1.x, pt1.y, paint);
        }
    }

    @Override
    public void attachToChart(@NonNull ChartData chartData, @NonNull RectF bounds) {
        super.attachToChart(chartData, bounds);

        updateLevels();
    }

    /**
     * Each level y is start.y minus the ratio times (start.y - end.y), so 0% sits at start and
     * 100% at end. Example: start y 400 and end y 200 give 352.8 for 23.6% and 300 for 50%.
     */
    protected void updateLevels() {
        if (start == null || end == null || !hasChartData())
            return;

        PointF pt1 = toPixel(end);
        PointF pt2 = toPixel(start);

        levelPrices.clear();

        float spacing = pt2.y - pt1.y;

        levelPrices.add(pt2.y - (0.236f * spacing));
        levelPrices.add(pt2.y - (0.382f * spacing));
        levelPrices.add(pt2.y - (0.500f * spacing));
        levelPrices.add(pt2.y - (0.618f * spacing));
    }
}
