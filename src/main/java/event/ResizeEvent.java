/*
 * Event object carrying a float size along with its source.
 */
package event;

import java.util.EventObject;

public class ResizeEvent extends EventObject
{
	private float size;
		
	public ResizeEvent(Object source, float size) 
	{
		super(source);
		this.size = size;
	}

	public float getSize()
	{
		return this.size;
	}	

}
