/*
 * Rasterises laid-out documents onto a print Graphics2D, one page per print call, by walking each
 * page's element tree. print picks the page from the document source, rotates wide pages, and
 * passes the page box to the list renderer, which sorts the children and dispatches each by type
 * to a matching render overload. Containers (boxes, charts, text boxes, lines) recurse into their
 * own children with their origin added to the parent offset, so positions accumulate down the
 * tree. The printer object is shared by every method for device settings, fonts, image loading,
 * the image cache, logging and stopping the device.
 */
package zeyt.mw.terms.printer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

import zeyt.layout.ZLBarCode;
import zeyt.layout.ZLBox;
import zeyt.layout.ZLChart;
import zeyt.layout.ZLColor;
import zeyt.layout.ZLDocument;
import zeyt.layout.ZLHLine;
import zeyt.layout.ZLImage;
import zeyt.layout.ZLMapImage;
import zeyt.layout.ZLPage;
import zeyt.layout.ZLPageElement;
import zeyt.layout.ZLTextBox;
import zeyt.layout.ZLVLine;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;
import zeyt.util.Encoder;
import zeyt.util.GoogleMapPoint;
import zeyt.util.GoogleUtil;
import zeyt.util.StringUtils;

public class ZLDocumentPrinter implements Printable   {
		
    /**
     * Supplies device settings, the MICR font, image loading, the image cache keyed by element
     * path, logging and stopRunning; every render path reports through it.
     */
    protected Printer myPrinter;
    /**
     * Gives the page count and, for each page index, both the page and the document it belongs to.
     */
    protected ZLDocumentSource zlDocSource;
    
    public ZLDocumentPrinter(Printer printer,ZLDocumentSource docSource) {
        this.myPrinter = printer;
        this.zlDocSource = docSource;
    }
    
    public MWDeviceInfo getDevInfo() {
        return this.myPrinter.getDevInfo();
    }
    
    /**
     * Rounds a layout coordinate to the nearest whole pixel, halves upward: 2.5 gives 3, 2.4 gives
     * 2, -2.5 gives -2.
     */
    protected int getPX(double value) {
        return (int)Math.round(value);
    }
    
    /**
     * Same rounding as getPX; its result feeds stroke widths.
     */
    protected int getPXF(double value) {
        return (int)Math.round(value);
    }
    
    /**
     * Shrinks a layout font size to 85 percent before it is used as a point size, so a 10 becomes
     * 8.5.
     */
    protected double getFontPX(double px) {
        return 0.85*px;
    }
    
    /**
     * Called by the print system once per page index; returning NO_SUCH_PAGE tells it the job has
     * ended, so both range checks must come before anything is drawn.
     */
    public int print(Graphics g,PageFormat pf,int pageIndex) throws PrinterException {
        if(zlDocSource.getNumPages()==0 || pageIndex < 0) {
        	return NO_SUCH_PAGE;
        }
        if(pageIndex >= zlDocSource.getNumPages()) {
        	return NO_SUCH_PAGE;
        }
        Graphics2D g2d = (Graphics2D)g;
        g2d.setColor(Color.black);
        
        
        ZLDocument zlDoc = zlDocSource.getDocumentAtPage(pageIndex);
        ZLPage zlPage = zlDocSource.getPage(pageIndex);
        
        // A page wider than tall is drawn rotated a quarter turn: after the rotate and the
        // translate by the page width W, a user point (x, y) lands at device (y, W - x), so x = 0
        // maps to device y = W and x = W to device y = 0.
        if(zlPage.getActualHeight() < zlPage.getActualWidth()) {
            g2d.rotate(-Math.toRadians(90.0),0,0);
            g2d.translate(-zlPage.getActualWidth(),0);
        }
        
        
        try {
            // Wraps the root page box in a one-element list so the generic list renderer can sort
            // and dispatch it like any other child.
            List<ZLBox> l = new ArrayList<ZLBox>(1);
            l.add(zlPage.getPageBox());
            // The page margins become the starting parent offset, so every element position is
            // measured from the margin corner.
            render(g2d,pf,getPX(zlPage.getMarginLeft()),getPX(zlPage.getMarginTop()),zlDoc,l);
        }catch(Exception e) {
            // A failure is logged and the page still reports PAGE_EXISTS, so the job continues
            // with whatever was drawn before the exception.
            myPrinter.error("Could not print page #" + (pageIndex + 1),e);
        }
        return Printable.PAGE_EXISTS;
    }
    
