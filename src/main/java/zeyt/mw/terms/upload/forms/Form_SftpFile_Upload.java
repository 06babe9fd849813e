/*
 * Extends the parent SFTP form with two required text fields, a file name and a local temp
 * directory, stored under <field>_SFTP_FILE_NAME and <field>_SFTP_TEMP. getValues, checkValues,
 * writeValues and clear each run the parent's version first and then handle these two fields.
 */
package zeyt.mw.terms.upload.forms;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;
import zeyt.mw.terms.forms.Form_SftpFile;

public class Form_SftpFile_Upload extends Form_SftpFile {
    private static final long serialVersionUID = -1206790325884570586L;
    protected JTextField sftpFileName;
    protected JTextField sftpTemp;

    public Form_SftpFile_Upload(String field, int top, MWDeviceInfo _devInfo) {
        super(field, top, _devInfo);
    }
    public JPanel getPanel(){
        int labelWidth = 140;

        // Resets the row position before the parent builds its rows. The two rows below are placed
        // at whatever curTopLocal the parent leaves, 25 apart.
        curTopLocal = 1;
        sftpFilePanel = super.getPanel();
        final JLabel empUpdSftpFileNameLabel = new JLabel("File Name: ");
        empUpdSftpFileNameLabel.setSize(labelWidth, 20);
        empUpdSftpFileNameLabel.setLocation(5, curTopLocal);
        sftpFilePanel.add(empUpdSftpFileNameLabel);
        sftpFileName = new JTextField();
        sftpFileName.setSize(200, 20);
        sftpFileName.setLocation(labelWidth, curTopLocal);
        sftpFilePanel.add(sftpFileName);
        curTopLocal += 25;

        final JLabel empUpdSftpTemp = new JLabel("Local Temp Directory: ");
        empUpdSftpTemp.setSize(labelWidth, 20);
        empUpdSftpTemp.setLocation(5, curTopLocal);
        sftpFilePanel.add(empUpdSftpTemp);
        sftpTemp = new JTextField();
        sftpTemp.setSize(200, 20);
        sftpTemp.setLocation(labelWidth, curTopLocal);
        sftpFilePanel.add(sftpTemp);
        curTopLocal += 25;
        // Exact class test: the SSH note is added only for this class itself, so a subclass that
        // extends getPanel does not get it from here.
        if (getClass().equals(Form_SftpFile_Upload.class)) {
            displaySFTPSSHNote();
        }
        return sftpFilePanel;
    }
    public void getValues(){
        super.getValues();
        sftpFileName.setText(devInfo.getValue(fieldName + "_SFTP_FILE_NAME", ""));
        sftpTemp.setText(devInfo.getValue(fieldName + "_SFTP_TEMP", ""));
    }
    public boolean checkValues() {
        // Starts from the parent's result, so a parent failure keeps the result false even when
        // both fields here are filled.
        boolean ok = super.checkValues();
        if( MWUtils.isBlank(sftpFileName.getText()) ){
            ok = false;
            sftpFileName.setBackground(Color.YELLOW);
        }else{
            sftpFileName.setBackground(Color.WHITE);
        }
        if( MWUtils.isBlank(sftpTemp.getText()) ){
            ok = false;
            sftpTemp.setBackground(Color.YELLOW);
        }else{
            sftpTemp.setBackground(Color.WHITE);
        }
        return ok;
    }
    public void writeValues(){
        super.writeValues();
        devInfo.setValue(fieldName + "_SFTP_FILE_NAME", sftpFileName.getText());
        devInfo.setValue(fieldName + "_SFTP_TEMP", sftpTemp.getText());
    }
    public void clear(){
        super.clear();
        sftpFileName.setText("");
        sftpTemp.setText("");
    }
}
