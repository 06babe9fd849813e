/*
 * Modal dialog that shows the serial reader's device name in a read-only text field inside a
 * titled Functionality box. The constructor builds the panel first, then fills and locks the field
 * that createMainPanel creates. Closing the window disposes the dialog.
 */
package zeyt.mw.terms.opticon;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_GenericSerial_Func extends JDialog {
	private static final long serialVersionUID = 4328985025200499980L;
	
	protected JPanel mainPanel;
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;

	protected JTextField nameTextBox;

	public GUI_GenericSerial_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, "Serial Reader Functionality", true);//Modal
		devInfo = _devInfo;
		hpMW = _hpMW;
		
		mainPanel = new JPanel(null);
		mainPanel.setSize(400, 300);

        getContentPane().add(mainPanel);

        createMainPanel();
        
        addWindowListener(new CloseWindowListener());
        
        setSize(400, 300);
        // Must come after createMainPanel, which creates nameTextBox.
        nameTextBox.setText(devInfo.getName());
        nameTextBox.setEditable(false);
        setResizable(false);
	}

	protected void createMainPanel() {
        JPanel settingsBorderBox = new JPanel(null);
        settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Functionality",
                TitledBorder.LEFT, TitledBorder.CENTER), new EmptyBorder(5, 5, 5, 5)));
        
        int height = 300;
        
        settingsBorderBox.setSize(360, height - 65);
        settingsBorderBox.setLocation(10, 10);
        
        mainPanel.add(settingsBorderBox);

        // The 45-pixel label sits at x 10 and the 290-pixel field starts right after it at x 55,
        // on the same row.
        int curTop = 16;
        int labelWidth = 45;

        //Name
        JLabel nameLabel = new JLabel("Name: ");
        nameLabel.setSize(labelWidth, 20);
        nameLabel.setLocation(10, curTop);
        settingsBorderBox.add(nameLabel);

        nameTextBox = new JTextField();
        nameTextBox.setSize(290, 20);
        nameTextBox.setLocation(labelWidth+10, curTop);
        settingsBorderBox.add(nameTextBox);

	}

	class CloseWindowListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent evt) {
			dispose();
		}
	}
}