    /**
     * Returns at once for a null or empty list; otherwise it draws the children in sorted order,
     * each through the overload for its type.
     */
    public void render(Graphics2D g,PageFormat pf,int parentLeft,int parentTop,ZLDocument zlDoc,List<? extends ZLPageElement> childern) throws Exception {
        if(childern==null || childern.size()==0) {
            return;
        }
        // Sorts the caller's list in place by the elements' natural order, which decides which
        // element is painted first and so which lands underneath.
        Collections.sort(childern);
        for(int i=0;i<childern.size();i++) {
            ZLPageElement pe = childern.get(i);
            // The first matching instanceof branch wins, so this order decides which overload
            // handles an element that matches more than one type; an element matching none is
            // skipped without notice.
            if(pe instanceof ZLChart) {
                render(g,pf,parentLeft,parentTop,zlDoc,(ZLChart)pe);
                continue;
            }
            if(pe instanceof ZLBox) {
                render(g,pf,parentLeft,parentTop,zlDoc,(ZLBox)pe);
                continue;
            }
            if (pe instanceof ZLTextBox) {
                render(g,pf,parentLeft,parentTop,zlDoc,(ZLTextBox)pe);
                continue;
            }
            if(pe instanceof ZLImage) {
                render(g,pf,parentLeft,parentTop,zlDoc,(ZLImage)pe);
                continue;
            }
            if(pe instanceof ZLVLine) {
                render(g,pf,parentLeft,parentTop,zlDoc,(ZLVLine)pe);
                continue;
            }
            if(pe instanceof ZLHLine) {
                render(g,pf,parentLeft,parentTop,zlDoc,(ZLHLine)pe);
                continue;
            }
            if(pe instanceof ZLMapImage) {
                render(g,pf,parentLeft,parentTop,zlDoc,(ZLMapImage)pe);
                continue;
            }
            if (pe instanceof ZLBarCode) {
                render(g, pf, parentLeft, parentTop, zlDoc,(ZLBarCode) pe);
                continue;
            }
        }
    }
    
    /**
     * Builds the font for a text box from a numeric face code; codes without a case keep the
     * default face.
     */
    protected Font getFont(Graphics2D g,PageFormat pf,int fontNum,boolean bold,boolean italic,double size) throws Exception {
    	// Style bits combine, so bold plus italic gives BOLD | ITALIC.
    	int style=0;
        if(bold)
        	style |= Font.BOLD;
        if(italic)
        	style |= Font.ITALIC;
        
        // Each face is created at size 1 and resized once at the end with deriveFont.
        Font f = new Font("Times New Roman",style,1);
        switch(fontNum) {
            case 1 :
                f = new Font("Verdana",style,1);
                break;
            case 2 :
                f = new Font("Arial",style,1);
                break;
            case 3 :
                f = new Font("Courier",style,1);
                break;
            case 6 :
                // MICR font size comes from the device settings
                f = myPrinter.getMICR();
                // The MICR face returns early, so the requested size, bold and italic are all
                // ignored; when the device has no PRINTER_MICR_SIZE setting the size is 12.
                return f.deriveFont(this.myPrinter.getDevInfo().getValue("PRINTER_MICR_SIZE",12f));
            case 5 :
                f = new Font("Georgia",style,1);
                break;
        }
        return f.deriveFont((float)size);
        
    }
    
