/*
 * Builds and runs the main Swing window for the middleware, plus its system tray icons, and keeps
 * both in step with the running HandPunchMW instance. The constructor first tries to claim the
 * tray. It then lays out four fixed-position panels: connection settings, devices, disclaimer and
 * log. After that it starts a background thread that calls update() on the Swing thread every five
 * seconds. update() reads the connection status and device list from hpMW, swaps the OK and ERROR
 * tray icons and rebuilds the device rows. Settings flow from MWPreferences into the text fields
 * and back through saveSettings(). MWLogger pushes log lines into a shared list that the log table
 * reads directly.
 */
package zeyt.mw;

import com.jeans.trayicon.TrayIconCallback;
import com.jeans.trayicon.TrayIconPopup;
import com.jeans.trayicon.TrayIconPopupSimpleItem;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Main window, and the MWLogger listener whose log() callback feeds the log table.
 */
public class GUI extends JFrame implements MWLoggerListener
{
        private static final long serialVersionUID = 8128038727286044371L;
        /**
         * Core middleware object; the source of connection status and device data, and the target
         * of every button action.
         */
        protected HandPunchMW hpMW = null;
        protected MWLogger  mwLog = null;
        protected MWPreferences mwPrefs = null;
    /**
     * True only when initGUI() created both tray icons; setTooltip() and setErrorMode() do nothing
     * while it is false.
     */
    protected boolean bInitialized = false;
    
	/**
	 * Thread running GUIUpdater; it is started at the end of the constructor.
	 */
	protected Thread myThread;
	
	/**
	 * The title gets an instance suffix only when the id is non-zero, so instance 0 shows the bare
	 * version title.
	 */
	public GUI(HandPunchMW handPunchMW, MWLogger mwLogger, MWPreferences mwPreferences)
	{
		super("WebApps Middleware v"+ HandPunchMW.VERSION+ ((handPunchMW.getId()!=0) ? " Instance "+handPunchMW.getId() : ""));

		this.mwLog       = mwLogger;
		this.hpMW        = handPunchMW;
		this.mwPrefs     = mwPreferences;

		// Registers before any panel exists; log() checks logTable for null, so lines that arrive
		// early are kept in the list and shown once the table is built.
		this.mwLog.addLogListener(this);

		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

                // initGUI() exits the process when another instance answers, so reaching the next
                // line means this instance owns the tray or the tray could not load.
                bInitialized = initGUI();
                
                // Without a tray there is no way to reopen a hidden window, so the window is shown
                // at once and closing it ends the process.
                if (!bInitialized)
                {
                    setVisible(true);
                    addWindowListener(new ExitWindowListener_NoGUI());
                }
                else
                {
        		addWindowListener(new ExitWindowListener_WithGUI());
                        
        		// Each icon gets its own popup from makePopup(); this must follow initGUI(), which
        		// creates iconOK and iconERROR.
        		iconOK.setPopup(makePopup());
        		iconERROR.setPopup(makePopup());
                        
        		iconOK.addActionListener(new RestoreListener(false)); 
        		iconERROR.addActionListener(new RestoreListener(false));
                }
            
		// Absolute layout: every component below is placed with setLocation and setSize, and the
		// pixel values depend on each other.
		getContentPane().setLayout(null);
		
		setIconImage(loadImage("Icon_32_32_WhiteBG.gif"));
		
		// The 800 x 1950 panel is larger than the window so that the log area can grow when the
		// frame is resized.
		infoPannel = new JPanel(null);
		infoPannel.setSize(800, 1950);
		getContentPane().add(infoPannel);

		createServerPannel();
		createDevicesPannel();
		createDisclaimerPannel();
		createLogPannel();
		
		addSystemButtons();
		
		// Must run after createServerPannel(), because it writes into the text fields created
		// there.
		redisplaySettings();
		
		// Restores the height saved by doMyResize() on an earlier run; the width is always 800.
		setSize(800, mwPreferences.getMainWindowSize());

		validate();
		
		// Applies the 450 minimum and sizes the log area for the restored height before the window
		// can be shown.
		doMyResize();
		
		// Shows the window only when the service wrapper reports an interactive user and the
		// preferences say it was last left open.
		if ((WrapperManager.getInteractiveUser(false) != null) && (mwPreferences.isGUIVisible()))
		{
			centerDialog(this);
			
			setVisible(true);
			
			requestFocus();
		}
		
		// Started after all components exist, since update() touches them on its first pass.
		myThread = new Thread(new GUIUpdater(), "GUI");
		myThread.start();
		
		// Added last, so the constructor's own setSize calls are handled by the explicit
		// doMyResize() above.
		addComponentListener(new MyComponentListener());
	}
	
	/**
	 * Routes every frame resize to doMyResize(); move, show and hide events are ignored.
	 */
	public class MyComponentListener implements ComponentListener {
		public void componentResized(ComponentEvent e) {
			doMyResize();
		}
		public void componentMoved(ComponentEvent e) {}
		public void componentShown(ComponentEvent e) {}
		public void componentHidden(ComponentEvent e) {}
	}

	/**
	 * Keeps the width at 800 and the height at least 450, saves that height to preferences, and
	 * stretches the log area to fill the extra height.
	 */
	public void doMyResize() {
		int h = getHeight();
		
		if (h < 450) h = 450;
		
		mwPrefs.setMainWindowSize(h);
		
		setSize(800, h);
		
		// Both sizes move one for one with the window height. At h = 700 the log box becomes 120 +
		// 125 = 245 and the scroll pane 100 + 110 = 210.
		logBorderBox.setSize(770, 120+(h - 575));
		logTableScrollPane.setSize(755, 100+(h - 590));
		logTableScrollPane.revalidate();
	}
	
