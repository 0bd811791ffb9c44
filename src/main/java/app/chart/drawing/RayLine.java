/*
 * Draws a trend line extended across the loaded bars. From start and end it derives a slope in
 * value per bar index and draws between the line's points at the first and last bar. adjustEdges
 * moves start and end onto bars where the line stays inside the bounds. It runs after setVertices,
 * on attach when neither editing nor selected, and when editing ends. slope is cached and reset to
 * NaN by moves and drags, so pointAt rederives it lazily.
 */
package app.chart.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.chart.BarData;
import com.ralvevex.ChartProCommon.ChartResources;
import com.ralvevex.ChartProCommon.Misc.GeometryUtils;

public class RayLine extends TrendLine {
    // startX and endX hold bar indexes rather than times.
    private float startX, startY;
    private float endX, endY;
    /**
     * Value change per bar index; NaN means not yet computed or start and end on one bar.
     */
    private float slope = Float.NaN;

    public RayLine(Context context) {
        super(context);
        id = 6;
    }

    /**
     * Example: start on bar 2 at 100 and end on bar 6 at 120 give a slope of 20 / 4 = 5 per bar.
     */
    private void updateSlope() {
        if (start == null || end == null) {
            slope = Float.NaN;
            return;
        }

        List<BarData> bars = getChartContext().getBars();
        List<Date> pivots = getChartContext().getPivots();

        startX = findIndexOfDate(start.getTime(), bars, pivots);

        startY = start.getValue();
        endX = findIndexOfDate(end.getTime(), bars, pivots);
        endY = end.getValue();

        if (endX - startX != 0)
            slope = (endY - startY) / (endX - startX);
        else
            slope = Float.NaN;
    }

    @Override
    public void setVertices(@NonNull ArrayList<ChartPoint> vertices) {
        super.setVertices(vertices);

        if (hasChartData())
            adjustEdges();
    }

    @Override
    public boolean intersectsRect(@NonNull RectF rectF) {
        PointF p[] = getEdgePoints();

        if (p != null)
            return GeometryUtils.segmentIntersectsRect(p[0], p[1], rectF);

        return false;
    }

    @Override
    public void onDrag(@NonNull PointF offset) {
        super.onDrag(offset);

        slope = Float.NaN;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Draw between the points at the first and last bars instead of
        // between start and end.
        PointF p[] = getEdgePoints();

        if (p != null)
            canvas.drawLine(p[0].x, p[0].y, p[1].x, p[1].y, createPaint());
    }

    @Override
    public void attachToChart(@NonNull ChartData chartData, @NonNull RectF bounds) {
        super.attachToChart(chartData, bounds);

        if (hasChartData() && start != null && end != null && !isEditing() && !isSelected())
            adjustEdges();
    }

    /**
     * Ending an edit moves start and end onto the on-screen edges.
     */
    @Override
    public void setEditing(boolean enable) {
        super.setEditing(enable);

        if (!enable)
            adjustEdges();
    }

    /**
     * Recomputes the slope on every call. Returns the line's pixels at the first and last bar, or
     * null without endpoints or chart data.
     */
    protected PointF[] getEdgePoints() {
        if (start == null || end == null || !hasChartData())
            return null;

        updateSlope();

        int lastIdx = getChartContext().getBars().size() - 1, firstIdx = 0;
        ChartPoint endPt = pointAt(lastIdx), startPt = pointAt(firstIdx);
        PointF pt[] = null;

        // With no slope, as when both ends share a bar, draw a vertical line at the start's X
        // across the bounds.
        if (startPt == null || endPt == null) {
            float x = ChartPoint.interpolateValue(start, getChartContext().getBars(), getChartContext().getPivots());

            pt = new PointF[] {
                    new PointF(x, getBounds().top),
                    new PointF(x, getBounds().bottom - 1)
            };

            return pt;
        }

        pt = new PointF[] { toPixel(startPt), toPixel(endPt) };

        return pt;
    }

