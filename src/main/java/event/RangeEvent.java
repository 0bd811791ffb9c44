/*
 * Event object carrying a chart drawing, exposed through getRange, together with its source.
 */
package event;

import app.chart.drawing.ChartDrawing;

import java.util.EventObject;

public class RangeEvent extends EventObject
{
	private ChartDrawing range;
	
	public RangeEvent(Object source, ChartDrawing range) 
	{
		super(source);
		this.range = range;
	}
	
	public ChartDrawing getRange()
	{
		return this.range;
	}	

}
