/*
 * Settings panel for file delivery that adds a row for choosing where files go: a local directory,
 * FTP or SFTP. createFileSourceOption lays out one label and one radio button per choice, starting
 * from the shared curTop position. It groups the buttons so only one is selected and wires each to
 * showFileUploadPanel with local, ftp or sftp. It then builds the three destination forms on the
 * row below, giving each the prefix and devInfo.
 */
package zeyt.mw.terms.delivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import zeyt.mw.terms.forms.Form_FtpFile;
import zeyt.mw.terms.forms.Form_LocalFile;
import zeyt.mw.terms.forms.Form_SftpFile;
import zeyt.mw.terms.gui.SettingsGuiScheduler_Base;

public class GUI_FileDelivery_Settings extends SettingsGuiScheduler_Base {
    private static final long serialVersionUID = -3954063339220333749L;

    public GUI_FileDelivery_Settings() {
        // Uses the same prefix string that FileDelivery uses for its devInfo keys.
        super("FILE_DELIVERY");
    }

    @Override
    protected void createFileSourceOption() {
        // curLeft advances by hand to place each widget: the first label sits at 5, the Local
        // Directory label at 115 and its button at 215, the FTP label at 240 and its button at
        // 290, and the SFTP label at 315 and its button at 385.
        int labelWidth = 100;
        int curLeft = 5;
        JLabel fileLocationLabel = new JLabel("Download to: ");
        fileLocationLabel.setSize(140, 20);
        fileLocationLabel.setLocation(curLeft, curTop);
        add(fileLocationLabel);
        curLeft += 110;
        JLabel localFileLabel = new JLabel("Local Directory");
        localFileLabel.setSize(labelWidth, 20);
        localFileLabel.setHorizontalAlignment(JLabel.RIGHT);
        localFileLabel.setLocation(curLeft, curTop);
        add(localFileLabel);
        curLeft += 100;
        localFileButton = new JRadioButton("localFile");
        localFileButton.setSize(20, 20);
        localFileButton.setLocation(curLeft, curTop);
        localFileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                showFileUploadPanel("local");
            }
        });
        curLeft += 25;
        JLabel ftpFileLabel = new JLabel("FTP");
        ftpFileLabel.setSize(50, 20);
        ftpFileLabel.setHorizontalAlignment(JLabel.RIGHT);
        ftpFileLabel.setLocation(curLeft, curTop);
        add(ftpFileLabel);
        curLeft += 50;
        ftpFileButton = new JRadioButton("ftpFile");
        ftpFileButton.setSize(20, 20);
        ftpFileButton.setLocation(curLeft, curTop);
        ftpFileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                showFileUploadPanel("ftp");
            }
        });
        curLeft += 25;
        JLabel sftpFileLabel = new JLabel("SFTP");
        sftpFileLabel.setSize(70, 20);
        sftpFileLabel.setHorizontalAlignment(JLabel.RIGHT);
        sftpFileLabel.setLocation(curLeft, curTop);
        add(sftpFileLabel);
        curLeft += 70;
        sftpFileButton = new JRadioButton("sftpFile");
        sftpFileButton.setSize(20, 20);
        sftpFileButton.setLocation(curLeft, curTop);
        sftpFileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                showFileUploadPanel("sftp");
            }
        });
        // The ButtonGroup makes the three choices mutually exclusive.
        fileLocationGroup = new ButtonGroup();
        fileLocationGroup.add(localFileButton);
        fileLocationGroup.add(ftpFileButton);
        fileLocationGroup.add(sftpFileButton);
        add(localFileLabel);
        add(localFileButton);
        add(ftpFileLabel);
        add(ftpFileButton);
        add(sftpFileLabel);
        add(sftpFileButton);
        // Moving curTop down 25 places the forms under the radio row, and all three forms start at
        // the same top.
        curTop += 25;
        localFilePanel = new Form_LocalFile(prefix, curTop, devInfo);
        add(localFilePanel.getPanel());
        ftpFilePanel = new Form_FtpFile(prefix, curTop, devInfo);
        add(ftpFilePanel.getPanel());
        sftpFilePanel = new Form_SftpFile(prefix, curTop, devInfo);
        add(sftpFilePanel.getPanel());
    }
}
