/*
 * Draws a trend line plus three rays from an anchor corner toward the 38.2%, 50% and 61.8% heights
 * of the box spanned by start and end. The ray tips live in fanPoints as chart points.
 * updateFanPoints rebuilds them from the pixels of start and end, so it runs after every move,
 * drag and attach. getAnchor picks the corner and direction that drawing, hit-testing and updating
 * all share.
 */
package app.chart.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import com.ralvevex.ChartProCommon.Misc.GeometryUtils;

public class FibonacciFan extends TrendLine {
    protected ArrayList<ChartPoint> fanPoints;

    public FibonacciFan(Context context) {
        super(context);
        id = 3;
        fanPoints = new ArrayList<>();
    }

    /**
     * Expects at least five vertices: start and end, then the tips in 38.2%, 50%, 61.8% order.
     * Does nothing until chart data is attached.
     */
    @Override
    public void setVertices(@NonNull ArrayList<ChartPoint> vertices) {
        if (!hasChartData())
            return;

        super.setVertices(vertices);

        addVertex(vertices.get(2));
        addVertex(vertices.get(3));
        addVertex(vertices.get(4));

        // fanPoints keeps the very objects passed to addVertex, and updateFanPoints later edits
        // them in place with setTime and setValue.
        fanPoints.clear();
        fanPoints.add(vertices.get(2));
        fanPoints.add(vertices.get(3));
        fanPoints.add(vertices.get(4));
    }

    @Override
    public boolean intersectsRect(@NonNull RectF rectF) {
        boolean intersects = super.intersectsRect(rectF);

        // The trend line missed, so test each ray from the anchor to its tip.
        if (!intersects) {
            PointF pAnchor = getAnchor().getPoint();

            for (int i = 0; i < 3; ++i) {
                PointF pCurrent = toPixel(fanPoints.get(i));

                intersects = GeometryUtils.segmentIntersectsRect(pAnchor, pCurrent, rectF);

                if (intersects)
                    break;
            }
        }

        return intersects;
    }

    @Override
    public @Nullable PointF clampPoint(float deltaX, float deltaY) {
        // Only start and end are checked and shifted, then the tips are rebuilt from them. Null
        // means nothing moved.
        if (canMoveVertex(start, deltaX, deltaY) && canMoveVertex(end, deltaX, deltaY)) {
            PointF pt = shiftVertices(new ArrayList<>(Arrays.asList(start, end)), deltaX, deltaY);

            updateFanPoints();

            return pt;
        }

        return null;
    }

    @Override
    public void moveVertex(@NonNull ChartPoint vertex, float deltaX, float deltaY) {
        shiftVertex(vertex, deltaX, deltaY);
        updateFanPoints();
    }

    @Override
    public void onDragStart(@NonNull PointF offset) {
        if (start == null ||  end == null)
            return;

        addVertex(start);
        addVertex(end);

        for (int i = 0; i < fanPoints.size(); ++i) {
            addVertex(fanPoints.get(i));
        }

        cancelEdit();
    }

    @Override
    public void onDrag(@NonNull PointF offset) {
        super.onDrag(offset);

        updateFanPoints();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (start == null || end == null || !hasChartData())
            return;

        super.draw(canvas);

        PointF pAnchor = getAnchor().getPoint();

        Paint paint = createPaint();

        for (int i = 0; i < 3; ++i) {
            PointF pNext = toPixel(fanPoints.get(i));

            canvas.drawLine(pAnchor.x, pAnchor.y, pNext.x, pNext.y, paint);
        }
    }

    @Override
    public void attachToChart(@NonNull ChartData chartComponent, @NonNull RectF bounds) {
        super.attachToChart(chartComponent, bounds);

        updateFanPoints();
    }

    /**
     * Each tip sits at the x of the point opposite the anchor, offset from the anchor by a
     * fraction of the box height. Example: anchor (100, 400) with index 1 and end (300, 200) give
     * height 200. The 38.2% tip gets y 400 - 76.4 = 323.6, keeps it after scaling to x 300, and
     * rounds to 324.
     */
    protected void updateFanPoints() {
        if (start == null || end == null || !hasChartData())
            return;

        PointF pEnd = toPixel(end);
        PointF pStart = toPixel(start);

        float adjHeight = Math.abs(pEnd.y - pStart.y);

        PointWithIndex anchorData = getAnchor();
        PointF pAnchor = anchorData.getPoint();

        // Before any vertices exist, three placeholder points are created for the loop below to
        // fill.
        if (fanPoints.size() == 0) {
            for (int i = 0; i < 3; ++i) {
                fanPoints.add(new ChartPoint(new Date(), 0));
            }
        }

        ArrayList<PointF> pts = new ArrayList<>();

        for (int i = 0; i < 3; ++i) {
            pts.add(new PointF());
        }

        pts.get(0).y = -anchorData.getIndex() * adjHeight * 0.382f + pAnchor.y;
        pts.get(1).y = -anchorData.getIndex() * adjHeight * 0.500f + pAnchor.y;
        pts.get(2).y = -anchorData.getIndex() * adjHeight * 0.618f + pAnchor.y;

        for (int i = 0; i < 3; ++i) {
            float newX = pEnd.x > pAnchor.x ? pEnd.x : pStart.x;
            float newY;

            // With start and end on the same x, the slope scaling would divide by zero, so the raw
            // height is kept.
            if (pStart.x == pEnd.x)
                newY = pts.get(i).y;
            else
                newY = ((pts.get(i).y - pAnchor.y) / Math.abs(pEnd.x - pStart.x)) * (newX - pAnchor.x) + pAnchor.y;

            pts.get(i).x = newX;
            pts.get(i).y = Math.round(newY);

            ChartPoint pt = toChartPoint(pts.get(i));

            fanPoints.get(i).setTime(pt.getTime());
            fanPoints.get(i).setValue(pt.getValue());
        }
    }

    /**
     * In each strict case the anchor is the left point. Index is 1 when the anchor is lower on
     * screen (larger y), so rays rise, and -1 so they fall. Any tie on x or y falls to the last
     * branch: end with index 1.
     */
    protected PointWithIndex getAnchor() {
        PointF pEnd = toPixel(end);
        PointF pStart = toPixel(start);

        if (pStart.y > pEnd.y && pStart.x < pEnd.x) {
            return new PointWithIndex(pStart, 1);
        } else if (pStart.y > pEnd.y && pStart.x > pEnd.x) {
            return new PointWithIndex(pEnd, -1);
        } else if (pStart.y < pEnd.y && pStart.x < pEnd.x) {
            return new PointWithIndex(pStart, -1);
        } else {
            return new PointWithIndex(pEnd, 1);
        }
    }
}
