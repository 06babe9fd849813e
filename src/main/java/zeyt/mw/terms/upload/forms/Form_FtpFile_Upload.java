package zeyt.mw.terms.upload.forms;

import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;
import zeyt.mw.terms.forms.Form_FtpFile;

/**
 * Settings for ftp file uploade source
 */
public class Form_FtpFile_Upload extends Form_FtpFile
{

	/**
	 * UID
	 */
	private static final long serialVersionUID = -5222675009390614575L;
	
	/**
	 * FTP upload file name
	 */
	protected JTextField ftpFileName;
	/**
	 * FTP upload temp dir path
	 */
	protected JTextField ftpTemp;
	/**
	 * FTP passive mode
	 */
	protected JCheckBox ftpPassive;

	/**
	 * Common constructor
	 * @param field
	 * @param top
	 */
	public Form_FtpFile_Upload(String field, int top, MWDeviceInfo _devInfo)
	{
		super(field, top, _devInfo);
	}
	/**
	 * Creates the fields that getValues, checkValues, writeValues and clear use, so it must run
	 * before them.
	 */
	@Override
	public JPanel getPanel()
	{
		// Build set of UI components to collect all the needed parameters
		int labelWidth = 140;

		// Rows go below the parent's fields starting at curTopLocal, and each row advances it by
		// 25 (20 high plus a gap of 5).
		ftpFilePanel = super.getPanel();
		JLabel empUpdFtpFileNameLabel = new JLabel("File Name: ");
		empUpdFtpFileNameLabel.setSize(labelWidth,20);
		empUpdFtpFileNameLabel.setLocation(5, curTopLocal);
		ftpFilePanel.add(empUpdFtpFileNameLabel);
		ftpFileName = new JTextField();
		ftpFileName.setSize(200,20);
		ftpFileName.setLocation(labelWidth, curTopLocal);
		ftpFilePanel.add(ftpFileName);
		curTopLocal += 25;

		JLabel empUpdFtpTemp = new JLabel("Local Temp Directory: ");
		empUpdFtpTemp.setSize(labelWidth,20);
		empUpdFtpTemp.setLocation(5, curTopLocal);
		ftpFilePanel.add(empUpdFtpTemp);
		ftpTemp = new JTextField();
		ftpTemp.setSize(200,20);
		ftpTemp.setLocation(labelWidth, curTopLocal);
		ftpFilePanel.add(ftpTemp);
		curTopLocal += 25;

		JLabel empUpdFtpPassive = new JLabel("Passive Mode: ");
		empUpdFtpPassive.setSize(labelWidth,20);
		empUpdFtpPassive.setLocation(5, curTopLocal);
		ftpFilePanel.add(empUpdFtpPassive);
		ftpPassive = new JCheckBox();
		ftpPassive.setSize(20,20);
		ftpPassive.setLocation(labelWidth, curTopLocal);
		ftpFilePanel.add(ftpPassive);
		curTopLocal += 25;
		// With no layout manager, the sizes and locations set above are used exactly as given.
		ftpFilePanel.setLayout(null);
		ftpFilePanel.setVisible(false);
		return ftpFilePanel;
	}
	@Override
	public void getValues()
	{
		// Filling UI components values based on info in devInfo
		super.getValues();
		ftpFileName.setText(devInfo.getValue(fieldName+"_FTP_FILE_NAME", ""));
		ftpTemp.setText(devInfo.getValue(fieldName+"_FTP_TEMP", ""));
		// Passive mode is on when no value has been stored.
		ftpPassive.setSelected(devInfo.getValue(fieldName+"_FTP_PASSIVE", true));
	}
	@Override
	public boolean checkValues()
	{
		// Check that all the information has been input by the user correctly and if
		// it is not then highlight the field in yellow
		boolean ok = super.checkValues();
		// File name and temp directory are both required; the passive flag is never checked.
		if(MWUtils.isBlank(ftpFileName.getText())){ok = false;ftpFileName.setBackground(Color.YELLOW);}
		else ftpFileName.setBackground(Color.WHITE);
		if(MWUtils.isBlank(ftpTemp.getText())){ok = false;ftpTemp.setBackground(Color.YELLOW);}
		else ftpTemp.setBackground(Color.WHITE);
		return ok;
	}
	@Override
	public void writeValues()
	{
		// Save all the information entered by user into devInfo
		super.writeValues();
		// Keys are prefixed with fieldName and must match the keys read in getValues.
		devInfo.setValue(fieldName+"_FTP_FILE_NAME", ftpFileName.getText());
		devInfo.setValue(fieldName+"_FTP_TEMP", ftpTemp.getText());
		// The passive flag is stored as "1" or "0".
		devInfo.setValue(fieldName+"_FTP_PASSIVE", ftpPassive.isSelected() ? "1" : "0");
	}
	@Override
	public void clear()
	{
		// Clears the UI
		super.clear();
		ftpFileName.setText("");
		ftpTemp.setText("");
		// Reset to checked, matching the default used in getValues.
		ftpPassive.setSelected(true);
	}
}
