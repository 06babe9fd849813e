/*
 * Prints delivered document bundles on a Java Print Service printer chosen by this device's
 * settings, and provides cached image and font loaders. processDelivery opens the delivered zip,
 * checks check images when the payroll job type is 0, and hands off to tryProcess. tryProcess
 * groups documents by target Printer device, wraps each group in a job source, and prints each job
 * through printDelivery with tray and sides attributes and up to three attempts. An optional empty
 * page follows on this printer. imagesCache is replaced at the start of every delivery, so cached
 * images never carry over between deliveries.
 */
package zeyt.mw.terms.printer;

import java.awt.Container;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.zip.ZipFile;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.Sides;

import zeyt.layout.ZLDocument;
import zeyt.mw.GUI;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;
import zeyt.mw.terms.delivery.Delivery_Base;

public class Printer extends Delivery_Base {




  
  /**
   * Runs under the class lock so the shared instance counter and the debug id stay consistent when
   * printers are built concurrently. The id joins the class and object identity hashes, e.g. 123
   * and 456 give the prefix "Prt(123,456)-".
   */
  public Printer() {
    synchronized (Printer.class) {
      instance++;
      myDebugId = System.identityHashCode(Printer.class) + "," + System.identityHashCode(this);
      logPrefix = "Prt(" + myDebugId + ")-";
    }
  }
  
  
  private final String myDebugId;
  private final String logPrefix;


  @Override
  protected String getJobFile() {
    return "/ta/export/MWDocumentsToPrint.jsp";
  }
  
  /**
   * Only DO_PRINT_TEST_PAGE triggers any work; every message type returns null.
   */
  @Override
  protected Object _sendMessage(String messageType, String data) {
    Object objToRet = null;
    if ("DO_PRINT_TEST_PAGE".equals(messageType)) {
      printTestPage();
    }
    return objToRet;
  }
  
  /**
   * Resolves the printer named by PRINTER_NAME on each call and logs an error when none matches;
   * callers must handle the null result.
   */
  private PrintService getPrintService() {
    String printerName = devInfo.getValue("PRINTER_NAME", "");
    PrintService ps = PrinterUtils.getPrintService(printerName);
    if(ps == null) {
      error("Could not find printer: Printer Name=" + printerName);
    }
    return ps;
  }
  
  /**
   * Maps PRINTER_SIDES 0, 1 and 2 to one-sided, duplex and tumble; any other value, such as 5,
   * falls back to one-sided.
   */
  private Sides getSides() {
    int sides = devInfo.getValue("PRINTER_SIDES", 0);
    switch (sides) {
    case 0:
      return Sides.ONE_SIDED;
    case 1:
      return Sides.DUPLEX;
    case 2:
      return Sides.TUMBLE;
    }
    return Sides.ONE_SIDED;
  }

  private MediaTray getDefaultMediaTray() {
    String sName = devInfo.getValue("PRINTER_MEDIA_TRAY_DEFAULT", "");
    if (sName == null)  {
      return null;
    }
    return getMediaTray(sName);
  }

  private MediaTray getEmptyPageMediaTray() {
    String sName = devInfo.getValue("PRINTER_MEDIA_EMPTY_PAGE_TRAY", "");
    if (sName == null)  {
      return null;
    }
    return getMediaTray(sName);
  }

  /**
   * Each lookup re-resolves the print service and its tray list, so tray names always match
   * against this instance's configured printer, even when a job goes to another device.
   */
  private MediaTray getMediaTray(String trayName) {
    MediaTray[] mtList = getMediaTrays();
    MediaTray mt = PrinterUtils.getMediaTrayByName(mtList, trayName);    
    return mt;
  }

  private MediaTray[] getMediaTrays() {
    PrintService ps = getPrintService();
    return PrinterUtils.getMediaTrays(ps);
  }

  /**
   * Keyed by URL string; replaced with a new map at the start of each delivery.
   */
  private Map<String, Image> imagesCache = new HashMap<String, Image>();

