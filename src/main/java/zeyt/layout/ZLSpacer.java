package zeyt.layout;

/**
 *         Introduces open space into the document.  Although this does not draw anything,
 *         it does take up space, thus pushing text and other items away from it.
 */
public class ZLSpacer implements ZLPageElementProducer {
    
    protected double width;
    protected double height;

    public ZLSpacer(double w, double h){
        width = w;
        height = h;
    }
    /**
     * Draws nothing. The producer only reports its size, so callers reserve that space.
     */
    @Override
    public void getPageElements(ZLPage p, ZLPageElement parent, double left, double top) {
        // intentionally doing nothing...
    }

    // size
    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public double getWidth() {
        return width;
    }
}
