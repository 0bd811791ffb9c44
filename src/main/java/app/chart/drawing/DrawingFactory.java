/*
 * Builds a drawing from the numeric "id" in saved JSON, matching the id that each drawing class
 * writes in toJson.
 */
package app.chart.drawing;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DrawingFactory {

    /**
     * Ids 1 to 7 select a class; a missing id (-1) or any other value returns null. Only the
     * constructor runs here, so the other fields in the JSON are not applied.
     */
    public static final ChartDrawing create(Context context, JSONObject value) throws JSONException {
        ChartDrawing result = null;

        int id = -1;
        if (value.has("id")) {
            id = value.getInt("id");
        }

        switch (id) {
            case 1:
                result = new TrendLine(context);
                break;

            case 2:
                result = new FibonacciArcDrawing(context);
                break;

            case 3:
                result = new FibonacciFan(context);
                break;

            case 4:
                result = new FibonacciRetracement(context);
                break;

            case 5:
                result = new TextLabel(context);
                break;

            case 6:
                result = new RayLine(context);
                break;

            case 7:
                result = new ParallelChannel(context);
                break;
        }


        return result;
    }
}
