/*
 * Builds a Swing settings panel for one printer device and copies its values to and from the
 * device's stored key/value settings. init places every control at a fixed position through
 * createCommonSettingsPanel, then loads saved values unless the device is new; init must run
 * before doSave, because the controls are created there. Choosing a printer fires an item listener
 * that refills both tray combos from that printer's media trays. doSave checks the check interval
 * and MICR size, writes every value back only if both pass, and then stores a JSON list of the
 * installed printers.
 */
package zeyt.mw.terms.printer;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.standard.MediaTray;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.json.JSONArray;
import org.json.JSONObject;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;

public class GUI_Printer_Settings extends JPanel implements MWDeviceSettings {
	/**
	 * True when the panel edits a new device; init then skips loading stored values and fills in
	 * defaults.
	 */
	private boolean bNew = false;
    private MWDeviceInfo devInfo;

    private JCheckBox chkSplitByDocument;
    private JCheckBox chkPrintChartAsImage;
    private JCheckBox chkCoverOrInstructionPagePrinter;
    private JTextField txtCheckInterval;
    private JComboBox txtPrinterName;
    private JTextField txtMICRSize;
    private JComboBox cmbDefaultTray;
    private JComboBox cmbSides;
    private JCheckBox chkAddEmptyPageAfterJob;
    private JComboBox  cmbAddEmptyPageAfterJobTray;

    protected HandPunchMW hpMW;

    /**
     * Refills the printer combo from the installed print services, with a blank first entry, and
     * keeps the current choice; a name no longer installed is appended again by setSelectedItem,
     * so it is not lost.
     */
    private void updatePrinterList(){
        String sPrinter = getSelectedItem(txtPrinterName);
        txtPrinterName.removeAllItems();

        PrintService[] ps = PrinterJob.lookupPrintServices();
        txtPrinterName.addItem("");
        for (int i = 0; i < ps.length; i++) {
            String s = ps[i].getName();
            txtPrinterName.addItem(s);
        }

        setSelectedItem(txtPrinterName, sPrinter);
    }

    /**
     * Refills both tray combos with the trays of the chosen printer, each led by a blank entry. A
     * combo is disabled when the printer offers no trays.
     */
    private void updateDefaultTray(){
        String sPrinter = getSelectedItem(txtPrinterName);

        PrintService ps = PrinterUtils.getPrintService(sPrinter);
        MediaTray[] mt =  PrinterUtils.getMediaTrays(ps);

        String s = getSelectedItem(cmbDefaultTray);
        cmbDefaultTray.removeAllItems();
        cmbDefaultTray.addItem("");
        for (int i = 0; i < mt.length; i++) {
            cmbDefaultTray.addItem(PrinterUtils.getMediaTrayName(mt[i]));
        }
        // JComboBox.setSelectedItem ignores an item that is not in a non-editable list, so a tray
        // the new printer lacks leaves the blank entry (selected when first added) in place.
        cmbDefaultTray.setSelectedItem(s);
        cmbDefaultTray.setEnabled(mt.length > 0);


        s = getSelectedItem(cmbAddEmptyPageAfterJobTray);
        cmbAddEmptyPageAfterJobTray.removeAllItems();
        cmbAddEmptyPageAfterJobTray.addItem("");
        for (int i = 0; i < mt.length; i++) {
            cmbAddEmptyPageAfterJobTray.addItem(PrinterUtils.getMediaTrayName(mt[i]));
        }
        cmbAddEmptyPageAfterJobTray.setSelectedItem(s);
        cmbAddEmptyPageAfterJobTray.setEnabled(mt.length > 0);
    }

    @Override
    public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
        this.hpMW = _hpMW;
        this.devInfo = _devInfo;
        this.bNew = bAddNew;

        // Null layout: each control below is given an explicit size and location.
        setLayout(null);

        createCommonSettingsPanel();

