/*
 * Settings panel for the scheduled upload stored under "ABALANCE_PERSONAL_UPLOAD", with the file
 * types that leave out XML. On top of the base panel it adds an allow-override checkbox and two
 * default duration-type combo boxes. createCommonSettingsPanel builds these controls below the
 * base rows, init fills them from devInfo when an existing entry is edited, and doSave writes them
 * back only after the base save succeeds.
 */
package zeyt.mw.terms.upload;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_ABalancePersonalUpload_Settings extends Upload_SettingsGuiScheduler_Base {
	private static final long serialVersionUID = 2018187465254697110L;
	
    /**
     * Each row pairs the key written to the settings with the label shown in the combo box; key
     * "1", Years, is the default when no value is stored.
     */
    public final static String[][] TIER_DURATION_TYPES = new String[][] {{"1", "Years"}, {"2", "Months"}, {"3", "Days"}};
    public final static String[][] ENTITLED_TO_DURATION_TYPES = new String[][] {{"1", "Days"}, {"2", "Hours"}};

    /**
     * Created in createCommonSettingsPanel; init and doSave read these fields, so they stay null
     * until that panel is built.
     */
    private JCheckBox chkForceUpdate;
    protected JComboBox tierDuration;
    protected JComboBox entitledToDurationType;

	public GUI_ABalancePersonalUpload_Settings() {
		super("ABALANCE_PERSONAL_UPLOAD", DEFAULT_NO_XML_FILE_TYPES, false);
	}

	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		super.init(_hpMW, _devInfo, bAddNew);

		// Skipped for a new entry, which keeps each combo box on its first item and the checkbox
		// unchecked.
		if (!bAddNew) {
			chkForceUpdate.setSelected(devInfo.getValue("ABALANCE_PERSONAL_UPLOAD_FORCE_UPDATE", false));			
			// A stored key of "2" selects Months; an unknown key makes getComboItemByKey return
			// null.
			tierDuration.setSelectedItem(getComboItemByKey(devInfo.getValue(prefix.concat("_TIER_DURATION_TYPE"), "1"), TIER_DURATION_TYPES));         
			entitledToDurationType.setSelectedItem(getComboItemByKey(devInfo.getValue(prefix.concat("_ENTITLED__DURATION_TYPE"), "1"), ENTITLED_TO_DURATION_TYPES));
		}
	}

	/**
	 * Each value is written only when the base save returns true, and that base result is returned
	 * unchanged.
	 */
	public boolean doSave() {
		boolean bOK = super.doSave();
		if (bOK) {
			devInfo.setValue(prefix.concat("_FORCE_UPDATE"), chkForceUpdate.isSelected());
			 // The combo box holds ComboItem objects, so the stored value is whatever getFileType
			 // derives from the selected item, not its label.
			 devInfo.setValue(prefix.concat("_TIER_DURATION_TYPE"), getFileType(tierDuration.getSelectedItem()));
			 devInfo.setValue(prefix.concat("_ENTITLED__DURATION_TYPE"), getFileType(entitledToDurationType.getSelectedItem()));
		}
		return bOK;
	}

	
	protected void createCommonSettingsPanel()
    {
        super.createCommonSettingsPanel();
        // Rows are placed from a local copy of the shared curTop, which is written back at the end
        // so later panels start below these rows. For example, entering with curTop 100 puts the
        // rows at 115, 140 and 165 and leaves curTop at 210.
        int curTopLocal = curTop;
        
        final int labelWidth = 290;
        final int uploadBoxWidth = 100;
        
        // Allow override
        {                  
        	
            curTopLocal += 15;

            final JCheckBox chkForceUpdate = new JCheckBox();
            this.chkForceUpdate = chkForceUpdate;
            chkForceUpdate.setSize(uploadBoxWidth, 20);
            // The checkbox sits 4 pixels left of the combo boxes, with every label at x 5 and
            // width 290.
            chkForceUpdate.setLocation(labelWidth - 4, curTopLocal);
            add(chkForceUpdate);

            final JLabel skipRecordsWithNoDataLabel = new JLabel("Allow Overriding");
            skipRecordsWithNoDataLabel.setSize(labelWidth, 20);
            skipRecordsWithNoDataLabel.setLocation(5, curTopLocal);
            add(skipRecordsWithNoDataLabel);                        
        }
        
        // Default Tier Duration Type
        {
            curTopLocal += 25;          
            final JComboBox tierDuration = new JComboBox();
            this.tierDuration = tierDuration;
            for (int i = 0; i < TIER_DURATION_TYPES.length; i++) {
            	final String tierDurationName = TIER_DURATION_TYPES[i][1];
            	tierDuration.addItem(new ComboItem(TIER_DURATION_TYPES[i][0],tierDurationName));
            }
            tierDuration.setSize(uploadBoxWidth, 20);
            tierDuration.setLocation(labelWidth, curTopLocal);
            add(tierDuration);
            final JLabel tierLabel = new JLabel("Set Default Tier Duration Type (if missed)");
            tierLabel.setSize(labelWidth, 20);
            tierLabel.setLocation(5, curTopLocal);
            add(tierLabel);
        }

        // Entitled To Duration Type
        {
            curTopLocal += 25;          
            final JComboBox entitledToDurationType = new JComboBox();
            this.entitledToDurationType = entitledToDurationType;          	
            for (int i = 0; i < ENTITLED_TO_DURATION_TYPES.length; i++) {
            	final String entitledToDurationName = ENTITLED_TO_DURATION_TYPES[i][1];
            	entitledToDurationType.addItem(new ComboItem(ENTITLED_TO_DURATION_TYPES[i][0],entitledToDurationName));
            }
            entitledToDurationType.setSize(uploadBoxWidth, 20);
            entitledToDurationType.setLocation(labelWidth, curTopLocal);
            add(entitledToDurationType);
            final JLabel entitledLabel = new JLabel("Set Default Entitled To Duration Type (if missed)");
            entitledLabel.setSize(labelWidth, 20);
            entitledLabel.setLocation(5, curTopLocal);
            add(entitledLabel);
        }
                
        
        curTopLocal += 45;
        
        curTop = curTopLocal;	       
    }
     
    
    /**
     * Scans every row and builds a new ComboItem from the last row whose key matches, or returns
     * null when none does; for example, "3" with TIER_DURATION_TYPES gives ("3", "Days").
     */
    protected ComboItem getComboItemByKey(String key, String[][] types) {
    	ComboItem ci = null;
		for (int i = 0; i < types.length; i++) {
			if (types[i][0].equals(key)) {
				ci = new ComboItem(types[i][0], types[i][1]);
			}
		}
		return ci;
    }
    
}
