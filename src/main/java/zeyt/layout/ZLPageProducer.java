/*
 * Builds an in-memory document page by page. newPage creates a ZLPage from the current page size
 * and margins, adds it to the held ZLDocument, and splits it into equal-width columns with
 * vertical divider lines between them. Columns are numbered across the whole document, and
 * getColumn creates pages until the requested column exists. The header and footer producers are
 * drawn onto pages only when getDocument is called. Column count, column margins and the header
 * and footer are read when each page is created, so changing them affects only pages made
 * afterwards.
 */
package zeyt.layout;

/**
 *         This is like a printer driver, but it creates an in memory object representation of
 *         a document.
 */
public class ZLPageProducer {
    /**
     * These are public, non-final statics, so changing them changes the size used by every
     * constructor that runs later; 612 by 792 at 72 per inch gives 8.5 by 11 inches.
     */
    public static double PAGE_WIDTH = 612; // 72dpi => 8.5", 300dpi => 2550
	public static double PAGE_HEIGHT = 792;

	/**
	 * Used as a divisor in createColumns and getColumn, so it must be at least 1.
	 */
	protected int numColumns = 1;

	protected int headerHeight = 0;

	protected int footerHeight = 0;

	protected double pageWidth = PAGE_WIDTH;

	protected double pageHeight = PAGE_HEIGHT;

    protected double columnMarginTop = 0;

    protected double columnMarginBottom = 0;

	protected double columnMarginLeft = 8;

	protected double columnMarginRight = 8;

	protected double headerSpacer = 5;

	protected double footerSpacer = 5;
	
	/**
	 * Constructors
	 */
	
	public ZLPageProducer(){
        pageWidth = PAGE_WIDTH;
        pageHeight = PAGE_HEIGHT;
    }
	public ZLPageProducer(double pw, double ph){
	    pageWidth = pw;
	    pageHeight = ph;
	}

    /**
     * The page margin fields are declared further down, but their initializers run before this
     * body, so these assignments are the values that stay.
     */
    public ZLPageProducer(double pMarginTop, double pMarginRight, double pMarginBottom,
                          double pMarginLeft) {
        pageMarginTop = pMarginTop;
        pageMarginRight = pMarginRight;
        pageMarginBottom = pMarginBottom;
        pageMarginLeft = pMarginLeft;
        pageWidth = PAGE_WIDTH;
        pageHeight = PAGE_HEIGHT;
    }
    
    /**
     * Only pages created after this call get the swapped size, because newPage reads these fields
     * each time.
     */
    public void switchWidthAndHeight(){
        double temp = pageWidth;
        pageWidth = pageHeight;
        pageHeight = temp;
    }
    
    /**
     * With the defaults this is 612 - 19 - 19 = 574, and the height is 792 - 19 - 29 = 744.
     */
    public double getActualPageWidth(){
        return (  pageWidth - pageMarginLeft - pageMarginRight);
    }
    public double getActualPageHeight(){
        return (  pageHeight - pageMarginTop - pageMarginBottom);
    }
    
    protected boolean drawPageBorder = false;
    
	protected double pageMarginTop = 19;
	protected double pageMarginBottom = 29;
	protected double pageMarginLeft = 19;
	protected double pageMarginRight = 19;
    
    protected double pageBorderWidth = 1;
    protected ZLColor pageBorderColor = new ZLColor(150,150,150);
    
    protected ZLPageElementProducer header = null;
	protected ZLPageElementProducer footer = null;
    
    
    public ZLPageElementProducer getHeader() {
        return header;
    }

    public void setHeader(ZLPageElementProducer header) {
        this.header = header;
    }
    
    public ZLPageElementProducer getFooter() {
        return footer;
    }

    public void setFooter(ZLPageElementProducer footer) {
        this.footer = footer;
    }
    
    public double getPageBorderWidth() {
        return pageBorderWidth;
    }

    public void setPageBorderWidth(double pageBorderWidth) {
        this.pageBorderWidth = pageBorderWidth;
    }

    public ZLColor getPageBorderColor() {
        return pageBorderColor;
    }

    public void setPageBorderColor(ZLColor pageBorderColor) {
        this.pageBorderColor = pageBorderColor;
    }

    protected ZLDocument myDocument = new ZLDocument("Report");
    
    public ZLPage getPage(int pageNum){
        return myDocument.getPage(pageNum);
    }
    
    public void doneWithPage(ZLPage p){
        myDocument.doneWithPage(p);
    }

    public int getNumPages(){
        return myDocument.getNumPages();
    }
    private void addPage(ZLPage p){
        myDocument.addPage(p);
    }
    
	/**
	 * The count taken before adding the page becomes its zero-based index. Columns are created
	 * only after the page is registered.
	 */
	public ZLPage newPage(){
        int pageNum = getNumPages();        
	    ZLPage p = new ZLPage(this, pageNum, pageWidth, pageHeight, pageMarginTop, pageMarginRight, pageMarginBottom, pageMarginLeft);
        addPage(p);
        createColumns(p);
        return p;
	}

    /**
     * Header and footer elements are added here, once per page, so they reflect the page count
     * at the first call.
     */
    public ZLDocument getDocument(){
        // Repeated calls process only the pages added since the last call, because
        // numPopulatedPages records where the previous pass stopped.
        populateHeadersFooters();
        return myDocument;
    }
    
