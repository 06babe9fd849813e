/*
 * Builds a Swing settings panel for one device, fills it from the stored device values and writes
 * them back on save. The host calls init first, which lays out the controls through
 * createMainPanel and then loads them from the MWDeviceInfo. doSave later checks the check
 * interval and, only if it is a positive number, stores each control under a MACSEMA_ key. The
 * code matching table is backed by macSemaMatchList, shared by the table model, init and doSave;
 * its rules are stored as numbered pairs MACSEMA_MATCH_STR_n and MACSEMA_MATCH_COL_n, with
 * EMPL/JOB stored and Employee/Job shown.
 */
package zeyt.mw.terms.macsema;

import java.awt.Color;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;

public class GUI_MacSema_Settings extends JPanel implements MWDeviceSettings
{
	private static final long serialVersionUID = 1971096225391626598L;
	/**
	 * Set from init's bAddNew; when true, the interval, sound, upgrade, cost code and init option
	 * fields keep their defaults instead of stored values.
	 */
	protected boolean 		bNew = false;
	protected MWDeviceInfo 	devInfo;
	protected JTextField 	macSemaCheckInt;
	protected JComboBox 	macSemaCollectCostCodeType;
	protected JComboBox 	macSemaCollectSymType;
	protected JCheckBox 	macSemaSound;
	protected JCheckBox 	macSemaCheckProgramVer;
	protected JCheckBox 	macSemaUploadEmployees;
	protected JCheckBox 	macSemaUploadJobs;
	protected JTable 		macSemaMatch;
	/**
	 * Each element is {Integer index, String pattern, String field name as shown}; the list is
	 * created in createMainPanel, so it exists only after init has run.
	 */
	protected List<Object[]> macSemaMatchList;
	protected JTextField 	macSemaInitOptions;

