/*
 * Gives the Apache XML-RPC client a transport that sends each request over HTTPS, using an
 * SSLContext built from a JKS keystore. init must run before any request. It loads the keystore
 * named in its parameters, uses it for client keys, and uses it plus a built-in certificate for
 * trust. It then stores the SSLContext whose socket factory every new connection takes. Apart from
 * that, the inner transport works like the plain HTTP one: a fresh connection per request, and all
 * hooks act on that connection.
 */
package zeyt.xmlrpc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcHttpClientConfig;
import org.apache.xmlrpc.client.XmlRpcHttpTransport;
import org.apache.xmlrpc.client.XmlRpcStreamTransport;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.apache.xmlrpc.client.XmlRpcTransportFactory;
import org.apache.xmlrpc.common.XmlRpcStreamRequestConfig;
import org.apache.xmlrpc.util.HttpUtil;
import org.xml.sax.SAXException;

public class XmlRpcTransportFactoryHTTPS implements XmlRpcTransportFactory {
	XmlRpcClient cl;
	/**
	 * Null until init succeeds. initURLConnection dereferences it, so a request sent before init
	 * fails, and sendRequest reports that as "Failed to create URLConnection".
	 */
	SSLContext sslContext;
	
	public XmlRpcTransportFactoryHTTPS(XmlRpcClient _cl) {
	    cl = _cl;
	}

	/**
	 * Expects the keys "keystore.file" and "keystore.password". A missing file key gives a null
	 * path, and new File(null) throws NullPointerException.
	 */
	public void init(Map<String, String> _params) throws Exception {
		initSSL(_params);
	}
	
	@Override
	public XmlRpcTransport getTransport() {
		return new MyXmlRpcTransport(cl);
	}

    class MyXmlRpcTransport extends XmlRpcHttpTransport {
        private static final String userAgent = "Apache XML RPC 3.0 (HTTPS Transport)";
        private HttpsURLConnection httpsUrlCon;

        public MyXmlRpcTransport(XmlRpcClient pClient) {
            super(pClient, userAgent);
        }

        /**
         * Only https URLs are accepted. Each connection gets the socket factory of the shared
         * sslContext, so all connections present the same client keys and trust the same roots.
         */
        protected void initURLConnection(URL pURL) throws Exception {
            if (!pURL.getProtocol().equalsIgnoreCase("HTTPS")) {
                throw new IllegalArgumentException("Invalid protocol, HTTPS required");
            }

            URLConnection _conn = pURL.openConnection();
            if (_conn instanceof HttpsURLConnection) {
            	httpsUrlCon = (HttpsURLConnection) _conn;
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                httpsUrlCon.setSSLSocketFactory(sslSocketFactory);
                // Replaces the connection's default host name check with the inner verifier class.
                httpsUrlCon.setHostnameVerifier(new javax_net_ssl_HostnameVerifier_My());
                httpsUrlCon.setUseCaches(false);
                httpsUrlCon.setDoInput(true);
                httpsUrlCon.setDoOutput(true);
            }
            else {
                throw new IllegalArgumentException("Invalid connction impl " + _conn.getClass() + " " + _conn);
            }
        }

        /**
         * The connection has to be built first, because the base class calls the hooks below,
         * which all dereference httpsUrlCon.
         */
        public Object sendRequest(XmlRpcRequest pRequest) throws XmlRpcException {
            XmlRpcHttpClientConfig config = (XmlRpcHttpClientConfig) pRequest.getConfig();
            try {
                initURLConnection(config.getServerURL());
            }
            catch (Exception e) {
            	throw new XmlRpcException("Failed to create URLConnection: " + e.getMessage(), e);
            }

            return super.sendRequest(pRequest);
        }

        /**
         * Headers must be set before writeRequest opens the output stream.
         */
        protected void setRequestHeader(String pHeader, String pValue) {
        	httpsUrlCon.setRequestProperty(pHeader, pValue);
        }

        protected void close() throws XmlRpcClientException {
        	httpsUrlCon.disconnect();
        }

        protected boolean isResponseGzipCompressed(XmlRpcStreamRequestConfig pConfig){
        	// Reads the header of the response, so it only has meaning once the response has
        	// arrived.
        	return HttpUtil.isUsingGzipEncoding(httpsUrlCon.getHeaderField("Content-Encoding"));
        }

        protected InputStream getInputStream() throws XmlRpcException {
            try {
				return httpsUrlCon.getInputStream();
			} catch (IOException e) {
            	throw new XmlRpcException("Failed to create input stream: " + e.getMessage(), e);
			}
        }

        protected void writeRequest(XmlRpcStreamTransport.ReqWriter pWriter) throws IOException, XmlRpcException, SAXException {
            pWriter.write(httpsUrlCon.getOutputStream());
        }
    }

    /**
     * The same password opens the store and unlocks its private keys. Any key entry must therefore
     * share the store password, or KeyManagerFactory.init fails.
     */
    void initSSL(Map<String, String> params) throws Exception{
        String sQBCertificatesFileName = params.get("keystore.file");
        String sQBCertificatesFilePassword = params.get("keystore.password");

        // The file must be in Java KeyStore format.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        File f = new File(sQBCertificatesFileName);
        FileInputStream fis = new FileInputStream(f);
        try {
            keyStore.load(fis, sQBCertificatesFilePassword.toCharArray());
        } finally {
            // The stream is closed even when load fails, for example on a wrong password or a bad
            // format.
            fis.close();
        }

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
        keyManagerFactory.init(keyStore, sQBCertificatesFilePassword.toCharArray());

        final KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
        // getTrustManagers adds a certificate entry to this in-memory keyStore. Nothing writes the
        // store back, so the file on disk is unchanged.
        final TrustManager[] trustManagers = getTrustManagers(keyStore);
        final SecureRandom secureRandom = new SecureRandom();

        SSLContext _sslContext = SSLContext.getInstance("SSL");

        _sslContext.init(keyManagers, trustManagers, secureRandom);
        // The field is assigned only after init has succeeded, so a failure leaves the previous
        // context, or null, in place.
        sslContext = _sslContext;
    }
    
