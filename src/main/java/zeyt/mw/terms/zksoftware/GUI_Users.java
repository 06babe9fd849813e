/*
 * Shows a modal dialog listing user records, one row each, with badge, card number and name as
 * labels and an editable password box and security-level combo. Rows are built in createMainPanel
 * through addInfo, which files each editable component in passwordBoxes and permBoxes under the
 * badge id as text. The Save handler looks the components up again by that key. Each changed field
 * is sent as a ZK_HERE_IS_ACCOUNT_INFO message and copied onto the matching Account when one
 * exists. That account is then pushed to every device whose type is 25 before the dialog closes.
 */
package zeyt.mw.terms.zksoftware;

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
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.util.Util;

public class GUI_Users extends JDialog {
	/**
	 * Rows to display and save; createMainPanel sorts this list in place, so the caller's list is
	 * reordered as well.
	 */
	protected List<UserRecord> myData;
	/**
	 * Password boxes keyed by badge id as text; if two records share a badge id, the later row's
	 * box replaces the earlier one here, and on save both records read that one box.
	 */
	protected Map<String,JTextField> passwordBoxes=new HashMap<String,JTextField>();
	/**
	 * Security combos keyed the same way as passwordBoxes, so the same replacement on duplicate
	 * badge ids applies.
	 */
	protected Map<String,JComboBox> permBoxes=new HashMap<String,JComboBox>();
	protected int labelWidth=45;
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW=null;
	protected JPanel mainPanel;
	
	/**
	 * Builds the whole layout before returning; the dialog is modal to parent, so the caller's
	 * setVisible(true) blocks until Save or the window close disposes it. Width is 500+80 = 580
	 * pixels and height 355+40 = 395.
	 */
	public GUI_Users(Dialog parent, String title, HandPunchMW _hpMW, MWDeviceInfo _devInfo, List<UserRecord> data, int lWidth) {
		super(parent, title, true);
		this.myData=data;
		
		this.labelWidth=lWidth;
		devInfo=_devInfo;
		hpMW=_hpMW;
		
		// A null layout means every child below is placed only by its explicit size and location.
		mainPanel=new JPanel(null);
		int height=355;
		mainPanel.setSize(500+20+20+20+20, height+200);
		getContentPane().add(mainPanel);

		createMainPanel(height);
		
		addWindowListener(new CloseWindowListener());
		setSize(500+20+20+20+20, height + 40);
		
		setResizable(false);
	}
	