    /**
     * Draws an image at its position scaled to 80 percent, loading it either from a URL or from a
     * Base64 stream embedded in the element.
     */
    protected void render(Graphics2D g,PageFormat pf,int parentLeft,int parentTop,ZLDocument zlDoc,ZLImage zimg) throws Exception {

    	Image image=null;
    	int top = getPX(zimg.getTop()+parentTop);
    	int left = getPX(zimg.getLeft() + parentLeft);

        boolean fromCache=false;

    	// Without an embedded stream the image comes from a URL; a blank URL logs and skips the
    	// element, but a failed load only logs and still goes on to drawing.
    	if( null == zimg.getImageStream() ){
	        String url = PrinterUtils.getImageURL(myPrinter,zimg);
	        if(MWUtils.isBlank(url)) {
	        	myPrinter.log("Image URL not found.Please try again later or contact system administrator for more details.");
	        	return;
	        }

            image = myPrinter.loadURLImage(url);
            if( null == image ||image.getWidth(null) <= 0  || image.getHeight(null) <= 0)
            	myPrinter.log("An unexpected error occurred while loading images from App Server,Please try again later or contact system administrator for more details.");

        }
        else {
        	// Embedded images are looked up in the printer's cache by element path first, so a
        	// path is decoded at most once while it stays cached.
        	image = myPrinter.getImagesCache().get(zimg.getPath());

        	if (null == image) {

	        	// The MediaTracker waits until the decoded image is fully loaded, because Toolkit
	        	// images load asynchronously and would otherwise report no size yet.
	        	MediaTracker mediaTracker = new MediaTracker(new Container());

	        	// decode the embedded Base64 image and wait until it is fully loaded
	        	try {
	        		image = Toolkit.getDefaultToolkit().createImage(Base64.getDecoder().decode(zimg.getImageStream()));
		        	mediaTracker.addImage(image, 0);
		            mediaTracker.waitForID(0);

		            if(mediaTracker.isErrorAny()) {
		            	int attemptCount=1;
		            	// re-check the image status until it reports COMPLETE or the attempts run out
		            	while (8 != mediaTracker.statusID(0,true) &&
		            			attemptCount < 3){
		            		myPrinter.error("Attempt " + attemptCount);
		            		attemptCount++;
		            	}
		            	myPrinter.error("Error loading image " + zimg.getPath() + " after 3 attempts");
	            		stopDevice( zimg );
		            }

				} catch (InterruptedException e) {
					myPrinter.error("Image loading interrupted " + zimg.getPath(),e);
				}
				catch (Exception e) {
					myPrinter.error("Unexpected error during image loading " + zimg.getPath(),e);
					myPrinter.stopRunning();
				}
        	}
        	else
        		fromCache=true;

            // An image that is null or has no positive size is reported and may stop the device;
            // only a valid image is added to the cache, and an existing entry for the path is
            // never replaced.
            if( null == image || image.getWidth(null) <= 0  || image.getHeight(null) <= 0){
            	myPrinter.error( "Invalid signature"
            			+ " or logo." + " Image could not be created for " + zimg.getPath()
            			+ ( null == image ? " - NULL image" : " - invalid image dimensions")
            			+ " from cache - " + fromCache );

            	stopDevice( zimg );
            } else {
            	if( null == myPrinter.getImagesCache().get(zimg.getPath()) )
            		myPrinter.getImagesCache().put(zimg.getPath(),image);
            }

        }

        try {
        	// Drawn at 80 percent of its pixel size, so a 200 by 100 image fills 160 by 80.
        	boolean complete=g.drawImage(image,left,top,(int)(image.getWidth(null) * 0.8),(int)(image.getHeight(null) * 0.8),null);
        	// drawImage returns false when the image is not yet fully converted, which is treated
        	// like a failed draw.
        	if (!complete) {
        		myPrinter.error("Drawing incompletely converted image " + zimg.getPath() + " from cache - " + fromCache );
				stopDevice( zimg );
        	}
        }
        catch(Exception e) {
        	myPrinter.error("Error while drawing image " + zimg.getPath() + ", from cache - " + fromCache,e);
			stopDevice( zimg );

        	myPrinter.debug("Could not print image: " + e);

        }
    }

    /**
     * Stops the printer only for an embedded-stream image whose path contains "CheckSig"; every
     * other image failure is just logged.
     */
    private void stopDevice( ZLImage zimg ){
    	// only embedded check signature images stop the device
		if (null != zimg.getImageStream() &&
				zimg.getPath().contains("CheckSig"))
			myPrinter.stopRunning();
    }

    /**
     * Geocodes the element's address and draws a static road map centred on it with a marker at
     * the found point; a blank address or a failed or erroneous lookup draws nothing.
     */
    protected void render(Graphics2D g,PageFormat pf,int parentLeft,int parentTop,ZLDocument zlDoc,ZLMapImage zimg) throws Exception {
        String addr = zimg.getAddress();
        if(StringUtils.isBlank(addr))
            return;
        GoogleMapPoint gp = GoogleUtil.getPoint(addr);
        if(gp==null || gp.hasError())
            return;
        String mk = "&markers=" + gp.getGeoLatitude() + "," + gp.getGeoLongitude();
        String http = "http";
        int top = getPX(zimg.getTop()+parentTop);
        int left = getPX(zimg.getLeft() + parentLeft);

        try {
            // The requested map size equals the element's width and height, and the result is
            // drawn at 80 percent of its pixel size; any failure is only written to the debug log.
            Image image = myPrinter.loadURLImage2(http+"://maps.googleapis.com/maps/api/staticmap?center=" + Encoder.URL.encode(addr) + "&zoom=15&size=" + zimg.getWidth() + "x" +zimg.getHeight()+"&maptype=roadmap&sensor=false" + mk);
            g.drawImage(image,left,top,(int)(image.getWidth(null) * 0.8),(int)(image.getHeight(null) * 0.8),null);
        }catch(Exception e) {
            myPrinter.debug("Could not print image: " + e);
        }
    }
    
