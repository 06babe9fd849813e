/*
 * Builds and drives a Swing settings panel for a scheduled file upload: it lays out credential,
 * file-type and processing controls, loads saved values from the device info when editing, and
 * writes them back on save. When the pre-processor option is on, radio buttons choose between a
 * pre-processor name and a batch-processor choice (conversion profile plus import processor),
 * showing one field group and hiding the other in the same screen space. The batch-processor
 * dropdowns are filled on demand by sending a middleware message and polling flags in the shared
 * device info until a response appears. createCommonSettingsPanel must have created the components
 * before init or doSave reads them, and every setting is stored under a key built from the prefix.
 */
package zeyt.mw.terms.upload;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.mw.terms.gui.SettingsGuiScheduler_Base;
import zeyt.mw.terms.upload.forms.Form_FtpFile_Upload;
import zeyt.mw.terms.upload.forms.Form_LocalFile_Upload;
import zeyt.mw.terms.upload.forms.Form_SftpFile_Upload;
import zeyt.util.StringUtils;
import zeyt.util.Util;

/**
 * Subclasses pick the file-type list, the default type and whether the pre-processor option
 * appears through the constructors; when hideConversion is true, the conversion-profile controls
 * and their listeners are left out.
 */
public class Upload_SettingsGuiScheduler_Base extends SettingsGuiScheduler_Base {
	private static final long serialVersionUID = -8981973530503028564L;
	
	/**
	 * Each row is {id, display name}: the id is saved under _FILE_TYPE and the name is shown in
	 * the dropdown. Ids are positional strings, so "4" stands for a different format in the XLSX,
	 * TeleNav and Avaya lists.
	 */
	public static final String[][] DEFAULT_NO_XML_FILE_TYPES = {{"0","CSV"},{"1","Excel"},{"2","Excel CSV"}};
    public static final String[][] DEFAULT_WITH_XML_FILE_TYPES = {{"0","CSV"},{"1","Excel"},{"2","Excel CSV"},{"3","XML"}};
    public static final String[][] DEFAULT_WITH_XLSX_FILE_TYPES = {{"0","CSV"},{"1","Excel"},{"2","Excel CSV"},{"3","XML"},{"4","Excel 2007"}};

    public static final String[][] DEFAULT_WITH_XML_AND_TELENAV_FILE_TYPES = {{"0","CSV"},{"1","Excel"},{"2","Excel CSV"},{"3","XML"},{"4","CSV (TeleNav)"}};
    public static final String[][] DEFAULT_WITH_XML_AND_AVAYA_FILE_TYPES = {{"0","CSV"},{"1","Excel"},{"2","Excel CSV"},{"3","XML"},{"4","Excel (Avaya)"}};
    public static final String[][] DEFAULT_CSV_ONLY = {{"0","CSV"},{"1","Excel CSV"}};
	
	/**
	 * Rows used to build the file-type dropdown and, in getComboItemByKey, to map a saved id back
	 * to a dropdown item.
	 */
	protected String[][] fileTypes;
	/**
	 * When true, the process-type radio buttons and the pre-processor name field are drawn and
	 * saved; otherwise only the batch-processor fields are used, unless hideConversion is set.
	 */
	protected boolean bUsePreProcessor;
	protected boolean hideConversion;
	//Common Upload fields
	protected JTextField  compUploadShortName;
	protected JTextField  compUploadPassword;
    /**
     * Holds ComboItem entries whose id is the file-type code.
     */
    protected JComboBox fileType;
	//File Pre-Processor fields
	protected JLabel filePreProcessorNameLabel;
    protected JTextField filePreProcessorName;
	//Batch Processor fields
    protected JLabel conversionProfilesLabel;
	/**
	 * Filled from the server by the Get Conversion Profiles button, or on edit with only the saved
	 * profile; a change of selection reloads importProcessors.
	 */
	protected JComboBox conversionProfiles;
    protected JLabel importProcessorsLabel;
    /**
     * After a server load it always ends with a blank item, and choosing that item turns batch
     * processing off (see canUseBatchProcessor).
     */
    protected JComboBox importProcessors;
	//Buttons
	protected JButton convProfilesButton;
	//Radio buttons
	protected JRadioButton preProcessorButton;
	protected JRadioButton batchProcessorButton;
	protected ButtonGroup processTypeGroup;
	//Listeners
	protected ActionListener fileTypeActionListener;
	//Default values
	protected String defaultFileType;
	
	/**
	 * Uses the no-XML list with "0" (CSV) as the default type.
	 */
	public Upload_SettingsGuiScheduler_Base(String prefix, boolean usePreProcessor) {
		this(prefix, DEFAULT_NO_XML_FILE_TYPES, "0", usePreProcessor);
		this.defaultFileType = "0";
		this.fileTypes = DEFAULT_NO_XML_FILE_TYPES;
	}
	
	public Upload_SettingsGuiScheduler_Base(String prefix, String[][] fileTypes, boolean usePreProcessor) {
		this(prefix, fileTypes, "0", usePreProcessor);
	}
	
