/*
 * Base for drawing tools placed on a price chart: it keeps a list of ChartPoint vertices in time
 * and price terms and converts them to and from pixels with static helpers that map x to bar dates
 * and y to prices. attachToChart must supply the ChartData before any conversion, because toPixel
 * and toChartPoint read it directly. Past either end of the bars, the date helpers treat the
 * series as repeating, so points can be placed or moved beyond the data. Subclasses implement
 * drawing, hit testing and vertex movement, notifyChanged reports changes to the listener, and
 * toJson and fromJson persist id, colour, size and vertices.
 */
package app.chart.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chart.BarData;
import app.chart.PointD;
import com.ralvevex.ChartProCommon.Misc.AppHelper;

public abstract class ChartDrawing {
    protected int id;

    private Context context;
    private ArrayList<ChartPoint> vertices = new ArrayList<>();

    private ArrayList<ChartPoint> backupVertices;
    private boolean editing;
    private boolean selected;
    private boolean visible = true;
    private int color = Color.RED;
    private int size = 1;
    private ChartData chartContext;
    private RectF bounds;
    private float strokeWidth= 1;
    private ToolListener listener;

    // Stroke widths in dp, indexed by size - 1.
    protected final static float[] strokeScales = { 0, 1.5f, 5};

    protected ChartDrawing(Context context) {
        this.context = context;
    }

    /**
     * x comes from the vertex's date through interpolateValue over bars and pivots, and y comes
     * from its price through toScreenY; the two axes are computed independently.
     */
    public static PointF computePixel(ChartPoint point, List bars, List pivots, PointD bounds, double timeStep) {
        PointF pt = new PointF();
        pt.y = ChartPoint.toScreenY(point, bounds, timeStep);
        pt.x = ChartPoint.interpolateValue(point, bars, pivots);

        return pt;
    }

    /**
     * Inverse of computePixel: y becomes bounds.y minus the pixel distance past bounds.x divided
     * by timeStep, so bounds (10, 100), timeStep 2 and pt.y 30 give 100 - 20 / 2 = 90. x snaps to
     * the nearest bar date through getDateAt.
     */
    public static ChartPoint computeChartPoint(PointF pt, List bars, PointD bounds, double timeStep) {
        float price = (float) (bounds.y - (pt.y - bounds.x) / timeStep);
        Date date = getDateAt(pt, bars);

        return new ChartPoint(date, price);
    }

    /**
     * Needs a non-empty bar list sorted by ascending x, because both scans stop as soon as the
     * distance grows. Inside the first-to-last x range the result is a real bar index; outside it,
     * the index can be negative or at least bars.size().
     */
    public static int findNearestIndex(PointF pt, List bars) {
        float min = Float.MAX_VALUE;
        float span = 0;
        int idx = 0;

        BarData first = (BarData) bars.get(0);
        BarData last = (BarData) bars.get(bars.size() - 1);
        if (pt.x >= first.getX() && pt.x <= last.getX()) {
            for (int i = 0; i < bars.size(); i++) {
                BarData data = (BarData) bars.get(i);
                float dist = Math.abs(pt.x - data.getX());
                if (dist < min) {
                    min = dist;
                    idx = i;
                } else {
                    break;
                }
            }

            return idx;
        }

        // Outside the bars the series is assumed to repeat itself.
        last = (BarData) bars.get(bars.size() - 1);
        span = last.getX() - first.getX();

        // maxSpacing ends up holding the smallest getSpacing() of all bars; for bars that are not
        // centred it is added to the span, so one period runs from the first bar to one step past
        // the last.
        float maxSpacing = Float.MAX_VALUE;
        for (int i = 0; i < bars.size(); i++) {
            maxSpacing = Math.min(maxSpacing, ((BarData) bars.get(i)).getSpacing());
        }

        if (!first.isCentered()) {
            span += maxSpacing;
        }

        // Example: bars at x 0, 10 and 20 with spacing 10, not centred, give span 30. pt.x 47
        // gives iterations 1, the shifted bars sit at 30, 40 and 50, and the closest (50) yields
        // index 1 * 3 + 2 = 5. pt.x -5 gives iterations -1 and index -1.
        int iterations = (int) Math.floor((pt.x - first.getX()) / span);
        int i = 0;

        float adjust = iterations * span;
        long idxStep = iterations * bars.size();
        // Centred bars get an extra shift of one smallest spacing, negative when pt.x is left of
        // zero.
        float pivots = first.isCentered() ? (pt.x < 0 ? -maxSpacing : maxSpacing) : 0;

        // Iterate across all the bars for the current iteration.
        for (i = 0; i < bars.size(); i++) {
            BarData data = (BarData) bars.get(i);
            float dist = Math.abs(pt.x - (data.getX() + pivots + adjust));
            if (dist < min) {
                min = dist;
                idx = (int) idxStep + i;
            } else {
                break;
            }
        }

        return idx;
    }

