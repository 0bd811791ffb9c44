/*
 * Two modes a ScrollEvent can carry: Absolute or Relative.
 */
package event;

public enum ScrollMode
{
	Absolute,
	Relative
}
