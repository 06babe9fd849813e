/*
 * Helpers for posting a SOAP XML request over a URLConnection and saving the reply to a temp file.
 * Callers obtain a connection from a getConnection overload and write the body with sendSOAPReq
 * before reading with getSOAPResponse. Each overload enables output and sets a UTF-8 XML content
 * type, some adding a Basic Proxy-Authorization header. The order matters because an HTTP
 * URLConnection rejects getOutputStream once its input stream has been opened.
 */
package zeyt.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import zeyt.mw.Base64;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.util.BasicInOutUtil;

public class SOAPUtils {
    /**
     * Chunk size handed to BasicInOutUtil.move when copying the response.
     */
    public static final int DEFAULT_BUFFER_SIZE = 300;

    private SOAPUtils() {}

    public static URLConnection getConnection(String url) throws IOException {
        URL u = new URL(url);
        URLConnection uConn = u.openConnection();
        uConn.setDoOutput(true);
        uConn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
        return uConn;
    }
    
    /**
     * proxyEncoded must already be Base64 "user:password", because it is placed after "Basic "
     * unchanged.
     */
    public static URLConnection getConnection(String url, String proxyEncoded) throws IOException {
        URL u = new URL(url);
        URLConnection uConn = u.openConnection();
        uConn.setRequestProperty("Proxy-Authorization", "Basic " + proxyEncoded);
        uConn.setDoOutput(true);
        uConn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
        return uConn;
    }
    
    /**
     * The proxy header is added only when the prefs name a proxy server with a positive port. The
     * credential is "user:password" Base64-encoded from platform-charset bytes; for example, user
     * "u" and password "p" give "dTpw".
     */
    public static URLConnection getConnection(String url, MWPreferences mwPrefs) throws IOException {
        URL u = new URL(url);
        URLConnection uConn = u.openConnection();
        if(mwPrefs.getProxyPort() > 0 && !MWUtils.isBlank(mwPrefs.getProxyServer())) {
            String encoded = new String(Base64.byteArrayToBase64(new String(mwPrefs.getProxyUser() + ":" + mwPrefs.getProxyPassword()).getBytes()));
            uConn.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
        }
        uConn.setDoOutput(true);
        uConn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
        return uConn;
    }

    /**
     * Returns null rather than an empty file when the response body had no bytes. If reading
     * throws, bytesCopied stays 0, so the temp file is deleted before the exception propagates.
     */
    public static File getSOAPResponse(URLConnection conn) throws IOException {
        File file = File.createTempFile("TmpDownload"+System.currentTimeMillis(),".tmp");
        InputStream in = null;
        OutputStream out = null;
        int bytesCopied = 0;
        try {
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            bytesCopied = BasicInOutUtil.move(in, out, DEFAULT_BUFFER_SIZE);
            out.flush();
        } finally {
            BasicInOutUtil.close(in);
            BasicInOutUtil.close(out);
            if (bytesCopied <= 0) {
                file.delete();
                file = null;
            }
		}
		return file;
	}
	
	/**
	 * println appends a line separator after the request. Closing the writer also closes the
	 * connection's output stream, which completes the request body.
	 */
	public static void sendSOAPReq(URLConnection conn, String request) throws IOException {
        PrintWriter out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
        out.println(request);
        out.flush();
        out.close();
    }
}