    /**
     * Maps any bar index, including negative or past-the-end ones from findNearestIndex, to a
     * date; an in-range index returns that bar's own date.
     */
    private static Date getDateAtIndex(int index, List bars) {
        if (index < 0 || index >= bars.size()) {
            // Outside the bars, extrapolate by repeating the series with a period of its
            // time span plus the smallest interval between bars.
            BarData first = (BarData) bars.get(0);
            BarData last = (BarData) bars.get(bars.size() - 1);
            long span = last.getDate().getTime() - first.getDate().getTime();
            long oscillation = 0;
            long range = 0;

            if (bars.size() > 1) {
                oscillation = Long.MAX_VALUE;
                for (int i = 1; i < bars.size(); i++) {
                    oscillation = Math.min(((BarData) bars.get(i)).getDate().getTime() - ((BarData) bars.get(i - 1)).getDate().getTime(), oscillation);
                }
            }

            // Example: bar dates 0, 60000 and 120000 ms give span 120000, smallest gap 60000 and
            // range 180000. Index 5 becomes iterations 1 and idx 2, giving 120000 + 180000 =
            // 300000 ms; index -1 becomes iterations -1 and idx 2, giving -60000 ms. With one bar
            // the range is 0, so every index returns that bar's date.
            range = span + oscillation;
            int iterations = (int) Math.floor(index / (double) bars.size());
            int idx = index - (int) (iterations * bars.size());

            long offset = iterations * range;
            // The floor-based remainder already lies in 0 to size - 1, so the clamp only guards
            // the list access.
            idx = Math.max(0, Math.min(bars.size() - 1, idx));

            BarData clamped = (BarData) bars.get(idx);
            Date result = new Date(clamped.getDate().getTime() + offset);

            return result;
        }

        return ((BarData) bars.get(index)).getDate();
    }

    /**
     * Snaps a pixel to a date: first the nearest bar index, possibly extrapolated, then the date
     * at that index.
     */
    public static Date getDateAt(PointF pt, List bars) {
        int index = findNearestIndex(pt, bars);
        return getDateAtIndex(index, bars);
    }

    /**
     * Reverse of getDateAtIndex for dates. It needs pivots to be a non-empty ascending list of
     * Date values and bars to be non-empty and ascending by date. Outside the pivot range the bars
     * repeat with a period of span plus smallest gap; inside the bar dates the closest bar wins.
     * Otherwise the closest pivot index is counted relative to the pivot nearest the first bar's
     * date.
     */
    public static int findIndexOfDate(Date date, List bars, List pivots) {
        long target = date.getTime();
        BarData first = (BarData) bars.get(0);
        long firstDate = ((Date) pivots.get(0)).getTime();
        long lastDate = ((Date) pivots.get(pivots.size() - 1)).getTime();

        if (target < firstDate || target > lastDate) {
            // Outside the pivots, treat the bars as repeating.
            BarData last = (BarData) bars.get(bars.size() - 1);
            double range = last.getDate().getTime() - first.getDate().getTime();
            long confirm = 0;
            if (bars.size() > 1) {
                confirm = Long.MAX_VALUE;
                for (int i = 1; i < bars.size(); i++) {
                    confirm = Math.min(((BarData) bars.get(i)).getDate().getTime() - ((BarData) bars.get(i - 1)).getDate().getTime(), confirm);
                }
            }

            range += confirm;

            // Same arithmetic as getDateAtIndex run backwards: for bar dates 0, 60000 and 120000
            // ms, a target of 300000 gives iterations 1 and index 3 + 2 = 5.
            int iterations = (int) Math.floor((target - first.getDate().getTime()) / range);
            int idx = 0;
            int i;

            double adjust = iterations * range;
            long idxStep = iterations * bars.size();
            // Iterate across all the bars for the current iteration.
            double min = Long.MAX_VALUE;
            for (i = 0; i < bars.size(); i++) {
                BarData data = (BarData) bars.get(i);
                double dist = Math.abs(target - (data.getDate().getTime() + adjust));
                if (dist < min) {
                    min = dist;
                    idx = (int) idxStep + i;
                } else {
                    break;
                }
            }

            return idx;
        } else if (target >= first.getDate().getTime() && target <= ((BarData) bars.get(bars.size() - 1)).getDate().getTime()) {
            // Within the bars, find the closest bar date.
            ArrayList series = new ArrayList();
            for (Object objData : bars) {
                series.add(((BarData) objData).getDate());
            }

            return findClosestIndex(series, target);
        } else {
            // Otherwise match against the pivot dates, relative to the first bar.
            return findClosestIndex(pivots, target) - findClosestIndex(pivots, first.getDate().getTime());
        }
    }
    /**
     * Linear scan over ascending dates that stops once the distance grows. Ties keep the earlier
     * index, and an empty list returns 0.
     */
    private static int findClosestIndex(List data, long target) {
        int idx = 0;

        float min = Long.MAX_VALUE;
        for (int i = 0; i < data.size(); i++) {
            Date pivot = (Date) data.get(i);
            float dist = Math.abs(target - pivot.getTime());
            if (dist < min) {
                min = dist;
                idx = i;
            } else {
                break;
            }
        }

        return idx;
    }

