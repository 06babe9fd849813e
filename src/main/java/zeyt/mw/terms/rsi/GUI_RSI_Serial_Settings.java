/*
 * Builds and runs a settings panel for a serial-connected RSI reader device, with every control
 * placed at a fixed position. init stores the device record and the main application object and
 * calls createMainPanel to build the controls. It then fills them from the device's stored
 * key/value settings, or applies new-device defaults. doSave checks the connection and schedule
 * fields, marking bad ones yellow and refilling them with a usable value. Only when every check
 * passes does it write all controls back under the same keys init reads, so the key strings and
 * encodings ("1"/"0" flags, combo indices, pay category id) must stay matched between the two
 * methods.
 */
package zeyt.mw.terms.rsi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;
import zeyt.mw.PayCatComboItem;
import zeyt.mw.PayCategories;
import zeyt.mw.PayCategory;

/**
 * The no-argument constructor builds nothing, so init must run before the panel is shown or doSave
 * is called; every control field is null until then.
 */
public class GUI_RSI_Serial_Settings extends JPanel implements MWDeviceSettings
{
  /**
   * True when the panel edits a device being added, which selects the default branch in init
   * instead of loading stored values.
   */
  protected boolean bNew=false;
  protected MWDeviceInfo devInfo;
  protected HandPunchMW hpMW;
  protected JTextField rsiReaderId;
  protected JCheckBox rsiUseBadgeId;
  /**
   * Index 0 means job costing is off; indices 1 to 5 pick a cost center tree, and that index is
   * what gets stored as RSI_CC_TYPE.
   */
  protected JComboBox rsiCollectCostCodeType;
  protected JTextField rsiComPort;
  protected JTextField rsiBaud;
  protected JTextField rsiCheckInt;
  protected JTextField rsiUpdateAtTimes;
  protected JCheckBox rsiSynchronizeHandTemplates;
  protected JCheckBox rsiBackupHandTemplates;

  protected JCheckBox chkScheduled;

  protected JCheckBox chkAmPm;
  protected JTextField txtReadyString;
  protected JTextField txtGlobalReject;
  protected JCheckBox chkAccountMode;

  protected JTextField txtMoneyPrompt;
  protected JCheckBox chkCollectMoney;
  /**
   * Entry 0 wraps a null pay category meaning none; the other entries are the extra pay categories
   * obtained from hpMW.
   */
  protected JComboBox cmbMoneyPC;

  protected JComboBox cmbCollectCostCode1Type;
  protected JComboBox cmbCollectCostCode2Type;
  protected JComboBox cmbCollectCostCode3Type;
  protected JTextField txtCollectCostCode1Msg;
  protected JTextField txtCollectCostCode2Msg;
  protected JTextField txtCollectCostCode3Msg;

  /**
   * Holds the strings "", "F1" and "F2"; the selected string itself is stored, not its index.
   */
  protected JComboBox cmbForceFunctionOnPunch;

  public GUI_RSI_Serial_Settings()
  {
  }

