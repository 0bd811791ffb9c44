/*
 * Callback pair for scale start and scale end notifications.
 */
package event;

public interface ScaleListener 
{
    public void scaleStarted(ScaleEvent ev);
    public void scaleEnded(ScaleEvent ev);

}
