/*
 * Mutable holder for one plotted point's position, value range, size and visibility.
 */
package chart.render;

public class DataPoint {
  public int index;
  public float offset;
  public double value;
  public double minValue;
  public double maxValue;
  public float size;
  public boolean visible;
}
