/*
 * Event object carrying a scroll amount and a ScrollMode along with its source.
 */
package event;

import java.util.EventObject;

public class ScrollEvent extends EventObject
{
	private ScrollMode mode;
	private int amount;
	
	public ScrollEvent(Object source, ScrollMode mode, int amount) 
	{
		super(source);
		this.mode = mode;
		this.amount = amount;
	}
	/**
	 * Shorthand that treats the amount as Absolute.
	 */
	public ScrollEvent(Object source, int amount) 
	{
		this(source, ScrollMode.Absolute, amount);
	}
	
	public int getAmount()
	{
		return this.amount;
	}	
	public ScrollMode getMode()
	{
		return this.mode;
	}	
}
