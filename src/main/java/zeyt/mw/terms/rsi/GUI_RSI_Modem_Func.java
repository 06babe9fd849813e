/*
 * A modal Swing dialog that works one RSI modem, looked up from a HandPunchMW by its MWDeviceInfo.
 * Each button calls a protected method that fetches the RSI_Modem again. Most of them run the
 * device call on a new thread and report progress through the shared StatusConsumer into the
 * status field. Results appear in a GUI_ResultMessages dialog or an error box. A poller thread
 * rereads the connection once a second and sets the state field, which updateButtons turns into
 * enabled or disabled controls; dispose stops that poller and disconnects the device.
 */
package zeyt.mw.terms.rsi;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import zeyt.mw.GUI;
import zeyt.mw.GUI_ResultMessages;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;
import zeyt.mw.StatusConsumer;

public class GUI_RSI_Modem_Func extends JDialog {
	private static final long serialVersionUID = -8191956969769752225L;

	// The device this dialog operates on
	protected MWDeviceInfo devInfo;

	/**
	 * Source of the device; every action casts hpMW.getDevice(devInfo) to RSI_Modem at call time
	 * rather than keeping the result in a field.
	 */
	protected HandPunchMW hpMW = null;
	/**
	 * Connection poller started at the end of the constructor and interrupted in dispose.
	 */
	protected Thread myCheckConnectionThread = null;
	
	protected JPanel mainPanel;
	
	protected JTextField nameTextBox;
	protected JTextField statusTextBox;
	protected JButton jButtonConnect;
	protected JButton jButtonFullUpdate;
	protected JButton jButtonBeep;
	protected JButton jButtonGetReaderInfo;
	protected JButton jButtonClearUserDB;
	protected JButton jButtonBackupUsers;
	protected JButton jButtonGetSetupData;
	protected JButton jButtonGetExtSetupData;
	protected JButton jButtonGeUserRecord;
	protected JTextField jTextFieldUserId;

