/*
 * Callbacks for range changes and resets and for value changes.
 */
package event;

public interface RangeListener 
{
    public void rangeChanged(RangeEvent ev);
    public void rangeReset(RangeEvent ev);
	public void valueChanged(ValueEvent ev);
	
}