    /**
     * Replaces page placeholders in text; either replacement is skipped when its page or document
     * is null.
     */
    protected String populateStringFromTemplate(ZLDocument zlDoc,ZLPage p,String text) {
        // Page numbers shown are one-based plus the document's adjustment: page index 0 with an
        // adjustment of 2 prints "3".
        if(p!=null)
            text = StringUtils.replaceString(text,"{PageNumber}",(p.getPageNum()+1+zlDoc.getAdjustPageNumbersBy()) + "");
        // With 5 pages and an adjustment of 2 the total prints "7".
        if(zlDoc!=null)
            text = StringUtils.replaceString(text,"{TotalPages}",(zlDoc.getNumPages()+zlDoc.getAdjustPageNumbersBy()) + "");
        return text;
    }
    
    
    /**
     * Wraps chart drawing so that any Throwable, including errors thrown by the charting library,
     * is logged and the rest of the page still renders.
     */
    protected void render(Graphics2D g,PageFormat pf,int parentLeft,int parentTop,ZLDocument zlDoc,ZLChart zlChart) throws Exception {
    	myPrinter.log("Starting To Printing Chart");
    	try {
            _render(g,pf,parentLeft,parentTop,zlDoc,zlChart);
        }catch(Throwable t) {
        	t.printStackTrace();
            myPrinter.error("Could Not Print Chart",t);
        }
        myPrinter.log("Ending To Printing Chart");
    }
    /**
     * Draws a chart element with the same background, rounded-outline and border rules as a box,
     * plus the chart itself between the background and the children.
     */
    protected void _render(Graphics2D g,PageFormat pf,int parentLeft,int parentTop,ZLDocument zlDoc,ZLChart zlChart) throws Exception {
        int top = getPX(zlChart.getTop()+parentTop);
        int left = getPX(zlChart.getLeft() + parentLeft);
        int width = getPX(zlChart.getWidth());
        int height = getPX(zlChart.getHeight());
        g.setColor(Color.white);
        g.setStroke(new BasicStroke(0.5f));
        ZLColor bgColor = zlChart.getBackGroundColor();
        int borderTopWidth = getPX(zlChart.getBorderTopWidth());
        ZLColor borderTopColor = zlChart.getBorderTopColor();
        int borderRightWidth = getPX(zlChart.getBorderRightWidth());
        ZLColor borderRightColor = zlChart.getBorderRightColor();
        int borderBottomWidth = getPX(zlChart.getBorderBottomWidth());
        ZLColor borderBottomColor = zlChart.getBorderBottomColor();
        int borderLeftWidth = getPX(zlChart.getBorderLeftWidth());
        ZLColor borderLeftColor = zlChart.getBorderLeftColor();
        
        // The rounded outline is used only when all four border widths are equal and all four
        // colors are non-null and equal; otherwise the square edges are drawn one by one at the
        // end.
        if(zlChart.isRoundBorder()) {
            boolean bSameBorderWidth = borderTopWidth==borderRightWidth && borderTopWidth==borderBottomWidth && 
                                borderTopWidth==borderLeftWidth;
            boolean bSameBorderColor = false;
            if(borderTopColor!=null && borderRightColor!=null && borderBottomColor!=null && borderLeftColor!=null) {
                bSameBorderColor = borderTopColor.equals(borderRightColor) && borderTopColor.equals(borderBottomColor) &&
                                     borderTopColor.equals(borderLeftColor);
            }
            if(bSameBorderWidth && bSameBorderColor) {
                g.setStroke(new BasicStroke(getPXF(borderTopWidth)));
                g.setColor(borderTopColor.getAWTColor());
                g.drawRoundRect(left,top,width,height,8,8);
                if(bgColor!=null) {
                    g.setColor(bgColor.getAWTColor());
                    g.fillRoundRect(left,top,width,height,8,8);
                } else {
                    g.setBackground(Color.white);
                }
                // The chart and children are drawn below; the square background and sides are
                // skipped because the rounded outline already covers them.
                bgColor = null;
                borderTopWidth = borderRightWidth = borderBottomWidth = borderLeftWidth = 0;
            }
        }
        
        if(bgColor!=null) {
            g.setStroke(new BasicStroke(0.5f));
            g.setColor(bgColor.getAWTColor());
            g.fillRect(left,top,width,height);
        }
         JFreeChart chart = zlChart.getGraph().getChart();
         // With the device setting on, the chart is saved as a JPEG at twice the element size and
         // drawn at half, so a 300 by 200 chart renders from a 600 by 400 picture into 300 by 200;
         // the temporary file is deleted even if loading fails.
         if(this.myPrinter.getDevInfo().getValue("PRINTER_CHAR_AS_IMAGE",false)) {
         	File f = File.createTempFile("Chart",".jpg");
         	try {
		        ChartUtilities.saveChartAsJPEG(f,chart,(int)zlChart.getWidth()*2,(int)zlChart.getHeight()*2);
		        Image image = this.myPrinter.loadImage(f.toURI().toURL());
		        g.drawImage(image,left,top,(int)(image.getWidth(null) * 0.5),(int)(image.getHeight(null) * 0.5),null);
         	} finally {
		        f.delete();
         	}
        } else {
	        // Scaling by 0.8 while dividing the area by 0.8 keeps the chart in the same page
	        // rectangle (left 100 becomes 125, then 100 again on the device) but lays it out as if
	        // 25 percent larger, so its text and lines come out smaller.
	        double scale = 0.8;//scale factor
	        g.scale(scale,scale);
	        Rectangle area = new Rectangle((int)(left*(1/scale)),(int)(top*(1/scale)),(int)(width*(1/scale)),(int)(height*(1/scale)));
	        chart.draw(g,area);
	        // Undoes the scaling so the children and borders drawn next use page coordinates
	        // again.
	        g.scale(1/scale,1/scale);
        }
    
        // Children are positioned relative to the chart's own corner.
        render(g,pf,getPX(zlChart.getLeft())+parentLeft,getPX(zlChart.getTop())+parentTop,zlDoc,zlChart.getChildren());
        
        // Edges are drawn after the content so children cannot paint over them; each runs corner
        // to corner with a stroke as wide as the border.
        if(borderTopWidth>0 && borderTopColor!=null) {
            g.setStroke(new BasicStroke(getPXF(borderTopWidth)));
            g.setColor(borderTopColor.getAWTColor());
            g.drawLine(left,top,left+width,top);
        }
        
        if(borderRightWidth>0 && borderRightColor!=null) {
            g.setStroke(new BasicStroke(getPXF(borderRightWidth)));
            g.setColor(borderRightColor.getAWTColor());
            g.drawLine(left+width,top,left+width,top+height);
        }
        
        if(borderBottomWidth>0 && borderBottomColor!=null) {
            g.setStroke(new BasicStroke(getPXF(borderBottomWidth)));
            g.setColor(borderBottomColor.getAWTColor());
            g.drawLine(left,top+height,left+width,top+height);
        }
        
        if(borderLeftWidth>0 && borderLeftColor!=null) {
            g.setStroke(new BasicStroke(getPXF(borderLeftWidth)));
            g.setColor(borderLeftColor.getAWTColor());
            g.drawLine(left,top,left,top+height);
        }
       
    } 
        
