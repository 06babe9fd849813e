/*
 * Adds elements under a parent at an offset and reports its size.
 */
package zeyt.layout;

public interface ZLPageElementProducer {
    public void getPageElements(ZLPage page,ZLPageElement parent,double left,double top);
    public double getWidth();
    public double getHeight();
}
