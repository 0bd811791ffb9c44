/*
 * Event object carrying a drawing type value along with its source.
 */
package event;

import app.chart.drawing.DrawingType;

import java.util.EventObject;

public class ValueEvent extends EventObject
{
	private DrawingType value;
	
	public ValueEvent(Object source, DrawingType value) 
	{
		super(source);
		this.value = value;
	}
	
	public DrawingType getValue()
	{
		return this.value;
	}	

}
