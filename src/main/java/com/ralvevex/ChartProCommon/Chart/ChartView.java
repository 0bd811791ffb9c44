/*
 * Draws a chart view. It renders axes, grid lines, tick labels, the heading and static price lines
 * into an off-screen bitmap. In onDraw it stacks that bitmap with the y-scale value markers, the
 * bars from ChartRenderer, the drawing-tool cursor and a separate crosshair bitmap. Touches on the
 * y scale zoom by vertical drag. Touches elsewhere either move the crosshair or turn horizontal
 * movement into relative scroll events, and pinches become resize events, all sent to listener
 * lists guarded by the view's monitor. The no-argument invalidate() is overridden to rebuild the
 * off-screen bitmap first, so callers use it to apply data or style changes.
 */
package com.ralvevex.ChartProCommon.Chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.chart.BarData;
import app.chart.IndexedValue;
import app.chart.LegendEntry;
import app.chart.PointD;
import app.chart.SeriesSpec;
import app.chart.Timeframe;

import app.chart.drawing.ChartData;
import app.chart.drawing.ChartDrawing;
import app.chart.drawing.DrawingController;
import app.chart.drawing.DrawingType;
import app.chart.drawing.ToolCallback;

import chart.render.BitmapLayer;
import chart.render.BitmapStrip;
import chart.render.ChartConfig;
import chart.render.ChartException;
import chart.render.ChartRenderer;
import chart.render.DataPoint;
import chart.render.LineType;
import chart.render.ValueMarker;

import event.EventListener;
import event.RangeEvent;
import event.RangeListener;
import event.ResizeEvent;
import event.ResizeListener;
import event.ScaleEvent;
import event.ScaleListener;
import event.ScrollEvent;
import event.ScrollListener;
import event.ScrollMode;
import event.ValueEvent;

import util.DateFormatter;
import util.NumberFormatter;

import com.ralvevex.ChartProCommon.ChartResources;
import com.ralvevex.ChartProCommon.Misc.AppHelper;

public class ChartView extends View {

    /**
     * One row of the data legend: its text and the colour it is drawn in.
     */
    private static class BarLabel {
        /**
         * Built by joining every entry of one legend row; drawn on its own line of the data legend
         * box.
         */
        String text;
        /**
         * Colour of the last entry in the row with a non-zero colour, or the volume colour when
         * none has one.
         */
        int color;
    }

    /**
     * Read on every draw; replacing it through setStyle takes effect only at the next redraw.
     */
    private ChartColors style;
    /**
     * The same strip handed to the renderer; highlightBar reads its tile count to find the last
     * bar.
     */
    private BitmapStrip model;
    /**
     * Holds axes, grid, tick text, heading and static lines; resized in recalculate and refilled
     * by drawChart.
     */
    private BitmapLayer bitmapBuffer;
    /**
     * Crosshair layer; null whenever no crosshair is shown, and its bitmap is recycled before each
     * replacement.
     */
    private BitmapLayer highlightBuffer;
    /**
     * Value markers drawn over the y scale; null means drawChart must rebuild them on its next
     * pass.
     */
    private ArrayList<ValueMarker> legendItems;
    /**
     * Index in legendItems of the last-value marker, or -1 when there is none, so highlightBar can
     * refresh its value.
     */
    private int legendSelected;
    private ChartRenderer chartModel;
    private DrawingController drawingTools;
    /**
     * Chooses what a touch in the plot does: move the crosshair when true, pan by scroll events
     * when false.
     */
    private boolean crosshairEnabled;
    /**
     * Notified with scaleStarted while the crosshair follows a touch and with scaleEnded when it
     * is reset.
     */
    private ArrayList<ScaleListener> crosshairListeners;
    /**
     * Notified with a plain EventObject after each size change.
     */
    private ArrayList<EventListener> dateListeners;
    /**
     * Receives pinch gestures as resize events.
     */
    private ArrayList<ResizeListener> scaleListeners;
    /**
     * Receives drawing-tool events: mode changes, added tools and removed tools.
     */
    private ArrayList<RangeListener> dataListeners;
    private ArrayList<ScrollListener> scrollListeners;
    /**
     * Null until the first size change; afterwards the full view rectangle used when compositing
     * the bitmap layers.
     */
    private Rect clipRect;
    private String headingText;
    private boolean showLastValueMarker;
    /**
     * Each entry's value is a price and its index is used as the line colour.
     */
    private ArrayList<IndexedValue> staticLines;
    private ScaleGestureDetector scaleDetector;

    private final int sideMargin = 6;
    private final int gapSmall = 4;
    private final int gapTiny = 4;
    /**
     * Pixels reserved at the right edge for the value scale; the plot width is the view width
     * minus this.
     */
    private int yScaleWidth = 40;
    private boolean xScaleDisabled;
    private Timeframe dateMode = Timeframe.Daily;
    /**
     * Offset handed to every layer draw; this class never reassigns it, so layers draw at the
     * origin.
     */
    private PointF scrollOffset = new PointF(0, 0);
    /**
     * True between onScaleBegin and onScaleEnd; while set, single-pointer touch handling is
     * skipped.
     */
    private boolean scaling;
    /**
     * Pixels of horizontal movement per scroll step; panning runs only while it is positive, and
     * ACTION_UP sets it to -1.
     */
    private float panStep;
    /**
     * A y value of 0 or more marks a zoom drag on the y scale in progress.
     */
    private PointF touchDownPoint = new PointF(-1, -1);
    private PointF lastPoint = new PointF(-1, -1);
    /**
     * Point at which the last scroll event fired; moves smaller than a step leave it unchanged so
     * movement accumulates.
     */
    private PointF lastPointLocal = new PointF(-1, -1);
    /**
     * Decimal count passed to NumberFormatter for axis values; Integer.MIN_VALUE is passed through
     * unchanged.
     */
    private int highlightIndex = -1;
    /**
     * Bar currently under the crosshair, -1 when none; moveCrosshairTo clears its selection on the
     * next move.
     */
    private int highlightedBar = -1;
    /**
     * The previous bar column, value line and legend box areas, invalidated again on the next move
     * so old crosshair pixels are repainted.
     */
    private Rect lastCursorRectH;
    private Rect lastCursorRectV;
    private Rect lastLabelRect;
    /**
     * Vertical distance of the last y-scale drag step.
     */
    private int marginOffset;
    /**
     * Bar index of the most recent axis date label, shared between formatLabel calls within one
     * drawChart pass.
     */
    private int lastLabelIndex;