        if (!bNew) {
            txtCheckInterval.setText(devInfo.getValue("PRINTER_CHECK_INTERVAL", ""));

            chkAddEmptyPageAfterJob.setSelected(devInfo.getValue("PRINTER_ADD_EMPTY_PAGE_AFTER_JOB", false));
            chkSplitByDocument.setSelected(devInfo.getValue("PRINTER_SPLIT_BY_DOCUMENT", false));
            chkPrintChartAsImage.setSelected(devInfo.getValue("PRINTER_CHAR_AS_IMAGE", false));
            chkCoverOrInstructionPagePrinter.setSelected(devInfo.getValue("PRINTER_COVER_OR_INSTRUCTION_PAGE", false));
            String sPrinter =  devInfo.getValue("PRINTER_NAME", "");
            // Selecting the printer fires the item listener, which fills the tray combos; it must
            // come before the tray selections below, or those would be cleared by the refill.
            setSelectedItem(txtPrinterName, sPrinter);
            txtMICRSize.setText(devInfo.getValue("PRINTER_MICR_SIZE", "12.0"));
            String sDefaultTray =  devInfo.getValue("PRINTER_MEDIA_TRAY_DEFAULT", "");
            setSelectedItem(cmbDefaultTray, sDefaultTray);
            // Sides is kept as the combo index: 0 is One Sided, 1 is Duplex.
            cmbSides.setSelectedIndex(devInfo.getValue("PRINTER_SIDES", 0));


            String sEmptyPageTray =  devInfo.getValue("PRINTER_MEDIA_EMPTY_PAGE_TRAY", "");
            setSelectedItem(cmbAddEmptyPageAfterJobTray, sEmptyPageTray);

        } else {
            txtMICRSize.setText("12.0");
            cmbSides.setSelectedIndex(0);
        }
    }

    @Override
    public boolean doSave() {
        boolean bOK = true;

        // Unparseable text yields the default -1, so "abc" and "0" both fail the check below and
        // the field is reset to "1".
        int checkIntValue = MWUtils.parseInt(txtCheckInterval
                .getText(), -1);
        if (checkIntValue < 1){
            //value could not be read or less than 1, so set it to 1
            bOK = false;
            txtCheckInterval.setBackground(Color.YELLOW);
            txtCheckInterval.setText("1");
        }else{
            txtCheckInterval.setBackground(Color.WHITE);
        }

        boolean bSplitByDocument = chkSplitByDocument.isSelected();
        boolean bAddEmptyPageAfterJob = chkAddEmptyPageAfterJob.isSelected();
        boolean bPrintChartAsImage = chkPrintChartAsImage.isSelected();
        // Unparseable text falls back to 12.0 and passes, while a parsed value below 2, such as
        // "1.5", is replaced by 12 and fails the save.
        float micrSize = MWUtils.parseFloat(txtMICRSize.getText(), 12.0f);
        if (micrSize < 2){
            micrSize = 12;
            bOK = false;
            txtMICRSize.setBackground(Color.YELLOW);

        }else{
            txtMICRSize.setBackground(Color.WHITE);
        }

        // Rewrites the field in float form, so "14" is shown and saved as "14.0".
        txtMICRSize.setText(micrSize + "");


        if (bOK) {
            devInfo.setValue("PRINTER_CHAR_AS_IMAGE", bPrintChartAsImage);
            devInfo.setValue("PRINTER_SPLIT_BY_DOCUMENT", bSplitByDocument);
            devInfo.setValue("PRINTER_COVER_OR_INSTRUCTION_PAGE", chkCoverOrInstructionPagePrinter.isSelected());
            devInfo.setValue("PRINTER_ADD_EMPTY_PAGE_AFTER_JOB", bAddEmptyPageAfterJob);
            devInfo.setValue("PRINTER_CHECK_INTERVAL", txtCheckInterval.getText());
            String sPrinter = getSelectedItem(txtPrinterName);
            devInfo.setValue("PRINTER_NAME", sPrinter);
            devInfo.setValue("PRINTER_MICR_SIZE", txtMICRSize.getText());


            String s = getSelectedItem(cmbDefaultTray);
          devInfo.setValue("PRINTER_MEDIA_TRAY_DEFAULT", s);
          devInfo.setValue("PRINTER_SIDES", cmbSides.getSelectedIndex() + "");

            s = getSelectedItem(cmbAddEmptyPageAfterJobTray);
            devInfo.setValue("PRINTER_MEDIA_EMPTY_PAGE_TRAY", s);

          // The printer list is refreshed only after a successful save.
          updatePrinterList_Info();
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
        return (bOK);
    }


    /**
     * Lays out one row per setting, 25 pixels apart, with labels at x=5 and inputs at
     * x=labelWidth; checkbox rows put the box at x=5 and its label at x=35.
     */
    protected void createCommonSettingsPanel() {
        int curTopLocal = 5;
        int ttlWidth = 420;
        int labelWidth = 130;

        JLabel printernameLabel = new JLabel("Printer Name: ");
        printernameLabel.setSize(labelWidth, 20);
        printernameLabel.setLocation(5, curTopLocal);
        add(printernameLabel);

        txtPrinterName = new JComboBox();
        // Filled before the listener is added and before the tray combos exist, so no event can
        // reach updateDefaultTray while cmbDefaultTray is still null.
        updatePrinterList();
        txtPrinterName.addItemListener(new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e){
                updateDefaultTray();
            }
        });
        txtPrinterName.setSize(ttlWidth - labelWidth, 20);
        txtPrinterName.setLocation(labelWidth, curTopLocal);
        add(txtPrinterName);
        curTopLocal += 25;

        JButton jButtonFindPrinter = new JButton("Find");
        // Right-aligns the button under the printer combo: 130 + 290 - 70 gives x=350.
        jButtonFindPrinter.setBounds(txtPrinterName.getLocation().x
                + txtPrinterName.getWidth() - 70, curTopLocal, 70, 20);
        add(jButtonFindPrinter);
        jButtonFindPrinter.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
               PrinterJob pjob = PrinterJob.getPrinterJob();
               // printDialog returns true only when the user confirms, and the chosen service's
               // name is then selected, appended first if missing.
               if (pjob.printDialog()){
                   setSelectedItem(txtPrinterName, pjob.getPrintService().getName() );
               }
            }
        });
        curTopLocal += 25;


        // Starts empty; it is filled by updateDefaultTray when the printer selection changes.
        cmbDefaultTray = new JComboBox();
        cmbDefaultTray.setSize(ttlWidth - labelWidth, 20);
        cmbDefaultTray.setLocation(labelWidth, curTopLocal);
        add(cmbDefaultTray);

        // Add label
        JLabel defaultTrayLabel = new JLabel("Default Tray:");
        defaultTrayLabel.setSize(labelWidth, 20);
        defaultTrayLabel.setLocation(5, curTopLocal);
        add(defaultTrayLabel);
        curTopLocal += 25;




        cmbSides = new JComboBox();
        cmbSides.setSize(ttlWidth - labelWidth, 20);
        cmbSides.setLocation(labelWidth, curTopLocal);
        cmbSides.addItem("One Sided");
        cmbSides.addItem("Duplex");
        add(cmbSides);

        // Add label
        JLabel defaultSidesLabel = new JLabel("Sides:");
        defaultSidesLabel.setSize(labelWidth, 20);
        defaultSidesLabel.setLocation(5, curTopLocal);
        add(defaultSidesLabel);
        curTopLocal += 25;




        // Add label
        JLabel checkIntLabel = new JLabel("Check Interval (Min): ");
        checkIntLabel.setSize(labelWidth, 20);
        checkIntLabel.setLocation(5, curTopLocal);
        add(checkIntLabel);

        txtCheckInterval = new JTextField();
        txtCheckInterval.setSize(30, 20);
        txtCheckInterval.setLocation(labelWidth, curTopLocal);
        add(txtCheckInterval);
        curTopLocal += 25;


        JLabel micrLabel = new JLabel("MICR Size: ");
        micrLabel.setSize(labelWidth, 20);
        micrLabel.setLocation(5, curTopLocal);
        add(micrLabel);

        txtMICRSize = new JTextField();
        txtMICRSize.setSize(35, 20);
        txtMICRSize.setLocation(labelWidth, curTopLocal);
        add(txtMICRSize);
        curTopLocal += 25;


        // Create Print Job Per Document
        chkSplitByDocument = new JCheckBox();
        chkSplitByDocument.setSize(30, 20);
        chkSplitByDocument.setLocation(5, curTopLocal);
        add(chkSplitByDocument);
        JLabel splitByDocumentLabel = new JLabel(
                "Create Print Job Per Document");
        splitByDocumentLabel.setSize(200, 20);
        splitByDocumentLabel.setLocation(35, curTopLocal);
        add(splitByDocumentLabel);
        curTopLocal += 25;

        // Print Chart As Image
        chkPrintChartAsImage = new JCheckBox();
        chkPrintChartAsImage.setSize(30, 20);
        chkPrintChartAsImage.setLocation(5, curTopLocal);
        add(chkPrintChartAsImage);
        JLabel printChartAsImageLabel = new JLabel("Print Chart As Image");
        printChartAsImageLabel.setSize(200, 20);
        printChartAsImageLabel.setLocation(35, curTopLocal);
        add(printChartAsImageLabel);
        curTopLocal += 25;



        // Cover Or Instruction Page PRINTER
        chkCoverOrInstructionPagePrinter = new JCheckBox();
        chkCoverOrInstructionPagePrinter.setSize(30, 20);
        chkCoverOrInstructionPagePrinter.setLocation(5, curTopLocal);
        add(chkCoverOrInstructionPagePrinter);
        JLabel coverOrInstructionLabel = new JLabel("Cover Or Instruction Page Printer");
        coverOrInstructionLabel.setSize(200, 20);
        coverOrInstructionLabel.setLocation(35, curTopLocal);
        add(coverOrInstructionLabel);
        curTopLocal += 25;


        // chkAddEmptyPageAfterJob
        chkAddEmptyPageAfterJob = new JCheckBox();
        chkAddEmptyPageAfterJob.setSize(30, 20);
        chkAddEmptyPageAfterJob.setLocation(5, curTopLocal);
        add(chkAddEmptyPageAfterJob);
        JLabel chkAddEmptyPageAfterJobLabel = new JLabel("Add Empty Page After Job");
        chkAddEmptyPageAfterJobLabel.setSize(200, 20);
        chkAddEmptyPageAfterJobLabel.setLocation(35, curTopLocal);
        add(chkAddEmptyPageAfterJobLabel);
        curTopLocal += 25;



        //addEmptyPageAfterJobTray
        cmbAddEmptyPageAfterJobTray = new JComboBox();
        cmbAddEmptyPageAfterJobTray.setSize(ttlWidth - labelWidth, 20);
        cmbAddEmptyPageAfterJobTray.setLocation(labelWidth, curTopLocal);
        add(cmbAddEmptyPageAfterJobTray);

        // Add label
        JLabel addEmptyPageTrayLabel = new JLabel("Empty Page Tray:");
        addEmptyPageTrayLabel.setSize(labelWidth, 20);
        addEmptyPageTrayLabel.setLocation(5, curTopLocal);
        add(addEmptyPageTrayLabel);
    }

    /**
     * Selects the first entry equal to sItem, treating null as the blank entry; if none matches,
     * sItem is appended and selected, so a stored value is still shown and saved back.
     */
    private void setSelectedItem(JComboBox cmb, String sItem){
        if (sItem == null) sItem = "";
        //try to find item
        for (int i = 0; i < cmb.getItemCount(); i++) {
            Object o = cmb.getItemAt(i);
            if (sItem.equals(o) ){
                cmb.setSelectedIndex(i);
                return;
            }
        }
        //if item not found
        cmb.addItem(sItem);
        cmb.setSelectedItem(sItem);
    }

    /**
     * Returns "" instead of null for an empty combo, so callers always store a string.
     */
    private String getSelectedItem(JComboBox cmb){
        Object o = cmb.getSelectedItem();
        if (o == null) return "";
        return o.toString();
    }


    /**
     * Stores under PRINTER_LIST a JSON array with one object per installed print service, holding
     * its "Name" and a "MediaTrays" array.
     */
    public void updatePrinterList_Info() {
      hpMW.getLog().log("Printer Settings", "Getting Info");
      JSONArray o = new JSONArray();

      PrintService[] psList =  PrinterJob.lookupPrintServices();
      for (int i = 0; i < psList.length; i++) {

          JSONObject jPrinter = new JSONObject();
          JSONArray jMediaTrays = new JSONArray();

          // Adding the object before filling it works because the array holds a reference to it,
          // so the later puts still appear in the output.
          o.put(jPrinter);
          jPrinter.put("Name", psList[i].getName());
          jPrinter.put("MediaTrays", jMediaTrays);

      }

      String s = o.toString();
      devInfo.setValue("PRINTER_LIST", s);
      hpMW.getLog().log("Printer Settings", "Done Getting Info");
  }

}