	/**
	 * Background loop that refreshes the window every five seconds until isRunning() is false or
	 * the thread is interrupted.
	 */
	class GUIUpdater implements Runnable {

		/**
		 * One Runnable is created once and reused for each invokeAndWait call.
		 */
		private final Runnable updateTask = new Runnable() {
	        public void run() {
	        	GUI.this.update();
	        }
	    };
	    
		public void run()
		{
			while (GUI.this.isRunning() && !Thread.interrupted())
			{
				try
				{
		            // Run the update on the Swing thread and wait for it to finish.
					
                    SwingUtilities.invokeAndWait(updateTask);
					
	                // The sleep comes after the update, so the first refresh happens right after
	                // the thread starts.
	                Thread.sleep(5*1000); //every 5 seconds
                }
				catch (InterruptedException e)
                {
					// An interrupt during the wait or the sleep ends the loop and the thread.
					break;
                }
				catch (InvocationTargetException e)
                {
					// An exception thrown inside update() is logged, and the loop carries on to
					// the next cycle.
					mwLog.error("GUI", "General Exception", e.getCause());
                }
			}
		}
		
	}
	
	/**
	 * Must run on the Swing thread, as GUIUpdater arranges. A null status means connected; any
	 * other string is the error text shown in red and in the tray tooltip.
	 */
	public void update()
	{
		final String s = hpMW.getWebAppsConnectionStatus();		
		
		if (s==null)
		{
			serverConnectionStatus.setText("OK");
			serverConnectionStatus.setForeground(Color.BLACK);
			
			// Adding devices is allowed only while connected; updateDevices() sets this again from
			// the same flag.
			addDevices.setEnabled(true);
			
			setErrorMode(false);			

			setTooltip(null);
				
			updateDevices(true);
		}
		else
		{
            serverConnectionStatus.setText(s);
            serverConnectionStatus.setForeground(Color.RED);

            addDevices.setEnabled(false);
            
            setErrorMode(true);
            setTooltip("Problem Connecting: "+s);
            
            // The device rows are still rebuilt while disconnected, but with every checkbox
            // disabled.
            updateDevices(false);
		}
	}

	/**
	 * Guards activeDevicesDisplayed and allDevicesDisplayed, the snapshot of what the device panel
	 * currently shows.
	 */
	protected Object LOCK = new Object();
	protected String  activeDevicesDisplayed = "";
	protected List<MWDeviceInfo> allDevicesDisplayed = new ArrayList<MWDeviceInfo>();

	/**
	 * Rebuilds the device panel: one row per device with a known terminal type, made up of an
	 * enable checkbox, a Settings button and, for enabled devices with a functions dialog class, a
	 * Functions button. bStarted decides whether the checkboxes and Add button can be used.
	 */
	protected void updateDevices(boolean bStarted)
	{
		final String activeDevs = hpMW.getActiveDevices();
		List<MWDeviceInfo> devInfos = hpMW.getDeviceInfos();
		
		// The first refresh that gets a non-null list removes the Loading label, because the panel
		// is cleared on reload.
		if (devInfos == null)
		{
			//Still loading information...
			addDevices.setEnabled(false);
                        
			return;
		}

		// The copy keeps sorting from reordering hpMW's own list.
		devInfos = new ArrayList<MWDeviceInfo>(devInfos);
		
   		Collections.sort(devInfos); //Sort - so the gui is the same order each time.

		devicesPannel.repaint(); //To make sure loading is gone...

		// Sets the Add button on every call, including calls from listeners that pass false.
		addDevices.setEnabled(bStarted);
		
		boolean bRepaint = false;
		
		loadingDeviceInfo.setVisible(false);
		
		synchronized (LOCK)
		{
			// The copy above is a new list object, so the reference comparison below always
			// differs and every call clears and rebuilds the panel.
			boolean bReload = false;
		
			//Need to reset?
			if (!MWUtils.equals(activeDevicesDisplayed, activeDevs) || allDevicesDisplayed != devInfos)
			{
				bReload = true; 
				bRepaint = true; 
				
				devicesPannel.removeAll(); //clear them all!
			}

			activeDevicesDisplayed = activeDevs;
			allDevicesDisplayed = devInfos;
			
                        // Counts only the rows actually drawn, so a device skipped for an unknown
                        // type leaves no gap. The third drawn row gets curPos 2, so y = 10 + 2*25
                        // = 60.
                        int curPos = -1;
                        
			for(int i = 0; bReload && (i<devInfos.size());i++)
			{
				final MWDeviceInfo devInfo = devInfos.get(i);

				// The terminal type supplies the package and type names used for the reflective
				// functions lookup.
				final TerminalType tt = hpMW.getTerminalTypes().getTerminalType(devInfo.getType());
				
				if (tt == null) continue;
				
				curPos++;
				
				boolean bHaveFuncs = false;

				try
				{
					// Looks for a class named from the terminal type's package and type name; if
					// it is found, the device has a Functions dialog. Any lookup failure simply
					// means there is none.
					Class<?> c = Class.forName("zeyt.mw.terms."+tt.getMWPackage()+".GUI_"+tt.getMWTypeName()+"_Func");
					if (c != null) bHaveFuncs = true;
				}
				catch (Exception e)
				{
					//We don't have any functions
				}
				
				final JCheckBox jChk = new JCheckBox(devInfo.getName()); 
				// The columns are: Settings at x = 5, Functions at x = 95, checkbox at x = 210.
				jChk.setLocation(210,10+(curPos*25));
				jChk.setSize(190, 20);              //Make them all 25px apart!

				jChk.setSelected(hpMW.isDeviceEnabled(devInfo));
				jChk.setEnabled(bStarted);
				// When the box is toggled, the panel is rebuilt with its controls disabled before
				// the change is passed to hpMW. The next timer tick's update() re-enables them if
				// the server is connected.
				jChk.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						updateDevices(false); //force reload...
						
						if (e.getStateChange() == ItemEvent.DESELECTED)
						{
							hpMW.deviceDisabled(devInfo);
						}
						else
						{
							hpMW.deviceEnabled(devInfo);
						}
					}
				});