    long drawTime = 0;

    /**
     * Static, so one Paint serves every instance; each draw routine sets the style, colour, width
     * and size it needs before use.
     */
    private static Paint sharedPaint;

    public ChartView(Context context) {
        super(context);
        // The lists exist before init so the drawing-tool callbacks registered there always have
        // lists to iterate.
        crosshairListeners = new ArrayList<ScaleListener>();
        dateListeners = new ArrayList<EventListener>();
        scaleListeners = new ArrayList<ResizeListener>();
        dataListeners = new ArrayList<RangeListener>();
        scrollListeners = new ArrayList<ScrollListener>();
        init();
    }

    /**
     * Returns the box bounds so moveCrosshairTo can invalidate exactly that area, or null when
     * there are no rows.
     */
    private Rect drawLegend(Canvas canvas, Paint drawPaint, float x, float w, float maxX, ArrayList<ArrayList<LegendEntry>> labels) {
        if (labels == null) {
            return null;
        }
        ArrayList<BarLabel> labelSet = new ArrayList<BarLabel>();
        int bottom = (int)getXAxisBottom() - gapTiny;
        float th = 0;
        float y = 0;
        int maxWidth = 0;
        setTextSize(drawPaint, getContext());
        for (int i = 0; i < labels.size(); i++) {
            int color = style.volumeColor;
            Rect size = new Rect();
            String text = "";
            for (int j = 0; j < labels.get(i).size(); j++) {
                LegendEntry label = labels.get(i).get(j);
                // For entries ("O","1.2") and ("","x") the row reads "O: 1.2 x"; an empty key
                // drops the "key: " prefix.
                text += (j != 0 ? " " : "") + (label.getKey().length() > 0 ? label.getKey() + ": " : "") + label.getText();
                color = label.getColor();
                if (color == 0) {
                    color = style.volumeColor;
                }
            }
            size = measureText(drawPaint, getContext(), text);
            // Rows are added until the summed raw text heights would pass the x axis; the rows
            // after that are dropped.
            if (y + size.height() <= bottom) {
                BarLabel l = new BarLabel();
                l.text = text;
                l.color = color;
                labelSet.add(l);
                // Every row gets the tallest row height plus 8 px padding, and the box is as wide
                // as the widest row plus 8.
                th = Math.max(th, size.height() + 8);
                y += size.height();
                maxWidth = Math.max(maxWidth, size.width() + 8);
            }
            else
            {
                break;
            }
        }
        // maxX is the crosshair x. With x 0, width 120 and crosshair at 100, 100 < 122 moves the
        // box to the right edge (w - 120) so it does not sit under the crosshair.
        if (maxX < x + maxWidth + 2) {
            x = w - maxWidth;
        }
        y = 0;
        for (int i = 0; i < labelSet.size(); i++) {
            RectF border = new RectF(x, y, x + maxWidth, y + th);
            // Each row is filled with a vertical gradient from the up fill colour to the down fill
            // colour, then outlined in the axis colour.
            drawPaint.setShader(new LinearGradient(0, border.top, 0, border.bottom, style.upFillColor, style.downFillColor, Shader.TileMode.MIRROR));
            drawPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(border, drawPaint);
            drawPaint.setShader(null);
            drawPaint.setColor(style.axisColor);
            drawPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(border, drawPaint);
            drawPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            drawPaint.setColor(labelSet.get(i).color);
            drawPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(labelSet.get(i).text, border.left + gapSmall, border.bottom - gapSmall, drawPaint);
            y = y + th;
        }
        // Rounded outward so the invalidated area covers partially covered edge pixels.
        return new Rect((int)Math.floor(x), 0, (int)Math.ceil(x + maxWidth), (int)Math.ceil(y));
    }

    /**
     * Repaints a marker's bitmap with its formatted value. Whole numbers use 0 decimals, for
     * example 105.0, while fractional values such as 105.25 use the configured gap. Text is drawn
     * in the panel colour on white, yellow or light grey backgrounds and in the border colour
     * otherwise.
     */
    private void drawLegendItem(ValueMarker legendItem) {
        RectF r = legendItem.getBounds();
        Canvas dc = new Canvas(legendItem.getBitmap());
        int gap = 0;
        if (Math.round(legendItem.getScale()) - legendItem.getScale() != 0) {
            gap = chartModel.getConfig().gap;
        }
        setTextSize(sharedPaint, getContext());
        int color = legendItem.getCursor();
        int foreColor;
        if (color != Color.WHITE && color != Color.YELLOW && color != Color.LTGRAY) {
            foreColor = style.borderColor;
        } else {
            foreColor = style.panelColor;
        }
        drawLabel(dc, NumberFormatter.format(legendItem.getScale(), gap), new PointF(0,0), r.width(), r.height(), color, foreColor, sharedPaint);
    }

    /**
     * Puts the marker in the y-scale column, vertically centred on the y of its value through
     * valueToY.
     */
    private void positionLegendItem(ValueMarker legendItem) {
        RectF r = legendItem.getBounds();
        r.offsetTo(getWidth() - getYScaleWidth(), valueToY(legendItem.getScale()) - r.height() / 2);
    }

    private void layoutLegend() {
        if (legendItems == null) {
            return;
        }
        for (int i = 0; i < legendItems.size(); i++) {
            positionLegendItem(legendItems.get(i));
        }
    }

    /**
     * Runs on every size change. It clears the crosshair, resizes the axes bitmap to the view and
     * resets the clip to the full view. It then recomputes layout and redraws; a layout failure is
     * logged so the redraw still happens.
     */
    private void recalculate() {
        resetCrosshair();
        bitmapBuffer.resize(getWidth(), getHeight());
        clipRect = new Rect(0, 0, getWidth(), getHeight());
        try {
            updateLayout();
            chartModel.layout();

        } catch (ChartException ex) {
            Log.e(getClass().getName(), "Calculate shape data error", ex);
        }
        redraw();
    }