	/**
	 * Nests a titled outer panel, a scroll pane and an inner panel; the header row sits at y=0 and
	 * each user row 25 pixels lower, so row i (counting from 0) lands at 25*(i+1).
	 */
	protected void createMainPanel(int height) {
		JPanel settingsBorderBoxBorder=new JPanel(null);
		settingsBorderBoxBorder.setBorder(new CompoundBorder(
				new TitledBorder(null, "Information", TitledBorder.LEFT,TitledBorder.TOP)
				,new EmptyBorder(5,5,5,5)
		));
		settingsBorderBoxBorder.setSize(450+100, height-60);
		settingsBorderBoxBorder.setLocation(10, 10);
		mainPanel.add(settingsBorderBoxBorder);
		
		JPanel settingsBorderBox=new JPanel(null);
		settingsBorderBox.setSize(430+100, height-60-30);
		settingsBorderBox.setLocation(0,0);
		settingsBorderBox.setLayout(null);
		// Preferred height grows with the row count so the scroll pane can scroll: with 3 users it
		// is 20+25*4 = 120, enough for the header at 0 and rows at 25, 50 and 75.
		settingsBorderBox.setPreferredSize(new Dimension(450-20-100, 20+25*(myData.size()+1)));
		JScrollPane scrollBox=new JScrollPane(settingsBorderBox);
		settingsBorderBoxBorder.add(scrollBox);
		scrollBox.setSize(430+100, height-60-30);
		scrollBox.setLocation(10,20);
		
		//Headers
		int curTop = 0;
		
		JLabel lblBadge=new JLabel("Badge");
		lblBadge.setSize(30+50, 20);
		lblBadge.setLocation(10, curTop);
		settingsBorderBox.add(lblBadge);
		
		JLabel lblCard=new JLabel("Card #");
		lblCard.setSize(30+50, 20);
		lblCard.setLocation(10+40+30, curTop);
		settingsBorderBox.add(lblCard);
		
		JLabel lblName=new JLabel("Name");
		lblName.setSize(70, 20);
		lblName.setLocation(10+120+30, curTop);
		settingsBorderBox.add(lblName);
		
		JLabel lblPass=new JLabel("Password");
		lblPass.setSize(30+50, 20);
		lblPass.setLocation(10+190+30, curTop);
		settingsBorderBox.add(lblPass);
		
		JLabel lblPerm=new JLabel("Security");
		lblPerm.setSize(50, 20);
		lblPerm.setLocation(10+220+30+60, curTop);
		settingsBorderBox.add(lblPerm);
		
		if (myData.size()>0) {
			curTop+=25;
			// Sorting before the loop fixes row order by UserRecord's natural ordering; the maps
			// are keyed by badge id, so Save does not depend on this order.
			Collections.sort(myData);
			for (int i=0;i<myData.size();i++) {
				UserRecord ur=myData.get(i);
				addInfo(settingsBorderBox, ur, curTop);
				curTop+=25;
			}
		}
		else {
			// With an empty list only this label is shown, and Save then loops over nothing and
			// just closes the dialog.
			JLabel lblNoUsers=new JLabel("No Users");
			lblNoUsers.setSize(180, 20);
			lblNoUsers.setLocation(180, curTop+80);
			settingsBorderBox.add(lblNoUsers);
		}
		int buttonWidth=85;
		
		JButton jButtonSave=new javax.swing.JButton();
		jButtonSave.setText("Save");
		// Centred on a 460-pixel span at x = (460-85)/2 = 187, and 30 pixels above the given
		// height at y = 325.
		jButtonSave.setBounds((460-buttonWidth)/2,height-30,buttonWidth,25);
		mainPanel.add(jButtonSave);
		jButtonSave.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// Each row is compared against the values the record was loaded with; nothing is
				// sent for a row whose password and security level are both unchanged.
				for (int i=0;i<myData.size();i++) {
					UserRecord ur=myData.get(i);
					// Null when no local account has this badge id; device messages are still sent
					// then, but nothing is stored locally or pushed to other devices.
					Account a=hpMW.getAccounts().findAccountByBadgeId(ur.getBadgeId()+"");
					JTextField txtPass= passwordBoxes.get(ur.getBadgeId()+"");
					boolean bDoUpload=false;
					// Password change: sends the new password with Op 7 and records it on the
					// account as ZKPassword.
					if (!MWUtils.equals(txtPass.getText(), ur.getPassword())){
						Message m=new Message(hpMW,"ZK_HERE_IS_ACCOUNT_INFO");
						m.addValue("BadgeId", ur.getBadgeId()+"");
						m.addValue("Password", txtPass.getText());
						m.addValue("Op", "7");
						hpMW.sendMessage(m);
						if (a!=null) {
							bDoUpload=true;
							a.addValue("ZKPassword", txtPass.getText());
						}
					}

					JComboBox cmbPerm=permBoxes.get(ur.getBadgeId()+"");
					Permission perm=(Permission)cmbPerm.getSelectedItem();
					// Security change: sends the current password box text together with the new
					// authority with Op 10000, so a row with both fields changed produces two
					// messages, the password one first.
					if (perm.getPermission()!=ur.getSecurityLevel()){
						if (a!=null) {
							bDoUpload=true;
							a.addValue("ZKAuthority", perm.getPermission()+"");
						}
						Message m=new Message(hpMW,"ZK_HERE_IS_ACCOUNT_INFO");
						m.addValue("BadgeId", ur.getBadgeId()+"");
						m.addValue("Password", txtPass.getText());	//password set
						m.addValue("Authority", perm.getPermission()+"");	//authority set
						m.addValue("Op", "10000");
						hpMW.sendMessage(m);	//security changed
					}

					
					// Saves only when at least one value was copied onto a found account.
					if (bDoUpload && a!=null) {
						a.saveToFile();
						//Update other devices
						List<MWDeviceInfo> devInfos=hpMW.getDeviceInfos();
						// Iterates over a copy, so changes to the middleware's own list during the
						// sends do not affect this loop.
						if (devInfos!=null) devInfos=new ArrayList<MWDeviceInfo>(devInfos);
						for (int j=0;devInfos!=null && j<devInfos.size();j++) {
							MWDeviceInfo devInfo=devInfos.get(j);
							if (devInfo.getType()==25) {
								hpMW.sendMessage(devInfo,"UPLOAD_EMPLOYEE",ur.getBadgeId()+"");
							}
						}
					}
				}
				// Closes after every row is processed, whether or not anything changed.
				dispose();
			}
		});

	}
	
	/**
	 * Adds one row at vertical offset curTop and registers its password box and combo under the
	 * badge id so Save can read them back.
	 */
	protected void addInfo(JPanel settingsBorderBox, UserRecord ur, int curTop) {
		JLabel lblBadge=new JLabel(ur.getBadgeId()+"");
		lblBadge.setSize(80, 20);
		lblBadge.setLocation(10, curTop);
		settingsBorderBox.add(lblBadge);
		
		JLabel lblCard=new JLabel(ur.getCardNum()+"");
		lblCard.setSize(70, 20);
		lblCard.setLocation(10+70, curTop);
		settingsBorderBox.add(lblCard);
		
		JLabel lblName=new JLabel(ur.getName());
		lblName.setSize(70, 20);
		lblName.setLocation(10+70+80, curTop);
		settingsBorderBox.add(lblName);
		
		
		JTextField txtPass=new JTextField(ur.getPassword());
		txtPass.setSize(80, 20);
		txtPass.setLocation(10+70+80+70, curTop);
		settingsBorderBox.add(txtPass);
		
		passwordBoxes.put(ur.getBadgeId()+"", txtPass);
		
		JComboBox cmbPerm=new JComboBox();
		// The four standard levels are always offered; a level outside them is appended as a fifth
		// item showing its number, so the current value stays selectable.
		cmbPerm.addItem(new Permission(0));
		cmbPerm.addItem(new Permission(1));
		cmbPerm.addItem(new Permission(3));
		cmbPerm.addItem(new Permission(7));
		if (ur.getSecurityLevel()!=0 && ur.getSecurityLevel()!=1 && ur.getSecurityLevel()!=3 && ur.getSecurityLevel()!=7) {
			cmbPerm.addItem(new Permission(ur.getSecurityLevel()));
		}
		// A fresh Permission matches an existing item through Permission.equals, which compares
		// only the numeric level.
		cmbPerm.setSelectedItem(new Permission(ur.getSecurityLevel()));
		cmbPerm.setSize(70+80, 20);
		cmbPerm.setLocation(10+30+280, curTop);
		settingsBorderBox.add(cmbPerm);
		
		permBoxes.put(ur.getBadgeId()+"",cmbPerm);
	}
	
	/** This class is used to process WindowEvents. */
	class CloseWindowListener extends WindowAdapter {
		/** Closes the window. */
		public void windowClosing(WindowEvent evt) {
			dispose();
		}
	}

	/**
	 * Wraps a numeric security level for the combo box; toString gives the label shown, falling
	 * back to the plain number, and equals and hashCode use only the level.
	 */
	public class Permission {
		protected int perm;
		public Permission(int perm) {
			this.perm=perm;
		}
		public String toString() {
			if(perm==0) return "NONE";
			else if(perm==1) return "ENROLLER";
			else if(perm==3) return "ADMIN";
			else if(perm==7) return "SUPERVISOR";
			else return perm+"";
		}
		public int getPermission() {
			return perm;
		}
		public boolean equals(Object o) {
			if (o instanceof Permission) {
				if (perm==((Permission)o).perm) return true;
			}
			return false;
		}

		public int hashCode() {
			return Util.hashCode(perm);
		}

	}
}
