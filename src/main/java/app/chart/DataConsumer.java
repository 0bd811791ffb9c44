/*
 * Contract for calculations fed by a DataSeries: sizing look-back, recalculating on demand and
 * reacting to ticks.
 */
package app.chart;

public interface DataConsumer {
    public boolean calculateData(boolean updateView);
    public int getMaxFetchLength(int offset);
    public boolean isDataInitialized();
    public boolean isValid();
    public void setDataProvider(DataSeries provider);
    public void tickReceived(boolean hasChanged);
}