    private static void setTextSize(Paint drawPaint, Context context) {
        // 12 dp in pixels; at density 2.0 this gives 24 px.
        drawPaint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
    }

    private void updateLayout() throws ChartException {
        // Before the first layout pass the view has no size, so the renderer keeps its previous
        // dimensions.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The plot area excludes the y-scale column and the x-scale strip; the drawing controller
        // gets the same size so tool coordinates match the renderer's.
        int w = getWidth() - yScaleWidth;
        int h = getChartHeight();
        chartModel.setScrollOffset(w, false);
        chartModel.setViewHeight(h, false);
        drawingTools.setSize(w, h);
    }

    private int getChartHeight() {
        return getHeight() - getXScaleHeight();
    }

    private void clearLegend() {
        // Null makes the next drawChart rebuild the markers; the -1 stops highlightBar from
        // indexing a discarded list.
        legendItems = null;
        legendSelected = -1;
    }

    private void recycleHighlight() {
        if (highlightBuffer != null) {
            // Recycling frees the bitmap memory immediately; nulling the field stops onDraw from
            // compositing it.
            highlightBuffer.getBitmap().recycle();
            highlightBuffer = null;
        }
    }

    private void drawLabel(Canvas canvas, String text, PointF position, float width, float height, int backColor, int foreColor, Paint drawPaint) {
        // Null text draws nothing, which is how the value label is skipped for y < 0 and the date
        // label when the x scale is hidden.
        if (text == null) {
            return;
        }

        //background
        setTextSize(drawPaint, getContext());
        drawPaint.setStyle(Paint.Style.FILL);
        drawPaint.setColor(backColor);
        canvas.drawRect(new RectF(position.x, position.y, position.x + width, position.y + height), drawPaint);

        //text
        drawPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        drawPaint.setColor(foreColor);
        drawPaint.setTextAlign(Paint.Align.LEFT);
        // Text baseline sits gapSmall above the bottom of the background rectangle.
        canvas.drawText(text, position.x + gapSmall, position.y + height - gapSmall, drawPaint);
    }

    private void drawStaticLines(Canvas canvas, Paint drawPaint) {
        if (staticLines == null) {
            return;
        }
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeWidth(1);
        for (int i = 0; i < staticLines.size(); i++) {
            float y = valueToY(staticLines.get(i).getValue());
            // Lines whose y lies below the x axis are skipped; each line spans the plot up to one
            // pixel before the y axis.
            if (y <= getXAxisBottom()) {
                drawPaint.setColor(staticLines.get(i).getIndex());
                canvas.drawLine(0, y, getWidth() - getYScaleWidth() - 1, y, drawPaint);
            }
        }
    }

    /**
     * vp.size is the pixel y of vp.minValue and vp.maxValue is pixels per unit. With size 400,
     * minValue 100 and scale 2, value 150 maps to 400 - 50 * 2 = 300; moveCrosshairTo applies the
     * inverse.
     */
    private float valueToY(double value) {
        DataPoint vp = chartModel.getViewport();
        double y = value - vp.minValue;
        return (float)(vp.size - y * vp.maxValue);
    }

    /**
     * Starts at 0, so an empty list yields 0; used as panStep, this keeps panning off because
     * panStep must be positive.
     */
    private float maxValueOf(List<BarData> list) {
        float result = 0;
        for (int i = 0; i < list.size(); i++) {
            result = Math.max(result, list.get(i).getMaxValue());
        }
        return result;
    }

    /**
     * Resets the text size first so the bounds match labels drawn at the standard size, whatever
     * size the paint had before.
     */
    public static Rect measureText(Paint paint, Context context, String text) {
        setTextSize(paint, context);
        Rect size = new Rect();
        paint.getTextBounds(text, 0, text.length(), size);
        return size;
    }

    /**
     * When isFirst is false, an earlier call in the same pass must have labelled a bar, because
     * that bar is read. The first label is always a date. Later labels are a date when a new day
     * starts since the previous label and a time within the same day.
     */
    private String formatLabel(List<BarData> list, int i, boolean isFirst) {
        BarData b = list.get(i);
        String labelText;
        if (isFirst) {
            labelText = DateFormatter.formatDate(b.getDate(), dateMode);
        } else if (!DateFormatter.isSameDay(list.get(lastLabelIndex).getDate(), b.getDate(), dateMode)) {
            labelText = DateFormatter.formatDate(b.getDate(), dateMode);
        } else {
            labelText = DateFormatter.formatTime(b.getDate(), dateMode);
        }
        // Recorded so the next call can test whether its bar starts a new day.
        lastLabelIndex = i;
        return labelText;
    }

    private void resetCrosshair() {
        // (-1, -1) fails the bounds test in moveCrosshairTo, which clears the highlight and drops
        // the crosshair layer before listeners hear scaleEnded with -1.
        moveCrosshairTo(new PointF(-1, -1), true);
        notifyCrosshair(new ScaleEvent(this, -1));
    }

