/*
 * Places a text string on the chart at an anchor point and keeps four vertices marking its
 * measured text box, used for hit-testing and moving. The anchor comes from the pointer when a
 * drag ends. computeHandles then measures the text with the current paint and turns the box
 * corners into chart points. setSize reruns it so the box follows the text size, and the text
 * travels in JSON under "text".
 */
package app.chart.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralvevex.ChartProCommon.Misc.AppHelper;

public class TextLabel extends ChartDrawing {
    /**
     * Sizes in dp, indexed by getSize() - 1, so size must be 1 to 3.
     */
    protected static final float[] TEXT_SIZES = new float[] { 16f, 22f, 35f };

    private String text;
    private ChartPoint anchor;

    protected TextLabel(Context context) {
        super(context);
        id = 5;
    }

    /**
     * Expects four vertices in computeHandles order; vertex 0 becomes the anchor object itself.
     */
    @Override
    public void setVertices(@NonNull ArrayList<ChartPoint> vertices) {
        if (!hasChartData())
            return;

        addVertex(vertices.get(0));
        addVertex(vertices.get(1));
        addVertex(vertices.get(2));
        addVertex(vertices.get(3));

        anchor = vertices.get(0);
    }

    @Override
    public boolean intersectsRect(@NonNull RectF rectF) {
        PointF startPixel = toPixel(anchor);
        PointF endPixel = toPixel(getVertices().get(3));

        // The box runs from the anchor pixel (left, bottom) to vertex 3 (right, top). intersect
        // alters only this local rectangle.
        RectF bounds = new RectF(startPixel.x, endPixel.y, endPixel.x, startPixel.y);

        return bounds.intersect(rectF);
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public @Nullable PointF clampPoint(float deltaX, float deltaY) {
        ArrayList<ChartPoint> vertices = getVertices();

        for (int i = 0; i < vertices.size(); ++i) {
            if (!canMoveVertex(vertices.get(i), deltaX, deltaY))
                return null;
        }

        return shiftVertices(vertices, deltaX, deltaY);
    }

    /**
     * Whichever vertex is grabbed, the whole label moves.
     */
    @Override
    public void moveVertex(@NonNull ChartPoint vertex, float deltaX, float deltaY) {
        clampPoint(deltaX, deltaY);
    }

    @Override
    public void onDragEnd(@NonNull PointF offset) {
        // Runs once, and only after text is set. It takes the anchor from the pointer and
        // registers the four corners.
        if (anchor != null || text == null)
            return;

        anchor = toChartPoint(offset);

        ChartPoint[] vertices = computeHandles();

        for (int i = 0; i < vertices.length; ++i) {
            addVertex(vertices[i]);
        }

        cancelEdit();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (anchor == null || text == null || !hasChartData())
            return;

        // drawText treats this point as the left end of the baseline, matching the left alignment
        // in createPaint.
        PointF pt = toPixel(anchor);

        canvas.drawText(text, pt.x, pt.y, createPaint());
    }

    @Override
    public void setSize(int size) {
        super.setSize(size);

        ArrayList<ChartPoint> vertices = getVertices();

        // Rewrites existing vertices in place so the box fits the new size. Vertex 0 is the anchor
        // and is copied onto itself.
        if (vertices.size() > 0) {
            ChartPoint[] computedVertices = computeHandles();

            for (int i = 0; i < vertices.size(); ++i) {
                vertices.get(i).setTime(computedVertices[i].getTime());
                vertices.get(i).setValue(computedVertices[i].getValue());
            }
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        json.put("text", text);

        return json;
    }

    /**
     * Needs text and anchor set. Returns anchor, top-left, bottom-right, then top-right.
     */
    protected ChartPoint[] computeHandles() {
        Paint paint = createPaint();
        Rect rect = new Rect();

        paint.getTextBounds(text, 0, text.length(), rect);

        ChartPoint startPt = anchor;
        PointF pt = toPixel(anchor);
        // The box grows up and right from the anchor by the height and width from getTextBounds.
        PointF topLeft = new PointF(pt.x, pt.y - rect.height());
        PointF topRight = new PointF(pt.x + rect.width(), topLeft.y);

        ChartData chartData = getChartContext();
        PointF p;
        int numIterations = 0;
        final int maxIterations = 100;

        // Widen the right edge until it survives a round trip through chart coordinates
        do {
            if (numIterations > 0)
                topRight.x += 1.0f;

            p = computePixel(computeChartPoint(topRight, chartData.getBars(), chartData.getPriceScale(), chartData.getTimeStep()),
                    chartData.getBars(), chartData.getPivots(), chartData.getPriceScale(), chartData.getTimeStep());

            ++numIterations;
        } while (p.x < topRight.x && numIterations < maxIterations);

        PointF topLeftLess1Px = topRight;
        PointF bottomRight = new PointF(topLeftLess1Px.x, pt.y);

        ChartPoint[] chartPointVertices = new ChartPoint[4];

        chartPointVertices[0] = startPt;
        chartPointVertices[1] = computeChartPoint(topLeft, chartData.getBars(), chartData.getPriceScale(), chartData.getTimeStep());
        chartPointVertices[2] = computeChartPoint(bottomRight, chartData.getBars(), chartData.getPriceScale(), chartData.getTimeStep());
        chartPointVertices[3] = computeChartPoint(topLeftLess1Px, chartData.getBars(), chartData.getPriceScale(), chartData.getTimeStep());

        return chartPointVertices;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    protected Paint createPaint() {
        Paint paint = super.createPaint();

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(AppHelper.dpToPx(getContext(), TEXT_SIZES[getSize() - 1]));

        return paint;
    }

    @Override
    public void fromJson(JSONObject json) throws JSONException {
        super.fromJson(json);

        // getString throws JSONException when "text" is missing.
        text = json.getString("text");
    }
}