    public abstract boolean intersectsRect(RectF rect);

    public abstract void moveVertex(ChartPoint vertex, float dx, float dy);

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public boolean isDraggable() {
        return true;
    }

    public boolean isSelected() {
        return selected;
    }

    public abstract PointF clampPoint(float x, float y);

    public abstract void setVertices(ArrayList<ChartPoint> vertices);

    public void onDragStart(PointF downPt) {
    }

    public void onDrag(PointF movePt) {
    }

    public abstract void onDragEnd(PointF upPt);

    /**
     * Reports only when a listener is set; endEdit calls this each time it leaves edit mode.
     */
    protected void notifyChanged() {
        if (listener != null) {
            listener.onToolUpdated(this);
        }
    }

    public void setColor(int newValue) {
        color = newValue;
    }

    public void setListener(ToolListener value) {
        listener = value;
    }

    public void attachToChart(ChartData chartData, RectF bounds) {
        chartContext = chartData;
        this.bounds = bounds;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The cached stroke width is recomputed at once, so the value must be 1 to 3 to index
     * strokeScales, and the constructor's Context is used for the dp conversion.
     */
    public void setSize(int newValue) {
        size = newValue;
        strokeWidth = computeStrokeWidth();
    }

    public boolean isVisible() {
        return visible;
    }

    public abstract void draw(Canvas canvas);

    /**
     * Writes the keys that fromJson reads back: id, vertices, color and size.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();

        result.put("id", id);
        result.put("vertices", verticesToJson());
        result.put("color", color);
        result.put("size", size);

        return result;
    }

    /**
     * Both converters read the attached ChartData directly, so they need attachToChart first;
     * hasChartData checks that bars are present.
     */
    protected ChartPoint toChartPoint(PointF pt) {
        return computeChartPoint(pt, chartContext.getBars(), chartContext.getPriceScale(), chartContext.getTimeStep());
    }

    protected PointF toPixel(ChartPoint point) {
        return computePixel(point, chartContext.getBars(), chartContext.getPivots(), chartContext.getPriceScale(), chartContext.getTimeStep());
    }

    protected JSONArray verticesToJson() throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < vertices.size(); i++) {
            result.put(((ChartPoint) vertices.get(i)).toJson());
        }
        return result;
    }

    protected void addVertex(ChartPoint pt) {
        vertices.add(pt);
    }

    protected boolean hasChartData() {
        return chartContext != null && chartContext.getBars() != null && chartContext.getBars().size() > 0;
    }

    /**
     * Size 1 maps to 0 dp, which the max lifts to 1 px; sizes 2 and 3 give 1.5 dp and 5 dp
     * converted to pixels.
     */
    protected float computeStrokeWidth() {
        return Math.max(1, AppHelper.dpToPx(context, strokeScales[size - 1]));
    }

    protected boolean canDrag(PointF pt) {
        return true;
    }

    /**
     * Projects the vertex to pixels, applies the move and asks canDrag whether the target is
     * allowed; the default canDrag accepts every point.
     */
    protected boolean canMoveVertex(ChartPoint vertex, float dx, float dy) {
        PointF pt = toPixel(vertex);
        pt.x += dx;
        pt.y += dy;

        return canDrag(pt);
    }

    /**
     * Moves the vertex by a round trip through pixel space, so the new time snaps to a bar date,
     * and the vertex object is updated in place.
     */
    protected void shiftVertex(ChartPoint vertex, float dx, float dy) {
        PointF pt = toPixel(vertex);
        pt.x += dx;
        pt.y += dy;
        ChartPoint chartPt = toChartPoint(pt);

        vertex.setTime(chartPt.getTime());
        vertex.setValue(chartPt.getValue());
    }

    /**
     * Moves all vertices together. The horizontal move becomes one whole-bar offset shared by
     * every vertex, so they keep their spacing in bars, while the vertical move is applied to each
     * vertex in pixels. Returns null when nothing moves; otherwise x holds the bar offset and y
     * holds dy. The ChartPoint objects in the list are changed in place.
     */
    protected PointF shiftVertices(ArrayList<ChartPoint> newVertices, float dx, float dy) {
        if (0 == dx && 0 == dy) {
            return null;
        }

        PointF pivots = new PointF(0, dy);

        int offset = Integer.MIN_VALUE;
        if (dx != 0) {
            // Walk across the series until we find the first match such that we can use that to calculate the offset.
            for (int i = 0; i < newVertices.size(); i++) {
                if (((ChartPoint) newVertices.get(i)).getTime().getTime() >= ((BarData) chartContext.getBars().get(0)).getDate().getTime() && ((ChartPoint) newVertices.get(i)).getTime().getTime() <= ((BarData) chartContext.getBars().get(chartContext.getBars().size() - 1)).getDate().getTime()) {
                    offset = computeBarOffset(((ChartPoint) newVertices.get(i)).getTime(), dx);
                    break;
                }
            }

            // When no vertex lies within the bar dates, the first vertex is used, so an empty list
            // with a non-zero dx throws IndexOutOfBoundsException here.
            if (offset == Integer.MIN_VALUE) {
                offset = computeBarOffset(((ChartPoint) newVertices.get(0)).getTime(), dx);
            }
        }

        for (int i = 0; i < newVertices.size(); i++) {
            ChartPoint point = (ChartPoint) newVertices.get(i);

            if (dx != 0) {
                // Each vertex moves by bar count rather than pixels: its index is found, offset
                // and mapped back to a date, which may be extrapolated beyond the bars.
                int idx = findIndexOfDate(point.getTime(), chartContext.getBars(), chartContext.getPivots());
                Date time = getDateAtIndex(idx + offset, chartContext.getBars());
                point.setTime(time);
            }

            if (dy != 0) {
                PointF pt = toPixel(point);
                pt.y += dy;
                ChartPoint chartPt = toChartPoint(pt);

                point.setValue(chartPt.getValue());
            }
        }

        if (dx != 0) {
            if (offset != 0) {
                pivots.x = offset;
            }
        }

        return pivots;
    }

    /**
     * Takes a snapshot only when not already editing, so a second call keeps the first snapshot;
     * the copy is a new list holding the same ChartPoint objects.
     */
    public void beginEdit() {
        if (!editing) {
            backupVertices = new ArrayList(vertices);
            editing = true;
        }
    }

    public void cancelEdit() {
        endEdit(false);
    }

    /**
     * Does nothing unless editing; leaving edit mode always notifies the listener.
     */
    public void endEdit(boolean save) {
        if (editing) {
            if (save) {
                vertices = backupVertices;
            }

            editing = false;
            notifyChanged();
        }
    }

    /**
     * Turns a pixel drag into a bar count by subtracting the start date's index from the index of
     * the bar nearest its pixel x plus dx; with bars 10 px apart inside the data, dx 20 gives 2.
     */
    protected int computeBarOffset(Date startDate, float dx) {
        int sourceIndex = findIndexOfDate(startDate, chartContext.getBars(), chartContext.getPivots());
        float sourceX = ChartPoint.interpolateValue(new ChartPoint(startDate, 0), chartContext.getBars(), chartContext.getPivots());
        int targetIndex = findIndexOfDate(getDateAt(new PointF(sourceX + dx, 0), chartContext.getBars()), chartContext.getBars(), chartContext.getPivots());

        return targetIndex - sourceIndex;
    }

    public int getColor() {
        return color;
    }

    public Context getContext() {
        return context;
    }

    public int getId() { return id; }

    /**
     * Builds a new anti-aliased stroke paint on each call from the current stroke width and
     * colour.
     */
    protected Paint createPaint() {
        Paint result = new Paint(Paint.ANTI_ALIAS_FLAG);
        result.setStyle(Paint.Style.STROKE);
        result.setStrokeWidth(getStrokeWidth());
        result.setColor(getColor());

        return result;
    }

    public ChartData getChartContext() {
        return chartContext;
    }

    public RectF getBounds() {
        return bounds;
    }

    public int getSize() {
        return size;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Returns a new list, so adding or removing entries leaves the drawing unchanged, but the
     * ChartPoint objects are shared.
     */
    public ArrayList<ChartPoint> getVertices() {
        return new ArrayList(vertices);
    }

    /**
     * Sets size before the vertices so the stroke width is computed first. The vertices then go
     * through the subclass's setVertices, which may expect a particular count, and the id read
     * here replaces the one set by the constructor.
     */
    public void fromJson(JSONObject value) throws JSONException {
        this.id = value.getInt("id");
        this.color = value.getInt("color");
        setSize(value.getInt("size"));

        JSONArray verticesVal = value.getJSONArray("vertices");

        ArrayList vertices = new ArrayList();

        int count = verticesVal.length();
        for (int i = 0; i < count; i++) {
            JSONObject pointVal = verticesVal.getJSONObject(i);
            ChartPoint point = ChartPoint.fromJson(pointVal);
            vertices.add(point);
        }

        setVertices(vertices);
    }
}
