/*
 * Single callback contract for receiving a ResizeEvent and its size.
 */
package event;

public interface ResizeListener 
{
    public void onResize(ResizeEvent ev);

}
