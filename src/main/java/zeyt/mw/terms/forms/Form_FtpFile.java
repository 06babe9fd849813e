/*
 * Builds an absolutely positioned panel of FTP upload fields and moves their values to and from an
 * MWDeviceInfo under keys prefixed with the field name. getPanel must be called first, because
 * getValues, checkValues, writeValues, setVisibility and clear all use the components it creates.
 * The panel starts hidden, and the owner shows it through setVisibility. Each key is the prefix
 * plus a suffix, so field name "EXPORT" reads and writes "EXPORT_FTP_SERVER", "EXPORT_FTP_PORT"
 * and so on.
 */
package zeyt.mw.terms.forms;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class Form_FtpFile extends JPanel
{
	private static final long serialVersionUID = -6303306901501468348L;
	
	protected MWDeviceInfo devInfo; 	// my data
	protected String fieldName;			// my field name
	
	protected JTextField ftpUploadServer;
	protected JTextField ftpUploadPort;
	protected JTextField ftpUploadUser;
	protected JPasswordField ftpUploadPassword;
	protected JTextField ftpDirectory;
	protected JTextField ftpTimeout;
	
	protected JPanel ftpFilePanel;
	
	/**
	 * Vertical offset of this panel inside its parent, taken from the constructor.
	 */
	protected int curTop;
	/**
	 * Running y position for the next row inside the panel. It starts at 5 and grows by 25 per
	 * row.
	 */
	protected int curTopLocal;
	
	protected JTextField headerFileName;
	
	/**
	 * Only stores the arguments. No components exist until getPanel is called.
	 */
	public Form_FtpFile(String field, int top, MWDeviceInfo _devInfo) {
		init(field,top,_devInfo);
	}
	protected void init(String field, int top, MWDeviceInfo _devInfo) {
		
		fieldName = field;
		curTop = top;
		devInfo = _devInfo;
		curTopLocal = 5;
		
	}
	/**
	 * Lays out seven label and field rows 25 pixels apart, at y = 5, 30, 55, 80, 105, 130 and 155,
	 * leaving curTopLocal at 180. curTopLocal is not reset, so a second call places its rows below
	 * 180.
	 */
	public JPanel getPanel() {
		
		int labelWidth = 140;
		
		ftpFilePanel = new JPanel();
		ftpFilePanel.setSize(450,290);
		ftpFilePanel.setLocation(0,curTop);

		JLabel empUpdFtpServerLabel = new JLabel("Server: ");
		empUpdFtpServerLabel.setSize(labelWidth,20);
		empUpdFtpServerLabel.setLocation(5,curTopLocal);
		ftpFilePanel.add(empUpdFtpServerLabel);
		
		ftpUploadServer = new JTextField();
		ftpUploadServer.setSize(200,20);
		ftpUploadServer.setLocation(labelWidth,curTopLocal);
		ftpFilePanel.add(ftpUploadServer);
		curTopLocal += 25;
		
		JLabel empUpdFtpPortLabel = new JLabel("Port: ");
		empUpdFtpPortLabel.setSize(labelWidth,20);
		empUpdFtpPortLabel.setLocation(5,curTopLocal);
		ftpFilePanel.add(empUpdFtpPortLabel);
		
		ftpUploadPort = new JTextField();
		ftpUploadPort.setSize(60,20);
		ftpUploadPort.setLocation(labelWidth,curTopLocal);
		ftpFilePanel.add(ftpUploadPort);
		curTopLocal += 25;
		
		JLabel empUpdFtpUserLabel = new JLabel("Username: ");
		empUpdFtpUserLabel.setSize(labelWidth,20);
		empUpdFtpUserLabel.setLocation(5,curTopLocal);
		ftpFilePanel.add(empUpdFtpUserLabel);
		
		ftpUploadUser = new JTextField();
		ftpUploadUser.setSize(200,20);
		ftpUploadUser.setLocation(labelWidth,curTopLocal);
		ftpFilePanel.add(ftpUploadUser);
		curTopLocal += 25;
		
		JLabel empUpdFtpPasswordLabel = new JLabel("Password: ");
		empUpdFtpPasswordLabel.setSize(labelWidth,20);
		empUpdFtpPasswordLabel.setLocation(5,curTopLocal);
		ftpFilePanel.add(empUpdFtpPasswordLabel);
		
		ftpUploadPassword = new JPasswordField();
		ftpUploadPassword.setSize(200,20);
		ftpUploadPassword.setLocation(labelWidth,curTopLocal);
		ftpFilePanel.add(ftpUploadPassword);
		curTopLocal += 25;
		
		JLabel empUpdFtpDirectoryLabel = new JLabel("Directory: ");
		empUpdFtpDirectoryLabel.setSize(labelWidth,20);
		empUpdFtpDirectoryLabel.setLocation(5,curTopLocal);
		ftpFilePanel.add(empUpdFtpDirectoryLabel);
		
		ftpDirectory = new JTextField();
		ftpDirectory.setSize(200,20);
		ftpDirectory.setLocation(labelWidth,curTopLocal);
		ftpFilePanel.add(ftpDirectory);
		curTopLocal += 25;
		
		JLabel ftpTimeoutLabel = new JLabel("Timeout (Seconds): ");
		ftpTimeoutLabel.setSize(labelWidth,20);
		ftpTimeoutLabel.setLocation(5,curTopLocal);
		ftpFilePanel.add(ftpTimeoutLabel);
		
		ftpTimeout = new JTextField();
		ftpTimeout.setSize(60,20);
		ftpTimeout.setLocation(labelWidth,curTopLocal);
		ftpFilePanel.add(ftpTimeout);
		curTopLocal += 25;
		
		JLabel headerNameLabel = new JLabel("Header File Name: ");
		headerNameLabel.setSize(labelWidth,20);
		headerNameLabel.setLocation(5,curTopLocal);
		ftpFilePanel.add(headerNameLabel);
		
		headerFileName = new JTextField();
		headerFileName.setSize(200,20);
		headerFileName.setLocation(labelWidth,curTopLocal);
		ftpFilePanel.add(headerFileName);
		
		JLabel headerNameOptionalLabel = new JLabel("(Optional)");
		headerNameOptionalLabel.setSize(labelWidth,20);
		// Placed after the 200-pixel field plus a 5-pixel gap, at x = 140 + 205 = 345.
		headerNameOptionalLabel.setLocation(labelWidth + 205,curTopLocal);
		ftpFilePanel.add(headerNameOptionalLabel);
		curTopLocal += 25;
		
		
		ftpFilePanel.setLayout(null);
		// Hidden until setVisibility(true) is called.
		ftpFilePanel.setVisible(false);
		return ftpFilePanel;
	}
	
	/**
	 * Loads stored values into the fields. The port defaults to "21" when the key is missing, and
	 * every other field defaults to empty.
	 */
	public void getValues() {
		ftpUploadServer.setText(devInfo.getValue(fieldName + "_FTP_SERVER",""));
		ftpUploadPort.setText(devInfo.getValue(fieldName + "_FTP_PORT","21"));
		ftpTimeout.setText(devInfo.getValue(fieldName + "_FTP_TIMEOUT",""));
		ftpUploadUser.setText(devInfo.getValue(fieldName + "_FTP_USER",""));
		ftpUploadPassword.setText(devInfo.getValue(fieldName + "_FTP_PASSWORD",""));
		ftpDirectory.setText(devInfo.getValue(fieldName + "_FTP_DIRECTORY",""));
		headerFileName.setText(devInfo.getValue(fieldName + "_FTP_HEADER_FILE_NAME",""));
	}
	
	/**
	 * Only server, user and password are required. Each blank one is marked yellow and each filled
	 * one is reset to white, so every required field is checked even after the first failure.
	 * Port, timeout, directory and header name are not checked.
	 */
	public boolean checkValues() {
		boolean ok = true;
		if ( MWUtils.isBlank(ftpUploadServer.getText()) ) {
			ok = false;
			ftpUploadServer.setBackground(Color.YELLOW);
		}
		else {
			ftpUploadServer.setBackground(Color.WHITE);
		}
		if ( MWUtils.isBlank(ftpUploadUser.getText()) ) {
			ok = false;
			ftpUploadUser.setBackground(Color.YELLOW);
		}
		else {
			ftpUploadUser.setBackground(Color.WHITE);
		}
		// The password is read as a char array and turned into a String for the blank test.
		if ( MWUtils.isBlank(new String(ftpUploadPassword.getPassword())) ) {
			ok = false;
			ftpUploadPassword.setBackground(Color.YELLOW);
		}
		else {
			ftpUploadPassword.setBackground(Color.WHITE);
		}
		return ok;
	}
	/**
	 * Writes all seven fields, including blank ones, without validating them. Callers that need
	 * validation should run checkValues first.
	 */
	public void writeValues() {
		devInfo.setValue(fieldName + "_FTP_SERVER", ftpUploadServer.getText());
		devInfo.setValue(fieldName + "_FTP_PORT", ftpUploadPort.getText());
		devInfo.setValue(fieldName + "_FTP_TIMEOUT", ftpTimeout.getText());
		devInfo.setValue(fieldName + "_FTP_USER", ftpUploadUser.getText());
		devInfo.setValue(fieldName + "_FTP_PASSWORD", new String(ftpUploadPassword.getPassword()));
		devInfo.setValue(fieldName + "_FTP_DIRECTORY", ftpDirectory.getText());
		devInfo.setValue(fieldName + "_FTP_HEADER_FILE_NAME", headerFileName.getText());
	}
	public void setVisibility(boolean visible) {
		ftpFilePanel.setVisible(visible);
	}
	/**
	 * Blanks every field, including the port, so the "21" default applies only through getValues.
	 */
	public void clear() {
		ftpUploadServer.setText("");
		ftpUploadPort.setText("");
		ftpTimeout.setText("");
		ftpUploadUser.setText("");
		ftpUploadPassword.setText("");
		ftpDirectory.setText("");
		headerFileName.setText("");
	}
}