	public Upload_SettingsGuiScheduler_Base(String prefix, String[][] fileTypes, String defaultFileType, boolean usePreProcessor) {
		super(prefix);
		this.bUsePreProcessor = usePreProcessor;
		this.defaultFileType = defaultFileType;
		this.fileTypes = fileTypes;
	}

	/**
	 * Reads bNew and devInfo only after super.init has run. On edit it restores saved values, and
	 * on add it applies defaults. Unless hideConversion is set, the conversion listeners are
	 * attached in both cases.
	 */
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew){
		super.init(_hpMW, _devInfo, bAddNew);
		if (!bNew){
			//edit existing
			compUploadShortName.setText(devInfo.getValue(prefix.concat("_COMP_SHORT_NAME"), ""));
			compUploadPassword.setText(devInfo.getValue(prefix.concat("_UPLOAD_PWD"), ""));
			// getComboItemByKey builds a new ComboItem, and the combo accepts it because ComboItem
			// equality compares ids only. An id that is not in the list yields null.
			fileType.setSelectedItem(getComboItemByKey(devInfo.getValue(prefix.concat("_FILE_TYPE"), defaultFileType)));
			
            // setup radio buttons from the saved process type
			if (bUsePreProcessor){
                // The saved value is a radio button's text, so the default "preProcessor" selects
                // the pre-processor path. A value that matches neither button leaves the radio
                // state and field visibility as drawn.
                String processType = devInfo.getValue(prefix.concat("_PROCESS_TYPE"), "preProcessor");
                if (processType.equals(preProcessorButton.getText())){
    				preProcessorButton.setSelected(true);
    				setFilePreProcessorEnabled(true);
    				setBatchProcessorEnabled(false);
    				filePreProcessorName.setText(devInfo.getValue(prefix.concat("_FILE_PREPROCESSER_NAME"), ""));
                } else if (processType.equals(batchProcessorButton.getText())){
                    batchProcessorButton.setSelected(true);
                    setFilePreProcessorEnabled(false);
                    setBatchProcessorEnabled(true);
                    // Puts the saved profile and processor into the dropdowns and attaches the
                    // file-type listener.
                    initBatchProcessorFields();
  }
                // From here on, clicking a radio button switches which field group is visible.
                addProcessTypeListeners();
            } else if (!hideConversion) {
                initBatchProcessorFields();
            }
		} else {// add new
			if (bUsePreProcessor){
				preProcessorButton.setSelected(true);
				setFilePreProcessorEnabled(true);
				setBatchProcessorEnabled(false);
				addProcessTypeListeners();
			} else if (!hideConversion) {
				// A new device without the pre-processor option goes straight to batch mode.
				// initBatchProcessorFields is skipped because nothing has been saved yet, so the
				// file-type listener is attached here instead.
				setBatchProcessorEnabled(true);
				fileTypeActionListener = new fileTypeActionListener();
				fileType.addActionListener(fileTypeActionListener);
			}
		}
		
		if (!hideConversion) {
			addConversionProfilesDropdownListener();
			addConvProfilesButtonListener();
		}
		
		this.setPreferredSize(new Dimension(320, 750));
	}

	/**
	 * Nothing is written unless every check passes; on failure it beeps and returns false, leaving
	 * the failing fields highlighted by validateUploadSettings.
	 */
	public boolean doSave() {
		boolean bOK = validateUploadSettings();
		if (bOK) {
			devInfo.setValue(prefix.concat("_COMP_SHORT_NAME"), compUploadShortName.getText());
			devInfo.setValue(prefix.concat("_UPLOAD_PWD"), compUploadPassword.getText());
			devInfo.setValue(prefix.concat("_FILE_TYPE"), getFileType(fileType.getSelectedItem()));
			if (bUsePreProcessor){
				if (preProcessorButton.isSelected()){
					devInfo.setValue(prefix.concat("_PROCESS_TYPE"), preProcessorButton.getText());
					devInfo.setValue(prefix.concat("_FILE_PREPROCESSER_NAME"), filePreProcessorName.getText());

                    // Choosing the pre-processor blanks the stored profile and processor ids, so
                    // an earlier batch setup is not kept alongside it.
                    devInfo.setValue(prefix.concat("_CONV_PROFILE_ID"), "");
                    devInfo.setValue(prefix.concat("_IMPORT_PROC_ID"), "");
				} else if (batchProcessorButton.isSelected()){
					devInfo.setValue(prefix.concat("_PROCESS_TYPE"), batchProcessorButton.getText());
					devInfo.setValue(prefix.concat("_FILE_PREPROCESSER_NAME"), "");
					// The batch path blanks the pre-processor name, stores the dropdown choices
					// and then tells the user whether they are enough for batch processing.
					saveBatchProcessorFields();
	                showBatchProcessorInfo();
				}
			} else if (!hideConversion) {
				saveBatchProcessorFields();
                showBatchProcessorInfo();
			}
			saveScheduler();
			saveFileTransfer();
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
		return bOK;
	}

    /**
	 *  Save Batch Processors fields
	 */
	private void saveBatchProcessorFields() {
        // Set blank values when null
        if (!hideConversion && conversionProfiles.getSelectedItem() != null) {
            // Both id and display name are stored, because initBatchProcessorFields rebuilds the
            // dropdown from these two values without asking the server.
            devInfo.setValue(prefix.concat("_CONV_PROFILE_ID"), ((ComboItem) conversionProfiles.getSelectedItem()).id);
            devInfo.setValue(prefix.concat("_CONV_PROFILE_NAME"), ((ComboItem) conversionProfiles.getSelectedItem()).value);
        } else {
            // With no selection, blanks are saved, and the empty-id check in
            // initBatchProcessorFields then skips restoring on the next edit.
            devInfo.setValue(prefix.concat("_CONV_PROFILE_ID"), "");
            devInfo.setValue(prefix.concat("_CONV_PROFILE_NAME"), "");
        }
        if (importProcessors.getSelectedItem() != null) {
            devInfo.setValue(prefix.concat("_IMPORT_PROC_ID"), ((ComboItem) importProcessors.getSelectedItem()).id);
            devInfo.setValue(prefix.concat("_IMPORT_PROC_NAME"), ((ComboItem) importProcessors.getSelectedItem()).value);
        } else {
            devInfo.setValue(prefix.concat("_IMPORT_PROC_ID"), "");
            devInfo.setValue(prefix.concat("_IMPORT_PROC_NAME"), "");
        }
		
	}
	
	/**
	 * Populate Batch Processors fields
	 */
	private void initBatchProcessorFields() {
		// Only the saved entry is placed in each dropdown; full lists are fetched later by the
		// button or by a file-type change. An empty saved id leaves that dropdown untouched.
		if (!devInfo.getValue(prefix.concat("_CONV_PROFILE_ID"), "").isEmpty()) {
			String profId = devInfo.getValue(prefix.concat("_CONV_PROFILE_ID"), "");
			String profName = devInfo.getValue(prefix.concat("_CONV_PROFILE_NAME"), "");
			conversionProfiles.removeAllItems();
			conversionProfiles.addItem(new ComboItem(profId, profName));
			conversionProfiles.setSelectedItem(new ComboItem(profId, profName));
		}
		
		if (!devInfo.getValue(prefix.concat("_IMPORT_PROC_ID"), "").isEmpty()) {
			String procId = devInfo.getValue(prefix.concat("_IMPORT_PROC_ID"), "");
			String procName = devInfo.getValue(prefix.concat("_IMPORT_PROC_NAME"), "");
			importProcessors.removeAllItems();
			importProcessors.addItem(new ComboItem(procId, procName));
            // The blank item keeps the option to drop the import processor without reloading the
            // list.
            addEmptyItem(importProcessors);
            importProcessors.setSelectedItem(new ComboItem(procId, procName));
		}
		
		// In the edit paths this is the only place the file-type listener gets attached.
		fileTypeActionListener = new fileTypeActionListener();
		fileType.addActionListener(fileTypeActionListener);
	}
	
	/**
	 * True only when both dropdowns exist, each has a selection and the import processor id is not
	 * blank. Example: a profile is selected but the trailing blank import processor is chosen,
	 * which gives false. The profile's own id is not checked.
	 */
	private boolean canUseBatchProcessor() {
        if (conversionProfiles != null && importProcessors != null) {
            if (conversionProfiles.getSelectedItem() == null || importProcessors.getSelectedItem() == null) {
                return false;
            } else if (!StringUtils.isBlank(((ComboItem) importProcessors.getSelectedItem()).id)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
	}

	/**
	 * infoPopup message if Batch Processor will be used or not
	 */
	private void showBatchProcessorInfo() {
		// New devices get no popup; their conversion button stays disabled while bNew is true.
		if (!bNew) {
			if (canUseBatchProcessor()) {
				infoPopup("Batch Processor will be used.\nIf you don't need to use it, leave Import Precessor field empty.");
			} else {
				infoPopup("Batch Processor will not be used.\nIf you want to use it, select Conversion Profile and Import Precessor.");
			}
		}
	}
	
	protected boolean validateUploadSettings(){
		boolean result = true;
		
		// Blank fields turn yellow and go back to white once filled, so a corrected field loses
		// its highlight on the next save.
		if (MWUtils.isBlank(compUploadShortName.getText())){
			result = false;
			compUploadShortName.setBackground(Color.YELLOW);
		} else {
			compUploadShortName.setBackground(Color.WHITE);
		}
		
		if (MWUtils.isBlank(compUploadPassword.getText())){
			result = false;
			compUploadPassword.setBackground(Color.YELLOW);
		} else {
			compUploadPassword.setBackground(Color.WHITE);
		}
		
		// Each validator is called before "&& result" so it always runs and highlights its own
		// fields, even after an earlier check has failed.
		result = validateFileTransferSettings() && result;
		result = validateSchedulerSettings() && result;
		
		// Index -1 means nothing is selected. doSave relies on this check before getFileType reads
		// the selected item.
		if (fileType.getSelectedIndex() < 0){
			result = false;
			fileType.setBackground(Color.YELLOW);
		} else {
			fileType.setBackground(Color.WHITE);
		}
		
		return result;
	}
	
	/**
	 * Absolute layout: rows are 20 pixels high and 25 apart, labels sit at x=5 and inputs at
	 * x=labelWidth (155). The final row position goes to the base class through curTop.
	 */
	protected void createCommonSettingsPanel(){
		int labelWidth = 155;
    	//
    	// Common Upload and scheduler
    	//-----------	    	
    	int curTopLocal = 5;
    	JLabel compShortNameLabel = new JLabel("Company Short Name: ");
    	compShortNameLabel.setSize(labelWidth, 20);
    	compShortNameLabel.setLocation(5, curTopLocal);
    	this.add(compShortNameLabel);
    	
    	compUploadShortName = new JTextField();
    	compUploadShortName.setSize(100, 20);
    	compUploadShortName.setLocation(labelWidth, curTopLocal);
    	this.add(compUploadShortName);
    	
    	curTopLocal += 25;
    	JLabel compPasswordLabel = new JLabel("Upload Password: ");
    	compPasswordLabel.setSize(labelWidth, 20);
    	compPasswordLabel.setLocation(5, curTopLocal);
    	this.add(compPasswordLabel);
    	
    	compUploadPassword = new JTextField();
    	compUploadPassword.setSize(100, 20);
    	compUploadPassword.setLocation(labelWidth, curTopLocal);
    	this.add(compUploadPassword);
    	
    	curTopLocal += 25;
    	// file types dropdown
        JLabel fileTypeLabel = new JLabel("File Type: ");
        fileTypeLabel.setSize(labelWidth, 20);
        fileTypeLabel.setLocation(5, curTopLocal);
        this.add(fileTypeLabel);
        fileType = new JComboBox();
        int uploadBoxWidth = 100;
        for (int i = 0; i < fileTypes.length; i++) {
            String fileTypeName = fileTypes[i][1];
            fileType.addItem(new ComboItem(fileTypes[i][0], fileTypeName));
            // Any name longer than 12 characters widens the box from 100 to 250 pixels. For
            // example, "CSV (TeleNav)" has 13 characters, while "Excel 2007" has 10 and leaves the
            // width at 100.
            if (fileTypeName.length() > 12) {
                uploadBoxWidth = 250;
            }
        }
		fileType.setSize(uploadBoxWidth, 20);
		fileType.setLocation(labelWidth, curTopLocal);
		this.add(fileType);
    	
		curTopLocal += 25;
        if (bUsePreProcessor) {
        	curTopLocal = drawProcessTypeRadioGroup(labelWidth, curTopLocal);
        	// Both groups start at the same y and overlap, and visibility toggling shows one at a
        	// time. Starting from 80 after the file-type row, the radio row moves to 105. The
        	// pre-processor field ends at 130 and the three conversion rows end at 180, so curTop
        	// becomes 180.
        	int filePreProcTopLocal = drawFilePreProcessorFields(labelWidth, curTopLocal);
        	int convProfTopLocal = drawConversionProfileFields(labelWidth, curTopLocal);
        	if (filePreProcTopLocal > convProfTopLocal) {
        		curTopLocal = filePreProcTopLocal;
        	} else {
        		curTopLocal = convProfTopLocal;
        	}
		} else if (!hideConversion) {
            curTopLocal = drawConversionProfileFields(labelWidth, curTopLocal);
		}
    	
    	// Read by createFileSourceOption and the check-interval helpers to place their rows below
    	// this section.
    	curTop = curTopLocal;
	}

    /**
     * Draw Process Type radio buttons group
     */
    private int drawProcessTypeRadioGroup(int labelWidth, int curTopLocal){
    	// The x positions step to 105, 215, 245 and 345 for the two label and button pairs.
    	// Buttons are 20 pixels wide, so only the circle shows and the label beside it serves as
    	// the caption.
    	int curLeft = 5;
    	
    	JLabel processTypeLabel = new JLabel("Process Type: ");
        processTypeLabel.setSize(labelWidth, 20);
        processTypeLabel.setLocation(curLeft, curTopLocal);
        this.add(processTypeLabel);
        curLeft += 100;
        
        JLabel preProcessorLabel = new JLabel("File Pre-Processor: ");
        preProcessorLabel.setSize(labelWidth, 20);
        preProcessorLabel.setLocation(curLeft, curTopLocal);
        curLeft += 110;
        // The button text is never displayed, but it is the value stored as _PROCESS_TYPE and
        // matched in init.
        preProcessorButton = new JRadioButton("preProcessor");
        preProcessorButton.setSelected(true);
        preProcessorButton.setSize(20, 20);
        preProcessorButton.setLocation(curLeft, curTopLocal);
        
        curLeft += 30;
        JLabel batchProcessorLabel = new JLabel("Batch Processor: ");
        batchProcessorLabel.setSize(labelWidth, 20);
        batchProcessorLabel.setLocation(curLeft, curTopLocal);
        curLeft += 100;
        batchProcessorButton = new JRadioButton("batchProcessor");
        batchProcessorButton.setSize(20, 20);
        batchProcessorButton.setLocation(curLeft, curTopLocal);
        
        curTopLocal += 25;
        // The group makes the two choices mutually exclusive.
        processTypeGroup =  new ButtonGroup();
        processTypeGroup.add(preProcessorButton);
        processTypeGroup.add(batchProcessorButton);
        this.add(preProcessorLabel);
        this.add(preProcessorButton);
        this.add(batchProcessorLabel);
        this.add(batchProcessorButton);
        
        return curTopLocal;
    }
    
    /**
     * Draw Conversion Profile fields
     */
    private int drawConversionProfileFields(int labelWidth, int curTopLocal){
    	
    	// For a new device the button is wider to fit its longer caption, and
    	// setBatchProcessorEnabled disables it while bNew is true.
    	if (bNew) {
        	convProfilesButton = new JButton("Get Conversion Profiles (Available after device is added)");
        	convProfilesButton.setSize(350, 20);
        } else {
        	convProfilesButton = new JButton("Get Conversion Profiles");
        	convProfilesButton.setSize(180, 20);
        }
        convProfilesButton.setLocation(5, curTopLocal);
        this.add(convProfilesButton);
        
        curTopLocal += 25;
    	conversionProfilesLabel = new JLabel("Conversion Profiles: ");
    	conversionProfilesLabel.setSize(labelWidth, 20);
    	conversionProfilesLabel.setLocation(5, curTopLocal);
    	this.add(conversionProfilesLabel);
    	conversionProfiles = new JComboBox();
    	conversionProfiles.setSize(200, 20);
    	conversionProfiles.setLocation(labelWidth, curTopLocal);
        this.add(conversionProfiles);
        
        curTopLocal += 25;
        importProcessorsLabel = new JLabel("Import Processors: ");
        importProcessorsLabel.setSize(labelWidth, 20);
        importProcessorsLabel.setLocation(5, curTopLocal);
        this.add(importProcessorsLabel);
        importProcessors = new JComboBox();
        importProcessors.setSize(200, 20);
        importProcessors.setLocation(labelWidth, curTopLocal);
        this.add(importProcessors);
        
        curTopLocal += 25;
        return curTopLocal;
    }
    
    /**
     * Draw File Pre-Processor fields
     */
    private int drawFilePreProcessorFields(int labelWidth, int curTopLocal){
    	filePreProcessorNameLabel = new JLabel("File Pre-Processor Name: ");
        filePreProcessorNameLabel.setSize(labelWidth, 20);
        filePreProcessorNameLabel.setLocation(5, curTopLocal);
        this.add(filePreProcessorNameLabel);
        
        filePreProcessorName = new JTextField();
        filePreProcessorName.setSize(100, 20);
        filePreProcessorName.setLocation(labelWidth, curTopLocal);
        this.add(filePreProcessorName);
        
        curTopLocal += 25;
        return curTopLocal;
    }
    
	/**
     * Add "Process Type" Radio group listeners
     */
    private void addProcessTypeListeners() {
    	// Choosing the pre-processor detaches the file-type listener, so file-type changes stop
    	// sending import-processor requests.
    	preProcessorButton.addActionListener( new ActionListener(){
    		public void actionPerformed(ActionEvent evt){
				setFilePreProcessorEnabled(true);
				setBatchProcessorEnabled(false);
				fileType.removeActionListener(fileTypeActionListener);
			}
		});
		
		batchProcessorButton.addActionListener( new ActionListener(){
	        public void actionPerformed(ActionEvent evt){
		        setFilePreProcessorEnabled(false);
		        setBatchProcessorEnabled(true);
		        // Removing before adding keeps a single registration however often the button is
		        // clicked, and Swing ignores the removal of a listener that was not registered.
		        if (fileTypeActionListener == null) {
		        	fileTypeActionListener = new fileTypeActionListener();
		        }
		        fileType.removeActionListener(fileTypeActionListener);
		        fileType.addActionListener(fileTypeActionListener);
	        }
        });
    }
    
    /**
	 * Add listener when Conversion Profiles dropdown selection is changed
	 * get Import Processors on Conversion Profiles dropdown change
	 */
	private void addConversionProfilesDropdownListener() {
		conversionProfiles.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		JComboBox conversionProfiles = (JComboBox)e.getSource();
	    		// populateConversionProfiles disables this combo while it replaces the items, so
	    		// selection events fired during that rebuild are ignored here instead of each
	    		// sending a request.
	    		if (conversionProfiles.isEnabled()) {
	    			populateImportProcessors();
	    		}
	    	}
	    });
	}	
	
	/**
     * Listener for "Get Conversion Profiles" button
     */
    private void addConvProfilesButtonListener() {
    	convProfilesButton.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	        	// Both credentials must be non-blank before any request. An empty profile list
	        	// also clears the import processors, so no entries from the previous profile
	        	// remain.
	        	if (validateUploadCredentials()) {
	        		if (populateConversionProfiles()) {
	        			infoPopup("Conversion Profiles were downloaded successfully.");
	        		} else {
	        			importProcessors.removeAllItems();
	        			infoPopup("There are no Conversion Profiles in the company or upload credentials are incorrect.");
	        		}
	        	} else {
	        		errorPopup("Company Short Name and Upload Password should not be empty.");
	        	}
	        	
	        }
	    });
    }
    
	/**
     * Show/hide File Pre-Processor fields
     */
    private void setFilePreProcessorEnabled(boolean b) {
    	filePreProcessorName.setVisible(b);
    	filePreProcessorNameLabel.setVisible(b);
    }
	 
	/**
     * Show/hide Batch Processor fields (Get Conversion Profiles button; Conversion Profiles and Import Processors)
     */
    private void setBatchProcessorEnabled(boolean b) {
    	// A new device keeps the button disabled even while it is shown.
    	if (bNew) {
			convProfilesButton.setEnabled(false);
		}
    	convProfilesButton.setVisible(b);
    	conversionProfiles.setVisible(b);
    	conversionProfilesLabel.setVisible(b);
    	importProcessors.setVisible(b);
    	importProcessorsLabel.setVisible(b);
    }
	
	/**
     * Get and populate conversion profiles list
     */
    private boolean populateConversionProfiles() {
    	// The result is true only if at least one profile came back, whatever happened to the
    	// dropdown.
    	Map<String, String> profiles = getConversionProfiles();
    	conversionProfiles.setEnabled(false);
    	boolean result = populateDropdown(conversionProfiles, profiles);
    	// The combo is re-enabled before the first item is selected, so that selection reaches the
    	// dropdown listener and loads the matching import processors.
    	conversionProfiles.setEnabled(true);
    	if (result) {
    		if (conversionProfiles.getItemCount() > 0) {
    			conversionProfiles.setSelectedIndex(0);
    		}
    	}
    	
    	return !profiles.isEmpty();
	}
	
	/**
     * Populate import processors list
     */
    private boolean populateImportProcessors() {
    	// Uses the currently selected profile and file type, and appends the blank entry only
    	// after a successful fill.
    	Map<String, String> processors = getImportProcessors();
    	boolean result = populateDropdown(importProcessors, processors);
    	if (result) {
    		addEmptyItem(importProcessors);
    	}
    	return !processors.isEmpty();
	}
	
	/**
     * Populate Dropdown
     */
    private boolean populateDropdown(JComboBox dropDown, Map<String,String> valuesMap) {
    	// A null map leaves the existing items in place. Otherwise all items are replaced in the
    	// map's iteration order, which for a HashMap is unspecified.
    	if (valuesMap != null) {
			dropDown.removeAllItems();
			for (Map.Entry<String, String> entry : valuesMap.entrySet()) {
	    		dropDown.addItem(new ComboItem(entry.getKey(), entry.getValue()));
	    	}
			return true;
		}
		return false;
	}
	
	/**
	 * Add empty dropdown element at the end of the list
	 */
	private void addEmptyItem(JComboBox comboBox) {
		if (comboBox != null) {
	        comboBox.addItem(new ComboItem("",""));
		}
	}
	
	/**
	 * Check if Company Short Name and Upload Password fields are not empty
	 */
	private boolean validateUploadCredentials() {
    	// A field that does not exist counts as blank.
    	String compShortName = compUploadShortName != null ? compUploadShortName.getText() : "";
        String compPassword = compUploadPassword != null ? compUploadPassword.getText() : "";
        return !MWUtils.isBlank(compShortName) && !MWUtils.isBlank(compPassword);
    }
    
    /**
     * Gets Conversion Profiles to populate dropdown
     */
    protected Map<String,String> getConversionProfiles() {
    	// Without a short name the params map stays empty, and sendRequest then returns an empty
    	// result without sending anything.
    	Map<String, String> params = new HashMap<String, String>();
    	String compShortName = compUploadShortName != null ? compUploadShortName.getText() : "";
    	if (!MWUtils.isBlank(compShortName)) {
        	params.put("CompShortName", compShortName);
        }

    	return sendRequest("GET_CONVERSION_PROFILES_LIST", params);
    }
    
    /**
     * Gets Import Processors to populate dropdown
     */
    protected Map<String,String> getImportProcessors() {
    	Map<String, String> params = new HashMap<String, String>();
    	// A profile and a file type must both be selected, or no message goes out. The file type
    	// is sent by its display name, not its id, e.g. "Excel CSV" rather than "2".
    	ComboItem convProfile = (ComboItem) conversionProfiles.getSelectedItem();
    	ComboItem fType = (ComboItem) fileType.getSelectedItem();
    	if (convProfile != null && fType != null) {
			params.put("ConvProfId", convProfile.id);
			params.put("FileType", fType.value);
		}
    	return sendRequest("GET_IMPORT_PROCESSORS_LIST", params);
    }
    
    /**
     * Send request and wait for the response
     */
    private Map<String,String> sendRequest(String action, Map<String, String> params) {
        // Empty params return before anything is sent. The credentials from the current text
        // fields are added to every request.
        Map<String,String> result = new HashMap<String,String>();
        Message m = new Message(hpMW, action);
        if(params.isEmpty()) {
            return result;
        }
		for (Map.Entry<String, String> param: params.entrySet()) {
			m.addValue(param.getKey(), param.getValue());
		}
		if (compUploadShortName != null && compUploadPassword != null) {
        	m.addValue("CompShortName", compUploadShortName.getText());
			m.addValue("CompUploadPassword", compUploadPassword.getText());
		} else {
			return result;
		}
		
		//get data from current session
		devInfo.setValue("waitForResponse", true);
		// The exchange with the middleware runs through devInfo flags: waitForResponse is raised
		// before sending, and the loop below polls requestProcessed, which this method never sets
		// to true itself.
		hpMW.sendMessage(m);
		boolean requestProcessed = false;
		int counter = 0;
		// Polls at most 21 times with 100 ms sleeps, so it gives up after about 2.1 seconds and
		// returns an empty map. It runs on the calling thread, which for the button and dropdown
		// listeners is the event thread.
		while(counter <= 20) {
			requestProcessed = devInfo.getValue("requestProcessed", false);
			if (!requestProcessed){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				counter++;
				continue;
			}
			String paramName = "";
			if ("GET_CONVERSION_PROFILES_LIST".equals(action)) {
				paramName = "ConvProfiles";
			}
			if ("GET_IMPORT_PROCESSORS_LIST".equals(action)) {
				paramName = "ImportProcessors";
			}
			String response = devInfo.getValue(paramName, "");
			if (!MWUtils.isBlank(response)) {
				// The first and last characters are dropped, and the rest goes to MWUtils.toMap
				// with ',' between entries and '=' between key and value, giving id-to-name pairs
				// for populateDropdown.
				response = response.substring(1, response.length() - 1);
				MWUtils.toMap(result, response, ',', '=', false, false);
			}			
			break;
		}
		// All flags and both response keys are reset whether or not a response arrived, so the
		// next request cannot read stale data.
		devInfo.setValue("waitForResponse", false);
		devInfo.setValue("requestProcessed", false);
		devInfo.setValue("ConvProfiles", "");
		devInfo.setValue("ImportProcessors", "");
		return result;
    }
    
    /**
     * Refreshes the import processors when the file type changes, but only once profiles are
     * loaded and both credentials are filled, because the request is built from the selected
     * profile and file type.
     */
    private class fileTypeActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (conversionProfiles.getItemCount() > 0 && validateUploadCredentials()) {
                populateImportProcessors();
			}
		}
    }
    
    private void errorPopup(String msg){
		JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	public void infoPopup(String msg){
		JOptionPane.showMessageDialog(this, msg, "Info", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Lays out three mutually exclusive radio buttons at curTop, with x positions 5, 140, 195,
	 * 220, 268, 293 and 348, and the local option selected first. The three forms are created one
	 * row lower at the same y and overlap; each button calls showFileUploadPanel with "local",
	 * "ftp" or "sftp".
	 */
	protected void createFileSourceOption(){
		int labelWidth = 60;
    	
    	//---------------------------
    	// Create file source option
    	//---------------------------
		int curLeft = 5;
        JLabel fileLocationLabel = new JLabel("File location: ");
        fileLocationLabel.setSize(140, 20);
        fileLocationLabel.setLocation(curLeft, curTop);
        this.add(fileLocationLabel);
        curLeft += 135;
        
        JLabel localFileLabel = new JLabel("Local file: ");
        localFileLabel.setSize(labelWidth, 20);
        localFileLabel.setLocation(curLeft, curTop);
        this.add(localFileLabel);
        curLeft += 55;
        localFileButton = new JRadioButton("localFile");
    	localFileButton.setSelected(true);
    	localFileButton.setSize(20, 20);
    	localFileButton.setLocation(curLeft, curTop);
    	localFileButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				showFileUploadPanel("local");
			}
    	});
        curLeft += 25;
    	
        JLabel ftpFileLabel = new JLabel("FTP file: ");
    	ftpFileLabel.setSize(labelWidth, 20);
    	ftpFileLabel.setLocation(curLeft, curTop);
    	this.add(ftpFileLabel);
    	curLeft += 48;
    	ftpFileButton = new JRadioButton("ftpFile");
    	ftpFileButton.setSize(20, 20);
    	ftpFileButton.setLocation(curLeft, curTop);
    	ftpFileButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				showFileUploadPanel("ftp");
			}
    	});
    	curLeft += 25;
    	
    	JLabel sftpFileLabel = new JLabel("SFTP file: ");
    	sftpFileLabel.setSize(labelWidth, 20);
    	sftpFileLabel.setLocation(curLeft, curTop);
    	this.add(sftpFileLabel);
    	curLeft += 55;
    	sftpFileButton = new JRadioButton("sftpFile");
    	sftpFileButton.setSize(20, 20);
    	sftpFileButton.setLocation(curLeft, curTop);
    	sftpFileButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				showFileUploadPanel("sftp");
			}
    	});
    	curLeft += 25;

    	fileLocationGroup =  new ButtonGroup();
    	fileLocationGroup.add(localFileButton);
    	fileLocationGroup.add(ftpFileButton);
    	fileLocationGroup.add(sftpFileButton);
        this.add(localFileLabel);
        this.add(localFileButton);
        this.add(ftpFileLabel);
        this.add(ftpFileButton);
        this.add(sftpFileLabel);
        this.add(sftpFileButton);
        
        curTop += 25;
        localFilePanel = new Form_LocalFile_Upload(prefix, curTop, devInfo);
        this.add(localFilePanel.getPanel());
				
		ftpFilePanel = new Form_FtpFile_Upload(prefix, curTop, devInfo);
        this.add(ftpFilePanel.getPanel());

        sftpFilePanel = new Form_SftpFile_Upload(prefix, curTop, devInfo);
        this.add(sftpFilePanel.getPanel());
	}
	
	/**
	 * The label's minimum must match the limit validateCheckIntervalField enforces: 15 minutes
	 * when getHasAllowInterval() returns 1, otherwise 60.
	 */
	protected JLabel getCheckIntervalLabel(){
		if (hpMW.getWebAppsConnection().getHasAllowInterval() == 1){
			JLabel label = new JLabel("Check Interval (Minimum value is 15 minutes): ");
			label.setSize(280, 20);
			label.setLocation(5, curTop + 5);
			return label;
		} else {
			JLabel label = new JLabel("Check Interval (Minimum value is 60 minutes): ");
			label.setSize(280, 20);
			label.setLocation(5, curTop + 5);
			return label;
		}
	}
	
	protected JTextField getCheckIntervalField(){
		JTextField field =  new JTextField();
		field.setSize(30, 20);
		field.setLocation(280, curTop + 5);
		return field;
	}
	
	/**
	 * Text that does not parse becomes -1 and fails. A value below the limit is replaced with the
	 * limit and highlighted, but the method still returns false, so the user sees the corrected
	 * value before saving again. Example: "10" under the 60-minute limit becomes "60".
	 */
	protected boolean validateCheckIntervalField(){
		boolean result = true;
		
		if (hpMW.getWebAppsConnection().getHasAllowInterval() == 1){
			int checkIntValue = MWUtils.parseInt(checkInterval.getText(), -1);
			if (checkIntValue < 15){
				result = false;
				checkInterval.setBackground(Color.YELLOW);
				checkInterval.setText("15");
			} else {
				checkInterval.setBackground(Color.WHITE);
			}		
		} else {
			int checkIntValue = MWUtils.parseInt(checkInterval.getText(), -1);
			if (checkIntValue < 60){
				result = false;
				checkInterval.setBackground(Color.YELLOW);
				checkInterval.setText("60");
			} else {
				checkInterval.setBackground(Color.WHITE);
			}
		}
		
		return result;
	}
	
	protected String getFileType(Object key) {
        // The class must match exactly, so a ComboItem subclass or any other object gives "0".
        if (key.getClass().equals(ComboItem.class)) {
            String id = ((ComboItem) key).id;
            return id;
        } else {
            return "0"; //default
        }
    }
	
	/**
	 * Scans every row, so if ids repeat, the last match wins; returns null when the key is not
	 * listed.
	 */
	protected ComboItem getComboItemByKey(String key) {
		ComboItem ci = null;
		for (int i = 0; i < fileTypes.length; i++) {
            if (fileTypes[i][0].equals(key)) {
                ci = new ComboItem(fileTypes[i][0], fileTypes[i][1]);
            }
        }
		return ci;
	}
    
    /**
     * The dropdown shows value through toString, while equality and hash use id only, so a newly
     * built item selects the matching entry already in a combo; for example, new ComboItem("2",
     * "") equals the "Excel CSV" item.
     */
    public class ComboItem {
        private final String id;
        private final String value;
        
        public ComboItem (String id, String value) {
            this.id = id;
            this.value = value;
        }
        
        public String toString() {
            return value;
        }

		@Override
		public boolean equals(Object o) {
			if (o instanceof ComboItem && 
					MWUtils.equals(id, ((ComboItem) o).id)) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Util.hashCode(id);
		}
    }
    
}