	@Override
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew)
	{
		devInfo = _devInfo;
		bNew = bAddNew;
		// With no layout manager, every component gets a fixed size and position in
		// createMainPanel.
		setLayout(null);
		// Must come before any loading, because the controls and macSemaMatchList are created
		// there.
		createMainPanel();
		
		if (!bNew)
		{
			macSemaCheckInt.setText(devInfo.getValue("MACSEMA_CHECK_INTERVAL", ""));
			macSemaSound.setSelected(devInfo.getValue("MACSEMA_SNDDATADWN", true));
			macSemaCheckProgramVer.setSelected(devInfo.getValue("MACSEMA_CHECK_PROGRAM_VESRION", true));
			// Combo index 0 is "- Not Enabled -", so a false enabled flag forces index 0 whatever
			// MACSEMA_CC_TYPE holds; doSave derives the flag back as index > 0.
			boolean bEnableCC = devInfo.getValue("MACSEMA_CC_ENABLED", true);
			if (bEnableCC)
				macSemaCollectCostCodeType.setSelectedIndex(devInfo.getValue("MACSEMA_CC_TYPE", 2));
			else
				macSemaCollectCostCodeType.setSelectedIndex(0);
			macSemaInitOptions.setText(devInfo.getValue("MACSEMA_INIT_OPTIONS", ""));
		}
		else // default actions for a new device
		{
			// A new device starts with Cost Center Tree #1 selected.
			macSemaCollectCostCodeType.setSelectedIndex(1);
		}
		// Card type, upload flags and match rules are loaded for new and existing devices alike.
		macSemaCollectSymType.setSelectedIndex(devInfo.getValue("MACSEMA_SYM_TYPE", 0));
		macSemaUploadEmployees.setSelected(devInfo.getValue("MACSEMA_UPLOAD_EMPL_CODES", true));
		macSemaUploadJobs.setSelected(devInfo.getValue("MACSEMA_UPLOAD_JOB_CODES", true));
		// load code matching table
		for (int iMatch = 0; iMatch < 1000; iMatch++)
		{
			// Loading stops at the first index where either key is missing, so stored rules must
			// run contiguously from 0, and at most 1000 are read; with keys 0 and 1 present and 2
			// missing, two rows load.
			String sMatchStr = devInfo.getValue("MACSEMA_MATCH_STR_"+iMatch, null);
			String sMatchCol = devInfo.getValue("MACSEMA_MATCH_COL_"+iMatch, null);
			if (sMatchStr==null || sMatchCol==null)
				break;
			// Stored codes are turned into the names offered by the Field column's combo editor.
			if (sMatchCol.equalsIgnoreCase("EMPL"))
				sMatchCol = "Employee";
			if (sMatchCol.equalsIgnoreCase("JOB"))
				sMatchCol = "Job";
			macSemaMatchList.add(new Object[] { new Integer(iMatch), sMatchStr, sMatchCol });
		}
		// With no stored rules, one catch-all rule "*" for Employee is shown.
		if (macSemaMatchList.size()==0)
			macSemaMatchList.add(new Object[] { new Integer(0), "*", "Employee" });
	}

	@Override
	public boolean doSave()
	{
		boolean bOK = true;
		// -1 is passed as the fallback, so text that yields it, zero or a negative number all
		// count as invalid: the field turns yellow, its text resets to 60, nothing is stored and
		// the method beeps and returns false.
		int checkIntValue = MWUtils.parseInt(macSemaCheckInt.getText(), -1);
		if (checkIntValue <= 0)
		{
			bOK = false;
			macSemaCheckInt.setBackground(Color.YELLOW);
			macSemaCheckInt.setText("60");
		}
		else
			macSemaCheckInt.setBackground(Color.WHITE);
		if (bOK)
		{
			devInfo.setValue("MACSEMA_CHECK_INTERVAL", macSemaCheckInt.getText());
			// The raw combo index is also stored as MACSEMA_CC_TYPE, so a disabled setting still
			// saves type 0.
			devInfo.setValue("MACSEMA_CC_ENABLED", macSemaCollectCostCodeType.getSelectedIndex()>0?"1":"0");
			devInfo.setValue("MACSEMA_CC_TYPE", macSemaCollectCostCodeType.getSelectedIndex());
			devInfo.setValue("MACSEMA_SYM_TYPE", macSemaCollectSymType.getSelectedIndex());
			devInfo.setValue("MACSEMA_SNDDATADWN", macSemaSound.isSelected());
			devInfo.setValue("MACSEMA_SNDDATACLR", macSemaSound.isSelected()); // driven by the same checkbox as MACSEMA_SNDDATADWN
			devInfo.setValue("MACSEMA_CHECK_PROGRAM_VESRION", macSemaCheckProgramVer.isSelected());
			devInfo.setValue("MACSEMA_UPLOAD_EMPL_CODES", macSemaUploadEmployees.isSelected());
			devInfo.setValue("MACSEMA_UPLOAD_JOB_CODES", macSemaUploadJobs.isSelected());
			devInfo.setValue("MACSEMA_INIT_OPTIONS", macSemaInitOptions.getText());
			// move '*' pattern to the end of the list
			for (int i=macSemaMatchList.size()-1; i>=0; i--)
			{
				// Scanning from the end moves only the last row whose trimmed pattern is "*" to
				// the end of the list itself, so the table shows the new order too; rows [*, A1,
				// B2] become [A1, B2, *].
				Object[] data = macSemaMatchList.get(i);
				String sMatchStr = ((String)data[1]).trim();
				if (sMatchStr.equals("*"))
				{
					macSemaMatchList.remove(i);
					macSemaMatchList.add(data);
					break;
				}
			}
			// save code matching table
			int iMatch = 0;
			for (int i=0; i<macSemaMatchList.size(); i++)
			{
				Object[] data = macSemaMatchList.get(i);
				// Rows with a null or blank pattern or field are skipped without using up an
				// index, which keeps the saved keys contiguous as init's loader needs; the empty
				// padding rows added by setValueAt drop out here.
				String sMatchStr = (String) data[1];
				String sMatchCol = (String) data[2];
				if (sMatchStr==null)
					continue;
				sMatchStr = sMatchStr.trim();
				if (sMatchStr.length()==0 || sMatchCol==null)
					continue;
				sMatchCol = sMatchCol.trim();
				if (sMatchCol.length()==0)
					continue;
				// Display names are turned back into the stored codes EMPL and JOB; any other
				// value is saved as typed.
				if (sMatchCol.equalsIgnoreCase("Employee"))
					sMatchCol = "EMPL";
				if (sMatchCol.equalsIgnoreCase("Job"))
					sMatchCol = "JOB";
				
				devInfo.setValue("MACSEMA_MATCH_STR_"+iMatch, sMatchStr);
				devInfo.setValue("MACSEMA_MATCH_COL_"+iMatch, sMatchCol);
				iMatch++;
			}
			// clear leftover entries from a previous save
			for (int i=macSemaMatchList.size(); i<1000; i++)
			{
				// Starting at the first index not written above, each stored pair is set to empty
				// strings until a slot where both keys are missing.
				String sMatchStr = devInfo.getValue("MACSEMA_MATCH_STR_"+iMatch, null);
				String sMatchCol = devInfo.getValue("MACSEMA_MATCH_COL_"+iMatch, null);
				if (sMatchStr==null && sMatchCol==null)
					break;
				devInfo.setValue("MACSEMA_MATCH_STR_"+iMatch, "");
				devInfo.setValue("MACSEMA_MATCH_COL_"+iMatch, "");
				iMatch++;
			}
		}
		else
			Toolkit.getDefaultToolkit().beep();
		return bOK;
	}

	protected void createMainPanel()
	{
		// Each row is 20 pixels high, labels start at x 5 and their controls at x 140.
		int labelWidth = 140;
		int curTop = 10;
		JLabel macSemaCheckIntLabel = new JLabel("Check Interval (Sec): ");
		macSemaCheckIntLabel.setSize(labelWidth,20);
		macSemaCheckIntLabel.setLocation(5, 10);
		add(macSemaCheckIntLabel);
		macSemaCheckInt = new JTextField();
		macSemaCheckInt.setSize(40,20);
		macSemaCheckInt.setLocation(labelWidth, 10);
		add(macSemaCheckInt);
		
		JLabel macSemaCheckProgramVerLabel = new JLabel("Auto Upgrade Program: ");
		macSemaCheckProgramVerLabel.setSize(140,20);
		macSemaCheckProgramVerLabel.setLocation(240, curTop);
		add(macSemaCheckProgramVerLabel);
		macSemaCheckProgramVer = new JCheckBox();
		macSemaCheckProgramVer.setSize(40,20);
		macSemaCheckProgramVer.setLocation(380, curTop);
		add(macSemaCheckProgramVer);
		
		// Each later row sits 22 pixels below the one before it.
		final int ROW_HEIGHT = 22;
		curTop += ROW_HEIGHT;
		JLabel rsiJobCostingLabel = new JLabel("Job Costing: ");
		rsiJobCostingLabel.setSize(labelWidth,20);
		rsiJobCostingLabel.setLocation(5, curTop);
		add(rsiJobCostingLabel);
		macSemaCollectCostCodeType = new JComboBox<>();
		macSemaCollectCostCodeType.addItem("- Not Enabled -");
		macSemaCollectCostCodeType.addItem("Cost Center Tree #1");
		macSemaCollectCostCodeType.addItem("Cost Center Tree #2");
		macSemaCollectCostCodeType.addItem("Cost Center Tree #3");
		macSemaCollectCostCodeType.addItem("Cost Center Tree #4");
		macSemaCollectCostCodeType.addItem("Cost Center Tree #5");
		macSemaCollectCostCodeType.setSize(160,20);
		macSemaCollectCostCodeType.setLocation(labelWidth, curTop);
		add(macSemaCollectCostCodeType);
		
		curTop += ROW_HEIGHT;
		JLabel rsiSYMLabel = new JLabel("Card Type: ");
		rsiSYMLabel.setSize(labelWidth,20);
		rsiSYMLabel.setLocation(5, curTop);
		add(rsiSYMLabel);
		macSemaCollectSymType = new JComboBox<>();
		macSemaCollectSymType.addItem("Barcode 3/9");
		macSemaCollectSymType.addItem("Barcode 128");
		macSemaCollectSymType.addItem("Barcode 2/5");
		macSemaCollectSymType.setSize(160,20);
		macSemaCollectSymType.setLocation(labelWidth, curTop);
		add(macSemaCollectSymType);
		
		curTop += ROW_HEIGHT;
		JLabel macSemaSoundLabel = new JLabel("Enable Sound: ");
		macSemaSoundLabel.setSize(labelWidth,20);
		macSemaSoundLabel.setLocation(5, curTop);
		add(macSemaSoundLabel);
		macSemaSound = new JCheckBox();
		macSemaSound.setSize(40,20);
		macSemaSound.setLocation(labelWidth, curTop);
		add(macSemaSound);
		
		curTop += ROW_HEIGHT;
		JLabel macSemaUploadLabel = new JLabel("Upload Codes: ");
		macSemaUploadLabel.setSize(labelWidth,20);
		macSemaUploadLabel.setLocation(5, curTop);
		add(macSemaUploadLabel);
		macSemaUploadEmployees = new JCheckBox();
		macSemaUploadEmployees.setSize(20,20);
		macSemaUploadEmployees.setLocation(labelWidth, curTop);
		add(macSemaUploadEmployees);
		JLabel macSemaUploadEmployeeLabel = new JLabel("Employees");
		macSemaUploadEmployeeLabel.setSize(80,20);
		macSemaUploadEmployeeLabel.setLocation(labelWidth+20+5, curTop);
		add(macSemaUploadEmployeeLabel);
		macSemaUploadJobs = new JCheckBox();
		macSemaUploadJobs.setSize(20,20);
		macSemaUploadJobs.setLocation(labelWidth+100, curTop);
		add(macSemaUploadJobs);
		JLabel macSemaUploadJobLabel = new JLabel("Jobs");
		macSemaUploadJobLabel.setSize(80,20);
		macSemaUploadJobLabel.setLocation(labelWidth+120+5, curTop);
		add(macSemaUploadJobLabel);
		
		curTop += ROW_HEIGHT;
		TableColumnModel tableColumnModel = new DefaultTableColumnModel();
		// The model indexes 0, 1 and 2 pick data[0], data[1] and data[2] in the model's
		// getValueAt.
		TableColumn col_1 = new TableColumn(0, 10);
		TableColumn col_2 = new TableColumn(1, 50);
		TableColumn col_3 = new TableColumn(2, 50);
		col_1.setHeaderValue("#");
		col_2.setHeaderValue("Code Matching Rule");
		col_3.setHeaderValue("Field");
		col_1.setMaxWidth(25);
		col_1.setMinWidth(20);
		col_3.setMinWidth(80);
		col_2.setCellEditor(new DefaultCellEditor( new JTextField() ));
		// Choosing the empty entry leaves the row with a blank field, so doSave skips it.
		col_3.setCellEditor(new DefaultCellEditor( new JComboBox<String>(new String[] {"", "Employee", "Job"}) ));
		tableColumnModel.addColumn(col_1);
		tableColumnModel.addColumn(col_2);
		tableColumnModel.addColumn(col_3);
		
		TableModel tableModel = new AbstractTableModel()
		{
			private static final long serialVersionUID = -2099336908487708635L;

			@Override
			public Object getValueAt(int rowIndex, int columnIndex)
			{
				// The # column shows the 1-based row position, not the index held in data[0].
				if (columnIndex==0)
					return new Integer(rowIndex+1);
				// Rows past the end of the list show as empty cells.
				if (rowIndex>=macSemaMatchList.size())
					return "";
				Object[] data = macSemaMatchList.get(rowIndex);
				if (data==null)
					return "";
				return data[columnIndex];
			}
			
			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex)
			{
				// Editing a row past the list end first pads the list with empty rows so
				// get(rowIndex) succeeds; with one stored row, editing row 3 adds rows 1, 2 and 3.
				for (int i=macSemaMatchList.size(); i<=rowIndex; i++)
					macSemaMatchList.add(new Object[] { new Integer(rowIndex), "", "" });
				Object[] data = macSemaMatchList.get(rowIndex);
				data[columnIndex] = aValue;
			}
			
			@Override
			public int getRowCount()
			{
				// The table always shows 20 rows whatever the list size, so only the first 20
				// rules are visible or editable.
				return 20;
			}
			
			@Override
			public int getColumnCount()
			{
				return 3;
			}
			
			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex)
			{
				// Only the # column is read-only.
				return (columnIndex>0);
			}
		};
		// Created after the model but before the table uses it; the anonymous model reads this
		// field each time it is called.
		macSemaMatchList = new ArrayList<Object[]>();
		macSemaMatch = new JTable(tableModel, tableColumnModel);
		JScrollPane scrollPane = new JScrollPane(macSemaMatch);
		scrollPane.setSize(400,80);
		scrollPane.setLocation(5, curTop);
		add(scrollPane);
		
		curTop += 70;
		// An HTML label lists the wildcard symbols the matching rules may use.
		String matchSyntex = "<html><table cellpadding='0' cellspacing='0'><tr><td colspan='2'>* - any number of characters (alpha, numeric)</td><td></td></tr><tr><td>> - any number of digits</td><td>&nbsp;&nbsp;? - any single character</td></tr><tr><td># - a single digit</td><td>&nbsp;&nbsp;@ - a single letter (a-z)</td></tr></table></html>";
		JLabel matchSyntexLabel = new JLabel(matchSyntex);
		matchSyntexLabel.setSize(440, 70);
		matchSyntexLabel.setLocation(5, curTop);
		add(matchSyntexLabel);
		
		curTop += 70;
		JLabel macSemaInitOptionsLabel = new JLabel("Advanced Init Options: ");
		macSemaInitOptionsLabel.setSize(labelWidth,20);
		macSemaInitOptionsLabel.setLocation(5, curTop);
		add(macSemaInitOptionsLabel);
		// The text is stored unchanged under MACSEMA_INIT_OPTIONS by doSave.
		macSemaInitOptions = new JTextField();
		macSemaInitOptions.setSize(280,20);
		macSemaInitOptions.setLocation(labelWidth, curTop);
		add(macSemaInitOptions);
	}
}
