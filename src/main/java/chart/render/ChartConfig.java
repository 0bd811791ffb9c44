/*
 * Plain mutable chart settings, held in public fields that are read and written directly.
 */
package chart.render;

public class ChartConfig {
  public int gap = 2;
  public boolean showGrid = true;
  public boolean showAxis = true;
  public int markerSize = 50;
  public int padding = 20;
  public int strokeWidth = 1;
  public int scaleX = 10;
  public int scaleY = 10;
  public boolean animated = true;
  public boolean enabled = true;
  public boolean autoScale = false;
  public SeriesType seriesType;

  /**
   * Adds inc to each scale that is above zero and clamps the result to 5..200; scaleX 198 with inc
   * 5 becomes 200. A scale at zero or below is left unchanged.
   */
  public void zoom(int inc) {
    if (this.scaleX > 0) {
      this.scaleX = Math.max(5, Math.min(this.scaleX + inc, 200));
    }
    if (this.scaleY > 0) {
      this.scaleY = Math.max(5, Math.min(this.scaleY + inc, 200));
    }
  }
}
