/*
 * Event object carrying a float scale value along with its source.
 */
package event;

import java.util.EventObject;

public class ScaleEvent extends EventObject
{
	private float scale;
		
	public ScaleEvent(Object source, float scale) 
	{
		super(source);
		this.scale = scale;
	}

	public float getScale()
	{
		return this.scale;
	}	

}
