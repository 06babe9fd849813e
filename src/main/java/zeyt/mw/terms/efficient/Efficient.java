/*
 * Runs one jni4net-hosted EfficientAgent that every Efficient instance shares, and logs what
 * arrives from it. The first successful init finds the install root, loads the .NET assembly once,
 * starts a ReaderThread that logs UDP datagrams sent to a local port, rewrites the agent's config
 * file with server, credential and interval values from HandPunchMW, and then starts the agent.
 * The static numRunningServices counts live instances under the Efficient.class lock. Later inits
 * only increment it, and stopRunning shuts down the agent and the reader only when the last
 * instance stops.
 */
package zeyt.mw.terms.efficient;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jni4net.Bridge;

import org.eclipse.jetty.util.StringUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import saashraccesscontrol.EfficientAgent;
import saashraccesscontrol.IEfficientAgent;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.util.XmlUtil;

public class Efficient implements Runnable,MWDevice {

	/////////////////////////////////////////////////////////////////
	//
	//  System Functions
	//
	/////////////////////////////////////////////////////////////////
	protected MWDeviceInfo cached_devInfo;
	/**
	 * Prefers the current device record from HandPunchMW, looked up by the cached id, so renames
	 * show up in log prefixes. It falls back to the copy captured in init when the lookup returns
	 * null.
	 */
	public MWDeviceInfo getDevInfo() {
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if (_devInfo == null)
			_devInfo = cached_devInfo;
		return _devInfo;
	}
	
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	protected String myTZ = "ZZZ";
	protected TimeZone tz;
	
	/**
	 * Returns false only for a bad time zone. A failure to start the agent is logged, but init
	 * still returns true and still starts this instance's thread.
	 */
	public boolean init(MWDeviceInfo _devInfo,
						HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		
		cached_devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;
		
		myTZ = _devInfo.getTimeZone();
		tz = TimeZone.getTimeZone(myTZ);
		// TimeZone.getTimeZone returns GMT for IDs it does not recognise, so a GMT result from a
		// name that does not start with "GMT" means the name was unknown. For example, "XYZ" is
		// rejected while "GMT+5" is accepted.
		if ( tz == null || ( "GMT".equals(tz.getID()) && !myTZ.startsWith("GMT") ) ) {
			error("","Invalid Time Zone: |" + myTZ + "|");
			return false;
		}
		
		// The shared agent, reader thread and counter are only touched while holding this class
		// lock, so concurrent inits and stops cannot both start or both stop the agent.
		synchronized(Efficient.class) {
			if ( numRunningServices == 0 ) {
				try {
					
					// get location of jni4net dlls
					URL u =getClass().getClassLoader().getResource("HandPunchMW.class");
					File f = new File(".");
					f = new File(u.getPath());
					f = new File(f.getAbsolutePath());
					// Two levels above the directory holding HandPunchMW.class. For example,
					// /app/classes/HandPunchMW.class gives the root /app, under which lib/ is
					// expected.
					File root = f.getParentFile().getParentFile();
					log("","Root: " + root.getAbsolutePath());
					
					// The bridge and assembly are loaded at most once per class loader and stay
					// loaded after the agent stops or fails, so a later restart skips this step.
					if ( ! bridgeWasINIT ) {
						Bridge.init();
					    
					    File dllFile = new File(root,"lib/SaaSHrAccessControl.j4n.dll");
					    Bridge.LoadAndRegisterAssemblyFrom(dllFile);
					    
					    bridgeWasINIT = true;
					}
				    
					// The reader is bound and running before the config is rewritten and the agent
					// started, and it is disconnected in the catch below if any later step throws.
					thread = new ReaderThread();
					thread.start();
					
					// update config file
					File configFile = new File(root,"lib/SaaSHrAccessControl.j4n.dll.config");
					// This must come before Start, because the agent is handed this file's path
					// and reads its settings from it.
					updateConfigFile(configFile);
					
					// Start agent
					agent = new EfficientAgent();
					agent.Start(configFile.getAbsolutePath());
					numRunningServices++;
				}
				catch (Throwable e) {
					// The counter is not incremented here, so the next init sees zero and tries
					// the whole startup again.
					error("", "Could Not Start Agent",e);
					if ( thread != null ) {
						thread.disconnect();
						thread = null;
					}
				}
			}
			else {
				// The agent is already running, so this instance only registers itself for the
				// shutdown count.
				numRunningServices++;
			}
		}
		
		// This per-instance thread only logs a start message. The UDP reading is done by the
		// shared ReaderThread.
		new Thread(this).start();
		return true;
	}

