/*
 * Shows a modal panel of buttons, each sending one named command for a single device through
 * hpMW.sendMessage. The constructor builds the panel first and only then fills the read-only name
 * field, because createMainPanel creates that field. Buttons are stacked 25 px apart. Sync Time,
 * Ping, Trace Route and Remove Employee close the dialog after sending; the other buttons leave it
 * open. Get Status and Query Users use the returned value to open result or user-edit dialogs.
 * Query Users opens GUI_Users for editing.
 */
package zeyt.mw.terms.zksoftwareV2;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zeyt.mw.GUI_ResultMessages;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class GUI_ZKV2_Func extends JDialog
 {
  protected MWDeviceInfo devInfo;
  protected HandPunchMW hpMW = null;
  protected JPanel mainPanel;
  /**
   * Null until createMainPanel runs, since it is created there.
   */
  protected JTextField nameTextBox;

  public GUI_ZKV2_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo)
   {
    super(parent, "ZK Clock Functionality", true);
    devInfo = _devInfo;
    hpMW = _hpMW;

    mainPanel = new JPanel(null);

    mainPanel.setSize(400, 470);

    getContentPane().add(mainPanel);

    // Must run before nameTextBox is used below; otherwise setText would throw a
    // NullPointerException.
    createMainPanel();

    addWindowListener(new CloseWindowListener());

    setSize(400, 470);

    nameTextBox.setText(devInfo.getName());
    nameTextBox.setEditable(false);
    setResizable(false);
   }
  /**
   * Field initializers run before the constructor body, so buttonWidth and settingsBorderBox are
   * ready when createMainPanel is called.
   */
  int buttonWidth = 300;
  JPanel settingsBorderBox = new JPanel(null);

  /**
   * Returns the y position below the last button, 386 with the increments below; the constructor
   * ignores it. The last button sits at y 361, inside the 405-px panel.
   */
  protected int createMainPanel()
   {
    settingsBorderBox.setBorder(new javax.swing.border.CompoundBorder(new javax.swing.border.TitledBorder(null, "Functionality", javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.TOP), new javax.swing.border.EmptyBorder(5, 5, 5, 5)));
    settingsBorderBox.setSize(360, 405);
    settingsBorderBox.setLocation(10, 10);
    mainPanel.add(settingsBorderBox);

    int curTop = 16;
    int labelWidth = 45;

    JLabel nameLabel = new JLabel("Name: ");
    nameLabel.setSize(labelWidth, 20);
    nameLabel.setLocation(10, curTop);
    settingsBorderBox.add(nameLabel);

    nameTextBox = new JTextField();
    nameTextBox.setSize(290, 20);
    nameTextBox.setLocation(labelWidth + 10, curTop);
    settingsBorderBox.add(nameTextBox);

    // A 45-px gap separates the name row from the first button at y 61.
    curTop += 45;
    JButton jButtonSyncTime = new JButton("Sync Time");
    // Centres the 300-px button in the 360-px panel: x = (360 - 300) / 2 = 30.
    jButtonSyncTime.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonSyncTime);
    jButtonSyncTime.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
       {
        hpMW.sendMessage(devInfo, "SYNC_TIME", null);
        dispose();
       }
    });

    curTop += 25;
    JButton jButtonPing = new JButton("Ping");
    jButtonPing.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonPing);
    jButtonPing.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
       {
        hpMW.sendMessage(devInfo, "PING", null);
        dispose();
       }
    });

    curTop += 25;
    JButton jButtonTrace = new JButton("Trace Route");
    jButtonTrace.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonTrace);
    jButtonTrace.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
       {
        hpMW.sendMessage(devInfo, "TRACERT", null);
        dispose();
       }
    });

    curTop += 25;
    JButton jButtonGetStatus = new JButton("Get Status");
    jButtonGetStatus.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonGetStatus);
    jButtonGetStatus.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
       {
        // The result is used only if it is a List. It is cast unchecked to label and value pairs,
        // and a Name row is inserted at index 0. The returned list must therefore accept
        // insertion.
        Object ret = hpMW.sendMessage(devInfo, "GET_STATUS", null);
        if (ret != null && ret instanceof java.util.List)
         {
          java.util.List<String[]> data = (java.util.List<String[]>) ret;
          data.add(0, new String[]
                  {
                    "Name", devInfo.getName()
                  });

          GUI_ResultMessages infoBox = new GUI_ResultMessages(GUI_ZKV2_Func.this, "ZK Clock Status", data, 150);
          zeyt.mw.GUI.centerDialog(infoBox);
          infoBox.setVisible(true);
         }
        else
          JOptionPane.showMessageDialog(GUI_ZKV2_Func.this, "Could not read ZK Clock.", "Error Reading ZK Clock", javax.swing.JOptionPane.ERROR_MESSAGE);
      }
    });

    curTop += 25;
    JButton jButtonRestart = new JButton("Restart");
    jButtonRestart.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonRestart);
    jButtonRestart.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
       {
        // Restart and the buttons after it send their command and keep this dialog open.
        hpMW.sendMessage(devInfo, "RESTART", null);
      }
    });

    curTop += 25;
    JButton jButtonUpdateSettings = new JButton("Update Settings");
    jButtonUpdateSettings.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonUpdateSettings);
    jButtonUpdateSettings.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
       {
        hpMW.sendMessage(devInfo, "UPLOAD_SETTINGS", null);
      }
    });


    curTop += 25;
    JButton jButtonBackupUsers = new JButton("Backup Users");
    jButtonBackupUsers.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonBackupUsers);
    jButtonBackupUsers.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
       {
        hpMW.sendMessage(devInfo, "BACKUP_USERS", null);
      }
    });

    curTop += 25;
    JButton jButtonQueryUsers = new JButton("Query Users");
    jButtonQueryUsers.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonQueryUsers);
    jButtonQueryUsers.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
       {
        Object ret = hpMW.sendMessage(devInfo, "QUERY_USERS", null);
        // Any non-list result, including null, still opens the user dialog with an empty list,
        // which shows "No Users".
        if (ret != null && ret instanceof java.util.List)
         {
          java.util.List<UserRecord> allUsers = (java.util.List<UserRecord>) ret;
          // The returned list is handed over and sorted in place by GUI_Users; 150 becomes that
          // dialog's labelWidth.
          GUI_Users infoBox = new GUI_Users(GUI_ZKV2_Func.this, "ZK Clock Users", hpMW, devInfo, allUsers, 150);
          zeyt.mw.GUI.centerDialog(infoBox);
          infoBox.setVisible(true);
         }
        else
         {
          java.util.List<UserRecord> allUsers = new java.util.ArrayList<UserRecord>();
          GUI_Users infoBox = new GUI_Users(GUI_ZKV2_Func.this, "ZK Clock Users", hpMW, devInfo, allUsers, 150);
          zeyt.mw.GUI.centerDialog(infoBox);
          infoBox.setVisible(true);
         }

    }
    });

    curTop += 25;
    JButton jButtonRefreshData = new JButton("Refresh Data");
    jButtonRefreshData.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonRefreshData);
    jButtonRefreshData.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
       {
        hpMW.sendMessage(devInfo, "REFRESH_DATA", null);
     }
    });

    curTop += 25;
    JButton jButtonGeUserRecord = new JButton("Remove Employee");
    // Narrowed to 200 px so the id field fits beside it: the field starts at 30 + 200 + 5 = 235
    // and ends at 330, the same right edge as the full-width buttons.
    jButtonGeUserRecord.setBounds((360 - buttonWidth) / 2, curTop, (buttonWidth - 100), 20);
    settingsBorderBox.add(jButtonGeUserRecord);
    final JTextField jTextFieldUserId = new JTextField();
    jTextFieldUserId.setBounds((360 - buttonWidth) / 2 + (buttonWidth - 100) + 5, curTop, 95, 20);
    settingsBorderBox.add(jTextFieldUserId);
    jButtonGeUserRecord.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
       {
        // Blank input is rejected and the dialog stays open. Any other text is sent as-is as the
        // DELETE_USER payload, with no numeric check.
        if (MWUtils.isBlank(jTextFieldUserId.getText()))
         {
          JOptionPane.showMessageDialog(GUI_ZKV2_Func.this, "Invalid Id.", "Error", JOptionPane.ERROR_MESSAGE);
          return;
         }
        hpMW.sendMessage(devInfo, "DELETE_USER", jTextFieldUserId.getText());
        dispose();
       }
    });

    curTop += 25;
    JButton jButtonUploadEmployees = new JButton("Upload Employees");
    jButtonUploadEmployees.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonUploadEmployees);
    jButtonUploadEmployees.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
       {
        hpMW.sendMessage(devInfo, "UPLOAD_EMPLOYEES", null);
      }
    });

    // A double step of 50 px sets Clear All Users apart from the other buttons, and it is coloured
    // red below.
    curTop += 50;
    JButton jButtonClearAllUsers = new JButton("Clear All Users");
    jButtonClearAllUsers.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonClearAllUsers);
    jButtonClearAllUsers.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
       {
        hpMW.sendMessage(devInfo, "CLEAR_ALL_USERS", null);
      }
    });
   jButtonClearAllUsers.setBackground(Color.RED);


    // Affects only the returned value; no component is placed at this position.
    curTop += 25;

   return curTop;
   }


  /**
   * Closing the window sends nothing and just disposes the dialog.
   */
  protected class CloseWindowListener extends WindowAdapter
   {
    public void windowClosing(WindowEvent evt)
     {
      dispose();
     }
   }

 }