    /**
     * Draws multi-line text clipped to the box width, with left, right or centred alignment, then
     * renders the box's children; blank text skips the box and its children.
     */
    protected void render(Graphics2D g,PageFormat pf,int parentLeft,int parentTop,ZLDocument zlDoc,ZLTextBox zlTextBox) throws Exception {
    
    	if(MWUtils.isBlank(zlTextBox.getText()))
            return;
            
        
        // Coordinates are rounded after the parent offset is added; text is clipped only in width,
        // never in height.
        int top = getPX(zlTextBox.getTop()+parentTop);
        int left = getPX(zlTextBox.getLeft()+parentLeft);
        int width = getPX(zlTextBox.getWidth());
        String text = zlTextBox.getText();
        if(zlTextBox.isTemplate()) {
            text = populateStringFromTemplate(zlDoc,zlTextBox.getPage(),text);
        }
    	// Text is split into lines at each newline character; each line gets its own baseline.
    	String[] textToUse = MWUtils.splitStringWithEmpty(text,"\n");
        double sizeToUse = getFontPX(zlTextBox.getFont().getSize());

        
        Font font = getFont(g,pf,zlTextBox.getFont().getFace(),zlTextBox.getFont().isBold(),zlTextBox.getFont().isItalic(),sizeToUse);
        
        g.setFont(font);
        
        // face 6 is the MICR font
        if(zlTextBox.getFont().getFace()==6) {
            // The MICR face uses a fixed 8-pixel drop to the first baseline instead of one taken
            // from the font metrics.
            top += 8;
        } else {
           // The compound assignment truncates: a font height of 15 moves the first baseline down
           // by 12.
           top += g.getFontMetrics().getHeight()*.8;
        }
        int fWidth;
        for(int i=0;i<textToUse.length;i++) {
            if(zlTextBox.getFont().getFace()==6) {
                sizeToUse = getFontPX(12);
                // In MICR lines the characters !, @, # and $ are replaced by A, B, C and D before
                // drawing.
                textToUse[i] = MWUtils.replaceString(textToUse[i],"!","A");
                textToUse[i] = MWUtils.replaceString(textToUse[i],"@","B");
                textToUse[i] = MWUtils.replaceString(textToUse[i],"#","C");
                textToUse[i] = MWUtils.replaceString(textToUse[i],"$","D");
            } else {
                // Other lines lose one character at a time from the end until they fit the box
                // width, so a very narrow box can leave an empty line.
                while((textToUse[i]).length()>0 && g.getFontMetrics().stringWidth(textToUse[i])>width) {
                    textToUse[i] = (textToUse[i]).substring(0,(textToUse[i]).length()-1);
                }
            }
            
            ZLColor fontColor = zlTextBox.getFont().getColor();
            // Without a font color the text is drawn in whatever color the Graphics2D holds at
            // this point.
            if(fontColor!=null)
                g.setColor(fontColor.getAWTColor());
            // Align 2 ends the line at the right edge; align 3 centres it with integer division,
            // so width 100 and text width 37 start at left + 31; any other value starts at left.
            if (zlTextBox.getAlign()==2) {
                fWidth = g.getFontMetrics().stringWidth(textToUse[i]);
                g.drawString(textToUse[i],left+width-fWidth,top);
            } else if (zlTextBox.getAlign()==3) {
               fWidth = g.getFontMetrics().stringWidth(textToUse[i]);
               g.drawString(textToUse[i],left+(width-fWidth)/2,top);
            } else {
                g.drawString(textToUse[i],left,top);
            }
            // Each following baseline sits one full font height lower.
            top += g.getFontMetrics().getHeight();
        }
        render(g,pf,getPX(zlTextBox.getLeft())+parentLeft,getPX(zlTextBox.getTop())+parentTop,zlDoc,zlTextBox.getChildren());
    }
    
