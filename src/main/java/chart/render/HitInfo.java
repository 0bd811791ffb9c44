/*
 * Result holder whose constructor leaves both prices NaN and hitIndex -1 until they are set.
 */
package chart.render;

class HitInfo {
  public double minPrice;
  public double maxPrice;
  public int hitIndex;
  public int index;
  public double position;

  public HitInfo() {
    this.minPrice = Double.NaN;
    this.maxPrice = Double.NaN;
    this.hitIndex = -1;
  }
}
