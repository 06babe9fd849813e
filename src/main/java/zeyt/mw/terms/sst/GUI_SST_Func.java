/*
 * Provides a modal dialog that finds sensor devices on the local network and sends them reboot,
 * employee-upload and network-settings commands through the shared HandPunchMW instance. Two
 * background threads share a single UDP socket: one broadcasts a probe every second, and the other
 * reads the replies. The reply reader fills a map keyed by MAC address and keeps the "found" combo
 * box in step with it. Before a command is sent, a button first checks the typed device IP with a
 * short TCP exchange. A log table records discoveries and validation errors. Closing the dialog by
 * any route goes through dispose(), which stops both threads and closes the socket.
 */
package zeyt.mw.terms.sst;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import zeyt.mw.HandPunchMW;
import zeyt.mw.IP;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class GUI_SST_Func extends JDialog {
	private static final long	serialVersionUID	= -1863564944745686628L;
	protected MWDeviceInfo		devInfo;
	protected HandPunchMW		hpMW				= null;

	
	/**
	 * mainPanel must exist before createMainPanel() adds to it, and nameTextBox is only filled
	 * after createMainPanel() has created it. The socket is built before either thread starts
	 * because both threads use ds from their first loop pass.
	 */
	public GUI_SST_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, "Specialty Sensor BR", true);
		devInfo = _devInfo;
		hpMW = _hpMW;

		
		
		mainPanel = new JPanel(null);
		mainPanel.setSize(400, 540);
		getContentPane().add(mainPanel);
		createMainPanel();
		addWindowListener(new CloseWindowListener());

		setSize(400, 540);
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);
		setResizable(false);
		
        try {
            ds = new DatagramSocket();
            ds.setSoTimeout(1000);
        } catch ( Exception e ) {
            hpMW.getLog().error("SST Setup","Could not start Datagram Socket", e);
        }
        
        ddListener = new DeviceDiscoveryListener();
        ddListener.setName("SSTDeviceDiscoveryListener");
        
        ddSender = new DeviceDiscoverySender();
        ddSender.setName("SSTDeviceDiscoverySender");
        
        ddListener.start();
        ddSender.start();
	}

	
    /**
     * Holds one discovery reply: the time it was last seen, the key taken from the reply payload,
     * and the sender's address.
     */
    class DevInfo {
        long    timeAdd;
        String  macAddr;
        String  ip;
    }
    /**
     * Keyed by the reply's MAC field, so a device that reappears with a new address replaces its
     * old entry. It is synchronized because the listener thread writes it.
     */
    protected Map<String,DevInfo> networkDevices          = Collections.synchronizedMap(new HashMap<String,DevInfo>());
    /**
     * Both thread loops check this flag. dispose() clears it before closing the socket, so errors
     * caused by the shutdown are not logged.
     */
    protected boolean                   bDeviceDiscoveryRunning = true;
    protected DatagramSocket            ds                      = null;
    protected DeviceDiscoverySender     ddSender                = null;
    protected DeviceDiscoveryListener   ddListener              = null;
    
    protected JPanel            mainPanel;
    protected JTextField		nameTextBox;
    protected JTextField		ipTextBox;
    protected JCheckBox			useDHCPChk;
    protected JTextField		newIPTextBox;
    protected JTextField		subnetMaskTextBox;
    protected JTextField		defaultGatewayTextBox;
    protected JTextField		portTextBox;
    protected JComboBox 		serversIPs;
    protected JComboBox 		clientIPs;

    protected JTable logTable;
    protected JScrollPane logTableScrollPane;
    
    
    /**
     * Walks backwards so that removing an item does not shift indexes still to be visited. Every
     * matching entry is removed, not just the first.
     */
    protected void removeClientIP(String ip) {
    	int numItems = clientIPs.getItemCount();
    	for (int i = numItems-1; i >= 0; --i) {
    		String oldIp = (String) clientIPs.getItemAt(i);
			if (MWUtils.equals(oldIp, ip)) {
				clientIPs.removeItemAt(i);
				log("Device Removed: "+ip);
			}
    	}
    }
    /**
     * Adds the address only if the combo does not already hold it, so repeated replies from one
     * device log "Device Found" just once.
     */
    protected void addClientIP(String ip) {
    	int numItems = clientIPs.getItemCount();
    	for (int i = numItems-1; i >= 0; --i) {
    		String oldIp = (String) clientIPs.getItemAt(i);
			if (MWUtils.equals(oldIp, ip)) {
				return;
			}
    	}
    	log("Device Found: "+ip);
    	clientIPs.addItem(ip);
    }
    
    /**
     * Each pass waits up to 2 seconds for one reply and then sweeps out stale devices. Because a
     * receive timeout lands in the empty catch, the sweep still runs every ~2 s even when no
     * device answers.
     */
    protected class DeviceDiscoveryListener extends Thread {
    	public void run() {
	        while(bDeviceDiscoveryRunning&&!isInterrupted()) {
	            try {
	                byte[] buf = new byte[512];
	        		// Replaces the 1-second timeout set in the constructor. A timed-out receive
	        		// throws and is silently swallowed.
	        		ds.setSoTimeout(2000);
	                DatagramPacket packet = new DatagramPacket(buf,buf.length);
	                ds.receive(packet);
	                int packetLen = packet.getLength();
	                int packetOffset = packet.getOffset();
	                
	                // Only packets that start with this fixed 8-byte header are accepted. Byte 2
	                // is not compared here because it carries the payload length.
	                if (		buf[packetOffset  ] == 1
	                        &&	buf[packetOffset+1] == 1
	                        &&	buf[packetOffset+3] == 0
	                        &&(0xFF&buf[packetOffset+4]) == 220
	                        &&	buf[packetOffset+5] == 5
	                        &&	buf[packetOffset+6] == 0
	                        &&	buf[packetOffset+7] == 0) {
	                    // The length is read as a signed byte, so a value above 127 comes out
	                    // negative. The String constructor then throws, and the packet is dropped
	                    // by the catch.
	                    packetLen = buf[packetOffset+2];
	                    
	                    packetOffset += 8;
	                    String data = new String(buf, packetOffset, packetLen);
	                    // Element 1 of the split payload becomes the map key. A reply with fewer
	                    // fields throws here and is dropped.
	                    String[] data2 = MWUtils.splitString(data, "\r\n\0");
	                    
	                    // This local DevInfo shadows the dialog's devInfo field (the MWDeviceInfo)
	                    // only inside this block.
	                    DevInfo devInfo = new DevInfo();
	                    devInfo.timeAdd = System.currentTimeMillis();
	                    
	                    devInfo.ip = ((InetSocketAddress)packet.getSocketAddress()).getAddress().getHostAddress();
	                    devInfo.macAddr = data2[1];
	                    
	                    // put() returns any earlier entry for the same MAC. If that entry had a
	                    // different IP, the old address is removed from the combo before the new
	                    // one is added.
	                    DevInfo prevDevInfo = networkDevices.put(devInfo.macAddr, devInfo);
	                    if (prevDevInfo != null) {
	                    	if (!MWUtils.equals(prevDevInfo.ip, devInfo.ip)) {
	                    		removeClientIP(prevDevInfo.ip);
	                    	}
	                    }
	                    addClientIP(devInfo.ip);
	                }

	                sleep(50);
	            } catch ( Exception e ) {
	            }
	            
	            // Because each reply replaces the entry with a fresh timeAdd, only devices silent
	            // for more than 30000 ms are removed, from both the combo and the map.
	            Iterator<DevInfo> itr = networkDevices.values().iterator();
	            while(itr.hasNext()) {
	            	DevInfo di = itr.next();
	            	
	            	if (System.currentTimeMillis() - di.timeAdd > 30000) {
	            		removeClientIP(di.ip);
	            		itr.remove();
	            	}
	            }
	        }
    	}
    }
    
    /**
     * Sends the 8-byte probe to the limited broadcast address on port 2000 once per second.
     * Interrupting the thread from dispose() breaks the sleep. The catch skips logging once the
     * flag has been cleared.
     */
    protected class DeviceDiscoverySender extends Thread {
    	public void run() {
	        while(bDeviceDiscoveryRunning&&!isInterrupted()) {
	            try {
	                byte[] s = { 1,0,0,0,0,0,0,0 };
	                DatagramPacket dp = new DatagramPacket(s,0,s.length,InetAddress.getByName("255.255.255.255"),2000);
	                ds.send(dp);
	                
	                sleep(1000);
	            } catch ( Exception e ) {
	            	if (bDeviceDiscoveryRunning) {
	            		hpMW.getLog().error("SST Setup","Could not find Devices", e);
	            	}
	            }
	        }
    	}
    }
    /**
     * Uses absolute layout. curTop steps by 25 per row: name 16, found 41, IP 66, reboot 91,
     * upload 116, settings box 141. It then jumps by the box height plus 10 to 351 for the log
     * panel, whose height of 120 ends at 471 inside the 475-high frame.
     */
    protected void createMainPanel() {
		JPanel settingsBorderBox = new JPanel(null);
		settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Functionality", TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(5, 5, 5, 5)));
		settingsBorderBox.setSize(360, 475);
		settingsBorderBox.setLocation(10, 10);
		mainPanel.add(settingsBorderBox);

		int curTop = 16;
		int labelWidth = 95;

		JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth, 20);
		nameLabel.setLocation(10, curTop);
		settingsBorderBox.add(nameLabel);

		nameTextBox = new JTextField();
		nameTextBox.setSize(240, 20);
		nameTextBox.setLocation(labelWidth+10, curTop);
		settingsBorderBox.add(nameTextBox);

		//////////////////////////////////////
		// Found Device IP
		//////////////////////////////////////
		curTop += 25;

		JLabel foundLabel = new JLabel("SST IP (Found): ");
		foundLabel.setSize(labelWidth, 20);
		foundLabel.setLocation(10, curTop);
		settingsBorderBox.add(foundLabel);

		clientIPs = new JComboBox<String>();
		clientIPs.setSize(240, 20);
		clientIPs.setLocation(labelWidth+10, curTop);
		settingsBorderBox.add(clientIPs);
		// Acts as a picker. Choosing a non-empty address copies it into the IP field, then resets
		// the selection to the blank first item so the same address can be chosen again. The null
		// check matters because the blank item is added, and selected, before ipTextBox exists.
		clientIPs.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
		    	if (e.getStateChange() == ItemEvent.SELECTED && ipTextBox != null) {
		    		if (!MWUtils.equals((String)e.getItem(), "")) {
			    		ipTextBox.setText((String)e.getItem());
			    		clientIPs.setSelectedIndex(0);
		    		}
		    	}
			}
		});
		clientIPs.addItem("");

		//////////////////////////////////////
		// Device IP
		//////////////////////////////////////
		curTop += 25;

		JLabel ipLabel = new JLabel("SST IP: ");
		ipLabel.setSize(labelWidth, 20);
		ipLabel.setLocation(10, curTop);
		settingsBorderBox.add(ipLabel);

		ipTextBox = new JTextField();
		ipTextBox.setSize(240, 20);
		ipTextBox.setLocation(labelWidth+10, curTop);
		settingsBorderBox.add(ipTextBox);

		//////////////////////////////////////
		// Reboot button
		//////////////////////////////////////
		int buttonWidth = 260;
		curTop += 25;

		JButton jButtonReboot = new JButton("Reboot");
        // Centres the button in the 360-wide box: (360 - 260) / 2 = 50.
        jButtonReboot.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
        settingsBorderBox.add(jButtonReboot);
        // validateReboot() only checks that the device IP parses and answers the TCP probe. Only
        // after that is the command passed to hpMW and the dialog closed.
        jButtonReboot.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent evt) {
		        if (validateReboot()) {
		        	hpMW.sendMessage(devInfo, "REBOOT", ipTextBox.getText());
		        	dispose();
		        }
	      	}
	    });

		//////////////////////////////////////
		// Upload Employees button
		//////////////////////////////////////
		curTop += 25;

		JButton jButtonSyncEmpsOnNextUpdate = new JButton("Upload Employees");
		jButtonSyncEmpsOnNextUpdate.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
        settingsBorderBox.add(jButtonSyncEmpsOnNextUpdate);
        // Goes through the same reachability check as Reboot and differs only in the command name
        // sent.
        jButtonSyncEmpsOnNextUpdate.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent evt) {
		        if (validateReboot()) {
		        	hpMW.sendMessage(devInfo, "UPLOAD_EMPS", ipTextBox.getText());
		        	dispose();
		        }
	      	}
	    });

		//////////////////////////////////////
		// New settings
		//////////////////////////////////////
		curTop += 25;

		JPanel newBorderBox = new JPanel(null);
		newBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "New Settings", TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(5, 5, 5, 5)));
		newBorderBox.setSize(340, 200);
		newBorderBox.setLocation(10, curTop);
		settingsBorderBox.add(newBorderBox);

		// Advances past the 200-high settings box plus a 10-pixel gap, so the log panel lands
		// below it.
		curTop += 210;
		int curNewSettingsTop = 16;
		int newSettingLabelWidth = 105;
		int newSettingTextWidth = 210;

		//////////////////////////////////////
		// Use DHCP
		//////////////////////////////////////
		JLabel dhcpLabel = new JLabel("Use DHCP: ");
		dhcpLabel.setSize(newSettingLabelWidth, 20);
		dhcpLabel.setLocation(10, curNewSettingsTop);
		newBorderBox.add(dhcpLabel);

		useDHCPChk = new JCheckBox();
		useDHCPChk.setSize(20, 20);
		useDHCPChk.setLocation(newSettingLabelWidth+10, curNewSettingsTop);
		newBorderBox.add(useDHCPChk);
		useDHCPChk.setSelected(false);

		// Any toggle first clears yellow validation marks. When DHCP is checked, the three address
		// fields are locked and take the read-only name field's background so they look disabled.
		// Unchecking makes them editable again on white.
		useDHCPChk.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				newIPTextBox.setBackground(Color.WHITE);
				subnetMaskTextBox.setBackground(Color.WHITE);
				defaultGatewayTextBox.setBackground(Color.WHITE);
		    	if (e.getStateChange() == ItemEvent.DESELECTED){
			    	newIPTextBox.setEditable(true);
					subnetMaskTextBox.setEditable(true);
			    	defaultGatewayTextBox.setEditable(true);
			    }else{
			    	newIPTextBox.setEditable(false);
					subnetMaskTextBox.setEditable(false);
			    	defaultGatewayTextBox.setEditable(false);
					newIPTextBox.setBackground(nameTextBox.getBackground());
					subnetMaskTextBox.setBackground(nameTextBox.getBackground());
			    	defaultGatewayTextBox.setBackground(nameTextBox.getBackground());
			    }
			}
		});
		

		//////////////////////////////////////
		// New Device IP
		//////////////////////////////////////
		curNewSettingsTop += 25;

		JLabel newIpLabel = new JLabel("Set IP: ");
		newIpLabel.setSize(newSettingLabelWidth, 20);
		newIpLabel.setLocation(10, curNewSettingsTop);
		newBorderBox.add(newIpLabel);

		newIPTextBox = new JTextField();
		newIPTextBox.setSize(newSettingTextWidth, 20);
		newIPTextBox.setLocation(newSettingLabelWidth+10, curNewSettingsTop);
		newBorderBox.add(newIPTextBox);

		//////////////////////////////////////
		// New Subnet
		//////////////////////////////////////
		curNewSettingsTop += 25;

		JLabel newSubNetLabel = new JLabel("Set Subnet Mask: ");
		newSubNetLabel.setSize(newSettingLabelWidth, 20);
		newSubNetLabel.setLocation(10, curNewSettingsTop);
		newBorderBox.add(newSubNetLabel);

		subnetMaskTextBox = new JTextField();
		subnetMaskTextBox.setSize(newSettingTextWidth, 20);
		subnetMaskTextBox.setLocation(newSettingLabelWidth+10, curNewSettingsTop);
		newBorderBox.add(subnetMaskTextBox);
		
		//////////////////////////////////////
		// New Default Gateway
		//////////////////////////////////////
		curNewSettingsTop += 25;

		JLabel newDefGatewayLabel = new JLabel("Set Def. Gateway: ");
		newDefGatewayLabel.setSize(newSettingLabelWidth, 20);
		newDefGatewayLabel.setLocation(10, curNewSettingsTop);
		newBorderBox.add(newDefGatewayLabel);

		defaultGatewayTextBox = new JTextField();
		defaultGatewayTextBox.setSize(newSettingTextWidth, 20);
		defaultGatewayTextBox.setLocation(newSettingLabelWidth+10, curNewSettingsTop);
		newBorderBox.add(defaultGatewayTextBox);

		//////////////////////////////////////
		// New Port
		//////////////////////////////////////
		curNewSettingsTop += 25;

		JLabel nportLabel = new JLabel("My Port: ");
		nportLabel.setSize(newSettingLabelWidth, 20);
		nportLabel.setLocation(10, curNewSettingsTop);
		newBorderBox.add(nportLabel);

		portTextBox = new JTextField();
		portTextBox.setSize(50, 20);
		portTextBox.setLocation(newSettingLabelWidth+10, curNewSettingsTop);
		newBorderBox.add(portTextBox);

		// Pre-fills the port from the device's stored SS_PORT value, falling back to 2323.
		portTextBox.setText(devInfo.getValue("SS_PORT", 2323)+"");

		//////////////////////////////////////
		// Server IP
		//////////////////////////////////////
		curNewSettingsTop += 25;

		JLabel serverLabel = new JLabel("MW Server IP: ");
		serverLabel.setSize(newSettingLabelWidth, 20);
		serverLabel.setLocation(10, curNewSettingsTop);
		newBorderBox.add(serverLabel);

		// Starts with a blank entry, then lists this machine's addresses except the loopback
		// 127.0.0.1.
		serversIPs = new JComboBox<Object>();
		serversIPs.setSize(newSettingTextWidth, 20);
		serversIPs.setLocation(newSettingLabelWidth+10, curNewSettingsTop);
		newBorderBox.add(serversIPs);
		serversIPs.addItem("");

		List<String> networkIPs = MWUtils.getNetworkIPs();
		for (int i=0; i<networkIPs.size(); i++){
			String ip = networkIPs.get(i);
			if (!"127.0.0.1".equals(ip)){
				serversIPs.addItem(networkIPs.get(i));
			}
		}

		//////////////////////////////////////
		// Update Settings Button
		//////////////////////////////////////
		curNewSettingsTop += 25;

		JButton jButtonUpdateSettings = new JButton("Update Settings");
        // Centred in the 340-wide inner box: (340 - 260) / 2 = 40. Rows inside the box run 16, 41,
        // 66, 91, 116, 141, so this button sits at 166.
        jButtonUpdateSettings.setBounds((340-buttonWidth)/2, curNewSettingsTop, buttonWidth, 20);
        newBorderBox.add(jButtonUpdateSettings);
        jButtonUpdateSettings.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent evt) {
		        if (validateUpdateSettings()) {
		        	// Builds a pipe-separated record with a trailing pipe. For example, DHCP off,
		        	// port 2323 and the blank server choice give "ip|0|newIp|mask|gw|2323||". The
		        	// fields are sent even when DHCP is on, in which case they are not validated.
		        	String data = ipTextBox.getText();
		        	data += "|" + (useDHCPChk.isSelected()?"1":"0");
		        	data += "|" + newIPTextBox.getText();
		        	data += "|" + subnetMaskTextBox.getText();
		        	data += "|" + defaultGatewayTextBox.getText();
		        	data += "|" + portTextBox.getText();
		        	data += "|" + serversIPs.getSelectedItem();
		        	data += "|";
		        	hpMW.sendMessage(devInfo, "UPDATE_SETTINGS", data);
		        	dispose();
		        }
	      	}
	    });

		////////////////////////////////////////////////////
		//	Create JTable
		////////////////////////////////////////////////////
		JPanel logBorderBox = createLogPannel();
		logBorderBox.setSize(340, 120);
		logBorderBox.setLocation(10, curTop);
		settingsBorderBox.add(logBorderBox);
	}
	
	/**
	 * The table model reads the shared log list directly, so log() only has to repaint for new
	 * rows to appear.
	 */
	protected JPanel createLogPannel() {
		JPanel logBorderBox = new JPanel(null);
		logBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Log", TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(0, 0, 0, 0)));

		TableModel dataModel = new AbstractTableModel() {
			private static final long serialVersionUID = 6012721078922494645L;

			String[] colName = { "Time", "Msg" };

			@Override
			public int getColumnCount() {
				return colName.length;
			}

			@Override
			public int getRowCount() {
				return log.size();
			}

			// Any bad row or column index returns an empty string instead of throwing, for example
			// when the list has shrunk since the row count was taken.
			@Override
			public Object getValueAt(int row, int col) {
				try {
					String[] s = log.get(row);
					return s[col];
				} catch (Exception e) {}
				return "";
			}

			@Override
			public String getColumnName(int column) {
				return colName[column];
			}

			@SuppressWarnings("unchecked")
			@Override
			public Class<?	extends	String>	getColumnClass(int	c)	{
				return "".getClass();
			}

			public boolean isCellEditable(int row, int col) {
				return false;
			}

			public void setValueAt(Object aValue, int row, int column) {
			}
		};

		logTable = new JTable(dataModel);
		logTable.setRowHeight(20);
		// Put the table in a scroll pane.
		logTableScrollPane = new JScrollPane(logTable);
		logTableScrollPane.getVerticalScrollBar().setUnitIncrement(10);

		logBorderBox.add(logTableScrollPane);
		logTableScrollPane.setLocation(5, 15);
		logTableScrollPane.setSize(320, 100);

		// Auto-resize is off, so the fixed widths 75 + 225 = 300 hold inside the 320-wide scroll
		// pane.
		logTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		logTable.getColumnModel().getColumn(0).setPreferredWidth(75);
		logTable.getColumnModel().getColumn(1).setPreferredWidth(225);
		
		return logBorderBox;
	}
	
	/**
	 * Each entry is a {time, message} pair matching the table's two columns.
	 */
	protected LinkedList<String[]> log = new LinkedList<String[]>();
	
	/**
	 * A target far below any real row, so scrollRectToVisible moves the view to the newest entry.
	 */
	protected Rectangle MAX_REC = new Rectangle(1,100000,1,1);
	protected SimpleDateFormat logDateFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * May be called from the discovery thread as well as the UI, hence the lock around changes to
	 * the list. The size limit is checked before adding: at 2001 entries the oldest 100 are
	 * dropped, giving 1901, then 1902 after the add, so the list never exceeds 2001.
	 */
	protected void log(String msg) {
		String eventTime = logDateFormat.format(new Date());
		synchronized (log) {
			String[] s = { eventTime, msg };
			if (log.size() > 2000) {
				for (int i = 0; i < 100; i++) {
					log.removeFirst();
				}
			}
			log.add(s);
		}
		// logTable is null during createMainPanel() before the log panel is built. Entries are
		// still stored and appear once the table exists.
		if (logTable != null) {
			logTable.invalidate();
			logTable.repaint();
			
			logTable.scrollRectToVisible(MAX_REC);
		}
	}

	/////////////////////////////////////////////////////
	//	Window Listener Class
	/////////////////////////////////////////////////////

	protected class CloseListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			GUI_SST_Func.this.dispose();
		}
	}

	protected class CloseWindowListener extends WindowAdapter {
		public void windowClosing(WindowEvent evt) {
			GUI_SST_Func.this.dispose();
		}
	}
	
	/**
	 * The flag is cleared first so the threads exit their loops. Interrupting wakes any sleep, and
	 * closing the socket makes a blocked receive throw. Each step is wrapped on its own, so a null
	 * socket from a failed constructor does not stop the others.
	 */
	public void dispose() {
		bDeviceDiscoveryRunning = false;
		
        try{ ddSender.interrupt(); }catch(Exception e){}
        try{ ddListener.interrupt(); }catch(Exception e){}
        try{ ds.close(); }catch(Exception e){}
        
		super.dispose();
	}

	
	/////////////////////////////////////////////////////
	//	Non-Window Listener functions
	/////////////////////////////////////////////////////
	protected String getSSTInfo(String IP){
		Socket sstSocket = null;
		OutputStream sstOut = null;
		InputStream sstIn = null;
		try {
			sstSocket = new Socket(IP, 23);
			sstSocket.setSoTimeout(1000);

			sstOut = sstSocket.getOutputStream();
			sstIn = sstSocket.getInputStream();

			sstOut.write("PN".getBytes());
			sstOut.write((char) 0x0D);
			sstOut.write((char) 0x0A);

			// read until the stream ends or the controller sends "resp.timeout:"
			byte[] buf = new byte[2048];
			int numRead = -1;
			String fullLine = "";
			while ((numRead = sstIn.read(buf)) != -1) {
				fullLine += new String(buf, 0, numRead);
				if (fullLine.indexOf("resp.timeout:") != -1) {
					break;
				}
			}			
			
			return fullLine;
		} catch(Exception e) {
			hpMW.getLog().error("SST-Func", "", e);
		} finally {
			// Each close is in its own try, so streams or a socket left null by an early failure
			// are skipped. The finally block also runs after the successful return.
			try {
				sstOut.close();
			} catch(Exception ie) {}
			try {
				sstIn.close();
			} catch(Exception ie) {}
			try {
				sstSocket.close();
			} catch(Exception ie) {}
		}

		return null;
	}

	/**
	 * Two checks in order. The text must parse as an IP before the slower network probe is tried,
	 * and a failure at either step marks the field yellow and logs why.
	 */
	protected boolean validateClockIP(){
		if(IP.parseIP(ipTextBox.getText()) == null) {
			log("Invalid IP: "+ipTextBox.getText());
			ipTextBox.setBackground(Color.YELLOW);
			return false;
		}
		if (getSSTInfo(ipTextBox.getText()) == null) {
			log("Error Connecting To: "+ipTextBox.getText());
			ipTextBox.setBackground(Color.YELLOW);
			return false;
		}
		ipTextBox.setBackground(Color.WHITE);
		return true;
	}
	protected boolean validateReboot(){
		return validateClockIP();
	}

	/**
	 * Runs every check without stopping at the first failure, so one click logs and highlights all
	 * bad fields together. Each field is reset to white before its own check. With DHCP selected,
	 * only the device IP is checked.
	 */
	protected boolean validateUpdateSettings(){
		boolean bOK = validateClockIP();
		if (!useDHCPChk.isSelected()){
			newIPTextBox.setBackground(Color.WHITE);
			if(IP.parseIP(newIPTextBox.getText()) == null) {
				log("Invalid New IP: "+newIPTextBox.getText());
				newIPTextBox.setBackground(Color.YELLOW);
				bOK = false;
			}
			subnetMaskTextBox.setBackground(Color.WHITE);
			if(IP.parseIP(subnetMaskTextBox.getText()) == null) {
				log("Invalid Subnet Mask: "+subnetMaskTextBox.getText());
				subnetMaskTextBox.setBackground(Color.YELLOW);
				bOK = false;
			}

			defaultGatewayTextBox.setBackground(Color.WHITE);
			if(IP.parseIP(defaultGatewayTextBox.getText()) == null) {
				log("Invalid Default Gateway: "+defaultGatewayTextBox.getText());
				defaultGatewayTextBox.setBackground(Color.YELLOW);
				bOK = false;
			}
		}
		return bOK;
	}
}