	// updates the dlls configuration file
	private void updateConfigFile(File configFile) throws Exception {
		// External entities and external DTD loading are turned off before the config file is
		// parsed.
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document d = documentBuilder.parse(configFile);
		
		// Only add elements directly under appSettings are examined. Keys not matched below keep
		// their existing values.
		Element appSettings = XmlUtil.getFirstChildElement(d.getDocumentElement(),"appSettings");
		Enumeration<Element> enumer = XmlUtil.getChildrenElements(appSettings,"add");
		
		while ( enumer.hasMoreElements() ) {
			Element add = enumer.nextElement();
			if ( "AccessWebservicesServer".equals(add.getAttribute("key")) ) {
				// Builds the server URL, the path segment, the company id and the installation id
				// joined by slashes, for example serverURL + "/ta/efficient/12/34".
				add.setAttribute("value", hpMW.getServerURL() + "/ta/efficient/"+hpMW.getPreferences().getCompId()+"/"+hpMW.getPreferences().getInstallationId());
				
			} else if ( "WebUser".equals(add.getAttribute("key")) ) {
				add.setAttribute("value", "effadmin");
					
			} else if ( "WebPassword".equals(add.getAttribute("key")) ) {
				add.setAttribute("value", hpMW.getPreferences().getSystemPassword());
				
			} else if ( "Interval".equals(add.getAttribute("key")) ) {
				add.setAttribute("value", hpMW.getPreferences().getSmallUpdateInterval()+"");
			
			} else if ( "PollingStation".equals(add.getAttribute("key")) ) {
				add.setAttribute("value", hpMW.getPreferences().getInstallationId()+"");
				
			}
		}
		
		// Overwrites the same config file in place. The stream is closed in finally even if
		// printing fails.
		FileOutputStream out = new FileOutputStream(configFile);
		try {
			XmlUtil.printXML(d, out);
		} finally {
			out.close();
		}
		
	}
	
	
	/////////////////////////////////////////////////////////////////
	//
	//  Logger Functions
	//
	/////////////////////////////////////////////////////////////////
	public void log(String extraId, String msg) {
		// A null or blank extraId adds nothing to the source name. Otherwise it is appended with a
		// dash, so device "Door1" with extraId "X" logs as "Efficient-Door1-X".
		if ( extraId == null )
			extraId = "";
		if ( ! MWUtils.isBlank(extraId))
			extraId = "-" +extraId;
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.log("Efficient-" + devInfo.getName() + extraId,msg);
	}
	public void error(String extraId, String msg) {
		if ( extraId == null )
			extraId = "";
		if ( ! MWUtils.isBlank(extraId))
			extraId = "-" +extraId;
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("Efficient-" + devInfo.getName() + extraId,msg);
	}
	public void error(String extraId, String msg, Throwable e) {
		if ( extraId == null )
			extraId = "";
		if ( ! MWUtils.isBlank(extraId))
			extraId = "-" +extraId;
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("Efficient-" + devInfo.getName() + extraId,msg,e);
	}
	
	
	/////////////////////////////////////////////////////////////////
	//
	//  Runnable / MWDevice Interface
	//
	/////////////////////////////////////////////////////////////////
	public void run() {
		log("","Starting Service");
	}
	
	/**
	 * These statics are shared by every instance and are guarded by the Efficient.class lock in
	 * init and stopRunning.
	 */
	private static boolean bridgeWasINIT = false;
	private static int numRunningServices = 0;
	private static IEfficientAgent agent;
	private static ReaderThread thread;
	
	/**
	 * Decrements the shared count. Only the instance that brings it from 1 to 0 stops the agent,
	 * drops it and disconnects the reader. If that step throws, the count stays at 1.
	 */
	public void stopRunning() {
		MWDeviceInfo devInfo = getDevInfo();
		synchronized(Efficient.class) {
			if ( numRunningServices > 0 ) {
				if ( numRunningServices == 1 ) {
					try {
						mwLog.log("Efficient-" + devInfo.getName(),"Attempting to Stop Agent");
						agent.Stop();
						// Blocks for 30 seconds after Stop while still holding the class lock, so
						// an init or stop on another instance waits until teardown finishes.
						Thread.sleep(30000);
						mwLog.log("Efficient-" + devInfo.getName(),"Stop Called");
						numRunningServices--;
						agent = null;
						mwLog.log("Efficient-" + devInfo.getName(),"Attempting to disconnect jni4netbridge");
						thread.disconnect();
						thread = null;
					}
					catch (Throwable e) {
						error("", "Could Not Stop Agent",e);
					}
				} else {
					numRunningServices--;
				}
			}
		}
	}
	/**
	 * Takes no messages and always returns null.
	 */
	public Object sendMessage(String messageType, String data) {
		return null;
	}

	// logs any messages received on the local UDP port
	protected class ReaderThread extends Thread {
		/**
		 * Local socket whose datagrams are copied to the log.
		 */
		protected DatagramSocket socketToDevice = null;
		
		public ReaderThread() {
			try {
				// Bound to the loopback address only. The 5 second timeout makes receive return
				// regularly so the loop can recheck bRunning.
				socketToDevice = new DatagramSocket(new InetSocketAddress("127.0.0.1", 7776));
				socketToDevice.setSoTimeout(5000);
				socketToDevice.setBroadcast(false);
			}
			catch (Exception e) {
				error("","",e);
			}
		}
		
		protected Object LOCK = new Object();
		public void run() {
			// Runs until disconnect clears bRunning or the thread is interrupted. A timeout is
			// ignored, and any other exception is logged and the loop continues.
			while (bRunning && !isInterrupted()) {
				try {
						byte data[] = new byte[4096];
						DatagramPacket packet = new DatagramPacket(data, data.length);
						socketToDevice.receive(packet);
						
						if ( packet.getLength() >= 0 ) {
							// Decodes only the bytes received, as UTF-8, and strips two fixed
							// prefixes from the text before logging it. Datagrams longer than 4096
							// bytes are cut to the buffer size.
							String s = new String(data, 0, packet.getLength(), "UTF8");
							s = StringUtil.replace(s, "INFO|Captor.Efficient.Network.Udp.UdpServer|SendUdpMessage||", "");
							s = StringUtil.replace(s, "INFO|Captor.Efficient.Network.Udp.UdpServer|Listen||", "");
							
							log("",s);
						}
				}
				catch (SocketTimeoutException e) {
				}
				catch (Exception e) {
					error("","",e);
				}
			}
		}
		
		protected boolean bRunning = true;
		/**
		 * Clearing the flag and closing the socket makes a blocked receive fail, so the run loop
		 * ends within one pass instead of waiting for the timeout.
		 */
		public void disconnect() {
			bRunning = false;
			if ( socketToDevice != null ) {
				try {
					socketToDevice.close();
				}
				catch (Exception e) {
				}
			}
		}
	}
}
