/*
 * Holds a current item with its previous and next neighbours as untyped objects. Series code casts
 * them to ChartBitmap tiles or PriceBar bars and treats a null neighbour as the end of the run.
 */
package chart.render;

public class SeriesSlot {
  private Object previous;
  private Object current;
  private Object next;

  public SeriesSlot(Object p, Object m, Object n) {
    this.previous = p;
    this.current = m;
    this.next = n;
  }

  public Object getCurrent() {
    return this.current;
  }

  public Object getNext() {
    return this.next;
  }

  public Object getPrevious() {
    return this.previous;
  }

  /**
   * Only the neighbours can be replaced; current is fixed at construction.
   */
  public void setNext(Object n) {
    this.next = n;
  }

  public void setPrevious(Object p) {
    this.previous = p;
  }
}
