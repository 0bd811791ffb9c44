package app.chart;

/**
 * Represents a single value associated with an item index.
 */
public class IndexedValue
{
	/**
	 * Both fields are set once in the constructor and have no setters.
	 */
	private int index;
	private double value;
	
	public IndexedValue (int index, double value)
	{
		this.index = index;
		this.value = value;
	}
	
	public int getIndex ()
	{
		return index;
	}
	
	public double getValue ()
	{
		return value;
	}
}