  public Map<String, Image> getImagesCache() {
    return imagesCache;
  }

  /**
   * Swaps in a new map rather than emptying the old one, so a map already obtained through
   * getImagesCache keeps its old entries.
   */
  private void clearImagesCache() {
    imagesCache = new HashMap<String, Image>();
  }
  
  /**
   * Returns the cached image when present; otherwise it loads through the AWT toolkit, which loads
   * lazily. The MediaTracker wait blocks until loading finishes. An interrupted wait is logged,
   * but the image is still cached.
   */
  public Image loadURLImage(String urlString) throws Exception {

    Image img = imagesCache.get(urlString);
    if (img != null) {
      return img;
    }

    URL url = new URL(urlString);
    img = Toolkit.getDefaultToolkit().getImage(url);
    MediaTracker mediaTracker = new MediaTracker(new Container());
    mediaTracker.addImage(img, 0);
    try {
      mediaTracker.waitForID(0);
    } catch (InterruptedException e) {
      error("Could not read an image file.");
    }
    imagesCache.put(urlString, img);

    return img;

  }

  /**
   * Weakly keyed by URL string with room for 6000 entries; entries may vanish once a key string is
   * no longer strongly referenced, and the map is never reset between deliveries.
   */
  private Map<String, Image> MAP_URL_IMAGES_CACHE_2 = new WeakHashMap<String, Image>(6000);

  /**
   * Same flow as loadURLImage but against the weak cache, and an interrupted wait is ignored
   * silently.
   */
  public Image loadURLImage2(String urlString) throws Exception {

    Image img = MAP_URL_IMAGES_CACHE_2.get(urlString);
    if (img != null) {
      return img;
    }

    URL url = new URL(urlString);
    img = Toolkit.getDefaultToolkit().getImage(url);
    MediaTracker mediaTracker = new MediaTracker(new Container());
    mediaTracker.addImage(img, 0);
    try {
      mediaTracker.waitForID(0);
    } catch (InterruptedException e) {
    }
    MAP_URL_IMAGES_CACHE_2.put(urlString, img);

    return img;

  }

  /**
   * Looks the resource up through GUI's class loader, then the system class loader, and returns
   * null if neither finds it; results are not cached.
   */
  public Image loadImage(String fileName) {

    URL url = GUI.class.getClassLoader().getResource(fileName);
    if (url == null)
      url = ClassLoader.getSystemResource(fileName);
    if (url == null)
      return null;

    Image img = Toolkit.getDefaultToolkit().getImage(url);
    MediaTracker mediaTracker = new MediaTracker(new Container());
    mediaTracker.addImage(img, 0);
    try {
      mediaTracker.waitForID(0);
    } catch (InterruptedException e) {
    }

    return img;
  }

  /**
   * A null URL yields null; otherwise the image is loaded and waited for, without caching.
   */
  public Image loadImage(URL url) {

    if (url == null)
      return null;

    Image img = Toolkit.getDefaultToolkit().getImage(url);
    MediaTracker mediaTracker = new MediaTracker(new Container());
    mediaTracker.addImage(img, 0);
    try {
      mediaTracker.waitForID(0);
    } catch (InterruptedException e) {
    }

    return img;
  }

  private Font MICR = null;

