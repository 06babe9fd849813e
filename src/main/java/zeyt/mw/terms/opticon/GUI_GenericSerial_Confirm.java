/*
 * Non-modal dialog that shows the result of a badge read (the account's name or Invalid Badge, the
 * badge id and the time) and closes itself shortly after. showMessage fills the labels, brings the
 * dialog forward and sets CLOSE_AT. The MyCloseThread started in the constructor polls that
 * deadline under LOCK and disposes the dialog once it passes, then resets CLOSE_AT. Closing the
 * window by hand also clears the deadline.
 */
package zeyt.mw.terms.opticon;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import zeyt.mw.Account;

public class GUI_GenericSerial_Confirm extends JDialog {
	private static final long serialVersionUID = -2203741867387245888L;
	protected JPanel mainPanel;
	
	protected JLabel nameLabel;
	protected JLabel badgeLabel;
	protected JLabel timeLabel;

	public GUI_GenericSerial_Confirm(Frame parent) {
		super(parent, "Read Results", false);//Non-Modal
		
		mainPanel = new JPanel(null);
		mainPanel.setSize(400, 300);

        getContentPane().add(mainPanel);

        createMainPanel();
        
        addWindowListener(new CloseWindowListener());
        addFocusListener(new FocusWindowListener());
        
        setSize(400, 300);
        setResizable(false);
        
        myThread = new MyCloseThread();
        myThread.start();
	}
	protected MyCloseThread	myThread = null;

	protected void createMainPanel() {
        JPanel settingsBorderBox = new JPanel(null);
        settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "",
                TitledBorder.LEFT, TitledBorder.CENTER), new EmptyBorder(5, 5, 5, 5)));
        
        int height = 300;
        
        // With a null layout all positions are absolute: the box is 360 by 235 pixels inside the
        // 400 by 300 dialog.
        settingsBorderBox.setSize(360, height - 65);
        settingsBorderBox.setLocation(10, 10);
        
        mainPanel.add(settingsBorderBox);

        int labelWidth = 300;
        
        // Labels are 50 px tall and 55 px apart, at y 16, 71 and 126.
        int curTop = 16;
        nameLabel = new JLabel("");
        nameLabel.setSize(labelWidth, 50);
        nameLabel.setLocation(10, curTop);
        settingsBorderBox.add(nameLabel);
        
        curTop += 55;
        badgeLabel = new JLabel("");
        badgeLabel.setSize(labelWidth, 50);
        badgeLabel.setLocation(10, curTop);
        settingsBorderBox.add(badgeLabel);
        
        curTop += 55;
        timeLabel = new JLabel("");
        timeLabel.setSize(labelWidth, 50);
        timeLabel.setLocation(10, curTop);
        settingsBorderBox.add(timeLabel);

	}

	class CloseWindowListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent evt) {
			// Clears any pending deadline so the close thread does not dispose the dialog again.
			CLOSE_AT = -1;
			dispose();
		}
	}
	
	class FocusWindowListener extends FocusAdapter {
		@Override
		public void focusLost(FocusEvent evt) {
		}
	}
	
	/**
	 * Epoch milliseconds after which the close thread disposes the dialog, or -1 for none; read
	 * and written under LOCK.
	 */
	protected long		CLOSE_AT = -1;
	protected Object	LOCK = new Object();
	/**
	 * Checks once a second, so the dialog closes between 2 and 3 seconds after the last
	 * showMessage. Other exceptions are printed and the loop keeps going until interrupted.
	 */
	class MyCloseThread extends Thread {
		@Override
		public void run() {
			while(!isInterrupted()) {
				try {
					synchronized (LOCK) {
						if (CLOSE_AT != -1 && CLOSE_AT < System.currentTimeMillis()) {
							GUI_GenericSerial_Confirm.this.dispose();
							CLOSE_AT = -1;
						}
					}
					sleep(1000);
				} catch (InterruptedException ex) {
					return;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	public void showMessage(String readId, Account account) {
		// The time shown is when showMessage is called, in 24-hour form.
		SimpleDateFormat punchInFrmtr = new SimpleDateFormat ("HH:mm:ss");
		badgeLabel.setText("Badge Id: " + readId);
		timeLabel.setText("Time: " + punchInFrmtr.format(new Date()));
		
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 35f));
		// Badge and time fonts are derived from the name label's font, so all three labels are
		// bold, at 35 and 25 points.
		badgeLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 25f));
		timeLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 25f));
				
		if (account == null) {
			nameLabel.setText("Invalid Badge");
			nameLabel.setForeground(Color.RED);
		} else {
			nameLabel.setText(account.getFirstName() + " " + account.getLastName());
			nameLabel.setForeground(Color.BLACK);
		}
		this.getParent().requestFocus();
		this.setVisible(true);
		this.requestFocus();
		this.toFront();
		// Each call pushes the deadline to two seconds from now, so a new read keeps the dialog
		// open.
		synchronized (LOCK) {
			CLOSE_AT = System.currentTimeMillis() + 2000;
		}
	}
}
