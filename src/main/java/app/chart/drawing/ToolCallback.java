/*
 * Callbacks for adding, removing or choosing a drawing tool, and for cancelling.
 */
package app.chart.drawing;

import androidx.annotation.NonNull;

public interface ToolCallback {
    void onToolAdded(@NonNull ChartDrawing tool);
    void onToolRemoved(@NonNull ChartDrawing tool);
    void onToolSelected(@NonNull DrawingType type);
    void onCancel();
}