				final JButton jButton = new JButton("Settings");
				jButton.setLocation(5,10+(curPos*25));
				jButton.setSize(90,20);              //Make them all 25px apart!
				jButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						// The final boolean argument is false for an existing device; the Add New
						// Device button passes true.
						GUIDeviceSettings box = new GUIDeviceSettings(GUI.this, hpMW, devInfo, false); 
						GUI.centerDialog(box);
						box.setVisible(true);
						
						// Only a dialog that reports changes triggers a rebuild and a device
						// update.
						if (box.isChangesMade())
						{
							updateDevices(false); //force reload...
							
							hpMW.updateDeviceInfo(devInfo);
						}
					}
				});
				
				devicesPannel.add(jChk);
				devicesPannel.add(jButton);
				
				// A Functions button appears only for enabled devices whose functions class was
				// found above.
				if (hpMW.isDeviceEnabled(devInfo) && bHaveFuncs)
				{
					final JButton jButtonFunc = new JButton("Functions");
					jButtonFunc.setLocation(95,10+(curPos*25));
					jButtonFunc.setSize(90,20);              //Make them all 25px apart!
				
					devicesPannel.add(jButtonFunc);

					jButtonFunc.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							JDialog box = null;
							
							try
							{
								// The class is looked up again at click time. It must have a
								// public constructor taking (Frame, HandPunchMW, MWDeviceInfo) and
								// must extend JDialog.
								Class<?> c = Class.forName("zeyt.mw.terms."+tt.getMWPackage()+".GUI_"+tt.getMWTypeName()+"_Func");
								
								if (c != null)
								{
									@SuppressWarnings("rawtypes")
									Constructor con = c.getConstructor(new Class[] {Frame.class, HandPunchMW.class, MWDeviceInfo.class});
									
									// Any reflection failure, such as a missing constructor or a
									// failed cast, is swallowed and leaves box null.
									box = (JDialog)con.newInstance(new Object[] {GUI.this, GUI.this.hpMW, devInfo});
								}
							}
							catch (Exception e)
							{
							}
				
							if (box != null)
							{
								GUI.centerDialog(box);
								box.setVisible(true);	
							}
						}
					});
				}

			}
			
			// The height counts every device in the list, including skipped ones. For example, 8
			// devices give 8*25 + 10 = 210.
			if (allDevicesDisplayed != null)
            {
			//Resize this - if needed...
                Dimension dim = new Dimension(200, (allDevicesDisplayed.size() * 25) + 10);
            	// The panel only ever grows. Setting its preferred size makes the surrounding
            	// scroll pane scroll once rows pass its 230-pixel view.
            	if (devicesPannel.getSize().getHeight() < dim.getHeight())
            	{
            		devicesPannel.setPreferredSize(dim);
            		devicesPannel.setSize(dim);
            	}
	    }		
		}

		if (bRepaint) devicesPannel.repaint();		
	}
	
	/**
	 * Controls the GUIUpdater loop.
	 */
	protected boolean bRunning = true;

	public boolean isRunning() {
		return bRunning;
	}

	/**
	 * Copies the edited fields into MWPreferences, then tells hpMW about the change and resets it;
	 * the preferences are written before those calls so the reset sees the new values.
	 */
	protected void saveSettings()
	{
		mwPrefs.setWebappsIP(this.serverIPTextBox.getText());
		
		mwPrefs.setProxyServer(this.proxyServerTextBox.getText());
		mwPrefs.setProxyUser(this.proxyUser.getText());
		mwPrefs.setProxyPassword(this.proxyPassword.getText());
		
		// A blank or non-numeric proxy port is saved as -1, which redisplaySettings() shows as an
		// empty field.
		try{ mwPrefs.setProxyPort(Integer.parseInt(this.proxyPortTextBox.getText())); } catch (Exception e) { mwPrefs.setProxyPort(-1); }
		
		// A non-numeric server port leaves the saved port unchanged.
		try{ mwPrefs.setWebappsPort(Integer.parseInt(this.serverPortTextBox.getText())); } catch (Exception e) { }
		
		// "???" is the placeholder redisplaySettings() puts in an unset field; it is never saved,
		// so an unset company id stays unset unless real text is typed.
		if (!"???".equals(this.compIdTextBox.getText()))
                    mwPrefs.setCompId(this.compIdTextBox.getText());
		
		if (!"???".equals(this.compPasswordTextBox.getText()))
                    mwPrefs.setSystemPassword(this.compPasswordTextBox.getText());

		mwPrefs.setDescription(this.mwDescTextBox.getText());
		
		hpMW.sendMessage_CHANGE_MW();
		
		hpMW.resetSystem();
	}
	
	/**
	 * Fills the connection fields from MWPreferences. Save and Cancel both call it to discard or
	 * normalize what was typed.
	 */
	protected void redisplaySettings()
	{
		this.serverIPTextBox.setText(mwPrefs.getWebappsIP());
		this.serverPortTextBox.setText(mwPrefs.getWebappsPort()+"");
		
		this.mwDescTextBox.setText(mwPrefs.getDescription());
		
		this.proxyServerTextBox.setText(mwPrefs.getProxyServer());
		this.proxyUser.setText(mwPrefs.getProxyUser());
		this.proxyPassword.setText(mwPrefs.getProxyPassword());

		if (mwPrefs.getProxyPort() != -1)
			this.proxyPortTextBox.setText(mwPrefs.getProxyPort()+"");
		else
			this.proxyPortTextBox.setText("");
			
		// A null or blank company id or password is shown as the "???" placeholder, which
		// saveSettings() skips.
		if (mwPrefs.getCompId() == null || mwPrefs.getCompId().trim().length() == 0)
			this.compIdTextBox.setText("???");
		else
			this.compIdTextBox.setText(mwPrefs.getCompId());

		if (mwPrefs.getSystemPassword() == null || mwPrefs.getSystemPassword().trim().length() == 0)
			this.compPasswordTextBox.setText("???");
		else
			this.compPasswordTextBox.setText(mwPrefs.getSystemPassword());
		
	}

	
	
	protected JButton sendLogsBtn;
	protected JButton restartSystemBtn;
	protected JButton reloadEmployeesBtn;
	protected JButton downloadLatestVersionBtn;
	protected JButton extraBtn;
	
	protected JPanel infoPannel;
	
	protected JTextField proxyServerTextBox;
	protected JTextField proxyPortTextBox;
	
	protected JTextField proxyUser;
	protected JTextField proxyPassword;	
	
	protected JTextField serverIPTextBox;
	protected JTextArea mwDescTextBox;
	
	protected JTextField serverPortTextBox;
	
	protected JTextField compIdTextBox;
	protected JTextField compPasswordTextBox;
	
	protected JButton editServerSettingsButton;
	protected JButton saveServerSettingsButton;
	protected JButton cancelEditServerSettingsButton;
	
	protected JLabel serverConnectionStatus;
	
	protected JPanel devicesPannel;
	protected JButton addDevices;
	protected JLabel loadingDeviceInfo;
	
	protected JTable logTable;
	protected JScrollPane logTableScrollPane;
	
	/**
	 * Adds the row of action buttons at y = 310, just below the two 295-pixel panels that start at
	 * y = 10.
	 */
	public void addSystemButtons()
	{
		sendLogsBtn = new JButton("Send Logs");
		reloadEmployeesBtn = new JButton("Reload Employees");
		restartSystemBtn = new JButton("Restart");
		downloadLatestVersionBtn = new JButton("Download Latest Version");
		extraBtn = new JButton("Extra");

		sendLogsBtn.setSize(100, 20);
		sendLogsBtn.setLocation(10, 310);
		sendLogsBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				hpMW.sendLogs();
			}
		});

		reloadEmployeesBtn.setSize(140, 20);
		reloadEmployeesBtn.setLocation(120, 310);
		reloadEmployeesBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				hpMW.reloadAllAccounts();
			}
		});
		
		restartSystemBtn.setSize(120, 20);
		restartSystemBtn.setLocation(270, 310);
		restartSystemBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The window is hidden before the restart call.
				doHide();
				hpMW.restartSystem();
			}
		});
		
		downloadLatestVersionBtn.setSize(180, 20);
		downloadLatestVersionBtn.setLocation(400, 310);
		downloadLatestVersionBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				hpMW.downloadNewCode();
			}
		});

		infoPannel.add(sendLogsBtn);
		infoPannel.add(restartSystemBtn);
		infoPannel.add(reloadEmployeesBtn);
		infoPannel.add(downloadLatestVersionBtn);
		
          extraBtn.setSize(100, 20);
          // Placed at x = 670, leaving a gap after the Download button, which ends at x = 580.
          extraBtn.setLocation(670, 310);
	  extraBtn.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			showExtraSettings();
		}
	    });

          infoPannel.add(extraBtn);

	}

    /**
     * Opens the extra settings dialog centered on screen.
     */
    protected void showExtraSettings()
    {
	GUI_ExtraSettings infoBox = new GUI_ExtraSettings(GUI.this, "Extra Settings", hpMW); 
	centerDialog(infoBox);
	infoBox.setVisible(true);
    }

    /**
     * Opens the sync clock dialog centered on screen.
     */
    protected void showAddSyncClock()
    {
	GUINeedSyncClock infoBox = new GUINeedSyncClock(GUI.this, hpMW);
	centerDialog(infoBox);
	infoBox.setVisible(true);

    }


	/**
	 * Builds the connection settings box. It is read-only until Edit Settings is pressed; then
	 * Save or Cancel appear and lock it again.
	 */
	protected void createServerPannel() 
	{
		JPanel serverSettingsBorderBox =  new JPanel(null);

		serverSettingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Connection Information", TitledBorder.LEFT, TitledBorder.ABOVE_TOP), new EmptyBorder (5, 5, 5, 5)));

		serverSettingsBorderBox.setSize(360, 295);
		serverSettingsBorderBox.setLocation(10, 10);
		infoPannel.add(serverSettingsBorderBox);
		
		// Each row moves curTop down: 16 for status, 41 for the description, 111 for the server,
		// 136 for the port, 161 for the proxy, 186 for the proxy user, 211 for the company id, 236
		// for the password, and 266 for the buttons, which fit inside the 295 height.
		int curTop = 16;
		
		final int labelWidth = 120; 
				
		final JLabel statusLabel = new JLabel("Status: ");
		statusLabel.setSize(labelWidth, 20);
		statusLabel.setLocation(10, curTop);
		serverSettingsBorderBox.add(statusLabel);

		serverConnectionStatus = new JLabel("???");
		serverConnectionStatus.setSize(200, 20);
		serverConnectionStatus.setLocation(labelWidth+10, curTop);		
		serverSettingsBorderBox.add(serverConnectionStatus);

		curTop+=25;

		final JLabel mwDescLabel = new JLabel("Description: ");
		mwDescLabel.setSize(labelWidth, 20);
		mwDescLabel.setLocation(10, curTop);
		serverSettingsBorderBox.add(mwDescLabel);

        mwDescTextBox = new JTextArea();
        mwDescTextBox.setSize(200, 60);
        // The read-only description area takes the label's background so it looks like plain text
        // until editing starts.
        mwDescTextBox.setBackground(mwDescLabel.getBackground());
        mwDescTextBox.setBorder((new JTextField()).getBorder());
        mwDescTextBox.setLocation(labelWidth+10, curTop);
        mwDescTextBox.setEditable(false);
        serverSettingsBorderBox.add(mwDescTextBox);
		
		curTop+=70;

		final JLabel serverLabel = new JLabel("WebApps Server: ");
		serverLabel.setSize(labelWidth, 20);
		serverLabel.setLocation(10, curTop);
		serverSettingsBorderBox.add(serverLabel);

		serverIPTextBox = new JTextField();
		serverIPTextBox.setSize(200, 20);
		serverIPTextBox.setLocation(labelWidth+10, curTop);
		serverIPTextBox.setEditable(false);
		serverSettingsBorderBox.add(serverIPTextBox);

		curTop+=25;
		
		final JLabel serverPortLabel = new JLabel("WebApps Port: ");
		serverPortLabel.setSize(labelWidth, 20);
		serverPortLabel.setLocation(10, curTop);
		serverSettingsBorderBox.add(serverPortLabel);

		serverPortTextBox = new JTextField();
		serverPortTextBox.setSize(40, 20);
		serverPortTextBox.setLocation(labelWidth+10, curTop);		
		serverPortTextBox.setEditable(false);
		// This placeholder is replaced by the saved port when redisplaySettings() runs at the end
		// of the constructor.
		serverPortTextBox.setText("443");
		serverSettingsBorderBox.add(serverPortTextBox);

		curTop+=25;
		
		final JLabel proxyInfoLabel = new JLabel("Proxy Information: ");
		proxyInfoLabel.setSize(labelWidth, 20);
		proxyInfoLabel.setLocation(10, curTop);
		serverSettingsBorderBox.add(proxyInfoLabel);

		proxyServerTextBox = new JTextField();
		proxyServerTextBox.setSize(120, 20);
		proxyServerTextBox.setLocation(labelWidth+10, curTop);
		proxyServerTextBox.setEditable(false);
		serverSettingsBorderBox.add(proxyServerTextBox);

		proxyPortTextBox = new JTextField();
		proxyPortTextBox.setSize(40, 20);
		proxyPortTextBox.setLocation(labelWidth+135, curTop);		
		proxyPortTextBox.setEditable(false);
		serverSettingsBorderBox.add(proxyPortTextBox);
		
		curTop+=25;
		
		final JLabel proxyUserLabel = new JLabel("Proxy User/Pass: ");
		proxyUserLabel.setSize(labelWidth, 20);
		proxyUserLabel.setLocation(10, curTop);
		serverSettingsBorderBox.add(proxyUserLabel);

		proxyUser = new JTextField();
		proxyUser.setSize(100, 20);
		proxyUser.setLocation(labelWidth+10, curTop);
		proxyUser.setEditable(false);
		serverSettingsBorderBox.add(proxyUser);

		proxyPassword = new JTextField();
		proxyPassword.setSize(100, 20);
		proxyPassword.setLocation(labelWidth+115, curTop);		
		proxyPassword.setEditable(false);
		serverSettingsBorderBox.add(proxyPassword);

		
		curTop+=25;

		
		
		final JLabel compNameLabel = new JLabel("Company Id: ");
		compNameLabel.setSize(labelWidth, 20);
		compNameLabel.setLocation(10, curTop);
		serverSettingsBorderBox.add(compNameLabel);

		compIdTextBox = new JTextField();
		compIdTextBox.setSize(80, 20);
		compIdTextBox.setLocation(labelWidth+10, curTop);		
		compIdTextBox.setEditable(false);
		serverSettingsBorderBox.add(compIdTextBox);

		curTop+=25;

		
		
		final JLabel passwordLabel = new JLabel("Password: ");
		passwordLabel.setSize(labelWidth, 20);
		passwordLabel.setLocation(10, curTop);
		serverSettingsBorderBox.add(passwordLabel);

		// The password field shows its text masked, including the "???" placeholder.
		compPasswordTextBox = new JPasswordField();
		compPasswordTextBox.setSize(80, 20);
		compPasswordTextBox.setLocation(labelWidth+10, curTop);		
		compPasswordTextBox.setEditable(false);
		serverSettingsBorderBox.add(compPasswordTextBox);
		
		curTop+=30;
		
		//Ok, make button
		
		final int ssPanelW = (int)serverSettingsBorderBox.getSize().getWidth();

		editServerSettingsButton = new JButton("Edit Settings");
		editServerSettingsButton.setSize(140, 20);
		
		// Centered in the 360-wide box: (360 - 140) / 2 = 110.
		editServerSettingsButton.setLocation((int)((ssPanelW-editServerSettingsButton.getSize().getWidth())/2), curTop);
	    editServerSettingsButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
                    String ip = serverIPTextBox.getText();
                    boolean isInternalIP = false;
                    
                    // The port field becomes editable only when the server host starts with one of
                    // these prefixes or is localhost. For any other host, the port cannot be
                    // changed here.
                    if (ip != null && (ip.startsWith("dev") || ip.startsWith("wfrmw") || ip.startsWith("kap-wfr") || ip.equalsIgnoreCase("localhost")))
                    {
                        isInternalIP = true;
                    }

                    editServerSettingsButton.setVisible(false);
                    saveServerSettingsButton.setVisible(true);
                    cancelEditServerSettingsButton.setVisible(true);

                    proxyPortTextBox.setEditable(true);
                    	proxyServerTextBox.setEditable(true);
                        serverIPTextBox.setEditable(true);
                    serverPortTextBox.setEditable(isInternalIP);
                        compIdTextBox.setEditable(true);
                        compPasswordTextBox.setEditable(true);
                        
                        mwDescTextBox.setEditable(true);
                        // A white-style editable background signals edit mode for the description
                        // area.
                        mwDescTextBox.setBackground(compPasswordTextBox.getBackground());
                        
                        proxyPassword.setEditable(true);
                        proxyUser.setEditable(true);
                    }
		});

		serverSettingsBorderBox.add(editServerSettingsButton);

		final int saveButtonW = 100;
		final int cancelButtonW = 100;

		saveServerSettingsButton = new JButton("Save");
		saveServerSettingsButton.setSize(saveButtonW, 20);

		// Save and Cancel are centered as a pair with a 10-pixel gap: Save at (360 - 210) / 2 = 75
		// and Cancel at 75 + 110 = 185.
		saveServerSettingsButton.setLocation((ssPanelW-(saveButtonW+cancelButtonW+10))/2, curTop);
		saveServerSettingsButton.setVisible(false);
	    saveServerSettingsButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
                    editServerSettingsButton.setVisible(true);
                    saveServerSettingsButton.setVisible(false);
                    cancelEditServerSettingsButton.setVisible(false);

                    proxyPortTextBox.setEditable(false);
                        proxyServerTextBox.setEditable(false);
                        serverIPTextBox.setEditable(false);
                        serverPortTextBox.setEditable(false);
                            compIdTextBox.setEditable(false);
                            compPasswordTextBox.setEditable(false);
                            mwDescTextBox.setEditable(false);
                            mwDescTextBox.setBackground(compPasswordTextBox.getBackground());
                        proxyPassword.setEditable(false);
                        proxyUser.setEditable(false);
                        
                        // saveSettings() runs after the fields are locked. redisplaySettings()
                        // then shows the values as stored, for example an empty proxy port after
                        // bad input.
                        saveSettings();
                        
                        redisplaySettings();
                    }
		});

		
		serverSettingsBorderBox.add(saveServerSettingsButton);		
		
		cancelEditServerSettingsButton = new JButton("Cancel");
		cancelEditServerSettingsButton.setSize(cancelButtonW, 20);		
		cancelEditServerSettingsButton.setLocation((ssPanelW-(saveButtonW+cancelButtonW+10))/2+(saveButtonW+10), curTop);
		cancelEditServerSettingsButton.setVisible(false);

		cancelEditServerSettingsButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
                    editServerSettingsButton.setVisible(true);
                    saveServerSettingsButton.setVisible(false);
                    cancelEditServerSettingsButton.setVisible(false);


                    proxyPortTextBox.setEditable(false);
                        serverIPTextBox.setEditable(false);
                        serverPortTextBox.setEditable(false);
                            compIdTextBox.setEditable(false);
                            compPasswordTextBox.setEditable(false);
                            mwDescTextBox.setEditable(false);
                            mwDescTextBox.setBackground(compPasswordTextBox.getBackground());
                        proxyPassword.setEditable(false);
                        proxyUser.setEditable(false);
                            proxyServerTextBox.setEditable(false);
                            
                            // Reloading from preferences throws away any edits made since Edit
                            // Settings.
                            redisplaySettings();
                    }
		});

		
		serverSettingsBorderBox.add(cancelEditServerSettingsButton);
		
	}

        
        /**
         * Builds the devices box: a scrolling panel with a null layout that updateDevices() fills,
         * and the Add New Device button, which stays disabled until the first update() while
         * connected.
         */
        protected void createDevicesPannel()
        {
            JPanel devicesBorderBox =  new JPanel(null);
            devicesBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Devices", TitledBorder.LEFT, TitledBorder.ABOVE_TOP), new EmptyBorder (0, 0, 0, 0)));
            devicesBorderBox.setSize(400, 295);
            devicesBorderBox.setLocation(380, 10);
		
            this.devicesPannel = new JPanel(null);
            final JScrollPane scrollPane = new JScrollPane(this.devicesPannel);
            scrollPane.getVerticalScrollBar().setUnitIncrement(10);
	  
            devicesBorderBox.add(scrollPane);

            scrollPane.setLocation(10, 25);
            scrollPane.setSize(380, 230);
		
            addDevices =  new JButton("Add New Device");
            addDevices.setEnabled(false);

            addDevices.setSize(130, 20);
            addDevices.setLocation(135, 260);
		
            devicesBorderBox.add(this.addDevices);

            addDevices.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
                    MWDeviceInfo devInfo = new MWDeviceInfo();
                    
                    // A fresh MWDeviceInfo is edited in place by the dialog and is passed to hpMW
                    // only if the dialog reports changes.
                    GUIDeviceSettings box = new GUIDeviceSettings(GUI.this, hpMW, devInfo, true); 
                    GUI.centerDialog(box);
                    box.setVisible(true);
                    	
                    if (box.isChangesMade())
                    {
                        updateDevices(false); //force reload...
                        
                        hpMW.updateDeviceInfo(devInfo);
			}
                    }
		});

		// Shown until the first updateDevices() that gets a device list clears the panel.
		loadingDeviceInfo = new JLabel(" Loading...");
		loadingDeviceInfo.setLocation(0,0);
		loadingDeviceInfo.setSize(150,20);
		
		this.devicesPannel.add(loadingDeviceInfo);
		
		infoPannel.add(devicesBorderBox);
	}
	
	/**
	 * May be called from any thread that logs. Each line of a multi-line message becomes its own
	 * row; only the first row carries time, type and system, and the later rows leave those
	 * columns blank.
	 */
	@Override
	public void log(String eventTime, String type, String sys, String msg) 
	{
		try
		{
			synchronized (this.log)
			{
				// Once the list passes 2000 rows, the oldest 100 are dropped in one go. At 2001
				// rows it falls to 1901 before the new lines are added.
				if (this.log.size() > 2000)
				{
					for(int i =0; i<100; i++)
						this.log.removeFirst();
				}
				
				String[] newLines = MWUtils.splitString(msg, "\n");
				
				for(int i = 0; i<newLines.length; i++)
				{
					if (i > 0)
					{
						String[] s = {"", "", "", newLines[i]};
						this.log.add(s);
					}
					else
					{
						String[] s = {eventTime, type, sys, newLines[i]};
						this.log.add(s);
					}
				}
			}
			
			if (this.logTable != null)
			{
				// MAX_REC sits far below any real row, so scrolling to it keeps the table pinned
				// to its newest entry.
				this.logTable.scrollRectToVisible(MAX_REC);
				
				this.logTable.invalidate();
				this.logTable.repaint();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The backing list for the log table; log() appends to it and the table model reads it
	 * directly.
	 */
	protected LinkedList<String[]> log = new LinkedList<String[]>();
	protected JPanel logBorderBox;
	
	protected java.awt.Rectangle MAX_REC = new java.awt.Rectangle(1, 100000, 1, 1);	

	/**
	 * Builds the log box at y = 425. Its table reads the shared log list through an inline
	 * read-only model, and doMyResize() later changes its height.
	 */
	protected void createLogPannel() 
	{
		 logBorderBox =  new JPanel(null);
		 logBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Log", TitledBorder.LEFT, TitledBorder.ABOVE_TOP), new EmptyBorder (0, 0, 0, 0)));

		 logBorderBox.setSize(770, 120);
		
		 logBorderBox.setLocation(10, 425);
		
		 TableModel dataModel = new AbstractTableModel() {
              private static final long serialVersionUID = -2755529688926100210L;
              
              String[] colName = {"Time", "Type", "System", "Msg"};
              
				public int getColumnCount() 
                {
					return colName.length;
				}
				
				public int getRowCount() 
                {
					// The row count comes straight from the live list, so rows added by log()
					// appear on the next repaint.
					return log.size();
				}
				
				public Object getValueAt(int row, int col) 
                {
					try
					{
						// A row removed by trimming between the count and this read comes back as
						// an empty string instead of an error.
						String[] s = log.get(row);
						return s[col];
					}
					catch (Exception e)
					{
						return "";
					}
				}
				
				public String getColumnName(int column) 
                {
					return colName[column];
				}
				
				public Class<? extends String> getColumnClass(int c) 
                {
					return "".getClass();
				}
				
				public boolean isCellEditable(int row, int col) 
                {
					return false;
				}
				
				public void setValueAt(Object aValue, int row, int column) 
                {
				}
		 };

		 this.logTable = new JTable(dataModel);
		 
		 logTable.setRowHeight(20);
		
		 logTableScrollPane = new JScrollPane(this.logTable);
		 logTableScrollPane.getVerticalScrollBar().setUnitIncrement(10);
	  
		 logBorderBox.add(logTableScrollPane);

		 logTableScrollPane.setLocation(5, 15);
		 logTableScrollPane.setSize(750, 100);
		
		 // With auto resize off, the fixed widths hold. Together they add up to 730 pixels, inside
		 // the 750-wide scroll pane.
		 logTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		 logTable.getColumnModel().getColumn(0).setPreferredWidth(105);
		 logTable.getColumnModel().getColumn(1).setPreferredWidth(50);
		 logTable.getColumnModel().getColumn(2).setPreferredWidth(70);
		 logTable.getColumnModel().getColumn(3).setPreferredWidth(505);

		 infoPannel.add(logBorderBox);
	}
	
	/**
	 * Adds the fixed disclaimer text as a titled, line-wrapped area at y = 340, between the button
	 * row and the log box.
	 */
	protected void createDisclaimerPannel()
    {
		String labelText = "Using secure protocol while transmitting data to the hosted environment is recommended.  When accessing data that is being transmitted to or exported from the application, you\n"+
                                   "are required to maintain the security, availability and confidentiality of the data.  All data transmitted to or from the hosted environment is classified as confidential.\n"+
                                   "\n"+
                                   "In the event you identify an issue related to Security, Availability or Confidentiality of the system, please notify your system administrator.";
		
		JTextArea disclaimerLabel = new JTextArea(labelText);
		disclaimerLabel.setSize(770, 80);
		disclaimerLabel.setLocation(10, 340);
                disclaimerLabel.setLineWrap(true);
		disclaimerLabel.setBackground(infoPannel.getBackground());
		disclaimerLabel.setFont(disclaimerLabel.getFont().deriveFont(9.0f));
                disclaimerLabel.setBorder(new CompoundBorder(new TitledBorder(null, "Disclaimer", TitledBorder.LEFT, TitledBorder.ABOVE_TOP), new EmptyBorder (5, 5, 5, 5)));

		// infoPannel has no layout manager, so the location and size set above decide where the
		// area goes.
		infoPannel.add(disclaimerLabel, BorderLayout.CENTER);
	}

    /**
     * Answers every message sent to this app's tray name with 1; initGUI() treats any reply other
     * than -1 to its own message as a sign that another instance is running.
     */
    class WindowsMessageCallback implements TrayIconCallback 
    {
        public int callback(int param)
        {
            return 1;
        }
    }

    /**
     * Builds the tray menu: Options (the default item) shows the window, About opens the about
     * box, and Exit ends the process. Each icon gets its own popup from a separate call.
     */
    public TrayIconPopup makePopup() 
    {
        TrayIconPopup popup = new TrayIconPopup();
        
        TrayIconPopupSimpleItem item = new TrayIconPopupSimpleItem("&Options");
        item.setDefault(true);
        item.addActionListener(new RestoreListener(true));
        popup.addMenuItem(item);
        
        item = new TrayIconPopupSimpleItem("&About");
        item.addActionListener(new AboutListener());
        popup.addMenuItem(item);
        	
        item = new TrayIconPopupSimpleItem("E&xit");
        item.addActionListener(new ExitListener());
        popup.addMenuItem(item);
        
        return popup;
    }

    public void doCleanup() 
    {
        WindowsTrayIcon.cleanUp();
    }

    /**
     * Removes the tray icons before the JVM exits.
     */
    public void doExit() 
    {
        doCleanup();
        System.exit(0);
    }

    public void doHide() 
    {
        setVisible(false);
    }

    /**
     * Places a window in the middle of the screen. A screen of 1920 x 1080 and a dialog of 800 x
     * 600 give (560, 240).
     */
    public static void centerDialog(Window frame) 
    {
        Dimension dialogSize = frame.getSize();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        frame.setLocation(((screenSize.width / 2) - (dialogSize.width / 2)),
                            ((screenSize.height / 2) - (dialogSize.height / 2)));
    }


    class ExitListener implements ActionListener 
    {
        public void actionPerformed(ActionEvent evt) 
        {
            doExit();
        }
    }
    
    private class RestoreListener implements ActionListener
    {
        public RestoreListener(boolean fromMenu)
        {
        }

        public void actionPerformed(ActionEvent evt)
        {
            showGUI();
        }
    }

        /**
         * Also records the window as visible, so the next start shows it again through the check
         * in the constructor.
         */
        public void showGUI()
        {
            centerDialog(this);
            setVisible(true);
    		requestFocus();
    		
    		mwPrefs.setGUIVisible(true);
        }

    class AboutListener implements ActionListener 
    {
        public void actionPerformed(ActionEvent evt) 
        {
		GUIAboutBox box = new GUIAboutBox(GUI.this); 
		centerDialog(box);
		box.setVisible(true);
        }
    }

    
    /**
     * With a tray present, closing only hides the window and records it as hidden; the process
     * keeps running in the tray.
     */
    class ExitWindowListener_WithGUI extends WindowAdapter 
    {
        public void windowClosing(WindowEvent evt) 
        {
            mwPrefs.setGUIVisible(false);
        	doHide();
        }
    }
    
    /**
     * Without a tray, closing ends the process, first recording the window as visible so it opens
     * again on the next start.
     */
    class ExitWindowListener_NoGUI extends WindowAdapter 
    {
        public void windowClosing(WindowEvent evt) 
        {
        	mwPrefs.setGUIVisible(true);
            System.exit(0);
        }
    }
    
    /**
     * Looks the image up first through this class's loader and then through the system loader, and
     * returns null if neither finds it.
     */
    public Image loadImage(String fileName) 
    {
        URL url = GUI.class.getClassLoader().getResource(fileName);

        if (url == null)
        {
            url = ClassLoader.getSystemResource(fileName);
        }

        if (url == null)
            return null;
        
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    /**
     * Only one of these is visible at a time; setErrorMode() swaps them.
     */
    protected WindowsTrayIcon iconOK = null;
    protected WindowsTrayIcon iconERROR = null;
    
    
    /**
     * A null text restores the default tooltip on both icons.
     */
    public void setTooltip(String s) 
    {
        if (bInitialized)
        {
            if (s == null)
            {
            	iconOK.setToolTipText("WebApps Middleware");
            	iconERROR.setToolTipText("WebApps Middleware");
            }
            else
            {
            	iconOK.setToolTipText(s);
            	iconERROR.setToolTipText(s);
            }
        }
    }

    public void setErrorMode(boolean b) 
    {
        if (bInitialized)
        {
        	if (b) //Error
        	{
        		iconERROR.setVisible(true);
        		iconOK.setVisible(false);
        	}
        	else //OK
        	{
        		iconOK.setVisible(true);
        		iconERROR.setVisible(false);
        	}
        }
    }

    /**
     * Claims a tray slot named after the instance id, for example "WebApps_MW2" for id 2. It exits
     * the process if another instance answers, and returns false if the tray classes or native
     * library cannot be used.
     */
    protected boolean initGUI() 
    {
        String appName = "WebApps_MW";
        if (hpMW.getId() != 0)
        	appName += hpMW.getId();
        
        try
        {
            long result = WindowsTrayIcon.sendWindowsMessage(appName, 0);
            // Any result other than -1 means some process answered for this name, so this instance
            // logs the fact and exits.
            if (result != -1)
            {
            	mwLog.error("GUI", "Already running other instance of "+appName+" (returns: " + result+")");
                System.exit(-1);
                return false;
            }
            
            WindowsTrayIcon.initTrayIcon(appName);
            
            // Both icons are created up front; iconERROR stays hidden until setErrorMode(true).
            iconOK = new WindowsTrayIcon(loadImage("Icon_16_16.gif"), 16, 16);
            iconERROR = new WindowsTrayIcon(loadImage("Icon_16_16_ERROR.gif"), 16, 16);
            
    		iconOK.setToolTipText("WebApps Middleware");
    		iconOK.setVisible(true);

    		iconERROR.setToolTipText("WebApps Middleware");
    		iconERROR.setVisible(false);
            
            WindowsTrayIcon.setWindowsMessageCallback(new WindowsMessageCallback());

            return true;
        }
        catch (Exception e)
        {
        	mwLog.error("GUI", "Could not loadGUI", e);
            return false;
        }
        catch (UnsatisfiedLinkError e)
        {
        	mwLog.error("GUI", "Could not loadGUI", e);
            return false;
        }
    }

}
