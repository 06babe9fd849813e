/*
 * Shows a modal grid of device users in which passwords and security levels can be edited, and on
 * Save sends each change back. createMainPanel sorts myData and calls addInfo once per record.
 * addInfo registers each row's password field and level combo in passwordBoxes and permBoxes,
 * keyed by the record's device id as a string. The Save handler walks myData again and finds those
 * widgets by the same key. For each change it sends an account-info message; when a local Account
 * matches, it also updates and saves that account and asks every type-25 device to upload the
 * employee.
 */
package zeyt.mw.terms.zksoftwareV2;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.util.Util;

public class GUI_Users extends JDialog
 {
  /**
   * The list passed in is sorted in place by createMainPanel, so the caller's list order changes
   * too; sorting relies on UserRecord's natural ordering.
   */
  protected List<UserRecord> myData;
  /**
   * Keyed by getIdOnDevice() + "". Two records sharing a device id overwrite each other's entry,
   * so Save would read the last row's widgets for both.
   */
  protected Map<String, JTextField> passwordBoxes = new HashMap<String, JTextField>();
  protected Map<String, JComboBox> permBoxes = new HashMap<String, JComboBox>();
  protected int labelWidth = 45;
  protected MWDeviceInfo devInfo;
  protected HandPunchMW hpMW = null;
  protected JPanel mainPanel;

  public GUI_Users(Dialog parent, String title, HandPunchMW _hpMW, MWDeviceInfo _devInfo, List<UserRecord> data, int lWidth)
   {
    super(parent, title, true);
    this.myData = data;
    labelWidth = lWidth;
    devInfo = _devInfo;
    hpMW = _hpMW;

    mainPanel = new JPanel(null);

    // Every vertical size derives from height: with 355 the bordered box is 295 tall, the scroll
    // viewport 265, the Save button sits at y 325 and the window is 395 tall.
    int height = 355;
    mainPanel.setSize(580, height + 200);

    getContentPane().add(mainPanel);

    createMainPanel(height);

    addWindowListener(new CloseWindowListener());

    setSize(580, height + 40);

    setResizable(false);
   }

  protected void createMainPanel(int height)
   {
    JPanel settingsBorderBoxBorder = new JPanel(null);
    settingsBorderBoxBorder.setBorder(new javax.swing.border.CompoundBorder(new javax.swing.border.TitledBorder(null, "Information", javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.TOP), new javax.swing.border.EmptyBorder(5, 5, 5, 5)));
    settingsBorderBoxBorder.setSize(550, height - 60);
    settingsBorderBoxBorder.setLocation(10, 10);
    mainPanel.add(settingsBorderBoxBorder);

    JPanel settingsBorderBox = new JPanel(null);
    settingsBorderBox.setSize(530, height - 90);
    settingsBorderBox.setLocation(0, 0);
    settingsBorderBox.setLayout(null);

    //add the scroll pane
    settingsBorderBox.setPreferredSize(new Dimension(330, 20 + 25 * (myData.size() + 1)));
    // The preferred size set just above, 20 px plus 25 per row including the header, is what the
    // scroll pane uses for the null-layout view. With 10 users that is 20 + 25 * 11 = 295, taller
    // than the 265 viewport, so a scrollbar appears.
    JScrollPane scrollBox = new JScrollPane(settingsBorderBox);
    settingsBorderBoxBorder.add(scrollBox);
    scrollBox.setSize(530, height - 90);
    scrollBox.setLocation(10, 20);

    // Row y position: the header sits at 0 and every user row is 25 px below the previous one.
    int curTop = 0;
    // Badge
    JLabel lblBadge = new JLabel("Badge");
    lblBadge.setSize(80, 20);
    lblBadge.setLocation(10, curTop);
    settingsBorderBox.add(lblBadge);

    // Card Number
    JLabel lblCard = new JLabel("Card #");
    lblCard.setSize(80, 20);
    lblCard.setLocation(80, curTop);
    settingsBorderBox.add(lblCard);

    // Name
    JLabel lblName = new JLabel("Name");
    lblName.setSize(70, 20);
    lblName.setLocation(160, curTop);
    settingsBorderBox.add(lblName);

    // Password
    JLabel lblPass = new JLabel("Password");
    lblPass.setSize(80, 20);
    lblPass.setLocation(230, curTop);
    settingsBorderBox.add(lblPass);

    // Permission
    JLabel lblPerm = new JLabel("Security");
    lblPerm.setSize(50, 20);
    lblPerm.setLocation(320, curTop);
    settingsBorderBox.add(lblPerm);

    // With an empty list no rows or widgets are created, so Save loops over nothing and only
    // closes the dialog.
    if (myData.size() > 0)
     {
      curTop += 25;
      // Sorting happens before the rows are built, so on-screen order matches the sorted list that
      // Save iterates later.
      Collections.sort(myData);
      for (int i = 0; i < myData.size(); i++)
       {
        UserRecord ur = myData.get(i);
        addInfo(settingsBorderBox, ur, curTop);
        curTop += 25;
       }
     }
    else
     {
      JLabel lblNoUsers = new JLabel("No Users");
      lblNoUsers.setSize(180, 20);
      lblNoUsers.setLocation(180, curTop + 80);
      settingsBorderBox.add(lblNoUsers);
     }

    // Add the save button below
    int buttonWidth = 85;
    JButton jButtonSave = new JButton("Save");
    // Centred in a 460-px span: x = (460 - 85) / 2 = 187.
    jButtonSave.setBounds((460 - buttonWidth) / 2, height - 30, buttonWidth, 25);
    mainPanel.add(jButtonSave);
    jButtonSave.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
       {
        for (int i = 0; i < myData.size(); i++)
         {
          UserRecord ur = myData.get(i);
          // May be null when no local account has this badge id; device messages are still sent,
          // but nothing is saved or uploaded for that user.
          Account a = hpMW.getAccounts().findAccountByBadgeId(ur.getIdOnDevice() + "");

          //Process password changes first.
          JTextField txtPass = passwordBoxes.get(ur.getIdOnDevice() + "");
          boolean bDoUpload = false;
          // A message is sent only when the field text differs from the record's original password
          // as judged by MWUtils.equals.
          if (!MWUtils.equals(txtPass.getText(), ur.getPassword()))
           {
            Message m = new Message(hpMW, "ZK_HERE_IS_ACCOUNT_INFO");
            m.addValue("BadgeId", ur.getIdOnDevice() + "");
            m.addValue("Password", txtPass.getText());
            m.addValue("Op", "7");
            hpMW.sendMessage(m);

            if (a != null)
             {
              bDoUpload = true;
              a.addValue("ZKPassword", txtPass.getText());
             }
           }

          //Process permission changes next.
          JComboBox cmbPerm = permBoxes.get(ur.getIdOnDevice() + "");
          // The cast holds because addInfo fills each combo with Permission items only.
          Permission perm = (Permission) cmbPerm.getSelectedItem();
          if (perm.getPermission() != ur.getSecurityLevel())
           {
            if (a != null)
             {
              bDoUpload = true;
              a.addValue("ZKAuthority", perm.getPermission() + "");
             }

            // This is separate from the password message and carries the current password text as
            // well. If both values changed, two messages go out, the password one first.
            Message m = new Message(hpMW, "ZK_HERE_IS_ACCOUNT_INFO");
            m.addValue("BadgeId", ur.getIdOnDevice() + "");
            m.addValue("Password", txtPass.getText());
            m.addValue("Authority", perm.getPermission() + "");
            m.addValue("Op", "10000");
            hpMW.sendMessage(m);
           }

          // bDoUpload becomes true only inside the a != null branches, so one save and upload
          // round is done per changed user with a local account.
          if (bDoUpload && a != null)
           {
            //Update the clocks.
            a.saveToFile();
            List<MWDeviceInfo> devInfos = hpMW.getDeviceInfos();
            // The loop runs over a copy of the device list, so its size and contents stay fixed
            // for the duration of the loop.
            if (devInfos != null)
              devInfos = new ArrayList<MWDeviceInfo>(devInfos);
            for (int j = 0; devInfos != null && j < devInfos.size(); j++)
             {
              MWDeviceInfo devInfo = devInfos.get(j);
              if (devInfo.getType() == 25)
                hpMW.sendMessage(devInfo, "UPLOAD_EMPLOYEE", ur.getIdOnDevice() + "");
             }
           }

         }
        // Reached only after every record is processed; an exception mid-loop leaves the dialog
        // open with earlier messages already sent.
        dispose();
       }
    });

   }

  /**
   * Builds one row at y = curTop and registers its password field and combo under the record's
   * device id. The Save handler depends on that key to find the row.
   */
  protected void addInfo(JPanel settingsBorderBox, UserRecord ur, int curTop)
   {
    // Badge Number
    JLabel lblBadge = new JLabel(ur.getBadgeId() + "");
    lblBadge.setSize(80, 20);
    lblBadge.setLocation(10, curTop);
    settingsBorderBox.add(lblBadge);

    // Card Number
    String cn = "";
    // Card numbers of zero or less are shown as a blank cell.
    if (ur.getCardNum() > 0)
      cn = ur.getCardNum() + "";
    JLabel lblCard = new JLabel(cn);
    lblCard.setSize(70, 20);
    lblCard.setLocation(80, curTop);
    settingsBorderBox.add(lblCard);

    // Name
    JLabel lblName = new JLabel(ur.getName());
    lblName.setSize(70, 20);
    lblName.setLocation(160, curTop);
    settingsBorderBox.add(lblName);

    // Password
    JTextField txtPass = new JTextField(ur.getPassword());
    txtPass.setSize(80, 20);
    txtPass.setLocation(230, curTop);
    settingsBorderBox.add(txtPass);
    passwordBoxes.put(ur.getIdOnDevice() + "", txtPass);

    // Permission
    JComboBox cmbPerm = new JComboBox();
    cmbPerm.addItem(new Permission(0));
    cmbPerm.addItem(new Permission(1));
    cmbPerm.addItem(new Permission(3));
    cmbPerm.addItem(new Permission(7));
    // A level outside 0, 1, 3 and 7 is added as an extra item so it can still be selected. For
    // example, level 5 appears as "5" and is left unchanged by Save unless the user picks another.
    if (!(ur.getSecurityLevel() == 0 || ur.getSecurityLevel() == 1 || ur.getSecurityLevel() == 3 || ur.getSecurityLevel() == 7))
      cmbPerm.addItem(new Permission(ur.getSecurityLevel()));

    // A fresh instance can be selected because Permission.equals matches by level value against
    // the items added above.
    cmbPerm.setSelectedItem(new Permission(ur.getSecurityLevel()));
    cmbPerm.setSize(150, 20);
    cmbPerm.setLocation(320, curTop);
    settingsBorderBox.add(cmbPerm);
    permBoxes.put(ur.getIdOnDevice() + "", cmbPerm);
   }

  /**
   * Closing the window discards any edits without sending messages.
   */
  class CloseWindowListener extends WindowAdapter
   {
    public void windowClosing(WindowEvent evt)
     {
      dispose();
     }
   }

  /**
   * Wraps a numeric security level for the combo box; toString supplies the label shown.
   */
  public class Permission
   {
    protected int perm;

    public Permission(int perm)
     {
      this.perm = perm;
     }

    public String toString()
     {
      // Levels 0, 1, 3 and 7 get names; any other value is shown as its number.
      if (perm == 0)
        return "NONE";
      if (perm == 1)
        return "ENROLLER";
      if (perm == 3)
        return "ADMIN";
      if (perm == 7)
        return "SUPERVISOR";
      return perm + "";
     }

    public int getPermission()
     {
      return perm;
     }

    /**
     * Equality and hash both depend only on perm, so two instances with the same level are
     * interchangeable in the combo and in hashed collections.
     */
    @Override
    public boolean equals(Object o)
     {
      if (o instanceof Permission && this.perm == ((Permission) o).perm)
        return true;
      return false;
     }

    @Override
    public int hashCode()
     {
      return Util.hashCode(perm);
     }

   }

 }
