/*
 * Helpers for the printer terminal. They look up a JDK print service by name and cache its media
 * trays. They resolve a tray from a stored name, and they check that every image in a set of
 * laid-out documents can be loaded. Tray resolution first compares display names, then falls back
 * to the standard MediaTray constants by integer value. The image check walks the box tree of each
 * document's first page with findZLImage, builds a URL with getImageURL and loads it through the
 * Printer, so the result depends on the Printer's middleware connection and preferences.
 */
package zeyt.mw.terms.printer;

import java.awt.Image;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaTray;

import zeyt.layout.ZLBox;
import zeyt.layout.ZLDocument;
import zeyt.layout.ZLImage;
import zeyt.layout.ZLPage;
import zeyt.layout.ZLPageElement;
import zeyt.mw.MWUtils;
import zeyt.mw.WebAppsConnection;
import zeyt.mw.terms.delivery.Delivery_Base;
import zeyt.util.Encoder;
import zeyt.util.StringUtils;

public class PrinterUtils {

	public final static int PAYROLL_JOBTYPE_EMP_PST_AND_VENDOR_CHECKS = 0;

	/**
	 * Scans every service the JVM reports and returns the first whose name matches by
	 * MWUtils.equals, or null when none does.
	 */
	public static PrintService getPrintService(String name) {
		PrintService[] ps = PrinterJob.lookupPrintServices();
		for (int i = 0; i < ps.length; i++) {
			if (MWUtils.equals(name, ps[i].getName()))
				return ps[i];
		}
		return null;
	}

	/**
	 * Returns null for a null service or name; otherwise searches the cached tray list from
	 * getMediaTrays.
	 */
	public static MediaTray getMediaTray(PrintService ps, String s) {
		if (ps == null || s == null)
			return null;
		MediaTray[] mt = getMediaTrays(ps);
		for (int i = 0; i < mt.length; i++) {
			if (mt[i].getName().equals(s))
				return mt[i];
		}
		return null;
	}
	
	/**
	 * Trays keyed by print service name, filled on first lookup and only ever added to, so later
	 * calls reuse the first answer. The synchronized map keeps single get/put calls consistent,
	 * though two threads may both build the list for the same name.
	 */
	private static Map<String,List<MediaTray>> cacheMediaTray = Collections.synchronizedMap( new HashMap<String, List<MediaTray>>() );
	
	/**
	 * Each call returns a new array, so callers cannot alter the cached list; a null service gives
	 * an empty array, never null.
	 */
	public static MediaTray[] getMediaTrays(PrintService ps) {
		if (null==ps)
			return new MediaTray[0];
		List<MediaTray> l = cacheMediaTray.get(ps.getName());
		if (null==l) {
			l = new ArrayList<MediaTray>(10);
			// The service reports all supported Media values mixed together, or null; only
			// MediaTray instances are kept.
			Media[] m = (Media[]) ps.getSupportedAttributeValues( Media.class, null, null );
			if (m != null) {
				for (int i = 0; i < m.length; i++) {
					if (m[i] instanceof MediaTray) {
						MediaTray _mt = (MediaTray)m[i];
						l.add(_mt);
					}
				}
			}
			// Stored even when empty, so a service with no trays is not queried again.
			cacheMediaTray.put(ps.getName(), l);
		}
		
		MediaTray[] mt = l.toArray(new MediaTray[l.size()]);
		return mt;
	}

	/**
	 * Two passes: first by display name from getMediaTrayName, then by mapping s to a standard
	 * constant and matching integer values. The second pass finds a listed tray whose text differs
	 * from the constant's. For example, "MANUAL" with no name match resolves MediaTray.MANUAL and
	 * returns the listed tray with the same value. A null list or a null or empty name gives null.
	 */
	public static MediaTray getMediaTrayByName(MediaTray[] mtList, String s) {
		if (mtList == null || s == null || s.equals(""))
			return null;

		for (int i = 0; i < mtList.length; i++) {
			if (MWUtils.equals(getMediaTrayName(mtList[i]), s))
				return mtList[i];
		}
		
		MediaTray mt = getMediaTrayByName(s);
		for (int i = 0; mt != null && i < mtList.length; i++) {
			if (mtList[i].getValue() == mt.getValue())
				return mtList[i];
		}
		
		return null;
	}

	/**
	 * Accepts only the exact upper-case constant names; any other spelling or case gives null.
	 */
	public static MediaTray getMediaTrayByName(String s) {
		if (s == null || s.equals(""))
			return null;
		if (s.equals("BOTTOM"))
			return MediaTray.BOTTOM;
		if (s.equals("ENVELOPE"))
			return MediaTray.ENVELOPE;
		if (s.equals("LARGE_CAPACITY"))
			return MediaTray.LARGE_CAPACITY;
		if (s.equals("MAIN"))
			return MediaTray.MAIN;
		if (s.equals("MANUAL"))
			return MediaTray.MANUAL;
		if (s.equals("MIDDLE"))
			return MediaTray.MIDDLE;
		if (s.equals("SIDE"))
			return MediaTray.SIDE;
		if (s.equals("TOP"))
			return MediaTray.TOP;
		return null;
	}

