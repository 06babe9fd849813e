/*
 * Shows a modal dialog with the middleware version from HandPunchMW.VERSION and the Windows
 * version string from the tray icon library. It closes itself through either the OK button or the
 * window close box.
 */
package zeyt.mw;

import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

public class GUIAboutBox extends JDialog
{
	private static final long serialVersionUID = 7152967896210231588L;

	public GUIAboutBox(Frame parent)
	{
		// The true argument makes the dialog modal, so showing it blocks input to the parent frame
		// until it is disposed.
		super(parent, "About TrayIcon", true);
		setBackground(SystemColor.control);

		getContentPane().setLayout(new GridLayout(0, 1));
		getContentPane().add(new Label("WebApps Middleware v"+HandPunchMW.VERSION));
		getContentPane().add(new Label("OS version: " + WindowsTrayIcon.getWindowsVersionString()));

		Panel buttons = new Panel();
		buttons.setLayout(new FlowLayout());
		Button button = new Button("OK");
		button.addActionListener(new CloseListener());
		buttons.add(button);

		// GridLayout ignores the "South" constraint, so the button panel simply becomes the third
		// row.
		getContentPane().add(buttons, "South");

		addWindowListener(new CloseWindowListener());
		pack();
		// Overrides the size computed by pack with a fixed 350 by 130.
		setSize(350, 130);
	}

	class CloseListener implements ActionListener
	{
		public void actionPerformed(ActionEvent evt)
		{
			dispose();
		}
	}

	class CloseWindowListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent evt)
		{
			dispose();
		}
	}
}
