/*
 * Builds a panel holding one directory path field and a Browse button, and stores that path in an
 * MWDeviceInfo under the field name plus "_SAVE_DIRECTORY". getPanel must be called before the
 * other methods, because they use the components it creates. Unlike the FTP form, this panel is
 * not hidden when created.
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
import javax.swing.JTextField;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class Form_LocalFile
		extends JPanel {
	private static final long serialVersionUID = -6981900616527603835L;

	protected MWDeviceInfo devInfo; // my data
	protected String fieldName;     // my field name

	protected JFileChooser fileChooser;
	protected JTextField localDirectoryName;

	protected JPanel localFilePanel;

	protected int curTop;
	protected int curTopLocal;

	public Form_LocalFile(String field, int top, MWDeviceInfo _devInfo) {
		init(field, top, _devInfo);
	}

	protected void init(String field, int top, MWDeviceInfo _devInfo) {

		fieldName = field;
		curTop = top;
		devInfo = _devInfo;
		curTopLocal = 5;

	}

	/**
	 * Places the path field at y = 5 and the Browse button below it at y = 30, both at x = 200,
	 * leaving curTopLocal at 55.
	 */
	public JPanel getPanel() {

		int labelWidth = 200;

		localFilePanel = new JPanel();
		localFilePanel.setSize(400, 250);
		localFilePanel.setLocation(0, curTop);

		JLabel fileNameLabel = new JLabel("Save Directory Name: ");
		fileNameLabel.setSize(labelWidth, 20);
		fileNameLabel.setLocation(5, curTopLocal);
		localFilePanel.add(fileNameLabel);

		localDirectoryName = new JTextField();
		localDirectoryName.setSize(200, 20);
		localDirectoryName.setLocation(labelWidth, curTopLocal);
		localFilePanel.add(localDirectoryName);
		curTopLocal += 25;

		fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		JButton browseButton = new JButton("Browse");
		browseButton.setSize(80, 20);
		browseButton.setLocation(labelWidth, curTopLocal);
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// If the current text is a file or a path that does not exist, the chooser opens
				// at its parent. A path with no parent leaves the chooser where it was.
				String previousFilename = localDirectoryName.getText();
				if (!MWUtils.isBlank(previousFilename)) {
					File file = new File(previousFilename);
					if (!file.isDirectory())
						file = file.getParentFile();
					if (file != null)
						fileChooser.setCurrentDirectory(file);
				}
				// Only an approved choice replaces the text. Cancelling keeps the previous path.
				int returnVal = fileChooser.showOpenDialog(Form_LocalFile.this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					String filename = fileChooser.getSelectedFile().getAbsolutePath();
					localDirectoryName.setText(filename);
				}
			}
		});
		localFilePanel.add(browseButton);
		curTopLocal += 25;

		localFilePanel.setLayout(null);

		return localFilePanel;
	}

	public void getValues() {
		localDirectoryName.setText(devInfo.getValue(fieldName + "_SAVE_DIRECTORY", ""));
	}

	/**
	 * Fails only when the path is blank, and marks the field yellow in that case. It does not
	 * check whether the directory exists.
	 */
	public boolean checkValues() {
		boolean ok = true;
		if (MWUtils.isBlank(localDirectoryName.getText())) {
			ok = false;
			localDirectoryName.setBackground(Color.YELLOW);
		} else {
			localDirectoryName.setBackground(Color.WHITE);
		}
		return ok;
	}

	public void writeValues() {
		devInfo.setValue(fieldName + "_SAVE_DIRECTORY", localDirectoryName.getText());
	}

	public void setVisibility(boolean visible) {
		localFilePanel.setVisible(visible);
	}

	/**
	 * Empties the field without writing to devInfo. The stored value changes only on writeValues.
	 */
	public void clear() {
		localDirectoryName.setText("");
	}
}
