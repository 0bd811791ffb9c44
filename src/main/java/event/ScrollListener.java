/*
 * Single callback contract for receiving a ScrollEvent.
 */
package event;

public interface ScrollListener 
{
    public void onScroll(ScrollEvent ev);

}