    /**
     * Draws a box's background, children and borders in that order, so children cover the
     * background and borders cover the children.
     */
    protected void render(Graphics2D g,PageFormat pf,int parentLeft,int parentTop,ZLDocument zlDoc,ZLBox zlBox) throws Exception {
        
        int top = getPX(zlBox.getTop()+parentTop);
        int left = getPX(zlBox.getLeft() + parentLeft);
        int width = getPX(zlBox.getWidth());
        int height = getPX(zlBox.getHeight());
        g.setColor(Color.white);
        g.setStroke(new BasicStroke(0.5f));
        ZLColor bgColor = zlBox.getBackGroundColor();
        int borderTopWidth = getPX(zlBox.getBorderTopWidth());
        ZLColor borderTopColor = zlBox.getBorderTopColor();
        int borderRightWidth = getPX(zlBox.getBorderRightWidth());
        ZLColor borderRightColor = zlBox.getBorderRightColor();
        int borderBottomWidth = getPX(zlBox.getBorderBottomWidth());
        ZLColor borderBottomColor = zlBox.getBorderBottomColor();
        int borderLeftWidth = getPX(zlBox.getBorderLeftWidth());
        ZLColor borderLeftColor = zlBox.getBorderLeftColor();
        
        if(zlBox.isRoundBorder()) {
            boolean bSameBorderWidth = borderTopWidth==borderRightWidth && borderTopWidth==borderBottomWidth && 
                                borderTopWidth==borderLeftWidth;
            boolean bSameBorderColor = false;
            if(borderTopColor!=null && borderRightColor!=null && borderBottomColor!=null && borderLeftColor!=null) {
                bSameBorderColor = borderTopColor.equals(borderRightColor) && borderTopColor.equals(borderBottomColor) &&
                                     borderTopColor.equals(borderLeftColor);
            }
            // On the rounded path the outline is drawn, the background filled, the children
            // rendered, and the method returns, so none of the square edges below are drawn.
            if(bSameBorderWidth && bSameBorderColor) {
                g.setStroke(new BasicStroke(getPXF(borderTopWidth)));
                g.setColor(borderTopColor.getAWTColor());
                g.drawRoundRect(left,top,width,height,8,8);
                if(bgColor!=null) {
                    g.setColor(bgColor.getAWTColor());
                    g.fillRoundRect(left,top,width,height,8,8);
                } else {
                    g.setBackground(Color.white);
                }
                render(g,pf,getPX(zlBox.getLeft())+parentLeft,getPX(zlBox.getTop())+parentTop,zlDoc,zlBox.getChildren());
                return;
            }
        }
        
        // The background fill covers exactly the box rectangle with no inset for border width.
        if(bgColor!=null) {
            g.setStroke(new BasicStroke(0.5f));
            g.setColor(bgColor.getAWTColor());
            g.fillRect(left,top,width,height);
        }
    
        // Children are offset by the box's rounded corner plus the parent offset.
        render(g,pf,getPX(zlBox.getLeft())+parentLeft,getPX(zlBox.getTop())+parentTop,zlDoc,zlBox.getChildren());
        
        // Each edge is drawn only when its width rounds to at least one pixel and its color is
        // set.
        if(borderTopWidth>0 && borderTopColor!=null) {
            g.setStroke(new BasicStroke(getPXF(borderTopWidth)));
            g.setColor(borderTopColor.getAWTColor());
            g.drawLine(left,top,left+width,top);
        }
        
        if(borderRightWidth>0 && borderRightColor!=null) {
            g.setStroke(new BasicStroke(getPXF(borderRightWidth)));
            g.setColor(borderRightColor.getAWTColor());
            g.drawLine(left+width,top,left+width,top+height);
        }
        
        if(borderBottomWidth>0 && borderBottomColor!=null) {
            g.setStroke(new BasicStroke(getPXF(borderBottomWidth)));
            g.setColor(borderBottomColor.getAWTColor());
            g.drawLine(left,top+height,left+width,top+height);
        }
        
        if(borderLeftWidth>0 && borderLeftColor!=null) {
            g.setStroke(new BasicStroke(getPXF(borderLeftWidth)));
            g.setColor(borderLeftColor.getAWTColor());
            g.drawLine(left,top,left,top+height);
        }
       
    }
    