  /**
   * Loads GnuMICR.ttf once from the class path; Font.createFont yields a plain font of size 1, so
   * callers must derive a size. On failure MICR stays null, so the next call tries again.
   */
  public Font getMICR() {
    if (MICR != null)
      return MICR;
    URL url = GUI.class.getClassLoader().getResource("GnuMICR.ttf");

    if (url == null)
      url = ClassLoader.getSystemResource("GnuMICR.ttf");
    if (url == null)
      return null;

    InputStream in = null;
    try {
      in = url.openStream();
      MICR = Font.createFont(Font.TRUETYPE_FONT, in);
    } catch (FileNotFoundException e) {
      error("Could not load MICR font", e);
    } catch (FontFormatException e) {
      error("Could not load MICR font", e);
    } catch (IOException e) {
      error("Could not load MICR font", e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }

    return MICR;
  }

  /**
   * Keyed by the requested file name; it also holds fallback fonts, so a missing file is looked up
   * only once.
   */
  private Map<String, Font> fontMap = new HashMap<String, Font>();

  /**
   * Search order is GUI's class loader, then the system class loader, then a plain file path. When
   * nothing is found, or parsing fails, a logical font named by replacement with the given style
   * and size 1 is cached instead. A loaded TrueType font ignores style.
   */
  public Font getFont(String fileName, String replacement, int style) {

    Font font = fontMap.get(fileName);
    if (font != null) {
      return font;
    }

    URL url = GUI.class.getClassLoader().getResource(fileName);

    if (url == null)
      url = ClassLoader.getSystemResource(fileName);
    if (url == null) {
      File file = new File(fileName);
      if (file.exists()) {
        try {
          url = file.toURI().toURL();
        } catch (MalformedURLException e) {
        }
      }
    }
    if (url == null) {
      font = new Font(replacement, style, 1);
      fontMap.put(fileName, font);
      return font;

    }
    InputStream in = null;
    try {
      in = url.openStream();
      font = Font.createFont(Font.TRUETYPE_FONT, in);
    } catch (Exception e) {
      error("Could not load font", e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }

    if (font == null) {
      font = new Font(replacement, style, 1);
    }

    fontMap.put(fileName, font);

    return font;
  }

  /**
   * Returns false without opening the zip when no print service is configured. Any exception is
   * logged and also yields false, and the zip is always closed.
   */
  @Override
  protected boolean processDelivery(File file,FileInfo fileInfo) {

    clearImagesCache();

    PrintService ps = getPrintService();
    if (ps == null)
      return false;

    ZipFile zipFile = null;
    
    try {
      debug("Printing ZIP: " + file.getAbsolutePath() + ", Exists=" + file.exists() + ", CanRead=" + file.canRead());
      zipFile = new ZipFile(file);
      ZLDocumentSource_ZipFile zlDocumentSource = new ZLDocumentSource_ZipFile(this, zipFile);

      // Payroll job type 0 requires valid check images before printing; otherwise the delivery
      // fails.
      if (zlDocumentSource.getPayrollJobType() == 0) {
        if (!PrinterUtils.isValidCheckImage(this, zlDocumentSource,fileInfo)) {
          error(
            "An unexpected error occurred while loading check images from App Server"
            + ","
            + "Please try again later or contact system administrator for more details."
            );
          return false;
        }
      }

      return tryProcess(ps, zlDocumentSource,fileInfo);
      
    } catch (Exception e) {
      error("Could Not Print", e);
    } finally {
      if (zipFile != null) {
        try {
          zipFile.close();
        } catch (IOException e) {
        }
      }
    }
    return false;
  }
  
 

  /**
   * Without overridden destinations, the whole source becomes one job on this printer. With them,
   * cover or instruction documents and regular documents go into one map sorted by integer key. A
   * regular document sharing a key with a cover document replaces it. Consecutive entries with the
   * same device id form one job source. For example, keys 1 (device 7), 2 and 3 (device 0) and 4
   * (device 7) give three sources: [1], [2,3] and [4].
   */
  private boolean tryProcess(PrintService ps, ZLDocumentSource_ZipFile source,FileInfo fileInfo) throws Exception {
    List<ZLPrinterJobSource> toPrint = new ArrayList<ZLPrinterJobSource>();
    if (source.hasOverriddenDestinations()) {
      SortedMap<Integer, ZLDocumentForPrintDevice> map = new TreeMap<Integer, ZLDocumentForPrintDevice>();
      
      for (Map.Entry<Integer, Long> entry : source.getOverriddenDestinations().entrySet()) {
        long deviceId = normalizePrintDeviceId(entry.getValue());
        ZLDocument zlDoc = source.getCoverOrInstructionDocument(entry.getKey());
        map.put(entry.getKey(), new ZLDocumentForPrintDevice(zlDoc, deviceId));
      }
      
      // Regular documents always target device 0, which addJobSource resolves to this printer.
      for (Map.Entry<Integer, ZLDocument> entry : source.getDocuments().entrySet()) {
        long deviceId = 0L;
        ZLDocument zlDoc = entry.getValue();
        map.put(entry.getKey(), new ZLDocumentForPrintDevice(zlDoc, deviceId));
      }
      
      // -1 never equals a normalized id, which is always 0 or positive, so the first document
      // always opens a new run.
      long lastDeviceId = -1;
      List<ZLDocument> zlDocs = null;
      for (ZLDocumentForPrintDevice zlDocForPrintDevice : map.values()) {
        ZLDocument zlDoc = zlDocForPrintDevice.zlDoc;
        long deviceId = zlDocForPrintDevice.deviceId;
        if (deviceId != lastDeviceId) {
          if (zlDocs != null) {
            addJobSource(toPrint, lastDeviceId, new ZLDocumentSource_Multiple(zlDocs),fileInfo);
          }
          
          lastDeviceId = deviceId;
          zlDocs = new ArrayList<ZLDocument>();
        }
        zlDocs.add(zlDoc);
      }
      // Flushes the final run, which the loop only closes when the device changes.
      if(zlDocs != null) {
        addJobSource(toPrint, lastDeviceId, new ZLDocumentSource_Multiple(zlDocs),fileInfo);
      }
    } else {
      long deviceId = 0L;
      addJobSource(toPrint, deviceId, source,fileInfo);
    }

    // Keeps going after a failure so the remaining jobs are still attempted. printDelivery is
    // evaluated before the && so it always runs, and a missing service marks the result false.
    boolean isPrinted = true;
    for (ZLPrinterJobSource jobSource : toPrint) {
      int numberPrintJobs = jobSource.getNumberPrintJobs();
      for (int iPrintJob = 0; iPrintJob < numberPrintJobs; iPrintJob++) {
        PrintService printService = jobSource.getPrinter().getPrintService();
        if(null != printService) {
          ZLPrinterJob zlPrintJob = jobSource.getPrintJob(iPrintJob);
          isPrinted = printDelivery(jobSource.getPrinter(), printService, zlPrintJob) && isPrinted;
        } else {
          isPrinted = false;
        }

      }
    }

    debug("Print Done");

    // The empty page always goes to this printer's service, even when jobs went to other devices.
    printEmptyPage(ps); // exit value ignored

    return isPrinted;
  }

  /**
   * Keeps the id only if it is positive, resolves to a device, and is not this device's own id;
   * otherwise it returns 0, meaning this printer. A device that is not a Printer makes the cast
   * throw, which processDelivery logs as a failed print.
   */
  private long normalizePrintDeviceId(long deviceId) {
    Printer printer = null;
    if (deviceId > 0) {
      MWDeviceInfo deviceInfo = hpMW.getMWDeviceInfo(deviceId);
      if (deviceInfo != null) {
        printer = (Printer)hpMW.getDevice(deviceInfo);
      }
    }
    return (printer != null && getDevInfo().getId() != deviceId) ? deviceId : 0L;
  }
  
  /**
   * Ids of 0 or below, or ids that resolve to nothing, fall back to this printer.
   */
  private Printer getPrintDevice(long deviceId) {
    Printer printer = null;
    if (deviceId > 0) {
      MWDeviceInfo deviceInfo = hpMW.getMWDeviceInfo(deviceId);
      if (deviceInfo != null) {
        printer = (Printer)hpMW.getDevice(deviceInfo);
      }
    }
    return printer == null ? this : printer;
  }

  private void addJobSource(List<ZLPrinterJobSource> toPrint, long deviceId, ZLDocumentSource source,FileInfo fileInfo) {
    Printer device = getPrintDevice(deviceId);
    // The split setting is read from the target device, not from this one.
    boolean split = device.getDevInfo().getValue("PRINTER_SPLIT_BY_DOCUMENT", false);
    toPrint.add(getJobSource(split, fileInfo.fileDescription, source, device));
  }
  
  /**
   * Splitting produces a job source built per document; otherwise ZLPrinterJobSource_ByProperties
   * builds the jobs.
   */
  private ZLPrinterJobSource getJobSource(boolean split, String descr, ZLDocumentSource zlDocSource, Printer device) {
    ZLPrinterJobSource jobSource;
    if (split) {
      jobSource = new ZLPrinterJobSource_ByDocument(device, descr , zlDocSource);
    } else {
      jobSource = new ZLPrinterJobSource_ByProperties(device, descr , zlDocSource);
    }
    return jobSource;
  }
  
  /**
   * Pairs a document with its target device id so the sorted map can keep both.
   */
  private static class ZLDocumentForPrintDevice {
    final ZLDocument zlDoc;
    final long deviceId;
    
    ZLDocumentForPrintDevice(ZLDocument zlDoc, long deviceId) {
      this.zlDoc = zlDoc;
      this.deviceId = deviceId;
    }
  }
  
  /**
   * Returns true at once when PRINTER_ADD_EMPTY_PAGE_AFTER_JOB is off, and returns false when the
   * printer refuses jobs or printing throws.
   */
  private boolean printEmptyPage(PrintService ps) {
    if (!getDevInfo().getValue("PRINTER_ADD_EMPTY_PAGE_AFTER_JOB", false)) {
      return true;
    }
    
    PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
    MediaTray tray = getEmptyPageMediaTray();
    if (tray != null) {
      aset.add(tray);
    }
    aset.add(getSides());
    
    if (hpMW.isDebug()) {
      debugPrintService(ps);
    }
    
    if (!doesAcceptJobs(ps)) {
      return false;
    }
    
    PrinterJob pjob = PrinterJob.getPrinterJob();
    PageFormat pf = new PageFormat();
    Paper p = new Paper();
    // Paper() defaults to 612 by 792 points, so 13 + 586 + 13 = 612 and 13 + 766 + 13 = 792 leave
    // 13-point margins on every side.
    p.setImageableArea(13, 13, 586, 766); pf.setPaper(p);
    pf.setOrientation(PageFormat.PORTRAIT);
    
    pjob.setCopies(1);
    pjob.setJobName("Empty Page");
    
    try {
      pjob.setPrintService(ps);
      
      pjob.setPrintable(new EmptyPage(this, tray), pf);
      pjob.print(aset);
      return true;
    } catch (PrinterException e) {
      error("Could Not Print", e);
    }
    return false;
  }

  
  /**
   * The job's own tray name is tried first, then the device default tray; the tray is left out if
   * neither resolves. Copies, name, paper and orientation come from the job.
   */
  private boolean printDelivery(Printer printer, PrintService ps, ZLPrinterJob zlPrintJob) throws Exception {
    PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

    String sMediaTray = zlPrintJob.getMediaTray();
    MediaTray tray = null;
    if (!MWUtils.isBlank(sMediaTray)) {
      tray = getMediaTray(sMediaTray);
    }
    if(tray == null) {
      tray = getDefaultMediaTray();
    }
    if (tray != null) {
      aset.add(tray);
    }

    aset.add(getSides());

    if (hpMW.isDebug()) {
      debugPrintService(ps);
    }

    if (!doesAcceptJobs(ps)) {
      return false;
    }

    
    ZLDocumentSource zlDocSource = zlPrintJob.getDocumentSource();
    Printable printable = new ZLDocumentPrinter(printer, zlDocSource);

    PrinterJob pjob = PrinterJob.getPrinterJob();
    pjob.setCopies(zlPrintJob.getNumCopies());
    pjob.setJobName(zlPrintJob.getName());
    
    debug("Creating Job: " + zlPrintJob.getName());
    
    PageFormat pf = new PageFormat();
    Paper p = zlPrintJob.getPaper();
    pf.setOrientation(zlPrintJob.getOrientation());
    pf.setPaper(p);

    pjob.setPrintable(printable, pf);

    debug("Setting Print Service " + zlPrintJob.getName());
    pjob.setPrintService(ps);
    
    debug("Starting To Print " + zlPrintJob.getName());
    // Up to three attempts, each failure followed by a 60-second sleep, including after the third,
    // so a failing job blocks for about three minutes. An interrupt restores the thread's flag and
    // gives up.
    for(int i = 0; i < 3; i++) {
      try {
          pjob.print(aset);
          return true;
        } catch (PrinterException e) {
          error(zlPrintJob.getName() + " Error in print system, going to wait for a minute before next try. The error is: ", e);
          try {
              Thread.sleep(60000);
          } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return false;
          }
          debug("Retrying after possibly 1 minute " + zlPrintJob.getName());
        }
      
    }
    debug(zlPrintJob.getName() + "Failed to print even after 3 attempts. The job will not be printed any more");
    return false;
    
  }

  private Object REPRINT_LOCK = new Object();

  /**
   * Unlike deliveries, the test page sets no sides attribute, skips the accepting-jobs check, and
   * always logs the service attributes.
   */
  private void printTestPage() {
    PrintService ps = getPrintService();
    if (ps == null) {
      return;
    }
    
    debugPrintService(ps);

    PrinterJob pjob = PrinterJob.getPrinterJob();
    PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
    
    MediaTray tray = getDefaultMediaTray();
    if (tray != null) {
      aset.add(tray);
    }
    
    PageFormat pf = new PageFormat();
    Paper p = new Paper();
    p.setImageableArea(13, 13, 586, 766); pf.setPaper(p);
    pf.setOrientation(PageFormat.PORTRAIT);
    pjob.setCopies(1);
    pjob.setJobName("Test Page");

    try {
      pjob.setPrintService(ps);
      pjob.setPrintable(new SamplePage(this, tray), pf);
      pjob.print(aset);
    } catch (PrinterException e) {
      error("Could Not Print", e);
    }
  }

  /**
   * Logs each service attribute as "name: value" on its own line.
   */
  private void debugPrintService(PrintService ps) {
    StringBuffer printerInfo = new StringBuffer();
    Attribute att[] = ps.getAttributes().toArray();
    for (int i = 0; i < att.length; i++) {
      printerInfo.append(att[i].getName()).append(": ").append(att[i].toString()).append("\n");
    }
    debug("Printing to: " + ps.getName());
    debug(printerInfo.toString());
  }

  

  /**
   * Reports false when no printer matches PRINTER_NAME or the printer says it is not accepting
   * jobs.
   */
  @Override
  protected boolean canAcceptJobs() {
    PrintService ps = getPrintService();
    if (ps == null) {
      return false;
    }
    if (!doesAcceptJobs(ps)) {
      debug("Printer DOES NOT Accept Jobs...");
      return false;
    }
    return true;
  }

  /**
   * Only an explicit printer-is-accepting-jobs value of not-accepting-jobs counts as refusal; a
   * missing attribute is treated as accepting.
   */
  private boolean doesAcceptJobs(PrintService ps) {
    Attribute att[] = ps.getAttributes().toArray();

    for (int i = 0; i < att.length; i++) {
      if ("printer-is-accepting-jobs".equals(att[i].getName())) {
        if ("not-accepting-jobs".equals(att[i].toString())) {
          return false;
        }
      }
    }

    return true;
  }

  @Override
  protected  String getLogPrefix() {
    return logPrefix;
  }
  
  /**
   * Counts constructions across all printers under the class lock.
   */
  protected static int instance = 0;

  @Override
  protected long getCheckInterval() {
    // PRINTER_CHECK_INTERVAL is in minutes, default 5, so 5 × 60 × 1000 gives 300000 ms; the long
    // factors keep the product from overflowing int.
    long interval = devInfo.getValue("PRINTER_CHECK_INTERVAL", 5) * 60L * 1000L; 
    return interval;
  }
  



}
