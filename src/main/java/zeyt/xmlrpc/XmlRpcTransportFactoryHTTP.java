/*
 * Gives the Apache XML-RPC client a transport that sends each request over a plain
 * HttpURLConnection. getTransport creates a new inner transport per call, all sharing the same
 * client. sendRequest opens a fresh connection to the configured server URL, then lets the base
 * class drive the exchange. The overridden hooks for headers, request body, response stream, gzip
 * check and close all act on that one connection field. init takes no settings.
 */
package zeyt.xmlrpc;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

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

public class XmlRpcTransportFactoryHTTP implements XmlRpcTransportFactory{
	XmlRpcClient cl;	
	
	public XmlRpcTransportFactoryHTTP(XmlRpcClient _cl) {
	    cl = _cl;
	}

	/**
	 * The parameter map is ignored. Nothing needs configuring for plain HTTP.
	 */
	public void init(Map<String, String> _params) throws Exception {
	}
	
	@Override
	public XmlRpcTransport getTransport() {
		return new MyXmlRpcTransport(cl);
	}

    class MyXmlRpcTransport extends XmlRpcHttpTransport {
        private static final String userAgent = "Apache XML RPC 3.0 (HTTP Transport)";
        private HttpURLConnection httpUrlCon;

        public MyXmlRpcTransport(XmlRpcClient pClient) {
            super(pClient, userAgent);
        }

        /**
         * Only http URLs are accepted, compared without regard to case. Anything else, including
         * https, throws, and sendRequest wraps the exception in an XmlRpcException.
         */
        protected void initURLConnection(URL pURL) throws Exception {
            if (!pURL.getProtocol().equalsIgnoreCase("HTTP")) {
                throw new IllegalArgumentException("Invalid protocol, HTTP required");
            }

            URLConnection _conn = pURL.openConnection();
            if (_conn instanceof HttpURLConnection) {
            	httpUrlCon = (HttpURLConnection) _conn;
                httpUrlCon.setUseCaches(false);
                httpUrlCon.setDoInput(true);
                // Output is enabled because the request body is written to the connection.
                httpUrlCon.setDoOutput(true);
            }
            else {
                throw new IllegalArgumentException("Invalid connction impl " + _conn.getClass() + " " + _conn);
            }
        }

        /**
         * The connection must exist before super.sendRequest, because the base class then calls
         * the hooks below, which all dereference httpUrlCon. Each request replaces the field with
         * a new connection.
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
        	httpUrlCon.setRequestProperty(pHeader, pValue);
        }

        protected void close() throws XmlRpcClientException {
        	httpUrlCon.disconnect();
        }

        /**
         * Reads the header of the response, so it only has meaning once the response has arrived.
         */
        protected boolean isResponseGzipCompressed(XmlRpcStreamRequestConfig pConfig){
        	return HttpUtil.isUsingGzipEncoding(httpUrlCon.getHeaderField("Content-Encoding"));
        }

        protected InputStream getInputStream() throws XmlRpcException {
            try {
				return httpUrlCon.getInputStream();
			} catch (IOException e) {
            	throw new XmlRpcException("Failed to create input stream: " + e.getMessage(), e);
			}
        }

        protected void writeRequest(XmlRpcStreamTransport.ReqWriter pWriter) throws IOException, XmlRpcException, SAXException {
            // The library's writer serializes the XML-RPC call into the request body.
            pWriter.write(httpUrlCon.getOutputStream());
        }
    }
}