    private void init() {
        // Created once for all instances; later views reuse the same Paint.
        if (sharedPaint == null) {
            sharedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        model = new BitmapStrip();
        chartModel = new ChartRenderer(model);
        drawingTools = new DrawingController(getContext());
        // Stays disabled until data with bars arrives, through setData or updateDrawingTools.
        drawingTools.setEnabled(false);
        // Tool mode changes, additions and removals are forwarded to the data listeners; a cancel
        // only repaints through the overridden invalidate().
        drawingTools.setListener(new ToolCallback() {
            public void onToolSelected(DrawingType drawingType) {
                notifyDrawingToolMode(drawingType);
            }

            public void onToolAdded(ChartDrawing tool) {
                notifyDrawingToolSelected(tool);
            }

            public void onToolRemoved(ChartDrawing tool) {
                notifyDrawingToolRemoved(tool);
            }

            public void onCancel() {
                invalidate();
            }
        });
        bitmapBuffer = new BitmapLayer(getWidth(), getHeight());
        style = new ChartColors();
        initScaleGesture();
    }

    private void initScaleGesture() {
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            public boolean onScale(ScaleGestureDetector detector) {
                // Maps the pinch factor to a signed delta: factor 1.1 gives 0.1 and factor 0.9
                // gives -0.1.
                notifyScale(new ResizeEvent(ChartView.this, -(1 - detector.getScaleFactor())));
                return true;
            }

            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                // The crosshair bitmap is dropped as soon as a pinch starts.
                recycleHighlight();
                return true;
            }

            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
            }
        });
    }

    /**
     * Invalidates the y-scale and x-scale strips in full, then the selected bar's column down to
     * the view bottom and a 2 px band around the horizontal line. Each old rectangle is
     * invalidated too so stale crosshair pixels get repainted. These invalidate overloads are not
     * overridden here, so they schedule a repaint without rebuilding the axes bitmap.
     */
    private void invalidateCrosshair(PointF position, int selectedBar) {

        //crosshair
        invalidate(this.getWidth() - this.getYScaleWidth(), 0, this.getWidth(), this.getHeight());
        invalidate(0, this.getHeight() - getXScaleHeight(), this.getWidth(), this.getHeight());

        //bar
        RectF bounds = chartModel.getBounds(selectedBar);
        if (bounds == null) {
            return;
        }
        Rect newRectH = new Rect((int) bounds.left, (int) bounds.top, (int) Math.ceil(bounds.right), (int) Math.ceil(getHeight()));
        if (lastCursorRectH != null) {
            invalidate(lastCursorRectH);
        }
        invalidate(newRectH);
        lastCursorRectH = newRectH;

        //value
        Rect newRectV = new Rect(0, (int) position.y - 1, getWidth() - getYScaleWidth(), (int) position.y + 1);
        if (lastCursorRectV != null) {
            invalidate(lastCursorRectV);
        }
        invalidate(newRectV);
        lastCursorRectV = newRectV;
    }

    /**
     * Notifications run on the calling thread under the same monitor as the add and remove
     * methods. Tool mode maps to valueChanged, additions to rangeChanged and removals to
     * rangeReset.
     */
    protected synchronized void notifyDrawingToolMode(DrawingType drawingType) {
        for (int i = 0; i < dataListeners.size(); i++) {
            dataListeners.get(i).valueChanged(new ValueEvent(this, drawingType));
        }
    }

    protected synchronized void notifyDrawingToolRemoved(ChartDrawing chartDrawing) {
        for (int i = 0; i < dataListeners.size(); i++) {
            dataListeners.get(i).rangeReset(new RangeEvent(this, chartDrawing));
        }
    }

    protected synchronized void notifyDrawingToolSelected(ChartDrawing chartDrawing) {
        for (int i = 0; i < dataListeners.size(); i++) {
            dataListeners.get(i).rangeChanged(new RangeEvent(this, chartDrawing));
        }
    }

    protected synchronized void notifyDateListeners() {
        for (int i = 0; i < dateListeners.size(); i++) {
            dateListeners.get(i).onEvent(new EventObject(this));
        }
    }

    protected synchronized void notifyScroll(ScrollEvent event) {
        for (int i = 0; i < scrollListeners.size(); i++) {
            scrollListeners.get(i).onScroll(event);
        }
    }

    protected synchronized void notifyScale(ResizeEvent event) {
        for (int i = 0; i < scaleListeners.size(); i++) {
            scaleListeners.get(i).onResize(event);
        }
    }

    protected synchronized void notifyCrosshair(ScaleEvent event) {
        for (int i = 0; i < crosshairListeners.size(); i++) {
            crosshairListeners.get(i).scaleEnded(event);
        }
    }

    protected synchronized void notifyCrosshairMove(ScaleEvent event) {
        for (int i = 0; i < crosshairListeners.size(); i++) {
            crosshairListeners.get(i).scaleStarted(event);
        }
    }

    /**
     * Returns true only when a y-scale drag was in progress, so ACTION_UP leaves the pan state
     * alone in that case.
     */
    protected boolean endTouch() {
        if (touchDownPoint.y >= 0) {
            touchDownPoint = new PointF(-1, -1);
            return true;
        } else {
            return false;
        }
    }

    protected boolean startTouch(float x, float y) {
        // Only touches inside the y-scale column start a zoom drag; the width check keeps a view
        // with no size from claiming touches.
        if (getWidth() > 0 && x >= getWidth() - getYScaleWidth()) {
            touchDownPoint = new PointF(x, y);
            return true;
        } else {
            return false;
        }
    }

    protected boolean dragChart(float x, float y) {
        if (touchDownPoint.y < 0) {
            return false;
        }
        ChartRenderer chart = chartModel;
        if (chart == null || chart.getConfig() == null) {
            return false;
        }
        // The zoom uses the change since the previous move, not since touch down, because
        // touchDownPoint moves each time. Down at y 200, then moves to 210 and 215, give zoom(10)
        // then zoom(5).
        marginOffset = (int) (y - touchDownPoint.y);
        touchDownPoint = new PointF(x, y);
        chartModel.getConfig().zoom(marginOffset);
        try {
            // Layout failures are printed and the view still repaints.
            chartModel.layout();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        invalidate();
        return true;
    }

    protected void redraw() {
        // chartModel is null after destroy, which turns every later redraw into a no-op.
        if (chartModel == null) {
            return;
        }
        drawChart();
        updateDrawingTools();
    }

    protected void drawChart() {
        if (getWidth() == 0 || getHeight() == 0 || chartModel == null) {
            return;
        }
        Canvas axesBuffer = new Canvas(bitmapBuffer.getBitmap());
        // The whole bitmap is cleared to the style's text colour before anything is drawn.
        bitmapBuffer.getBitmap().eraseColor(style.textColor);
        float bottom = getXAxisBottom();
        float left = getYAxisRight();

        //axes
        sharedPaint.setColor(style.axisColor);
        sharedPaint.setStrokeWidth(1);
        // The x axis along the plot bottom and the y axis up the plot's right edge.
        axesBuffer.drawLine(0, bottom, left, bottom, sharedPaint);
        axesBuffer.drawLine(left, bottom, left, 0, sharedPaint);

        //axis values
        ChartRenderer chart = chartModel;
        if (chart != null && chart.hasLayout()) {
            DataPoint vp = chartModel.getViewport();
            float y = vp.size;
            // Axis values use 0 decimals when the grid step is 1 or more, otherwise the configured
            // gap; Integer.MIN_VALUE is passed through.
            if (chartModel.getConfig().gap == Integer.MIN_VALUE) {
                highlightIndex = Integer.MIN_VALUE;
            } else {
                highlightIndex = vp.value >= 1 ? 0 : chartModel.getConfig().gap;
            }
            // Moves the first grid line down by whole steps from the y of minValue toward the
            // axis. With bottom 500, size 400, step 10 and 2 px per unit, a step is 20 px, counter
            // = 5, so y starts at 500 and the value at minValue - 50.
            double i = vp.minValue;
            double counter = (bottom - y) / (vp.value * vp.maxValue);
            if ((int) counter > 0) {
                y += (vp.maxValue * vp.value) * (int) (counter);
                i -= (vp.value) * (int) (counter);
            }
            sharedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            sharedPaint.setTextAlign(Paint.Align.LEFT);

            Rect size = measureText(sharedPaint, getContext(), "0");

            float last = -1;
            // Continues upward while half a label still fits below the top edge.
            while (y - size.height() / 2 > 0)
            {
                // Thins labels that would collide. With text height 16 and 20 px steps, 20 is not
                // above 24 and the next label is skipped; 40 is, so every other step is labelled.
                if (last < 0 || last - y > size.height() + 8) {
                    // No grid line is drawn on the x axis itself, since the axis is already there.
                    if (y != bottom) {

                        //grid
                        sharedPaint.setStrokeWidth(style.strokeWidth);
                        sharedPaint.setColor(style.labelColor);
                        axesBuffer.drawLine(0, y, left, y, sharedPaint);
                    }

                    //text
                    sharedPaint.setStrokeWidth(1);
                    sharedPaint.setColor(style.axisColor);

                    //ticks
                    axesBuffer.drawLine(left, y, left + gapSmall, y, sharedPaint);
                    axesBuffer.drawText(NumberFormatter.format(i, highlightIndex), left + 5, y + size.height() / 2, sharedPaint);
                    last = y;
                }
                // The step distance is taken as absolute so y always moves up.
                y -= Math.abs(vp.value * vp.maxValue);
                i += vp.value;
            }

            // Each BarData carries its pixel x; date markers use these positions.
            List<BarData> list = chartModel.getLegendItems();

            int dayWidth = getResources().getDimensionPixelSize(ChartResources.tickLabelSize);
            // The first marker needs x past 1.5 tick widths: with a 40 px width, lastX starts at
            // 20 and the first bar must be past 60.
            float lastX = dayWidth / 2f;
            boolean isFirst = true;
            for (int i1 = 0; i1 < list.size(); i1++) {
                BarData b = list.get(i1);

                //marker
                if (Math.abs(left - b.getX()) > 2 && b.getX() - lastX > dayWidth) {
                    sharedPaint.setStrokeWidth(style.strokeWidth);
                    sharedPaint.setColor(style.labelColor);
                    axesBuffer.drawLine(b.getX(), bottom, b.getX(), 0, sharedPaint);

                    //ticks
                    sharedPaint.setStrokeWidth(1);
                    sharedPaint.setColor(style.axisColor);
                    axesBuffer.drawLine(b.getX(), bottom + gapSmall, b.getX(), bottom, sharedPaint);

                    if (!xScaleDisabled) {
                        String dateText = formatLabel(list, i1, isFirst);
                        isFirst = false;
                        size = measureText(sharedPaint, getContext(), dateText);
                        // The date is centred on its marker but clamped to the left edge; its
                        // baseline sits gapSmall above the view bottom.
                        axesBuffer.drawText(dateText, Math.max(0, b.getX() - size.width() / 2), getHeight() - gapSmall, sharedPaint);
                    }
                    lastX = b.getX();
                }
            }

            //legend
            if (legendItems == null) {
                buildLegend(size);
            }
            layoutLegend();

            drawStaticLines(axesBuffer, sharedPaint);
        }

        if (headingText != null) {
            // Heading drawn at the top-left, inset by gapTiny/2 dp, with its baseline at its own
            // text height so the glyphs start near the top.
            float offset = AppHelper.dpToPx(getContext(), gapTiny / 2);
            float textSize = getContext().getResources().getDimension(ChartResources.headingTextSize);
            Rect headingSize = new Rect();

            sharedPaint.setColor(style.axisColor);
            sharedPaint.setStyle(Paint.Style.FILL);
            // Overrides the standard size; the next measureText or setTextSize call restores it.
            sharedPaint.setTextSize(textSize);
            sharedPaint.getTextBounds(headingText, 0, headingText.length(), headingSize);
            axesBuffer.drawText(headingText, offset, headingSize.height(), sharedPaint);
        }
    }

    protected void updateDrawingTools() {
        ChartRenderer chart = chartModel;
        if (chart == null || !chart.hasLayout()) {
            return;
        }
        DataPoint vp = chartModel.getViewport();
        PointD priceRange = chartModel.getPriceRange();
        // Tools are enabled only while bars exist; they get the bars, labels, price range and
        // vertical scale together with the plot rectangle.
        drawingTools.setEnabled(chartModel.getLegendItems() != null && chartModel.getLegendItems().size() > 0);
        drawingTools.setChartData(new ChartData(chartModel.getLegendItems(), chartModel.getLabels(), priceRange, vp.maxValue), new RectF(0, 0, chartModel.getScrollOffset(), chartModel.getViewHeight()));
    }

    /**
     * Null is ignored and a missing listener is a no-op; every add and remove method follows this
     * pattern.
     */
    public synchronized void removeDataListener(RangeListener listener) {
        if (listener == null) {
            return;
        }
        if (dataListeners.contains(listener)) {
            dataListeners.remove(listener);
        }
    }

    public synchronized void removeDateListener(EventListener listener) {
        if (listener == null) {
            return;
        }
        if (dateListeners.contains(listener)) {
            dateListeners.remove(listener);
        }
    }

    public synchronized void removeIndicatorListener(ScaleListener listener) {
        if (listener == null) {
            return;
        }
        if (crosshairListeners.contains(listener)) {
            crosshairListeners.remove(listener);
        }
    }

    public synchronized void removeScrollListener(ScrollListener listener) {
        if (listener == null) {
            return;
        }
        if (scrollListeners.contains(listener)) {
            scrollListeners.remove(listener);
        }
    }

    public synchronized void removeScaleListener(ResizeListener listener) {
        if (listener == null) {
            return;
        }
        if (scaleListeners.contains(listener)) {
            scaleListeners.remove(listener);
        }
    }

    public void setData(ArrayList<SeriesSpec> chartData, List pivots, ArrayList<IndexedValue> staticLines, boolean stack100, int displayType, boolean seriesByRows) {
        if (chartModel == null) {
            return;
        }
        // The crosshair is cleared against the old bars before the renderer swaps in the new data.
        resetCrosshair();
        chartModel.setData(chartData, pivots, stack100, displayType, seriesByRows);
        // Cleared so the next draw rebuilds markers for the new static lines and last value.
        clearLegend();
        this.staticLines = staticLines;
        try {
            chartModel.layout();
        } catch (Throwable ex) {
            Log.e(getClass().getName(), "Calculate shape data error", ex);
        }
        // The overridden invalidate() rebuilds the axes bitmap for the new data.
        invalidate();
        // May re-enable the tools after updateDrawingTools ran during the redraw; this method
        // never disables them.
        if (chartData.size() > 0 && chartData.get(0).points != null && chartData.get(0).points.size() > 0) {
            drawingTools.setEnabled(true);
        }
    }

    public void setDrawingToolMode(DrawingType mode, HashMap<String, String> presets) {
        if (mode != DrawingType.None) {
            drawingTools.createDrawing(mode, presets);
        } else {
            drawingTools.stopDrawing();
        }
        resetCrosshair();
    }

    /**
     * Returns Integer.MAX_VALUE before the view has a size. Otherwise it caps scaleX and scaleY at
     * half the height less 10, so a 410 px view caps them at 200. The axis options are set before
     * updateLayout because the plot size depends on them. It does not redraw, and a ChartException
     * from updateLayout reaches the caller.
     */
    public int applyRangeData(ChartConfig config, int yScaleWidth, boolean hideXScale, Timeframe dateMode) throws ChartException {
        if (getWidth() == 0 || getHeight() == 0) {
            return Integer.MAX_VALUE;
        }
        resetCrosshair();
        int scaleMax = (getHeight() - 10) / 2;
        config.scaleX = Math.min(scaleMax, config.scaleX);
        config.scaleY = Math.min(scaleMax, config.scaleY);

        xScaleDisabled = hideXScale;
        this.yScaleWidth = yScaleWidth;
        this.dateMode = dateMode;

        updateLayout();
        int maxBars = getMaxVisibleBars(config.autoScale);
        // The marker size never exceeds the number of bars that fit the plot width.
        config.markerSize = Math.min(config.markerSize, maxBars);
        chartModel.applyConfig(config);
        return maxBars;
    }

    public synchronized void addDataListener(RangeListener listener) {
        if (listener == null) {
            return;
        }
        if (!dataListeners.contains(listener)) {
            dataListeners.add(listener);
        }
    }

    public synchronized void addDateListener(EventListener listener) {
        if (listener == null) {
            return;
        }
        if (!dateListeners.contains(listener)) {
            dateListeners.add(listener);
        }
    }

    public void moveCrosshair(float x) {
        if (crosshairEnabled) {
            // A y of -1 leaves the value label out and puts the horizontal line above the view.
            moveCrosshairTo(new PointF(x, -1), false);
        }
    }

    public synchronized void addIndicatorListener(ScaleListener listener) {
        if (listener == null) {
            return;
        }
        if (!crosshairListeners.contains(listener)) {
            crosshairListeners.add(listener);
        }
    }

    /**
     * Returns the updated bar index, or -1 when the insert fails. When that bar is under the
     * crosshair, the crosshair is rebuilt at the bar centre with y 0.
     */
    public int updateLastBar(ArrayList<SeriesSpec> points) {
        int position = -1;
        try {
            position = chartModel.insertItems(points);
        } catch (Throwable ex) {
            Log.e(getClass().getName(), "Update last bar error", ex);
        }
        if (position >= 0 && position == highlightedBar) {
            resetCrosshair();
            RectF bounds = chartModel.getBounds(position);
            if (bounds != null) {
                moveCrosshairTo(new PointF(bounds.centerX(), 0), true);
            }
        }
        return position;
    }

    public synchronized void addScrollListener(ScrollListener listener) {
        if (listener == null) {
            return;
        }
        if (!scrollListeners.contains(listener)) {
            scrollListeners.add(listener);
        }
    }

    public synchronized void addScaleListener(ResizeListener listener) {
        if (listener == null) {
            return;
        }
        if (!scaleListeners.contains(listener)) {
            scaleListeners.add(listener);
        }
    }

    public int getChartMarginOffset() {
        return marginOffset;
    }

    public JSONArray getDrawingToolsData() throws JSONException {
        return drawingTools.toJson();
    }

    public String getHeadingText() {
        return headingText;
    }

    public boolean getShowLastValueMarkerFlag() {
        return showLastValueMarker;
    }

    public ArrayList<IndexedValue> getStaticLines() {
        return staticLines;
    }

    public ChartColors getStyle() {
        return style;
    }

    protected float getXAxisBottom() {
        // Last pixel row of the plot, just above the x-scale strip.
        return getHeight() - 1 - getXScaleHeight();
    }

    protected int getXScaleHeight() {
        // With the x scale shown this is the "0" text height plus 10, so 17 px text gives 27;
        // hidden, it is the 6 px side margin.
        return (!xScaleDisabled) ? measureText(sharedPaint, getContext(), "0").height() + 10 : sideMargin;
    }

    protected float getYAxisRight() {
        return getWidth() - 1 - yScaleWidth;
    }

    public int getYScaleWidth() {
        return yScaleWidth;
    }

    @Override
    public void invalidate() {
        // The buffer is rebuilt before the framework schedules onDraw, so every invalidate() call
        // costs a full redraw of the axes bitmap.
        redraw();
        super.invalidate();
    }

    /**
     * Makes one marker per static line in its index colour, then, when enabled, a last-value
     * marker in the tick colour whose position is stored in legendSelected. Without a layout the
     * legend is left null so the next draw tries again.
     */
    protected void buildLegend(Rect labelSize) {
        if (!chartModel.hasLayout()) {
            clearLegend();
            return;
        }
        legendItems = new ArrayList<ValueMarker>();
        // Marker height is the measured text height plus 8 px padding.
        int height = labelSize.height() + 8;
        if (staticLines != null) {
            for (int i = 0; i < staticLines.size(); i++) {
                IndexedValue line = staticLines.get(i);

                ValueMarker legendItem = new ValueMarker(new RectF(0, 0, getYScaleWidth(), height));
                legendItem.setCursor(line.getIndex());
                legendItem.setScale(line.getValue());
                drawLegendItem(legendItem);
                legendItems.add(legendItem);
            }
        }

        if (showLastValueMarker) {
            ValueMarker legendItem = new ValueMarker(new RectF(0, 0, getYScaleWidth(), height));
            legendItem.setCursor(style.tickColor);
            legendItem.setScale(chartModel.getLastValue());
            drawLegendItem(legendItem);
            legendSelected = legendItems.size();
            legendItems.add(legendItem);
        }
    }

    public boolean isDrawingToolActive() {
        return drawingTools.deleteSelected();
    }

    public void destroy() {
        // The null check makes repeated calls no-ops; afterwards redraw, moveCrosshairTo, setData
        // and highlightBar return early.
        if (chartModel != null) {
            chartModel.clear();
            drawingTools.destroy();
            if (bitmapBuffer != null) {
                bitmapBuffer.recycle();
            }
            recycleHighlight();
            chartModel = null;
        }
    }

    /**
     * Finds the bar at x and clears the selection of the previous bar, invalidating its column. It
     * then either drops the crosshair when the point is off the plot, or draws a new crosshair
     * layer and selects the bar. autoPosition is passed through to getLegendRows.
     */
    protected void moveCrosshairTo(PointF position, boolean autoPosition) {

        if (getWidth() == 0 || getHeight() == 0 || chartModel == null) {
            return;
        }

        float bottom = getXAxisBottom();
        float left = getYAxisRight();
        int selectedBar = chartModel.indexAt(position.x);
        Date barDate = chartModel.getDate(selectedBar);

        //clear
        if (highlightedBar >= 0) {
            try {
                chartModel.clearSelection();
            } catch (ChartException ex) {
                Log.e(getClass().getName(), "Clear highlight bar error", ex);
            }
            RectF bounds = chartModel.getBounds(highlightedBar);
            if (bounds != null) {
                invalidate(new Rect((int) bounds.left, 0, (int) Math.ceil(bounds.right), getHeight()));
            }
        }

        // Off the plot means left of 0, right of the y axis, below the x axis, or over no bar.
        if (position.x < 0 || position.x > left || position.y > bottom || selectedBar < 0) {
            if (highlightBuffer != null) {
                recycleHighlight();
                // A full redraw is needed only when a crosshair layer was actually showing.
                invalidate();
            }
            highlightedBar = -1;
            return;
        }

        recycleHighlight();
        highlightBuffer = new BitmapLayer(getWidth(), getHeight());
        Canvas axesBuffer = new Canvas(highlightBuffer.getBitmap());
        // The date label is null, and so never drawn, when the x scale is hidden.
        String dateText = xScaleDisabled || position.x < 0 ? null : DateFormatter.formatFull(barDate, dateMode);
        String valueText = null;
        if (position.y >= 0) {
            DataPoint vp = chartModel.getViewport();
            // Inverse of valueToY: size 400, minValue 100 and scale 2 turn y 300 into 100 - (300 -
            // 400) / 2 = 150.
            double value = vp.minValue - (position.y - vp.size) / vp.maxValue;
            valueText = NumberFormatter.format(value, chartModel.getConfig().gap);
        }
        sharedPaint.setStyle(Paint.Style.STROKE);
        sharedPaint.setStrokeWidth(1);
        sharedPaint.setColor(style.gridColor);

        //cross marker and labels
        axesBuffer.drawLine(0, position.y, left, position.y, sharedPaint);
        axesBuffer.drawLine(position.x, 0, position.x, bottom, sharedPaint);
        setTextSize(sharedPaint, getContext());
        // Without a date the "0" sample is measured, so the value label keeps the standard height.
        Rect size = measureText(sharedPaint, getContext(), dateText != null ? dateText : "0");
        float dateHeight = size.height() + 8;

        // Value label centred vertically on the crosshair y and spanning the y-scale column less a
        // small gap.
        PointF valuePosition = new PointF(left + gapSmall, position.y - dateHeight / 2);
        drawLabel(axesBuffer, valueText, valuePosition, getYScaleWidth() - gapSmall, dateHeight, style.markerColor, style.crosshairColor, sharedPaint);

        // Date label centred horizontally on the crosshair x, just below the x axis, 8 px wider
        // than its text.
        PointF datePosition = new PointF(position.x - size.width() / 2 - gapSmall, bottom + gapSmall);
        drawLabel(axesBuffer, dateText, datePosition, size.width() + 8, dateHeight, style.markerColor, style.crosshairColor, sharedPaint);

        //selected item
        try {
            chartModel.select(selectedBar);
        } catch (ChartException ex) {
            Log.e(getClass().getName(), "Highlight bar error", ex);
        }

        //item labels
        if (style.showGrid) {
            Rect newRectLabel = drawLegend(axesBuffer, sharedPaint, 0, getWidth() - getYScaleWidth() - 1, position.x, chartModel.getLegendRows(selectedBar, dateMode, autoPosition, getContext()));
            if (lastLabelRect != null && !lastLabelRect.equals(newRectLabel)) {
                invalidate(lastLabelRect);
            }
            invalidate(newRectLabel);
            lastLabelRect = newRectLabel;
        }

        invalidateCrosshair(position, selectedBar);

        // Stored last so the next call can clear this bar's selection.
        highlightedBar = selectedBar;
    }

    /**
     * Layers in order: axes bitmap, y-scale markers, bars from the renderer, the drawing-tool
     * cursor, then the crosshair on top.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmapBuffer == null) {
            return;
        }

        //Bitmaps
        bitmapBuffer.draw(canvas, scrollOffset, clipRect);

        //legend
        if (legendItems != null) {
            for (int i = 0; i < legendItems.size(); i++) {
                legendItems.get(i).draw(canvas);
            }
        }

        //Bars
        chartModel.draw(canvas);

        //Foreground elements
        if (drawingTools.isReady()) {
            drawingTools.drawCursor(canvas, scrollOffset);
        }
        if (highlightBuffer != null) {
            highlightBuffer.draw(canvas, scrollOffset, clipRect);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Layout runs before listeners are told, so they see the new dimensions.
        recalculate();
        notifyDateListeners();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view falls back to default handling and does none of the chart's gestures.
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        // During a pinch, single-pointer actions are ignored, but the detector below still gets
        // every event.
        if (!scaling) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    if (!drawingTools.isDrawing()) {
                        // A touch in the y-scale column starts a zoom drag; anywhere else it moves
                        // the crosshair or prepares a pan.
                        if (!startTouch(event.getX(), event.getY())) {
                            if (crosshairEnabled) {
                                moveCrosshairTo(new PointF(event.getX(), event.getY()), true);
                                notifyCrosshairMove(new ScaleEvent(this, event.getX()));
                            } else {
                                lastPointLocal = lastPoint = new PointF(event.getX(), event.getY());
                                // panStep takes the largest getMaxValue among the current bars.
                                panStep = maxValueOf(chartModel.getLegendItems());
                            }
                        }
                    } else {
                        drawingTools.onTouchDown(event);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (!drawingTools.isDrawing()) {
                        if (!dragChart(event.getX(), event.getY())) {
                            if (crosshairEnabled) {
                                moveCrosshairTo(new PointF(event.getX(), event.getY()), true);
                                notifyCrosshairMove(new ScaleEvent(this, event.getX()));
                            } else if (panStep > 0) {
                                PointF newPoint = new PointF(event.getX(), event.getY());
                                // Truncated step count: with panStep 8, a 20 px move sends 2 steps
                                // and moves the anchor, while a 5 px move sends nothing and keeps
                                // the anchor so small moves add up.
                                int diff = (int) ((newPoint.x - lastPointLocal.x) / panStep);
                                if (diff != 0) {
                                    notifyScroll(new ScrollEvent(this, ScrollMode.Relative, diff));
                                    lastPointLocal = newPoint;
                                }
                            }
                        }
                    } else {
                        drawingTools.onTouchMove(event);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    if (!drawingTools.isDrawing()) {
                        // When no zoom drag was active, pan state is cleared; the crosshair stays
                        // where the finger left it.
                        if (!endTouch()) {
                            if (!crosshairEnabled) {
                                lastPointLocal = lastPoint = new PointF(-1, -1);
                                panStep = -1;
                            }
                        }
                    } else {
                        drawingTools.onTouchUp(event);
                    }
                    break;
            }
        }
        scaleDetector.onTouchEvent(event);
        // Always consumed so the view keeps receiving the rest of each gesture.
        return true;
    }

    protected int getMaxVisibleBars(boolean autoScale) {
        // Uses the renderer's scroll offset value as the width to fit, with no upper cap on the
        // count.
        return BitmapStrip.computeFittedSize(chartModel.getScrollOffset(), autoScale, Integer.MAX_VALUE);
    }

    public void setChartMarginOffset(int offset) {
        marginOffset = offset;
    }

    public void setCrosshairEnabled(boolean value) {
        crosshairEnabled = value;
        // Turning the crosshair off clears any crosshair on screen at once.
        if (!value) {
            resetCrosshair();
        }
    }

    public void setDrawingToolsColor(int value) {
        drawingTools.setColor(value);
    }

    public void setDrawingToolsData(JSONArray data) throws JSONException {
        drawingTools.load(data);
    }

    public void setDrawingToolsSize(int value) {
        drawingTools.setLineWidth(value);
    }

    public void setHeadingText(String headingText) {
        // Takes effect at the next invalidate().
        this.headingText = headingText;
    }

    public void setShowLastValueMarkerFlag(boolean value) {
        // Takes effect only once the legend is rebuilt, which happens after clearLegend, for
        // example in setData.
        showLastValueMarker = value;
    }

    public void setStyle(ChartColors style) {
        this.style = style;
    }

    public void setXScaleEnableFlag(boolean value) {
        // Changes the x-scale height, and so the plot height, at the next layout pass.
        xScaleDisabled = !value;
    }

    public void setYScaleWidth(int value) {
        // The renderer's plot width is updated only at the next updateLayout, on a size change or
        // in applyRangeData.
        yScaleWidth = value;
    }

    /**
     * Repaints only the area from the given bar to the last bar, plus the y scale, after
     * refreshing the last-value marker. With the bar's left at 300, the last bar's right at 380, a
     * 500 px view and a 40 px scale, width is 80 and the area runs from x 379 to 500.
     */
    public void highlightBar(int position) {
        if (position < 0 || chartModel == null) {
            return;
        }
        RectF bounds = chartModel.getBounds(position);
        if (bounds == null) {
            return;
        }
        // For line series the previous bar is included because the segment leading into the given
        // bar changes too.
        if (chartModel.getConfig().seriesType instanceof LineType) {
            bounds = chartModel.getBounds(Math.max(0, position - 1));
            if (bounds == null) {
                return;
            }
        }
        RectF endBounds = chartModel.getBounds(model.getTileCount() - 1);
        if (endBounds == null) {
            return;
        }
        int width = (int) Math.ceil(endBounds.right - bounds.left);
        if (legendSelected >= 0) {
            ValueMarker legendItem = legendItems.get(legendSelected);
            legendItem.setScale(chartModel.getLastValue());
            drawLegendItem(legendItem);
        }
        layoutLegend();
        invalidate(new Rect(getWidth() - getYScaleWidth() - width - 1, 0, getWidth(), getHeight()));
    }
}
