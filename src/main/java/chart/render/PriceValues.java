/*
 * Mutable holder for one bar's open, high, low and close prices.
 */
package chart.render;

class PriceValues {
  public double open;
  public double high;
  public double low;
  public double close;
}
