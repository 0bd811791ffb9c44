/*
 * Receives a changed drawing, or null, through onToolUpdated.
 */
package app.chart.drawing;

import androidx.annotation.Nullable;

public interface ToolListener {
    void onToolUpdated(@Nullable ChartDrawing drawing);
}