    /**
     * Renders a vertical line's children first and then, when it has a color, the line from its
     * top down by its length.
     */
    protected void render(Graphics2D g,PageFormat pf,int parentLeft,int parentTop,ZLDocument zlDoc,ZLVLine zlVLine) throws Exception {
        
        int top = getPX(zlVLine.getTop()+parentTop);
        int left = getPX(zlVLine.getLeft() + parentLeft);
        int length = getPX(zlVLine.getLength());
        g.setColor(Color.white);

        
        // The stroke is set before the children are rendered, and those renderers may set their
        // own strokes.
        g.setStroke(new BasicStroke((float)zlVLine.getThickness()));
        render(g,pf,getPX(zlVLine.getLeft())+parentLeft,getPX(zlVLine.getTop())+parentTop,zlDoc,zlVLine.getChildren());
        
        
        // A line without a color draws nothing itself, but its children are still rendered.
        if(zlVLine.getColor()!=null) {
            g.setColor(zlVLine.getColor().getAWTColor());
            g.drawLine(left,top,left,top+length);
        }
    }
    
     /**
      * Horizontal counterpart of the vertical line renderer: children first, then a line from left
      * to left + length at the element's top.
      */
     protected void render(Graphics2D g,PageFormat pf,int parentLeft,int parentTop,ZLDocument zlDoc,ZLHLine zlHLine) throws Exception {
        
        int top = getPX(zlHLine.getTop()+parentTop);
        int left = getPX(zlHLine.getLeft() + parentLeft);
        int length = getPX(zlHLine.getLength());
        g.setColor(Color.white);
       
        g.setStroke(new BasicStroke((float)zlHLine.getThickness()));
        render(g,pf,getPX(zlHLine.getLeft())+parentLeft,getPX(zlHLine.getTop())+parentTop,zlDoc,zlHLine.getChildren());
        
        
        if(zlHLine.getColor()!=null) {
            g.setColor(zlHLine.getColor().getAWTColor());
            g.drawLine(left,top,left+length,top);
        } 
    }

