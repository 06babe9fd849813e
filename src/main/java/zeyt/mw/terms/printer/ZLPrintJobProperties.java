/*
 * Holds the settings that decide whether documents can share a print job: media tray, orientation,
 * paper size and imageable area. equals and hashCode compare these values field by field, so two
 * instances built from equal page sizes compare equal.
 */
package zeyt.mw.terms.printer;

import java.awt.print.Paper;

import zeyt.mw.MWUtils;

public class ZLPrintJobProperties {
    private int orientation;
    private Paper paper = new Paper();
    private String sMediaTray;

    public void setMediaTray(String s) {
        sMediaTray = s;
    }

    public void setOrientation(int i) {
        this.orientation = i;
    }

    /**
     * Paper.setSize takes width then height, so dHeight becomes the paper width; callers pass the
     * smaller page dimension first to get paper that is taller than it is wide.
     */
    public void setSize(double dHeight, double dWidth) {
        this.paper.setSize(dHeight, dWidth);
    }

    public void setImageableArea(double x, double y, double width, double height) {
        this.paper.setImageableArea(x, y, width, height);
    }

    public String getMediaTray() {
        return sMediaTray;
    }

    public Paper getPaper() {
        return paper;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public int hashCode() {
        // Fields are combined with XOR, so equal fields always give equal hashes; a null tray adds
        // nothing.
        int i = orientation;
        if (sMediaTray != null)
            i = i ^ sMediaTray.hashCode();
        if (paper != null)
            i = i ^ hashCode(paper);
        return i;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ZLPrintJobProperties)
            return equals((ZLPrintJobProperties) o);
        return false;
    }

    public boolean equals(ZLPrintJobProperties o) {
        if (!MWUtils.equals(sMediaTray, o.sMediaTray))
            return false;
        if (!equals(paper, o.paper))
            return false;
        if (!MWUtils.equals(orientation, o.orientation))
            return false;
        return true;
    }

    /**
     * Compares all six dimensions with exact double equality.
     */
    private boolean equals(Paper p1, Paper p2) {
        if (p1 == p2)  // same instances
            return true;
        if (p1 == null || p2 == null) // if one and only one is null
            return false;
        if (p1.getHeight() != p2.getHeight())
            return false;
        if (p1.getImageableHeight() != p2.getImageableHeight())
            return false;
        if (p1.getImageableWidth() != p2.getImageableWidth())
            return false;
        if (p1.getImageableX() != p2.getImageableX())
            return false;
        if (p1.getImageableY() != p2.getImageableY())
            return false;
        if (p1.getWidth() != p2.getWidth())
            return false;
        return true;
    }

    /**
     * XORs the bit patterns of the six dimensions, then folds the 64-bit result into an int by
     * XORing its high and low 32 bits.
     */
    private int hashCode(Paper p) {
        long heightBits = Double.doubleToLongBits(p.getHeight());
        long imageableHeightBits = Double.doubleToLongBits(p.getImageableHeight());
        long imageableWidthBits = Double.doubleToLongBits(p.getImageableWidth());
        long imageableXBits = Double.doubleToLongBits(p.getImageableX());
        long imageableYBits = Double.doubleToLongBits(p.getImageableY());
        long widthBits = Double.doubleToLongBits(p.getWidth());
        long bits = heightBits ^ imageableHeightBits ^ imageableWidthBits ^ imageableXBits ^ imageableYBits ^ widthBits;
        int high = (int) (bits >> 32);
        int low = (int) bits;
        return high ^ low;
    }
}