	/**
	 * An empty string rather than null for a missing tray, so callers can print or compare it
	 * directly.
	 */
	public static String getMediaTrayName(MediaTray mt) {
		if (null == mt)
			return "";
		return mt.toString();
	}

	/**
	 * Returns true for a null source. Otherwise it inspects only page 0 of each document and stops
	 * at the first document with an image that fails isImageExist, logging its 1-based position,
	 * such as "2 of 5". Documents whose first page is null are skipped, and exceptions from
	 * loading propagate.
	 */
	public static boolean isValidCheckImage(Printer printer, ZLDocumentSource zlDocumentSource, Delivery_Base.FileInfo fileInfo) throws Exception{
		boolean isValidCheckImage = true;

		if( zlDocumentSource == null) {
			return isValidCheckImage;
		}
		int numberOfDocuments = zlDocumentSource.getNumDocuments(); 
		for(int iDoc = 0; iDoc < numberOfDocuments; iDoc++) {
			ZLDocument zlDocument = zlDocumentSource.getDocument(iDoc);
			ZLPage zlPage = zlDocument.getPage(0);
			if(zlPage != null) {
				List<ZLBox> zlBoxList = new ArrayList<ZLBox>(1);
				zlBoxList.add(zlPage.getPageBox());
				if ( zlBoxList == null || zlBoxList.size() == 0 ){
					continue;
				}
				
				List<ZLPageElement> zlPageElementList = new ArrayList<ZLPageElement>();
				
				findZLImage(zlBoxList, zlPageElementList);
				for(ZLPageElement zlImage : zlPageElementList) {
					if( zlImage instanceof ZLImage ){
						// isImageExist is evaluated first, so every image on the page is still
						// loaded after one fails; once false, the flag stays false.
						isValidCheckImage = isImageExist(printer, (ZLImage)zlImage) && isValidCheckImage;
					}
				}

				if( !isValidCheckImage ){
					printer.debug("Missing Check Image for " + fileInfo.fileDescription+" "+(iDoc+1)+" of "+numberOfDocuments);
					return isValidCheckImage;
				}
			}
		}
		return isValidCheckImage;
	}

	/**
	 * Collects ZLImage elements depth-first beneath boxes, appending them in sorted order and
	 * ignoring other element types. Each child list is sorted in place, which reorders the list
	 * passed in and each list returned by getChildren.
	 */
	public static void findZLImage(List<? extends ZLPageElement> childern, List<ZLPageElement> zlPageElementList ){
		if (childern == null || childern.size() == 0 ){
			return;
		}
		
		Collections.sort(childern);
		
		for (int i = 0; i < childern.size(); i++) {
			ZLPageElement zlPageElement = childern.get(i);
			if( zlPageElement instanceof ZLBox ) {
				findZLImage( zlPageElement.getChildren(), zlPageElementList );
			}
			else if( zlPageElement instanceof ZLImage ) {
				zlPageElementList.add( zlPageElement );
			}
		}
	}	
	
	/**
	 * True only when a non-blank URL can be built and the Printer loads an image with positive
	 * width and height. A null printer or image, a blank URL, or a null or empty image gives
	 * false.
	 */
	public static boolean isImageExist( Printer printer, ZLImage zlImage) throws Exception{
		if( printer == null || zlImage == null ){
			return false;
		}

		String url = getImageURL(printer, zlImage);
		if( StringUtils.isBlank(url) ){
			return false;
		}

		Image image = printer.loadURLImage( url );
		if ( image == null || image.getWidth(null) <= 0 || image.getHeight(null) <= 0  ) {
			return false;
		}
		
		return true;
	}

	/**
	 * Returns empty for a null image or for a path that is blank after the replacement.
	 */
	public static String getImagePath(ZLImage zlImage) {
		if ( zlImage == null ){
			return "";
		}
		String path = zlImage.getPath();
		path = StringUtils.replaceString( path, " ", "%20" ); //Avoid not well Encoded characters, such as spaces 
		if ( MWUtils.isBlank( path ) ){
			return "";
		}
		return path;
	}

	/**
	 * Relative paths get the connection's server URL in front. For example, "logo.gif" becomes
	 * serverURL + "/images/logo.gif". The result is empty when there is no path, or when a
	 * relative path has no web apps connection.
	 */
	public static String getImageURL(Printer printer, ZLImage zlImage) {
		String path = getImagePath(zlImage);
		if ( MWUtils.isBlank( path ) ){
			return "";
		}
		
		//"http" for absolute image URLs, "uploaded/" for uploaded images, anything else is relative to /images/
		String url = path;
		if ( ! url.startsWith("http") ){
			WebAppsConnection wac = printer.getHandPunchMW().getWebAppsConnection();
			if ( wac == null ){
				return "";
			}
			if ( url.startsWith("uploaded/") ) {
				// Uploaded images carry the installation id and the URL-encoded system password as
				// query parameters.
				String mwParams = "?MWInstallationId=" + printer.getHandPunchMW().getPreferences().getInstallationId() + "&PWD=" + Encoder.URL.encode( printer.getHandPunchMW().getPreferences().getSystemPassword());
				url = "/ta/images/" + url + mwParams;
			} 
			else {
				// path still equals url at this point.
				url = "/images/" + path;
			}
			url = wac.getServerURL() + url;	
		}
		return url;
	}
}