	/**
	 * Order matters here: createMainPanel builds nameTextBox, so it must run before setText. The
	 * poller starts last, because its setState calls updateButtons, which touches every button.
	 */
	public GUI_RSI_Modem_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, "RSI Functionality", true);

		devInfo = _devInfo;
		hpMW = _hpMW;

		// Null layout; createMainPanel places every child with absolute sizes and locations.
		mainPanel = new JPanel(null);
		mainPanel.setSize(400, 400);
		getContentPane().add(mainPanel);

		createMainPanel();
		
		addWindowListener(new CloseWindowListener());
		setSize(400, 400);
		
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);

		setResizable(false);

		// Check once a second whether the device is still connected and update the buttons
		myCheckConnectionThread = new Thread() {
			public void run() {
				// An interrupt during sleep ends the loop through the catch. An interrupt that
				// lands elsewhere sets the flag, which this check sees before the next sleep.
				while (!myCheckConnectionThread.isInterrupted()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// Interrupted by dispose(), stop checking
						break;
					}

					// Same lock that doConnectDisconnect holds while switching to CONNECTING.
					// While a connect is in progress the poll is skipped, so it cannot replace
					// CONNECTING with its own reading; the connect thread sets the outcome itself.
					synchronized (GUI_RSI_Modem_Func.this) {
						if (state != STATE_CONNECTING) {
							RSI_Modem rsiMode = (RSI_Modem)hpMW.getDevice(devInfo);
							
							if (rsiMode != null && rsiMode.isConnected()) {
								setState(STATE_CONNECTED);
							} else {
								setState(STATE_DISCONNECTED);
							}
						}
					}
				}
			}
		};
		myCheckConnectionThread.start();
	}

	/**
	 * Passed into every device call that takes a consumer and writes each message into
	 * statusTextBox. It is a field initializer, so it exists before the constructor body and
	 * createMainPanel run.
	 */
	protected StatusConsumer myStatusConsumer = new StatusConsumer() {
		public void setStatus(String s) {
			statusTextBox.setText(s);
		}
	};

	/**
	 * Starts as DISCONNECTED, so only the Connect button is usable until a connect succeeds or the
	 * poller sees a live connection.
	 */
	protected int state = STATE_DISCONNECTED;
	protected static int STATE_DISCONNECTED = 0;
	protected static int STATE_CONNECTING = 1;
	protected static int STATE_CONNECTED = 2;

	/**
	 * The Connect button reads "Disconnect" in CONNECTING and CONNECTED, so it can abort or end a
	 * session. The eight other buttons and the user id field are enabled only in CONNECTED.
	 * Example: state 1 (CONNECTING) leaves the label "Disconnect" with all nine of those controls
	 * disabled.
	 */
	protected void updateButtons() {
		jButtonConnect.setText("Connect");

		if (state == STATE_CONNECTED) {
			jButtonConnect.setText("Disconnect");
			jButtonFullUpdate.setEnabled(true);
			jButtonBeep.setEnabled(true);
			jButtonGetReaderInfo.setEnabled(true);
			jButtonClearUserDB.setEnabled(true);
			jButtonBackupUsers.setEnabled(true);
			jButtonGetSetupData.setEnabled(true);
			jButtonGetExtSetupData.setEnabled(true);
			jButtonGeUserRecord.setEnabled(true);
			jTextFieldUserId.setEnabled(true);
		} else if (state == STATE_CONNECTING || state == STATE_DISCONNECTED) {
			jButtonFullUpdate.setEnabled(false);
			jButtonBeep.setEnabled(false);
			jButtonGetReaderInfo.setEnabled(false);
			jButtonClearUserDB.setEnabled(false);
			jButtonBackupUsers.setEnabled(false);
			jButtonGetSetupData.setEnabled(false);
			jButtonGetExtSetupData.setEnabled(false);
			jButtonGeUserRecord.setEnabled(false);
			jTextFieldUserId.setEnabled(false);
		}
		if (state == STATE_CONNECTING) {
			jButtonConnect.setText("Disconnect");
		}
	}

	/**
	 * Disconnects through the status consumer and then resets the state, which also disables the
	 * action buttons.
	 */
	protected void disconnect() {
		RSI_Modem rsiMode = (RSI_Modem)hpMW.getDevice(devInfo);
		
		rsiMode.disconnect(myStatusConsumer);
		setState(STATE_DISCONNECTED);
	}

	protected void setState(int i) {
		state = i;
		updateButtons();
	}

	/**
	 * Any state other than DISCONNECTED disconnects, posts "Disconnected" and closes the dialog;
	 * dispose then calls disconnect a second time. Otherwise a worker thread connects: true leads
	 * to CONNECTED, while false or an exception leads to disconnect, which sets DISCONNECTED.
	 */
	protected void doConnectDisconnect() {
		if (state != STATE_DISCONNECTED) {
			disconnect();
			
			myStatusConsumer.setStatus("Disconnected");
			dispose();
		} else {
			// Taken together with the poller's lock, so the poller cannot slip in a reading
			// between its state check and this change.
			synchronized (this) {
				setState(STATE_CONNECTING);
			}
			final RSI_Modem rsiMode = (RSI_Modem)hpMW.getDevice(devInfo);
			
			Thread t = new Thread() {
				public void run() {
					try {
						myStatusConsumer.setStatus("Connecting");
						boolean b = rsiMode.connect(myStatusConsumer);

						if (b) {
							setState(STATE_CONNECTED);
						} else {
							disconnect();
						}
					} catch (Exception e) {
						myStatusConsumer.setStatus("Could Not Connect");
						disconnect();
					}
				}
			};
			t.start();
		}		
	}

	/**
	 * Beep, backup and full update share one pattern: the device call runs on a new thread so the
	 * dialog stays responsive, and the device method reports through the consumer.
	 */
	protected void beep() {
		myStatusConsumer.setStatus("Beeping...");
		final RSI_Modem rsiMode = (RSI_Modem)hpMW.getDevice(devInfo);

		Thread t = new Thread() {
			public void run() {
				rsiMode.beep(myStatusConsumer);
			}
		};
		t.start();
	}

	protected void backupUsers() {
		myStatusConsumer.setStatus("Saving Users Information...");
		final RSI_Modem rsiMode = (RSI_Modem)hpMW.getDevice(devInfo);
		
		Thread t = new Thread() {
			public void run() {
				rsiMode.backupUsers(myStatusConsumer);
			}
		};
		t.start();
	}

	/**
	 * Any exception from getStatus leaves ret null, which takes the error branch. A "Name" row is
	 * put at index 0 so the device name heads the table above the reader's own rows.
	 */
	protected void getReaderInfo() {
		myStatusConsumer.setStatus("Geting Reader Information...");
		final RSI_Modem rsiMode = (RSI_Modem)hpMW.getDevice(devInfo);
		
		Thread t = new Thread() {
			public void run() {
				RSIReaderInfo ret = null;

				try {
					ret = rsiMode.getStatus();
				} catch (Exception e) {
					// Leave result null
				}

				if (ret != null) {
					myStatusConsumer.setStatus("Received Reader Information");
					List<String[]> data = ret.toList();
					data.add(0, new String[] { "Name", devInfo.getName() });

					GUI_ResultMessages infoBox = new GUI_ResultMessages(GUI_RSI_Modem_Func.this, "RSI Reader Information", data, 165);
					GUI.centerDialog(infoBox);
					infoBox.setVisible(true);
				} else {
					myStatusConsumer.setStatus("Could not read Hand Punch");
					JOptionPane.showMessageDialog(GUI_RSI_Modem_Func.this, "Could not read Hand Punch.", "Error Reading RSI", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		t.start();
	}

	/**
	 * Same flow as getReaderInfo, but for setup data, and the result dialog gets 265 instead of
	 * 165 as its last argument.
	 */
	protected void getSetup() {
		myStatusConsumer.setStatus("Geting Reader Information...");
		final RSI_Modem rsiMode = (RSI_Modem)hpMW.getDevice(devInfo);
		
		Thread t = new Thread() {
			public void run() {
				RSISetupData ret = null;

				try {
					ret = rsiMode.getSetupData();
				} catch (Exception e) {
					// Leave result null
				}

				if (ret != null) {
					myStatusConsumer.setStatus("Received Reader Information");
					List<String[]> data = ret.toList();
					data.add(0, new String[] { "Name", devInfo.getName() });

					GUI_ResultMessages infoBox = new GUI_ResultMessages(GUI_RSI_Modem_Func.this, "RSI Setup", data, 265);
					GUI.centerDialog(infoBox);
					infoBox.setVisible(true);
				} else {
					myStatusConsumer.setStatus("Could not read Hand Punch");
					JOptionPane.showMessageDialog(GUI_RSI_Modem_Func.this, "Could not read Hand Punch.", "Error Reading RSI", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		t.start();
	}

	/**
	 * Posts no opening status; every message for a full update comes from the device call.
	 */
	protected void doFullUpdate() {
		final RSI_Modem rsiMode = (RSI_Modem)hpMW.getDevice(devInfo);
		
		Thread t = new Thread() {
			public void run() {
				rsiMode.doFullUpdate(myStatusConsumer);
			}
		};
		t.start();
	}

	/**
	 * The id is read from the text field inside the worker, so it is the text at run time. A
	 * record whose employee id is "0000000000" counts as a missing user, while a null record
	 * counts as a failed read. Example: that zero id gives "User Does Not Exists"; an exception
	 * gives "Could Not Read Hand Punch".
	 */
	protected void getUserInfo() {
		myStatusConsumer.setStatus("Geting User Information...");
		final RSI_Modem rsiMode = (RSI_Modem)hpMW.getDevice(devInfo);
		
		Thread t = new Thread() {
			public void run() {
				RSIUserRecord ret = null;

				try {
					ret = rsiMode.getUserRecord(jTextFieldUserId.getText());
				} catch (Exception e) {
					// Leave result null
				}

				if (ret != null && !ret.getEmployeeId().equals("0000000000")) {
					myStatusConsumer.setStatus("Received User Information");
					List<String[]> data = ret.toList();
					data.add(0, new String[] { "Name", devInfo.getName() });

					GUI_ResultMessages infoBox = new GUI_ResultMessages(GUI_RSI_Modem_Func.this, "User Information", data, 165);
					GUI.centerDialog(infoBox);
					infoBox.setVisible(true);
				} else {
					if (ret != null) {
						myStatusConsumer.setStatus("User Does Not Exists");
						JOptionPane.showMessageDialog(GUI_RSI_Modem_Func.this, "User does not exists.", "Error", JOptionPane.ERROR_MESSAGE);
					} else {
						myStatusConsumer.setStatus("Could Not Read Hand Punch");
						JOptionPane.showMessageDialog(GUI_RSI_Modem_Func.this, "Could not read Hand Punch.", "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Same flow as getSetup, for extended setup data, and it posts no status before the worker
	 * starts.
	 */
	protected void getExtSetup() {
		final RSI_Modem rsiMode = (RSI_Modem)hpMW.getDevice(devInfo);
		
		Thread t = new Thread() {
			public void run() {
				RSIExtSetupData ret = null;

				try {
					ret = rsiMode.getExtSetupData();
				} catch (Exception e) {
					// Leave result null
				}

				if (ret != null) {
					myStatusConsumer.setStatus("Received Reader Information");
					List<String[]> data = ret.toList();
					data.add(0, new String[] { "Name", devInfo.getName() });

					GUI_ResultMessages infoBox = new GUI_ResultMessages(GUI_RSI_Modem_Func.this, "RSI Extended Setup", data, 265);
					GUI.centerDialog(infoBox);
					infoBox.setVisible(true);
				} else {
					myStatusConsumer.setStatus("Could not read Hand Punch");
					JOptionPane.showMessageDialog(GUI_RSI_Modem_Func.this, "Could not read Hand Punch.", "Error Reading RSI", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		t.start();
	}

	/**
	 * Unlike the other actions, this runs on the calling thread, which is the event thread when
	 * the button triggers it, and asks for no confirmation.
	 */
	protected void clearUserDB() {
		RSI_Modem rsiMode = (RSI_Modem)hpMW.getDevice(devInfo);
		
		rsiMode.clearUserDB(myStatusConsumer);
	}

	/**
	 * Rows advance 25 pixels from curTop 16, with a 45-pixel gap after the status row. Each button
	 * is centred in the 360-wide box at x = (360 - 260) / 2 = 50. Tracing the rows: Connect sits
	 * at 86 and the user row at 286, ending at 306 inside the 335-high box.
	 */
	protected void createMainPanel() {
		JPanel settingsBorderBox = new JPanel(null);
		settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Functionality", TitledBorder.LEFT, 2), new EmptyBorder(5, 5, 5, 5)));
		settingsBorderBox.setSize(360, 335);
		settingsBorderBox.setLocation(10, 10);
		mainPanel.add(settingsBorderBox);

		int curTop = 16;
		int labelWidth = 75;
		
		JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth, 20);
		nameLabel.setLocation(10, curTop);
		settingsBorderBox.add(nameLabel);
		
		nameTextBox = new JTextField();
		nameTextBox.setSize(250, 20);
		nameTextBox.setLocation(labelWidth + 10, curTop);
		settingsBorderBox.add(nameTextBox);
		
		curTop += 25;
		
		JLabel statusLabel = new JLabel("Last Status: ");
		statusLabel.setSize(labelWidth, 20);
		statusLabel.setLocation(10, curTop);
		settingsBorderBox.add(statusLabel);
		
		statusTextBox = new JTextField();
		statusTextBox.setEditable(false);
		statusTextBox.setSize(250, 20);
		statusTextBox.setLocation(labelWidth + 10, curTop);
		settingsBorderBox.add(statusTextBox);

		curTop += 45;
		// Must come after statusTextBox exists, because the consumer writes straight into it.
		myStatusConsumer.setStatus("Not Connected");

		int buttonWidth = 260;

		jButtonConnect = new JButton("Connect");
		jButtonConnect.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonConnect);
		jButtonConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				doConnectDisconnect();
			}
		});
		
		curTop += 25;
		
		jButtonFullUpdate = new JButton("Full Update");
		jButtonFullUpdate.setEnabled(false);
		jButtonFullUpdate.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonFullUpdate);
		jButtonFullUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				doFullUpdate();
			}
		});
		
		curTop += 25;
		
		jButtonBeep = new JButton("Beep");
		jButtonBeep.setEnabled(false);
		jButtonBeep.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonBeep);
		jButtonBeep.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				beep();
			}
		});

		curTop += 25;
		
		jButtonClearUserDB = new JButton("Clear Clock Users DB");
		jButtonClearUserDB.setEnabled(false);
		jButtonClearUserDB.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonClearUserDB);
		jButtonClearUserDB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				clearUserDB();
			}
		});

		curTop += 25;
		
		jButtonGetReaderInfo = new JButton("Get Reader Information");
		jButtonGetReaderInfo.setEnabled(false);
		jButtonGetReaderInfo.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonGetReaderInfo);
		jButtonGetReaderInfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				getReaderInfo();
			}
		});
		
		curTop += 25;
		
		jButtonBackupUsers = new JButton("Backup Users");
		jButtonBackupUsers.setEnabled(false);
		jButtonBackupUsers.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonBackupUsers);
		jButtonBackupUsers.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				backupUsers();
			}
		});

		curTop += 25;
		
		jButtonGetSetupData = new JButton("Get Setup");
		jButtonGetSetupData.setEnabled(false);
		jButtonGetSetupData.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonGetSetupData);
		jButtonGetSetupData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				getSetup();
			}
		});

		curTop += 25;
		
		jButtonGetExtSetupData = new JButton("Get Extended Setup");
		jButtonGetExtSetupData.setEnabled(false);
		jButtonGetExtSetupData.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonGetExtSetupData);
		jButtonGetExtSetupData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				getExtSetup();
			}
		});

		curTop += 25;
		
		jButtonGeUserRecord = new JButton("Get User Info");
		jButtonGeUserRecord.setEnabled(false);
		// Shortened by 100 to leave room beside it for the user id field.
		jButtonGeUserRecord.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth - 100, 20);
		settingsBorderBox.add(jButtonGeUserRecord);

		jTextFieldUserId = new JTextField();
		jTextFieldUserId.setEnabled(false);
		// x = 50 + 160 + 5 = 215; at width 95 the field ends at 310, flush with the right edge of
		// the full-width buttons.
		jTextFieldUserId.setBounds((360 - buttonWidth) / 2 + (buttonWidth - 100) + 5, curTop, 95, 20);
		settingsBorderBox.add(jTextFieldUserId);

		// Added after jTextFieldUserId exists because it reads it. Blank ids are rejected here, so
		// getUserInfo never sends one.
		jButtonGeUserRecord.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (MWUtils.isBlank(jTextFieldUserId.getText())) {
					JOptionPane.showMessageDialog(GUI_RSI_Modem_Func.this, "Invalid Id.", "Error", JOptionPane.ERROR_MESSAGE);
				} else {
					getUserInfo();
				}
			}
		});
	}

	/**
	 * Routes the window close box through dispose, so closing also stops the poller and
	 * disconnects.
	 */
	class CloseWindowListener extends WindowAdapter {
		public void windowClosing(WindowEvent evt) {
			dispose();
		}
	}

	/**
	 * The poller is interrupted first, so it stops before the device is disconnected and the state
	 * reset. After that the window itself is released.
	 */
	public void dispose() {
		myCheckConnectionThread.interrupt();
		disconnect();
		super.dispose();
	}
}