    /**
     * Encodes the element's value as a barcode, turns the module matrix into a black-and-white
     * image and draws it unscaled; every failure, including an unsupported type, is logged with
     * the type, value and device name instead of being thrown.
     */
    protected void render(Graphics2D g, PageFormat pf,int parentLeft,int parentTop,ZLDocument zlDoc, ZLBarCode zlBarCode)
    {
        // A value that is empty after trimming draws nothing.
        if (zlBarCode.getValue().trim().isEmpty()){
            return;
        }
        String barCodeValue = zlBarCode.getValue();
        String barCodeType = zlBarCode.getType();

        try {
            // The writer and the format come from the same type string and must agree, since the
            // ZXing writers reject a format other than their own.
            Writer barcode = getBarCodeWriter(barCodeType);
            BarcodeFormat barCodeFormat = getBarCodeFormat(barCodeType);
            Map<EncodeHintType, Object> renderOptions = new HashMap<>();

            //No margin around the barcode
            renderOptions.put(EncodeHintType.MARGIN, 0);

            // A requested width of 0 lets the encoder use its minimum width for the value; with no
            // margin hint the matrix is only the bars, 24 rows high.
            BitMatrix bitMatrix = barcode.encode(barCodeValue, barCodeFormat, 0, 24, renderOptions);

            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();
            // Each matrix cell becomes one pixel, so the drawn barcode is as wide in pixels as the
            // encoded module count.
            BufferedImage barcodeBufferImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

            int blackRgb = Color.BLACK.getRGB();
            int whiteRgb = Color.WHITE.getRGB();

            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    barcodeBufferImage.setRGB(i, j, bitMatrix.get(i, j) ? blackRgb : whiteRgb);
                }
            }

            //Fixed offset on the X axis for barcodes
            int leftPX = getPX(zlBarCode.getLeft()) + parentLeft - 150;
            // The left edge is shifted by a fixed 150 pixels, while the top depends on the page
            // type.
            int topPX = getBarcodeTopPX(zlBarCode, parentTop);

            g.drawImage(barcodeBufferImage, leftPX, topPX, null);
        }
        catch (Exception e)
        {
            myPrinter.error(
                    String.format("Could not render a barcode: %s | %s On %s", barCodeType, barCodeValue, myPrinter.getDevInfo().getName()), e);
        }
    }

    /**
     * Only "128" and "2of9" are accepted; anything else, including null, throws
     * IllegalArgumentException, which the barcode renderer catches.
     */
    private Writer getBarCodeWriter(String barcodeType)
    {
        if ("128".equals(barcodeType)){
            return new Code128Writer();
        }
        else if ("2of9".equals(barcodeType)){
            return new Code39Writer();
        }

        throw new IllegalArgumentException("Barcode with " + barcodeType + " is not supported");
    }

    /**
     * Must accept exactly the same strings as getBarCodeWriter so writer and format stay paired.
     */
    private BarcodeFormat getBarCodeFormat(String barcodeType)
    {
        if ("128".equals(barcodeType)){
            return BarcodeFormat.CODE_128;
        }
        else if ("2of9".equals(barcodeType)){
            return BarcodeFormat.CODE_39;
        }

        throw new IllegalArgumentException("Barcode with " + barcodeType + " is not supported");
    }

    /**
     * Chooses the barcode's top pixel by page type.
     */
    private int getBarcodeTopPX(ZLBarCode zlBarCode, int parentTop)
    {
        // Page type 1 positions the barcode relative to its parent: top 40.4 with parentTop 10
        // gives 50.
        if (zlBarCode.getPageType() == 1){
            return getPX(zlBarCode.getTop()) + parentTop;
        }
        else if (zlBarCode.getPageType() == 2) {
            // Page type 2 ignores the parent offset and adds a fixed amount chosen by orientation:
            // top 40 gives 325 for orientation 0 and 225 otherwise.
            return getPX(zlBarCode.getTop()) + (zlBarCode.getOrientation() == 0 ? 285 : 185);
        }
        // Any other page type puts the barcode at the very top of the drawing area.
        return 0;
    }
}
