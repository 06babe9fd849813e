/*
 * Supplies the Download button and its click handler for the payroll download dialog. A click
 * sends DO_DOWNLOAD, with no data, through HandPunchMW for this device, then disposes the dialog.
 */
package zeyt.mw.terms.download;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.terms.gui.FuncGui_Base;

public class GUI_PayrollFile_Func extends FuncGui_Base 
{
	private static final long serialVersionUID = 2688655768081686576L;
	
	//constructor
	public GUI_PayrollFile_Func
	(
		Frame	parent,
		HandPunchMW	_hpMW,
		MWDeviceInfo _devInfo
	) {
		super(parent, _hpMW, _devInfo, "Payroll Download Functionality");
	}
	
	protected JButton getUploadButton()
	{
		JButton jButtonSyncTime = new JButton("Download");
		return jButtonSyncTime;
	}
	
	protected ActionListener getActionListener()
	{
		// The message name matches the one PayrollFile.sendMessage tests. The dialog closes at
		// once, without waiting for the download.
		return new ActionListener()
		{
			//button clicked
			public void actionPerformed(ActionEvent evt) 
			{
				//send to the plugin only the message name, without data
				hpMW.sendMessage(devInfo, "DO_DOWNLOAD", null);
				
				//close this window
				GUI_PayrollFile_Func.this.dispose();
			}
		};
	}
}
