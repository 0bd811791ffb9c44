/*
 * Channel drawing made of a base ray line, handled by RayLine, and a second line drawn parallel to
 * it at a vertical pixel offset. The parallel line's ends are the third and fourth vertices,
 * firstPoint and secondPoint. Its distance is kept twice: as lineOffset in pixels and as
 * priceOffset in price units. updateParallelLines rebuilds the parallel points from the base
 * line's edge points after base moves, chart attachment and edge refits, first converting a known
 * priceOffset to pixels so the channel keeps its price distance when the scale changes. Dragging
 * the parallel line changes only lineOffset.
 */
package app.chart.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.Misc.GeometryUtils;

public class ParallelChannel extends RayLine {
    protected float lineOffset;
    protected ChartPoint firstPoint;
    protected ChartPoint secondPoint;
    /**
     * NaN means the pixel lineOffset is used as it stands; otherwise updateLineOffset derives
     * lineOffset from this price distance.
     */
    protected float priceOffset = Float.NaN;

    public ParallelChannel(Context context) {
        super(context);

        id = 7;
        // Place the parallel line 75dp above the base line by default.
        lineOffset = -AppHelper.dpToPx(context, 75);
    }

    /**
     * Updates existing firstPoint and secondPoint objects in place rather than replacing them, so
     * the references in the vertex list and the identity checks in moveVertex keep matching.
     */
    private void updateParallelLines() {
        if (!hasChartData()) {
            return;
        }

        PointF[] edgePoints = getEdgePoints();

        if (edgePoints == null) {
            return;
        }

        if (!Float.isNaN(priceOffset)) {
            updateLineOffset();
        }

        PointF[] linePts = new PointF[]{
                new PointF(edgePoints[0].x, edgePoints[0].y + lineOffset),
                new PointF(edgePoints[1].x, edgePoints[1].y + lineOffset)
        };

        ChartPoint firstPt = ChartDrawing.computeChartPoint(linePts[0], getChartContext().getBars(), getChartContext().getPriceScale(), getChartContext().getTimeStep());
        ChartPoint secondPt = ChartDrawing.computeChartPoint(linePts[1], getChartContext().getBars(), getChartContext().getPriceScale(), getChartContext().getTimeStep());

        if (firstPoint == null) {
            firstPoint = firstPt;
        } else {
            firstPoint.setTime(firstPt.getTime());
            firstPoint.setValue(firstPt.getValue());
        }
        if (secondPoint == null) {
            secondPoint = secondPt;
        } else {
            secondPoint.setTime(secondPt.getTime());
            secondPoint.setValue(secondPt.getValue());
        }
    }

    /**
     * Takes the pixel distance between start and a point at the same time that lies priceOffset
     * away in price.
     */
    private void updateLineOffset() {
        if (!Float.isNaN(priceOffset)) {
            PointF firstPtPixel = toPixel(start);
            ChartPoint secondPt = new ChartPoint(start.getTime(), start.getValue() + priceOffset);
            PointF secondPtPixel = toPixel(secondPt);

            lineOffset = secondPtPixel.y - firstPtPixel.y;
        } else if (firstPoint != null && secondPoint != null) {
            PointF[] edgePoints = getEdgePoints();
            PointF edgePixel = toPixel(firstPoint);

            lineOffset = edgePixel.y - edgePoints[0].y;
        }
    }

    /**
     * Price distance between the parallel line's first point and the base line's start.
     */
    private void updatePriceOffset() {
        if (firstPoint != null && secondPoint != null) {
            priceOffset = firstPoint.getValue() - start.getValue();
        }
    }

    /**
     * Expects at least four vertices. Indices 2 and 3 become the parallel points and are appended
     * after the base line's handling, then priceOffset is derived from them before the edges are
     * refit.
     */
    @Override
    public void setVertices(ArrayList vertices) {
        super.setVertices(vertices);

        firstPoint = (ChartPoint) vertices.get(2);
        secondPoint = (ChartPoint) vertices.get(3);

        addVertex(firstPoint);
        addVertex(secondPoint);

        updatePriceOffset();

        if (hasChartData()) {
            adjustEdges();
        }
    }

    @Override
    public boolean intersectsRect(RectF rect) {
        // A hit on either the base segment or the parallel segment counts.
        PointF[] edgePoints = getEdgePoints();
        boolean result = edgePoints != null ? GeometryUtils.segmentIntersectsRect(edgePoints[0], edgePoints[1], rect) : false;

        if (!result && edgePoints != null && firstPoint != null && secondPoint != null) {
            // Also test the parallel line.
            edgePoints = offsetPoints(edgePoints);
            if (edgePoints != null) {
                result = GeometryUtils.segmentIntersectsRect(edgePoints[0], edgePoints[1], rect);
            }
        }

        return result;
    }

    /**
     * Passes 0 in place of x to the base clamp, so only y is kept, and rebuilds the parallel line
     * when the clamp returns a point.
     */
    @Override
    public PointF clampPoint(float x, float y) {
        PointF result = super.clampPoint(0, y);
        if (result != null) {
            if (firstPoint != null && secondPoint != null) {
                updateParallelLines();
            }
        }

        return result;
    }

    @Override
    public void moveVertex(ChartPoint vertex, float dx, float dy) {
        if (vertex == firstPoint || vertex == secondPoint) {
            // Dragging the parallel line only changes its vertical offset.
            lineOffset += dy;
            // priceOffset is cleared before the rebuild so updateParallelLines keeps the new pixel
            // offset instead of recomputing it from the old price distance; the new price distance
            // is then read back from the moved points.
            priceOffset = Float.NaN;

            // Recalculate the parallel points from the new offset.
            updateParallelLines();
            updatePriceOffset();
        } else {
            // Base line vertices move vertically only.
            super.moveVertex(vertex, 0, dy);

            // The parallel line follows the base line at its unchanged offset.
            updateParallelLines();
        }
    }

    @Override
    public void onDragStart(PointF downPt) {
        // Acts only when all four points exist: it appends them to the vertex list, leaves edit
        // mode through cancelEdit, which notifies the listener if editing, and refreshes
        // priceOffset.
        if (start != null && end != null && firstPoint != null && secondPoint != null) {
            addVertex(start);
            addVertex(end);
            addVertex(firstPoint);
            addVertex(secondPoint);

            cancelEdit();
            updatePriceOffset();
        }
    }

    @Override
    public void onDrag(PointF movePt) {
        super.onDrag(movePt);
        updateParallelLines();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        PointF[] edgePoints = getEdgePoints();
        if (firstPoint != null && secondPoint != null && edgePoints != null) {
            PointF[] pts = offsetPoints(edgePoints);

            canvas.drawLine(pts[0].x, pts[0].y, pts[1].x, pts[1].y, createPaint());
        }
    }

    @Override
    public void attachToChart(ChartData chartData, RectF bounds) {
        super.attachToChart(chartData, bounds);

        // Edges are refit only once both base points exist and while the drawing is neither edited
        // nor selected.
        if (hasChartData() && start != null && end != null && !isEditing() && !isSelected()) {
            adjustEdges();
        }
    }

    @Override
    protected void adjustEdges() {
        super.adjustEdges();
        updateParallelLines();
    }

    /**
     * Returns new points moved down by lineOffset pixels, or up when it is negative, and leaves
     * the inputs unchanged.
     */
    protected PointF[] offsetPoints(PointF[] points) {
        return new PointF[]{
                new PointF(points[0].x, points[0].y + lineOffset),
                new PointF(points[1].x, points[1].y + lineOffset)
        };
    }
}