    /**
     * Example: slope 5 with start on bar 2 at 100 gives 5 * (10 - 2) + 100 = 140 at bar 10's date.
     * barIndex must be a valid bar index. Returns null while the slope stays NaN.
     */
    protected ChartPoint pointAt(int barIndex) {
        // NaN slope is possible when start and end are equal, or when either of them is null
        if (Float.isNaN(slope))
            updateSlope();

        float y = 0;
        int i = 0;

        // NaN slope is possible when start and end are equal, or when either of them is null
        if (!Float.isNaN(slope)) {
            i = barIndex;
            y = slope * (i - startX) + startY;
        }

        return !Float.isNaN(slope) ? new ChartPoint(getChartContext().getBars().get(i).getDate(), y) : null;
    }

    protected void adjustEdges() {
        List<BarData> bars = getChartContext().getBars();
        // Begin two bars in from each end when there are more than five bars, otherwise at the
        // very ends.
        int lastIdx = bars.size() > 5 ? bars.size() - 3 : bars.size() - 1,
            firstIdx = bars.size() > 5 ? 2 : 0;

        // Too few bars for two distinct edges.
        if (firstIdx >= lastIdx)
            return;

        updateSlope();

        float minDist = getContext().getResources().getDimension(ChartResources.edgeMargin);
        ChartPoint firstPt = pointAt(firstIdx);

        if (firstPt != null) {
            double pt = ChartPoint.toScreenY(firstPt, getChartContext().getPriceScale(), getChartContext().getTimeStep());
            // The step direction flips with whether the point is above the top and with the
            // slope's sign. The walk stops once the point lies within the bounds and at least
            // minDist below the top, or at either end of the bars.
            int dir = ((pt) < getBounds().top ? -1 : 1) * (int) Math.signum(slope);

            // A zero direction (horizontal line) would never move the index
            while (dir != 0 && (dir < 0 ? firstIdx > 0 : firstIdx < bars.size() - 1) &&
                    (pt < getBounds().top + minDist || pt > getBounds().bottom)) {
                firstIdx = firstIdx + dir;
                firstPt = pointAt(firstIdx);

                pt = ChartPoint.toScreenY(firstPt, getChartContext().getPriceScale(), getChartContext().getTimeStep());
            }
        }

        ChartPoint lastPt = pointAt(lastIdx);

        if (lastPt != null) {
            double pt = ChartPoint.toScreenY(lastPt, getChartContext().getPriceScale(), getChartContext().getTimeStep());
            // Same walk for the last edge, with the direction set by the negated slope and by
            // whether the point is below the bottom.
            int dir = (!((pt) > getBounds().bottom) ? 1 : -1) * (int) Math.signum(-slope);

            while (dir != 0 && (dir < 0 ? lastIdx > 0 : lastIdx < bars.size() - 1) &&
                    (pt < getBounds().top + minDist || pt > getBounds().bottom)) {
                lastIdx = lastIdx + dir;
                lastPt = pointAt(lastIdx);

                pt = ChartPoint.toScreenY(lastPt, getChartContext().getPriceScale(), getChartContext().getTimeStep());
            }
        }

        // start and end are overwritten in place only when both edges exist and remain in order.
        if (firstPt != null && lastPt != null && firstIdx < lastIdx) {
            start.setTime(firstPt.getTime());
            start.setValue(firstPt.getValue());

            end.setTime(lastPt.getTime());
            end.setValue(lastPt.getValue());
        }
    }

    /**
     * Forces the next pointAt or getEdgePoints to rederive the slope from the moved vertices.
     */
    @Override
    protected void shiftVertex(@NonNull ChartPoint vertex, float deltaX, float deltaY) {
        super.shiftVertex(vertex, deltaX, deltaY);

        slope = Float.NaN;
    }

    @Override
    protected PointF shiftVertices(@NonNull ArrayList<ChartPoint> vertices,
                                   float deltaX, float deltaY) {
        PointF p = super.shiftVertices(vertices, deltaX, deltaY);

        slope = Float.NaN;

        return p;
    }
}
