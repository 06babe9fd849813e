// Stand-in for the .NET access-control agent reached through jni4net (a host program that is not
// rebuilt here). It reads the server URL and interval from the config file it is started with and
// reports start and stop as UDP log lines to 127.0.0.1:7776, where the middleware's reader logs
// them, as the real agent does.
package saashraccesscontrol;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EfficientAgent implements IEfficientAgent {
	public static final int LOG_PORT = 7776;

	public void Start(String configPath) {
		String server = "?", interval = "?";
		try {
			NodeList adds = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(configPath))
					.getElementsByTagName("add");
			for (int i = 0; i < adds.getLength(); i++) {
				Element e = (Element) adds.item(i);
				if ("AccessWebservicesServer".equals(e.getAttribute("key")))
					server = e.getAttribute("value");
				if ("Interval".equals(e.getAttribute("key")))
					interval = e.getAttribute("value");
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read agent config " + configPath, e);
		}
		send("Started: server " + server + ", interval " + interval);
	}

	public void Stop() {
		send("Stopped");
	}

	private static void send(String msg) {
		byte[] b = ("INFO|Captor.Efficient.Network.Udp.UdpServer|SendUdpMessage||" + msg)
				.getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), LOG_PORT));
		} catch (Exception e) {
		}
	}
}
