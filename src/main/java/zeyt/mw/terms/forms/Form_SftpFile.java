/*
 * Builds and drives an absolutely positioned Swing panel for SFTP upload settings: server, port,
 * user, password, directory, key file, passphrase and an optional header file name. The values
 * live in an MWDeviceInfo under keys formed from fieldName plus a fixed suffix. getPanel creates
 * every input component, so it must run before getValues, checkValues, writeValues, setVisibility
 * or clear, because those methods use the fields it assigns. A typical sequence is getValues to
 * load stored values, checkValues to highlight blank required inputs in yellow, and writeValues to
 * store the text back.
 */
package zeyt.mw.terms.forms;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class Form_SftpFile extends JPanel {

	private static final long serialVersionUID = -1206790325884570586L;

	/**
	 * fieldName prefixes every storage key, so field "X" reads and writes keys such as
	 * "X_SFTP_SERVER".
	 */
	protected MWDeviceInfo devInfo;
	protected String fieldName;

	protected JTextField sftpUploadServer;
	protected JTextField sftpUploadPort;
	protected JTextField sftpUploadUser;
	protected JPasswordField sftpUploadPassword;
	protected JTextField sftpDirectory;
	protected JTextField sftpSshFile;
	protected JPasswordField sftpPassPhrase;
	protected JPanel sftpFilePanel;

	/**
	 * curTop is the panel's y position inside its parent; curTopLocal is the running y cursor for
	 * rows inside the panel.
	 */
	protected int curTop;
	protected int curTopLocal;

	protected JTextField headerFileName;

	public Form_SftpFile(String field, int top, MWDeviceInfo _devInfo) {
		init(field, top, _devInfo);
	}

	/**
	 * Only records state and resets the row cursor to 5; no components exist until getPanel runs.
	 */
	protected void init(String field, int top, MWDeviceInfo _devInfo) {
		this.fieldName = field;
		this.curTop = top;
		this.devInfo = _devInfo;

		this.curTopLocal = 5;
	}

	/**
	 * Each row puts its label at x=5 and its input at x=140, then moves the cursor 25 px down.
	 * Rows therefore sit at y=5, 30, 55, 80, 105, 130, 155 and 180, leaving curTopLocal at 205 for
	 * the note.
	 */
	public JPanel getPanel() {
		int labelWidth = 140;

		sftpFilePanel = new JPanel();
		sftpFilePanel.setSize(450,350);
		sftpFilePanel.setLocation(0,curTop);

		JLabel empUpdSftpServerLabel = new JLabel("Server: ");
		empUpdSftpServerLabel.setSize(labelWidth, 20);
		empUpdSftpServerLabel.setLocation(5, curTopLocal);
		sftpFilePanel.add(empUpdSftpServerLabel);

		sftpUploadServer = new JTextField();
		sftpUploadServer.setSize(200, 20);
		sftpUploadServer.setLocation(labelWidth, curTopLocal);
		sftpFilePanel.add(sftpUploadServer);
		curTopLocal += 25;

		JLabel empUpdSftpPortLabel = new JLabel("Port: ");
		empUpdSftpPortLabel.setSize(labelWidth, 20);
		empUpdSftpPortLabel.setLocation(5, curTopLocal);
		sftpFilePanel.add(empUpdSftpPortLabel);

		sftpUploadPort = new JTextField();
		sftpUploadPort.setSize(60, 20);
		sftpUploadPort.setLocation(labelWidth, curTopLocal);
		sftpFilePanel.add(sftpUploadPort);
		curTopLocal += 25;

		JLabel empUpdSftpUserLabel = new JLabel("Username: ");
		empUpdSftpUserLabel.setSize(labelWidth, 20);
		empUpdSftpUserLabel.setLocation(5, curTopLocal);
		sftpFilePanel.add(empUpdSftpUserLabel);

		sftpUploadUser = new JTextField();
		sftpUploadUser.setSize(100, 20);
		sftpUploadUser.setLocation(labelWidth, curTopLocal);
		sftpFilePanel.add(sftpUploadUser);
		curTopLocal += 25;

		JLabel empUpdSftpPasswordLabel = new JLabel("Password: ");
		empUpdSftpPasswordLabel.setSize(labelWidth, 20);
		empUpdSftpPasswordLabel.setLocation(5, curTopLocal);
		sftpFilePanel.add(empUpdSftpPasswordLabel);

		sftpUploadPassword = new JPasswordField();
		sftpUploadPassword.setSize(100, 20);
		sftpUploadPassword.setLocation(labelWidth, curTopLocal);
		sftpFilePanel.add(sftpUploadPassword);
		curTopLocal += 25;

		JLabel empUpdSftpDirectoryLabel = new JLabel("Directory: ");
		empUpdSftpDirectoryLabel.setSize(labelWidth, 20);
		empUpdSftpDirectoryLabel.setLocation(5, curTopLocal);
		sftpFilePanel.add(empUpdSftpDirectoryLabel);

		sftpDirectory = new JTextField();
		sftpDirectory.setSize(200, 20);
		sftpDirectory.setLocation(labelWidth, curTopLocal);
		sftpFilePanel.add(sftpDirectory);
		curTopLocal += 25;

		JLabel empUpdSftpPublicKeyFileNameLabel = new JLabel("*Private Key File Name: ");
		empUpdSftpPublicKeyFileNameLabel.setSize(labelWidth, 20);
		empUpdSftpPublicKeyFileNameLabel.setLocation(5, curTopLocal);
		sftpFilePanel.add(empUpdSftpPublicKeyFileNameLabel);

		sftpSshFile = new JTextField();
		sftpSshFile.setSize(200, 20);
		sftpSshFile.setLocation(labelWidth, curTopLocal);
		sftpFilePanel.add(sftpSshFile);

		// The chooser is created once per getPanel call and captured by the listener, so it keeps
		// its last directory between clicks.
		final JFileChooser fileChooser = new JFileChooser();
		final JButton browseButton = new JButton("Browse");
		browseButton.setSize(80, 20);
		browseButton.setLocation(labelWidth + 205, curTopLocal);
		browseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Starts the chooser in the folder of the current text. A file path uses its
				// parent, while a bare name such as "test.key" has no parent, so getParentFile
				// returns null and the chooser keeps its directory.
				String previousFilename = sftpSshFile.getText();
				if (!MWUtils.isBlank(previousFilename)) {
					File file = new File(previousFilename);
					if (!file.isDirectory()) {
						file = file.getParentFile();
					}

					if (file != null) {
						fileChooser.setCurrentDirectory(file);
					}
				}

				// The dialog is parented to this outer component, not to sftpFilePanel.
				int returnVal = fileChooser.showOpenDialog(Form_SftpFile.this);

				// Cancelling or closing the dialog leaves the existing key file text unchanged.
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					String filename = fileChooser.getSelectedFile().getAbsolutePath();
					sftpSshFile.setText(filename);
				}
			}
		});
		sftpFilePanel.add(browseButton);
		curTopLocal += 25;

		JLabel empUpdSftpPassPhraseLabel = new JLabel("Passphrase: ");
		empUpdSftpPassPhraseLabel.setSize(labelWidth, 20);
		empUpdSftpPassPhraseLabel.setLocation(5, curTopLocal);
		sftpFilePanel.add(empUpdSftpPassPhraseLabel);

		sftpPassPhrase = new JPasswordField();
		sftpPassPhrase.setSize(100, 20);
		sftpPassPhrase.setLocation(labelWidth, curTopLocal);
		sftpFilePanel.add(sftpPassPhrase);
		curTopLocal += 25;


		JLabel headerNameLabel = new JLabel("Header File Name: ");
		headerNameLabel.setSize(labelWidth, 20);
		headerNameLabel.setLocation(5, curTopLocal);
		sftpFilePanel.add(headerNameLabel);

		headerFileName = new JTextField();
		headerFileName.setSize(200, 20);
		headerFileName.setLocation(labelWidth, curTopLocal);
		sftpFilePanel.add(headerFileName);

		JLabel headerNameOptionalLabel = new JLabel("(Optional)");
		headerNameOptionalLabel.setSize(labelWidth, 20);
		headerNameOptionalLabel.setLocation(labelWidth + 205, curTopLocal);
		sftpFilePanel.add(headerNameOptionalLabel);
		curTopLocal += 25;

		// The note is added only for this exact class, not for subclasses; a subclass can call the
		// protected displaySFTPSSHNote itself.
		if(this.getClass().equals(Form_SftpFile.class)) {
			displaySFTPSSHNote();
		}

		// With a null layout, the setSize and setLocation calls above are the only thing that
		// places each component.
		sftpFilePanel.setLayout(null);

		// The panel starts hidden and appears only after setVisibility(true).
		sftpFilePanel.setVisible(false);

		return sftpFilePanel;
	}

	/**
	 * Requires sftpFilePanel to exist already, since it copies that panel's background so the text
	 * area looks like a label. The 85 px step is the 80 px area height plus a 5 px gap, so the
	 * note at y=205 leaves curTopLocal at 290.
	 */
	protected void displaySFTPSSHNote() {
		String privateKeyNote = "*Note: The corresponding public key file must be placed in the same folder and have the same name as the private key file except with a \".pub\" extension."
			+ System.getProperty("line.separator")
			+ "Ex. If \"C:\\test.key\" is the private key file, then the public key file \"test.pub\" must be in \"C:\\\" as well.";

		final JTextArea privateKeyNoteLabel = new JTextArea(privateKeyNote);
		privateKeyNoteLabel.setLineWrap(true);
		privateKeyNoteLabel.setWrapStyleWord(true);
		privateKeyNoteLabel.setBackground(sftpFilePanel.getBackground());
		privateKeyNoteLabel.setSize(400, 80);
		privateKeyNoteLabel.setLocation(5, curTopLocal);
		sftpFilePanel.add(privateKeyNoteLabel);
		curTopLocal += 85;
	}

	public void getValues() {
		// Each missing key falls back to the given default: empty text, except the port, which
		// becomes "22".
		sftpUploadServer.setText(this.devInfo.getValue(this.fieldName + "_SFTP_SERVER", ""));
		sftpUploadPort.setText(this.devInfo.getValue(this.fieldName + "_SFTP_PORT", "22"));
		sftpUploadUser.setText(this.devInfo.getValue(this.fieldName + "_SFTP_USER", ""));
		sftpUploadPassword.setText(this.devInfo.getValue(this.fieldName + "_SFTP_PASSWORD", ""));
		sftpDirectory.setText(this.devInfo.getValue(this.fieldName + "_SFTP_DIRECTORY", ""));
		// The key file field is read from the _SFTP_PUBLIC_KEY_FILE_NAME key, and writeValues
		// stores it under the same key.
		sftpSshFile.setText(this.devInfo.getValue(this.fieldName + "_SFTP_PUBLIC_KEY_FILE_NAME", ""));
		sftpPassPhrase.setText(this.devInfo.getValue(this.fieldName + "_SFTP_PASSPHRASE", ""));
		headerFileName.setText(this.devInfo.getValue(this.fieldName + "_SFTP_HEADER_FILE_NAME", ""));
	}

	/**
	 * Checks every field instead of stopping at the first blank, so all problems are highlighted
	 * together, and filled fields are reset to white. Only server, port, user and the password/key
	 * pair are required; directory, passphrase and header name are not checked.
	 */
	public boolean checkValues() {
		boolean ok;

		ok = true;

		if (MWUtils.isBlank(sftpUploadServer.getText())) {
			ok = false;
			sftpUploadServer.setBackground(Color.YELLOW);
		}
		else {
			sftpUploadServer.setBackground(Color.WHITE);
		}

		if (MWUtils.isBlank(sftpUploadPort.getText())) {
			ok = false;
			sftpUploadPort.setBackground(Color.YELLOW);
		}
		else {
			sftpUploadPort.setBackground(Color.WHITE);
		}

		if (MWUtils.isBlank(sftpUploadUser.getText())) {
			ok = false;
			sftpUploadUser.setBackground(Color.YELLOW);
		}
		else {
			sftpUploadUser.setBackground(Color.WHITE);
		}

		// Either a password or a private key file must be given
		if (MWUtils.isBlank(new String(sftpUploadPassword.getPassword()))) {
			if (MWUtils.isBlank(sftpSshFile.getText())) {
				ok = false;
				sftpUploadPassword.setBackground(Color.YELLOW);
				sftpSshFile.setBackground(Color.YELLOW);
			}
			else {
				sftpUploadPassword.setBackground(Color.WHITE);
				sftpSshFile.setBackground(Color.WHITE);
			}
		}
		else {
			sftpUploadPassword.setBackground(Color.WHITE);
			sftpSshFile.setBackground(Color.WHITE);
		}

		// Reaches the same colours as the block above from the key file side. Both fields turn
		// yellow only when both are blank; for example, password "x" with an empty key file leaves
		// both white and ok unchanged.
		if (MWUtils.isBlank(sftpSshFile.getText())) {
			if (MWUtils.isBlank(new String(sftpUploadPassword.getPassword()))) {
				ok = false;
				sftpUploadPassword.setBackground(Color.YELLOW);
				sftpSshFile.setBackground(Color.YELLOW);
			}
			else {
				sftpUploadPassword.setBackground(Color.WHITE);
				sftpSshFile.setBackground(Color.WHITE);
			}
		}
		else {
			sftpUploadPassword.setBackground(Color.WHITE);
			sftpSshFile.setBackground(Color.WHITE);
		}

		return ok;
	}

	/**
	 * Writes all eight values, blanks included, over whatever the keys held; nothing is validated
	 * here. Both password fields are turned into plain Strings before storing.
	 */
	public void writeValues() {
		this.devInfo.setValue(this.fieldName + "_SFTP_SERVER", sftpUploadServer.getText());
		this.devInfo.setValue(this.fieldName + "_SFTP_PORT", sftpUploadPort.getText());
		this.devInfo.setValue(this.fieldName + "_SFTP_USER", sftpUploadUser.getText());
		this.devInfo.setValue(this.fieldName + "_SFTP_PASSWORD", new String(sftpUploadPassword.getPassword()));
		this.devInfo.setValue(this.fieldName + "_SFTP_DIRECTORY", sftpDirectory.getText());
		this.devInfo.setValue(this.fieldName + "_SFTP_PUBLIC_KEY_FILE_NAME", sftpSshFile.getText());
		this.devInfo.setValue(this.fieldName + "_SFTP_PASSPHRASE", String.valueOf(sftpPassPhrase.getPassword()));
		this.devInfo.setValue(this.fieldName + "_SFTP_HEADER_FILE_NAME", headerFileName.getText());
	}

	public void setVisibility(boolean visible) {
		sftpFilePanel.setVisible(visible);
	}

	/**
	 * The port field is not emptied and background colours are not reset, so earlier yellow
	 * highlights remain until checkValues runs again.
	 */
	public void clear() {
		sftpUploadServer.setText("");
		sftpUploadUser.setText("");
		sftpUploadPassword.setText("");
		sftpDirectory.setText("");
		sftpSshFile.setText("");
		sftpPassPhrase.setText("");
		headerFileName.setText("");
	}
}
