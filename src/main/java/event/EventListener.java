/*
 * Callback contract that receives any java.util.EventObject from a source.
 */
package event;

public interface EventListener 
{
    public void onEvent(java.util.EventObject event);
}