    /**
     * Every page index below this value already has its border, header and footer applied and has
     * been passed to doneWithPage.
     */
    private int numPopulatedPages = 0;
    
    protected void populateHeadersFooters(){
        for (int i = numPopulatedPages; i < getNumPages(); i++){
            
            ZLPage page = getPage(i);
            page.setBorderWidth(getPageBorderWidth());
            page.setBorderColor(getPageBorderColor());
            
            if (page.isAddHeader() && header != null){
                header.getPageElements(page,page.getPageBox(),0,0);
            }
            if (page.isAddFooter() && footer != null){
                // The footer's top is set so that it ends at the page's bottom edge; for a page
                // height of 792 and a footer height of 40, it starts at 752.
                footer.getPageElements(page,page.getPageBox(),0, (page.getHeight() - footer.getHeight()));
            }
            
            doneWithPage(page);
            // The counter is advanced after each page, so if a later page throws, pages already
            // finished are not decorated twice.
            numPopulatedPages = i + 1;
        }
    }

    public double getHeaderSpacer() {
        return headerSpacer;
    }

    public void setHeaderSpacer(double headerSpacer) {
        this.headerSpacer = headerSpacer;
    }

    public double getFooterSpacer() {
        return footerSpacer;
    }

    public void setFooterSpacer(double footerSpacer) {
        this.footerSpacer = footerSpacer;
    }

    public double getColumnMarginTop() {
        return columnMarginTop;
    }

    public void setColumnMarginTop(double columnMarginTop) {
        this.columnMarginTop = columnMarginTop;
    }

    public double getColumnMarginRight() {
        return columnMarginRight;
    }

    public void setColumnMarginRight(double columnMarginRight) {
        this.columnMarginRight = columnMarginRight;
    }
    

    public double getColumnMarginBottom() {
        return columnMarginBottom;
    }

    public void setColumnMarginBottom(double columnMarginBottom) {
        this.columnMarginBottom = columnMarginBottom;
    }

    public double getColumnMarginLeft() {
        return columnMarginLeft;
    }

    public void setColumnMarginLeft(double columnMarginLeft) {
        this.columnMarginLeft = columnMarginLeft;
    }
    
    protected void createColumns(ZLPage p){
        
        // Columns start below the header and end above the footer, each with its spacer, only when
        // that producer is set.
        double marginTop = columnMarginTop;
        double marginBottom = columnMarginBottom;
        
        if (header != null){
            marginTop += header.getHeight() + headerSpacer;
        }
        if (footer != null){
            marginBottom += footer.getHeight() + footerSpacer;
        }
        
        // Only the gaps between columns use margins, so n columns have n-1 gaps. For example,
        // width 574 and 2 columns give 574 - 8 - 8 = 558, or 279 per column.
        int numLeftMargins = numColumns - 1;
        int numRightMargins = numColumns - 1;
        
        double totalColWidth = p.getWidth();
        totalColWidth -= (numLeftMargins * columnMarginLeft);
        totalColWidth -= (numRightMargins * columnMarginRight);
        double colWidth = (totalColWidth / (double)numColumns);
        double colHeight = p.getHeight();
        
        double columnLeft = 0;
        for (int i = 0; i < numColumns; i++){
            // The divider is drawn where the previous column's right margin ends, before the left
            // margin is added. In the example above, the line falls at 287 and the second column
            // starts at 295. The line is inset by 8 at the top and 8 at the bottom.
            if (i > 0){
                // draw the line
                ZLVLine centerLine = new ZLVLine(p, p.getPageBox(),columnLeft,(marginTop + 8),(p.getHeight() - marginTop - marginBottom - 16));
                centerLine.setColor(new ZLColor(150,150,150));
                columnLeft += columnMarginLeft;
            }
            ZLBox box = new ZLBox(p, p.getPageBox(),colWidth, (colHeight - marginTop - marginBottom));
            box.setPosition(columnLeft, marginTop);
            // The global column number is pageNum * numColumns + i, which is the same mapping
            // getColumn reverses.
            ZLPageColumn col = new ZLPageColumn(box,(p.getPageNum() * numColumns + i));
            col.setTotalHeight(colHeight - marginTop - marginBottom);
            p.addColumn(col);
            numCreatedColumns++;
            columnLeft += colWidth;
            columnLeft += columnMarginRight;
        }
    }
    
    /**
     * Counts columns across all pages; getColumn compares against it to decide whether more pages
     * are needed.
     */
    protected int numCreatedColumns = 0;
    
    public ZLPageColumn getColumn(int cNum){
        
        // With 2 columns per page, asking for column 5 creates pages until 6 columns exist, then
        // reads page 5 / 2 = 2, column 5 % 2 = 1. This mapping holds only while every page has the
        // same numColumns.
        while (numCreatedColumns <= cNum){
            newPage();
        }
        
        int page = (cNum / numColumns);
        ZLPage p = getPage(page);
        return p.getColumn((cNum % numColumns));
    }

    public int getNumColumns() {
        return numColumns;
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    public int getFooterHeight() {
        return footerHeight;
    }

    public void setFooterHeight(int footerHeight) {
        this.footerHeight = footerHeight;
    }  

    public boolean isDrawPageBorder() {
        return drawPageBorder;
    }

    public void setDrawPageBorder(boolean drawPageBorder) {
        this.drawPageBorder = drawPageBorder;
    }
}