    /**
     * Base64 text that getTrustManagers decodes and parses as an X.509 certificate.
     */
    static final String iSystemCert = "MIIFaDCCA0OgAwIBAgIJAJe/7esZrhbNMA0GCSqGSIb3DQEBBAUAMCMxCzAJBgNVBAYTAlVTMRQwEgYDVQQKEwtJU3lzdGVtc0xMQzAeFw0wNTA1MjkxODMwNDdaFw0zNTA1MjIxODMwNDdaMCMxCzAJBgNVBAYTAlVTMRQwEgYDVQQKEwtJU3lzdGVtc0xMQzCCAi4wDQYJKoZIhvcNAQEBBQADggIbADCCAhYCggINDU7d4C7LlTk8uzhzb4iBfXGDDKc37xDIeA4nkIvnXKpibaHoXCrUipebV7/ZWL283Q8GZKLBux89Ay2hwBSH2lA0fAdjiD0wybPllFsrACLhVifqjMDv/pINuRN1r1co8osBjsNM9Rf4J2m4jWazrHu8sxp1jpQ6rQ0u3kJ2rB7MScJjaK8yqAz4Vplvsj5SF4uZUMNJ0rM0zQWByV+teuClbsCAvvvkszoQ6z4FmRDVZgQWF5zEakUUjbLAp8APLp+fycKHvWFHUAqmH/1r9TnuSlucJ6sU8tcVL5ddZH8x4DV7mT7RBqyRQRcZb178y2i/colHUJjiX+2vRvDjHbHDpLvEEa2GkOSRoK/kkHJKgD1zYuL+TskiKYUvu2Hepw9hdQnjIta0AI8NfCBmoqAeof2LR6P6U/fGJ0NTMwfIMkfTLQx4zMhXg20gDrnEJfWvOG2ZhFaQxVIfOSDJO3sfz23liuSLtCvcBqXYKKba06B7vcVu6VcfN37mSntl2Ljle2KwJFzT9dEP3aXM8FwqYWurEe5229oiHnuLChEQD+KJnU1l+1f4z162iQd95zZ1XhxBiIB+q4D4paAOHI8o1+ezeY6d11A+yCLGdMeSpOqvvzbLVEpzyw51hWpwauEm17mf5kjn0k0/SGTjqqqS+/SXtRDjqoPUMRBw/PGmnOOoStgQHz8MKrdnAgMBAAGjgYUwgYIwHQYDVR0OBBYEFGljugIA8VbcFdqk5iJT0SeOfbVHMFMGA1UdIwRMMEqAFGljugIA8VbcFdqk5iJT0SeOfbVHoSekJTAjMQswCQYDVQQGEwJVUzEUMBIGA1UEChMLSVN5c3RlbXNMTEOCCQCXv+3rGa4WzTAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBAUAA4ICDgALFDWbMxbaf6kTiEuA20dlSTgO8XvooUtnHiltd4NYxdX5o1pfBG9/UMaUYHMcZ37qKvTpD4Fo1ddl/HK/0j5nbCnWYRNqiG5RL8MrBSSmrNCzqZbgrCDmTYh4xQVlIkae8kAfgSLkLHdheG5aKoMJN+Hyu7VAdICpjqfXo4Ls8T0vHkq05aYiryYmcP9HA0mwdFP6HjmDB8Yt83OanF6X+wrN6s1bEYIGc4k9vzr9Ty7CankX4EpPsFjCZFbhVc7GCwgcYkUY1rpHBqpHcXWqAdtlUQt3UBuZgPTYZ8qRYfLCFGDEMCGh+6JY7WSoMWG2+X8CVPqoAVpxNG2YLNyfA6bjfGA4SnPqJ6SLGyMtmVMYnfNzVrHZ1x+sKfvHAU2MMJ+n0CiquXfiPrjU36b3pBSxDysfHD3k+2dJK+5AEKL0UKr115N5OQe0hRcfeU9zx6n4AAVRQA0aHqgeoyWT55Sx5S4rMkJr1XCCGPOwELXr0ZaNGCYkJtLnXbYS33Aq+R66l3QjWkmI5Jjday3J8WGIaUgC0p6svhXT8zANEQtyo78pF4xU6PtKIN9IeH9j3obYE5mW7ZBhiV+2OsmA6OrueI/xvZKkmjcYyKe08v8VGtn+mu7jkqpicfKGH/h/stnR2tY6wosRiWbPN8ALOF0E7qYKGMHehjZ+Hwb0ZjD9yeBXxgFi6C7q4i4=";
    
    /** The server must chain to a certificate of the keystore or to iSystemCert. */
    TrustManager[] getTrustManagers(KeyStore keyStore) throws Exception {
        // The certificate is decoded and parsed on every call, and it is added under the alias
        // "iSystemCert".
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(iSystemCert)));
        keyStore.setCertificateEntry("iSystemCert", cert);
        // The factory is built from the whole modified store, so the added certificate joins the
        // store's own trusted entries.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        return trustManagerFactory.getTrustManagers();
    }

    /**
     * initURLConnection installs a new instance on every connection. Its verify ignores both of
     * its arguments.
     */
    class javax_net_ssl_HostnameVerifier_My implements HostnameVerifier{

        public javax_net_ssl_HostnameVerifier_My(){
        }

        public boolean verify(String urlHostname, SSLSession certHostname){
            return true; //no hostname verification
         }
}    

}