  public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo,boolean bAddNew)
  {
    devInfo=_devInfo;
    hpMW=_hpMW;
    bNew=bAddNew;
    // With a null layout every child is sized and placed by hand in createMainPanel, so the
    // preferred size is not derived from the children and is fixed here instead.
    setLayout(null);
    setPreferredSize(new Dimension(320,900));

    // Must come after hpMW is set, because building the money combo asks hpMW for pay categories.
    // It must also come before the load or default branch, which writes into the controls created
    // here.
    createMainPanel();

    if(!bNew)
    {
      //#KEEPER LOAD
      boolean bEnableCC=devInfo.getValue("RSI_CC_ENABLED",false);
      // The tree index is applied only when the enabled flag is set, so a stored RSI_CC_TYPE is
      // ignored while RSI_CC_ENABLED is false. The index must lie between 0 and 5, or
      // setSelectedIndex throws.
      if(bEnableCC)
      {
        rsiCollectCostCodeType.setSelectedIndex(devInfo.getValue("RSI_CC_TYPE",1));
      }
      else
      {
        rsiCollectCostCodeType.setSelectedIndex(0);
      }
      rsiReaderId.setText(devInfo.getValue("RSI_READER_ID",""));
      rsiUseBadgeId.setSelected(devInfo.getValue("RSI_USE_BADGE",false));
      chkScheduled.setSelected(devInfo.getValue("CHECK_SCHEDULE",false));
      // No default interval is filled in, so an empty stored value leaves the field blank and
      // doSave rejects it until a positive number is entered.
      rsiCheckInt.setText(devInfo.getValue("RSI_CHECK_INTERVAL",""));
      rsiComPort.setText(devInfo.getValue("RSI_COM",""));
      rsiBaud.setText(devInfo.getValue("RSI_BAUD","9600"));
      rsiUpdateAtTimes.setText(devInfo.getValue("RSI_UPDATE_AT_TIMES",""));
      rsiSynchronizeHandTemplates.setSelected(devInfo.getValue("RSI_SYNC_HAND_TEMPLATES",true));
      rsiBackupHandTemplates.setSelected(devInfo.getValue("RSI_BACKUP_HAND_TEMPLATES",true));

      txtMoneyPrompt.setText(devInfo.getValue("RSI_COLLECT_MONEY_PROMPT","ENTER AMOUNT"));
      chkCollectMoney.setSelected(devInfo.getValue("RSI_COLLECT_MONEY",false));
      // Looks up the stored pay category id and wraps the result. A non-editable JComboBox changes
      // its selection only when the new object equals an entry already in its list, so the match
      // depends on PayCatComboItem equality.
      cmbMoneyPC.setSelectedItem(new PayCatComboItem(hpMW.getPayCategories().getPayCategory(devInfo.getValue("RSI_COLLECT_MONEY_PAY_CATEGORY",""))));

      // Each level's tree index is loaded directly; the default 0 selects the not-enabled entry.
      cmbCollectCostCode1Type.setSelectedIndex(devInfo.getValue("RSI_CC1_TYPE",0));
      cmbCollectCostCode2Type.setSelectedIndex(devInfo.getValue("RSI_CC2_TYPE",0));
      cmbCollectCostCode3Type.setSelectedIndex(devInfo.getValue("RSI_CC3_TYPE",0));
      chkAccountMode.setSelected(devInfo.getValue("RSI_ACCOUNTING_MODE",false));
      txtReadyString.setText(devInfo.getValue("RSI_READY_STRING","ENTER ID"));
      txtGlobalReject.setText(devInfo.getValue("RSI_GLOBAL_REJECT","100"));
      chkAmPm.setSelected(devInfo.getValue("RSI_DISP_AM_PM",false));
      txtCollectCostCode1Msg.setText(devInfo.getValue("RSI_CC1_PROMPT","COST CENTER 1"));
      txtCollectCostCode2Msg.setText(devInfo.getValue("RSI_CC2_PROMPT","COST CENTER 2"));
      txtCollectCostCode3Msg.setText(devInfo.getValue("RSI_CC3_PROMPT","COST CENTER 3"));
      //#end load

      cmbForceFunctionOnPunch.setSelectedItem(devInfo.getValue("FORCE_F_ON_PUNCH",""));
    }
    else
    {
      //#KEEPER DEFAULT
        rsiReaderId.setText("1");
        // Only these fields get new-device defaults. Com port, check interval and update times
        // stay empty, so the first doSave on a new device fails until they are filled in.
        rsiBaud.setText("9600");
        rsiSynchronizeHandTemplates.setSelected(true);
        rsiBackupHandTemplates.setSelected(true);
        chkAccountMode.setSelected(false);
        txtReadyString.setText("ENTER ID");
        txtGlobalReject.setText("100");
      //#end default
    }
  }

  /**
   * Returns true and writes the settings only if every checked field passes. On any failure
   * nothing is written to devInfo, the system beeps, and each bad field is turned yellow and
   * refilled with a value that would pass on the next try.
   */
  public boolean doSave()
  {
    boolean bOK=true;

    // Any negative result fails, including the -1 fallback passed to parseInt. Zero is accepted,
    // which is why the field is reset to "0" on failure.
    int rsiReaderIdValue=MWUtils.parseInt(rsiReaderId.getText(),-1);
    if(rsiReaderIdValue<0)
    {
      bOK=false;
      rsiReaderId.setBackground(Color.YELLOW);
      rsiReaderId.setText("0");
    }
    else
    {
      rsiReaderId.setBackground(Color.WHITE);
    }

    // Only a negative baud fails; no list of standard rates is enforced, so 0 or 1234 both pass.
    int iBaud=MWUtils.parseInt(rsiBaud.getText(),-1);
    if(iBaud<0)
    {
      bOK=false;
      rsiBaud.setBackground(Color.YELLOW);
      rsiBaud.setText("9600");
    }
    else rsiBaud.setBackground(Color.WHITE);

    String comPort=rsiComPort.getText();
    // A com port made only of spaces also fails, because the length test is done on trimmed text;
    // the untrimmed text is what gets saved.
    if(comPort==null || comPort.trim().length()==0)
    {
      bOK=false;
      rsiComPort.setBackground(Color.YELLOW);
      rsiComPort.setText("");
    }
    else rsiComPort.setBackground(Color.WHITE);

    int rsiCheckIntValue=MWUtils.parseInt(rsiCheckInt.getText(),-1);

    // Unlike the reader id, zero also fails here; the field is reset to "5" so the next save
    // passes.
    if(rsiCheckIntValue<=0)
    {
      bOK=false;
      rsiCheckInt.setBackground(Color.YELLOW);
      rsiCheckInt.setText("5");
    }
    else
    {
      rsiCheckInt.setBackground(Color.WHITE);
    }

    // Example: "8:30, 17:00" is split on the given separators into entries. Each entry is then
    // split on ":" into an hour and a minute, and each part is range-checked.
    String dialAtTimes[]=MWUtils.splitString(rsiUpdateAtTimes.getText(),",| ");
    if(dialAtTimes.length!=0)
    {
      boolean bDTOK=true;
      for(int i=0;i<dialAtTimes.length;i++)
      {
        String s[]=MWUtils.splitString(dialAtTimes[i],":");
        // An entry without exactly two parts around a colon, such as "830" or "8:30:00", fails the
        // whole field and stops the scan.
        if(s.length!=2)
        {
          bOK=false;
          bDTOK=false;
          rsiUpdateAtTimes.setBackground(Color.YELLOW);
          break;
        }
        int h=MWUtils.parseInt(s[0],-1);
        int m=MWUtils.parseInt(s[1],-1);
        // Hours 0 to 24 and minutes 0 to 59 pass, so "24:00" is accepted while "25:00" and "8:60"
        // fail.
        if(h<0 || m<0 || h>24 || m>59)
        {
          bOK=false;
          bDTOK=false;
          rsiUpdateAtTimes.setBackground(Color.YELLOW);
          break;
        }
      }
      // White is restored only when every entry passed, so the yellow set by an earlier failure
      // stays visible.
      if(bDTOK)
      {
        rsiUpdateAtTimes.setBackground(Color.WHITE);
      }
    }
    else
    {
      // An empty time list is an error; the field is seeded with "0:00", which passes on the next
      // save.
      bOK=false;
      rsiUpdateAtTimes.setBackground(Color.YELLOW);
      rsiUpdateAtTimes.setText("0:00");
    }


    // All writes happen in this branch, after every field has been checked, so a refused save
    // leaves the device record untouched.
    if(bOK)
    {
      devInfo.setValue("RSI_COM",rsiComPort.getText());
      devInfo.setValue("RSI_CHECK_INTERVAL",rsiCheckInt.getText());
      devInfo.setValue("RSI_READER_ID",rsiReaderId.getText());
      devInfo.setValue("RSI_USE_BADGE",rsiUseBadgeId.isSelected() ? "1" : "0");
        //#KEEPER SAVE
        devInfo.setValue("CHECK_SCHEDULE", chkScheduled.isSelected() ? "1" : "0");
        // The enabled flag and the tree index are stored separately but both come from the same
        // combo; init reads them back as a pair.
        devInfo.setValue("RSI_CC_ENABLED", rsiCollectCostCodeType.getSelectedIndex() > 0 ? "1" : "0");
        devInfo.setValue("RSI_CC_TYPE", rsiCollectCostCodeType.getSelectedIndex());
        devInfo.setValue("RSI_BAUD", rsiBaud.getText());
        devInfo.setValue("RSI_UPDATE_AT_TIMES", rsiUpdateAtTimes.getText());
        devInfo.setValue("RSI_SYNC_HAND_TEMPLATES", rsiSynchronizeHandTemplates.isSelected() ? "1" : "0");
        devInfo.setValue("RSI_BACKUP_HAND_TEMPLATES", rsiBackupHandTemplates.isSelected() ? "1" : "0");

        String readyString=txtReadyString.getText();
        // A blank entry falls back to the default idle text, and longer text is cut to 16
        // characters. The length test uses the trimmed text, but the cut is taken from the
        // untrimmed string, so leading spaces count toward the 16 kept.
        if(MWUtils.isBlank(readyString))
        {
          readyString="ENTER ID";
        }
        else if(readyString.trim().length()>16)
        {
          readyString=readyString.substring(0,16);
        }

        // Unparseable text becomes 100; values below 10 are raised to 20 and values above 200 are
        // lowered to 200. So 5 saves as 20, 250 as 200, and 150 unchanged. The field itself keeps
        // what was typed.
        int globalReject=MWUtils.parseInt(txtGlobalReject.getText(),100);
        if(globalReject<10)
        {
          globalReject=20;
        }
        else if(globalReject>200)
        {
          globalReject=200;
        }

        devInfo.setValue("RSI_ACCOUNTING_MODE", chkAccountMode.isSelected() ? "1" : "0");
        devInfo.setValue("RSI_READY_STRING", readyString);
        devInfo.setValue("RSI_GLOBAL_REJECT", globalReject + "");
        devInfo.setValue("RSI_DISP_AM_PM", chkAmPm.isSelected() ? "1" : "0");

        String moneyPrompt=txtMoneyPrompt.getText();
        if(MWUtils.isBlank(moneyPrompt))
        {
          moneyPrompt="ENTER AMOUNT";
        }
        else if(moneyPrompt.trim().length()>16)
        {
          moneyPrompt=moneyPrompt.substring(0,16);
        }
        // Unlike the idle message, the adjusted money prompt is written back to the field, so the
        // field shows what was stored.
        txtMoneyPrompt.setText(moneyPrompt);
        devInfo.setValue("RSI_COLLECT_MONEY_PROMPT",moneyPrompt);
        devInfo.setValue("RSI_COLLECT_MONEY", chkCollectMoney.isSelected() ? "1" : "0");
        String moneyPayCatId="";
        PayCatComboItem monayPayCategory=(PayCatComboItem)cmbMoneyPC.getSelectedItem();
        // A null selection and the leading none entry both store an empty id, which init later
        // passes back to the pay category lookup.
        if(monayPayCategory!=null && monayPayCategory.getPayCategory()!=null)
        {
          moneyPayCatId=monayPayCategory.getPayCategory().getId()+"";
        }
        devInfo.setValue("RSI_COLLECT_MONEY_PAY_CATEGORY", moneyPayCatId);

        // Indices 0 to 5 are stored for each level, with 0 meaning not enabled.
        devInfo.setValue("RSI_CC1_TYPE",cmbCollectCostCode1Type.getSelectedIndex());
        devInfo.setValue("RSI_CC2_TYPE",cmbCollectCostCode2Type.getSelectedIndex());
        devInfo.setValue("RSI_CC3_TYPE",cmbCollectCostCode3Type.getSelectedIndex());
        devInfo.setValue("RSI_CC1_PROMPT",txtCollectCostCode1Msg.getText());
        devInfo.setValue("RSI_CC2_PROMPT",txtCollectCostCode2Msg.getText());
        devInfo.setValue("RSI_CC3_PROMPT",txtCollectCostCode3Msg.getText());
        //#end save

        devInfo.setValue("FORCE_F_ON_PUNCH", cmbForceFunctionOnPunch.getSelectedItem() + "");
    }
    else
    {
      // Signals that the save was refused; the yellow fields show which inputs to correct.
      Toolkit.getDefaultToolkit().beep();
    }
    return bOK;
  }

  /**
   * Builds every control from top to bottom with absolute coordinates. Labels sit at x 5 or 10 and
   * inputs at x labelWidth, and curTop moves down 25 pixels per row so rows do not overlap.
   */
  protected void createMainPanel()
  {
    // Serves both as the width of each label and as the x position of the input column.
    int labelWidth=190;
    int curTop=5;

    JLabel rsiReaderIdLabel=new JLabel("Reader Id: ");
    rsiReaderIdLabel.setSize(labelWidth,20);
    rsiReaderIdLabel.setLocation(5,curTop);
    add(rsiReaderIdLabel);

    rsiReaderId=new JTextField();
    rsiReaderId.setSize(30,20);
    rsiReaderId.setLocation(labelWidth,curTop);
    add(rsiReaderId);
    curTop+=25;

    JLabel comPortLabel=new JLabel("Com Port: ");
    comPortLabel.setSize(labelWidth,20);
    comPortLabel.setLocation(5,curTop);
    add(comPortLabel);

    rsiComPort=new JTextField();
    rsiComPort.setSize(50,20);
    rsiComPort.setLocation(labelWidth,curTop);
    add(rsiComPort);
    curTop+=25;

    JLabel rsiBaudLabel=new JLabel("Modem Baud: ");
    rsiBaudLabel.setSize(labelWidth,20);
    rsiBaudLabel.setLocation(5,curTop);
    add(rsiBaudLabel);

    rsiBaud=new JTextField();
    rsiBaud.setSize(40,20);
    rsiBaud.setLocation(labelWidth,curTop);
    add(rsiBaud);
    curTop+=25;

    JLabel rsiCheckIntLabel=new JLabel("Check Interval (Sec): ");
    rsiCheckIntLabel.setSize(labelWidth,20);
    rsiCheckIntLabel.setLocation(5,curTop);
    add(rsiCheckIntLabel);

    rsiCheckInt=new JTextField();
    rsiCheckInt.setSize(40,20);
    rsiCheckInt.setLocation(labelWidth,curTop);
    add(rsiCheckInt);
    curTop+=25;


    JLabel rsiUpdateAtLabel=new JLabel("Update At Times (hh:mm, hh:mm): ");
    rsiUpdateAtLabel.setSize(labelWidth,20);
    rsiUpdateAtLabel.setLocation(5,curTop);
    add(rsiUpdateAtLabel);

    rsiUpdateAtTimes=new JTextField();
    rsiUpdateAtTimes.setSize(200,20);
    rsiUpdateAtTimes.setLocation(labelWidth,curTop);
    add(rsiUpdateAtTimes);
    curTop+=25;

    JLabel rsiUseBadgeIdLabel=new JLabel("Use Badge Id");
    rsiUseBadgeIdLabel.setSize(labelWidth,20);
    rsiUseBadgeIdLabel.setLocation(5,curTop);
    add(rsiUseBadgeIdLabel);

    rsiUseBadgeId=new JCheckBox();
    rsiUseBadgeId.setSize(20,20);
    rsiUseBadgeId.setLocation(labelWidth-4,curTop);
    add(rsiUseBadgeId);
    curTop+=25;

    JLabel lblSynchronizeHandTemplates=new JLabel("Synchronize Hand Templates");
    lblSynchronizeHandTemplates.setSize(labelWidth, 20);
    lblSynchronizeHandTemplates.setLocation(5, curTop);
    add(lblSynchronizeHandTemplates);

    rsiSynchronizeHandTemplates=new JCheckBox();
    rsiSynchronizeHandTemplates.setSize(20, 20);
    rsiSynchronizeHandTemplates.setLocation(labelWidth - 4, curTop);
    add(rsiSynchronizeHandTemplates);

    curTop+=25;
    JLabel lblBackupHandTemplates=new JLabel("Backup Hand Templates");
    lblBackupHandTemplates.setSize(labelWidth, 20);
    lblBackupHandTemplates.setLocation(5, curTop);
    add(lblBackupHandTemplates);

    rsiBackupHandTemplates=new JCheckBox();
    rsiBackupHandTemplates.setSize(20, 20);
    rsiBackupHandTemplates.setLocation(labelWidth - 4, curTop);
    add(rsiBackupHandTemplates);

    curTop+=25;
    JLabel rsiJobCostingLabel=new JLabel("Job Costing: ");
    rsiJobCostingLabel.setSize(labelWidth,20);
    rsiJobCostingLabel.setLocation(5,curTop);
    add(rsiJobCostingLabel);

    rsiCollectCostCodeType=new JComboBox();
    rsiCollectCostCodeType.addItem("- Not Enabled -");
    rsiCollectCostCodeType.addItem("Cost Center Tree #1");
    rsiCollectCostCodeType.addItem("Cost Center Tree #2");
    rsiCollectCostCodeType.addItem("Cost Center Tree #3");
    rsiCollectCostCodeType.addItem("Cost Center Tree #4");
    rsiCollectCostCodeType.addItem("Cost Center Tree #5");
    rsiCollectCostCodeType.setSize(160,20);
    rsiCollectCostCodeType.setLocation(labelWidth,curTop);
    add(rsiCollectCostCodeType);
    // Advances only 20 because the note label that follows is tied to the job costing row above
    // it.
    curTop+=20;

    JLabel rsiJobCostingNoteLabel=new JLabel("Note: Codes Would NOT Be Validated At A Time Of Collection");
    rsiJobCostingNoteLabel.setSize(400,20);
    rsiJobCostingNoteLabel.setLocation(20,curTop);
    add(rsiJobCostingNoteLabel);
    curTop+=25;



    JLabel synelChckSchLabel=new JLabel("Check Schedules: ");
    synelChckSchLabel.setSize(labelWidth,20);
    synelChckSchLabel.setLocation(5,curTop);
    add(synelChckSchLabel);

    chkScheduled=new JCheckBox();
    chkScheduled.setSize(40,20);
    chkScheduled.setLocation(labelWidth,curTop);
    add(chkScheduled);
    curTop+=25;

    // Positions inside f1Panel are relative to that panel, so a separate counter is used, starting
    // at 25 to leave room for the border title.
    int curF1Top=25;
    JPanel f1Panel=new JPanel(null);
    f1Panel.setLocation(10,curTop);
    f1Panel.setSize(410,205);
    f1Panel.setBorder(new TitledBorder("F1 Functions (Not Available on HP1000)"));
    add(f1Panel);

    JLabel lblJobCosting1=new JLabel("Job Costing Level 1: ");
    lblJobCosting1.setSize(labelWidth,20);
    lblJobCosting1.setLocation(10,curF1Top);
    f1Panel.add(lblJobCosting1);

    cmbCollectCostCode1Type=new JComboBox();
    cmbCollectCostCode1Type.addItem("- Not Enabled -");
    cmbCollectCostCode1Type.addItem("Cost Center Tree #1");
    cmbCollectCostCode1Type.addItem("Cost Center Tree #2");
    cmbCollectCostCode1Type.addItem("Cost Center Tree #3");
    cmbCollectCostCode1Type.addItem("Cost Center Tree #4");
    cmbCollectCostCode1Type.addItem("Cost Center Tree #5");
    cmbCollectCostCode1Type.setSize(160,20);
    cmbCollectCostCode1Type.setLocation(labelWidth,curF1Top);
    f1Panel.add(cmbCollectCostCode1Type);
    curF1Top+=25;

    JLabel lblCollectCostCode1=new JLabel("Prompt: ");
    lblCollectCostCode1.setSize(labelWidth,20);
    lblCollectCostCode1.setLocation(10,curF1Top);
    f1Panel.add(lblCollectCostCode1);

    txtCollectCostCode1Msg=new JTextField();
    txtCollectCostCode1Msg.setSize(160,20);
    txtCollectCostCode1Msg.setLocation(labelWidth,curF1Top);
    f1Panel.add(txtCollectCostCode1Msg);
    curF1Top+=35;


    JLabel lblJobCosting2=new JLabel("Job Costing Level 2: ");
    lblJobCosting2.setSize(labelWidth,20);
    lblJobCosting2.setLocation(10,curF1Top);
    f1Panel.add(lblJobCosting2);

    cmbCollectCostCode2Type=new JComboBox();
    cmbCollectCostCode2Type.addItem("- Not Enabled -");
    cmbCollectCostCode2Type.addItem("Cost Center Tree #1");
    cmbCollectCostCode2Type.addItem("Cost Center Tree #2");
    cmbCollectCostCode2Type.addItem("Cost Center Tree #3");
    cmbCollectCostCode2Type.addItem("Cost Center Tree #4");
    cmbCollectCostCode2Type.addItem("Cost Center Tree #5");
    cmbCollectCostCode2Type.setSize(160,20);
    cmbCollectCostCode2Type.setLocation(labelWidth,curF1Top);
    f1Panel.add(cmbCollectCostCode2Type);
    curF1Top+=25;

    JLabel lblCollectCostCode2=new JLabel("Prompt: ");
    lblCollectCostCode2.setSize(labelWidth,20);
    lblCollectCostCode2.setLocation(10,curF1Top);
    f1Panel.add(lblCollectCostCode2);

    txtCollectCostCode2Msg=new JTextField();
    txtCollectCostCode2Msg.setSize(160,20);
    txtCollectCostCode2Msg.setLocation(labelWidth,curF1Top);
    f1Panel.add(txtCollectCostCode2Msg);
    curF1Top+=35;


    JLabel lblJobCosting3=new JLabel("Job Costing Level 3: ");
    lblJobCosting3.setSize(labelWidth,20);
    lblJobCosting3.setLocation(10,curF1Top);
    f1Panel.add(lblJobCosting3);

    cmbCollectCostCode3Type=new JComboBox();
    cmbCollectCostCode3Type.addItem("- Not Enabled -");
    cmbCollectCostCode3Type.addItem("Cost Center Tree #1");
    cmbCollectCostCode3Type.addItem("Cost Center Tree #2");
    cmbCollectCostCode3Type.addItem("Cost Center Tree #3");
    cmbCollectCostCode3Type.addItem("Cost Center Tree #4");
    cmbCollectCostCode3Type.addItem("Cost Center Tree #5");
    cmbCollectCostCode3Type.setSize(160,20);
    cmbCollectCostCode3Type.setLocation(labelWidth,curF1Top);
    f1Panel.add(cmbCollectCostCode3Type);
    curF1Top+=25;

    JLabel lblCollectCostCode3=new JLabel("Prompt: ");
    lblCollectCostCode3.setSize(labelWidth,20);
    lblCollectCostCode3.setLocation(10,curF1Top);
    f1Panel.add(lblCollectCostCode3);

    txtCollectCostCode3Msg=new JTextField();
    txtCollectCostCode3Msg.setSize(160,20);
    txtCollectCostCode3Msg.setLocation(labelWidth,curF1Top);
    f1Panel.add(txtCollectCostCode3Msg);

    // Moves the outer cursor past the F1 group before the next group is placed.
    curTop+=190;
    curTop+=25;

    int curF2Top=25;
    JPanel f2Panel=new JPanel(null);
    f2Panel.setLocation(10,curTop);
    f2Panel.setSize(410,120);
    f2Panel.setBorder(new TitledBorder("F2 Functions (Not Available on HP1000)"));
    add(f2Panel);

    JLabel synelCollectMoneyLabel=new JLabel("Collect Money: ");
    synelCollectMoneyLabel.setSize(labelWidth,20);
    synelCollectMoneyLabel.setLocation(10,curF2Top);
    f2Panel.add(synelCollectMoneyLabel);

    chkCollectMoney=new JCheckBox();
    chkCollectMoney.setSize(40,20);
    chkCollectMoney.setLocation(labelWidth,curF2Top);
    f2Panel.add(chkCollectMoney);
    curF2Top+=25;

    JLabel synelCollectMoneyPromptLabel=new JLabel("Money Prompt: ");
    synelCollectMoneyPromptLabel.setSize(labelWidth,20);
    synelCollectMoneyPromptLabel.setLocation(10,curF2Top);
    f2Panel.add(synelCollectMoneyPromptLabel);

    txtMoneyPrompt=new JTextField();
    txtMoneyPrompt.setSize(160,20);
    txtMoneyPrompt.setColumns(16);
    txtMoneyPrompt.setLocation(labelWidth,curF2Top);
    f2Panel.add(txtMoneyPrompt);
    curF2Top+=25;

    JLabel synelMoneyPCLabel=new JLabel("Money Store As: ");
    synelMoneyPCLabel.setSize(labelWidth,20);
    synelMoneyPCLabel.setLocation(10,curF2Top);
    f2Panel.add(synelMoneyPCLabel);

    cmbMoneyPC=new JComboBox();
    // The null-wrapped entry comes first so a device without a money pay category has an entry to
    // select; doSave maps it to an empty id.
    cmbMoneyPC.addItem(new PayCatComboItem(null));

    // Only pay categories flagged as extra are offered as the target for collected money amounts.
    PayCategories pcs=hpMW.getPayCategories();
    List<PayCategory> l=pcs.getPayCategories();
    for(int i=0;i<l.size();i++)
    {
      PayCategory pc=l.get(i);
      if(pc.isExtraPayCategory())
      {
        cmbMoneyPC.addItem(new PayCatComboItem(pc));
      }
    }
    cmbMoneyPC.setSize(160,20);
    cmbMoneyPC.setLocation(labelWidth,curF2Top);
    f2Panel.add(cmbMoneyPC);

    // Moves the outer cursor past the F2 group plus a gap.
    curTop+=100;
    curTop+=25;

    int curFunctionsTop=25;
    JPanel nonFunctionsPanel=new JPanel(null);
    nonFunctionsPanel.setLocation(10,curTop);
    nonFunctionsPanel.setSize(410,60);
    nonFunctionsPanel.setBorder(new TitledBorder("Functions"));
    add(nonFunctionsPanel);

    JLabel foceOnPunch=new JLabel("Force On Punch: ");
    foceOnPunch.setSize(labelWidth,20);
    foceOnPunch.setLocation(10,curFunctionsTop);
    nonFunctionsPanel.add(foceOnPunch);

    cmbForceFunctionOnPunch=new JComboBox();
    // The empty string means no function is forced; it is also what init selects when no value is
    // stored.
    cmbForceFunctionOnPunch.addItem("");
    cmbForceFunctionOnPunch.addItem("F1");
    cmbForceFunctionOnPunch.addItem("F2");
    cmbForceFunctionOnPunch.setSize(80,20);
    cmbForceFunctionOnPunch.setLocation(labelWidth,curFunctionsTop);
    nonFunctionsPanel.add(cmbForceFunctionOnPunch);

    // The functions group is 60 pixels high, so advancing 70 leaves a 10-pixel gap before the next
    // group.
    curTop+=70;
    int curNonStandardTop=25;
    JPanel nonStandardPanel=new JPanel(null);
    nonStandardPanel.setLocation(10,curTop);
    nonStandardPanel.setSize(410,150);
    nonStandardPanel.setBorder(new TitledBorder("Non Standard  (Consult Your Provider)"));
    add(nonStandardPanel);

    JLabel accountingModeLabel=new JLabel("Accounting Mode: ");
    accountingModeLabel.setSize(labelWidth,20);
    accountingModeLabel.setLocation(10,curNonStandardTop);
    nonStandardPanel.add(accountingModeLabel);

    chkAccountMode=new JCheckBox();
    chkAccountMode.setSize(40,20);
    chkAccountMode.setLocation(labelWidth,curNonStandardTop);
    nonStandardPanel.add(chkAccountMode);
    // The non-standard group uses its own counter relative to its panel, like the F1 and F2
    // groups.
    curNonStandardTop+=25;

    JLabel idleMessageLabel=new JLabel("Idle Message: ");
    idleMessageLabel.setSize(labelWidth,20);
    idleMessageLabel.setLocation(10,curNonStandardTop);
    nonStandardPanel.add(idleMessageLabel);

    txtReadyString=new JTextField();
    txtReadyString.setSize(160,20);
    txtReadyString.setLocation(labelWidth,curNonStandardTop);
    nonStandardPanel.add(txtReadyString);
    curNonStandardTop+=25;

    JLabel gloablRejectLabel=new JLabel("Global Reject: ");
    gloablRejectLabel.setSize(labelWidth,20);
    gloablRejectLabel.setLocation(10,curNonStandardTop);
    nonStandardPanel.add(gloablRejectLabel);

    txtGlobalReject=new JTextField();
    txtGlobalReject.setSize(160,20);
    txtGlobalReject.setLocation(labelWidth,curNonStandardTop);
    nonStandardPanel.add(txtGlobalReject);
    curNonStandardTop+=25;

    JLabel ampmLabel=new JLabel("Am/Pm Display: ");
    ampmLabel.setSize(labelWidth,20);
    ampmLabel.setLocation(10,curNonStandardTop);
    nonStandardPanel.add(ampmLabel);

    chkAmPm=new JCheckBox();
    chkAmPm.setSize(40,20);
    chkAmPm.setLocation(labelWidth,curNonStandardTop);
    nonStandardPanel.add(chkAmPm);

    curTop+=240;
  }

}
