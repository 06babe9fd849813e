/*
 * Settings panel for an Efficient device that cannot save anything. Every save attempt beeps,
 * turns its single notice label red and reports failure.
 */
package zeyt.mw.terms.efficient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JLabel;
import javax.swing.JPanel;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;

public class GUI_Efficient_Settings extends JPanel implements MWDeviceSettings
{
	private static final long serialVersionUID = 4255753946459212841L;
	
	protected boolean bNew = false;			// are we adding a new object
	protected MWDeviceInfo devInfo;

	/**
	 * Uses absolute positioning, so the label's size and location set in createMainPanel decide
	 * where it appears. The bAddNew flag changes nothing.
	 */
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		devInfo = _devInfo;
		bNew = bAddNew;
		
		setLayout(null);
		setPreferredSize(new Dimension(320,260));
		
		createMainPanel();
		
		if ( ! bNew ) {
					
		}
		
	}
	
	/**
	 * Always returns false so the caller does not treat the settings as saved.
	 */
	public boolean doSave() {
		
		// these settings cannot be saved from the middleware
		Toolkit.getDefaultToolkit().beep();
		comPortLabel.setForeground(Color.RED);
		return false;
		
	}
	
	protected JLabel comPortLabel;
	protected void createMainPanel() {
		
		comPortLabel = new JLabel("Cannot Be Saved On Middleware");
		comPortLabel.setSize(200,20);
		comPortLabel.setLocation(120,120);
		add(comPortLabel);
		
	}
}
