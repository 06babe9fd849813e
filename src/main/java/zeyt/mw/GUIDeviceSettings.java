/*
 * Presents a modal dialog for adding a device or editing an existing one: name, time zone picked
 * by friendly name, terminal type, and a settings panel specific to that type. The constructor
 * fills the time-zone maps, loads a settings panel for each eligible terminal type by reflection,
 * lays out the dialog through createMainPanel, then loads existing values in edit mode. Changing
 * the type combo calls updateDeviceType, which shows only the selected type's panel. doSave
 * validates, writes back into devInfo and disposes the dialog, after which callers read
 * isChangesMade.
 */
package zeyt.mw;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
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
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import zeyt.util.StringUtils;

public class GUIDeviceSettings extends JDialog {

	private static final long serialVersionUID = -1980302626394946410L;
	protected boolean bNew = false;
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW;
	protected boolean bChangesMade = false;

	//primary components
	protected JPanel mainPanel;
	protected JTextField nameTextBox;
	protected JComboBox tzTextBox;
	protected JComboBox typeComboBox;
	private final JPanel[] deviceSettings;
	private final JScrollPane[] deviceSettingsScroll;
	protected JButton saveSettingsButton;
	/**
	 * tzMapIdToName already exists as a field initializer, while tzMapNameToId is created here.
	 * Both "America/Phoenix" and "US/Arizona" map to "Arizona Time Zone", but the reverse map
	 * yields "US/Arizona". A device stored with "America/Phoenix" is therefore saved back as
	 * "US/Arizona".
	 */
	public GUIDeviceSettings(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
        super(parent, "Device Settings", true);
        
        tzMapIdToName.put("US/Eastern", "Eastern Time Zone");
        tzMapIdToName.put("US/Central", "Central Time Zone");
        tzMapIdToName.put("US/Mountain", "Mountain Time Zone");
        tzMapIdToName.put("America/Phoenix", "Arizona Time Zone");
        tzMapIdToName.put("US/Arizona", "Arizona Time Zone");
        tzMapIdToName.put("US/Pacific", "Pacific Time Zone");
        tzMapIdToName.put("US/Alaska", "Alaska Time Zone");
        
        tzMapIdToName.put("America/Adak", "Alaska Aleutian Time Zone");
        tzMapIdToName.put("US/Hawaii", "Hawaii Time Zone");
        tzMapIdToName.put("America/Puerto_Rico", "Eastern Caribbean");
        
        tzMapIdToName.put("Africa/Johannesburg", 	"South Africa Standard Time");
        tzMapIdToName.put("Pacific/Auckland", 		"New Zealand Standard Time");
        
        tzMapNameToId = new HashMap<String, String>();
        tzMapNameToId.put("Eastern Time Zone", 			"US/Eastern");
        tzMapNameToId.put("Central Time Zone", 			"US/Central");
        tzMapNameToId.put("Mountain Time Zone", 		"US/Mountain");
        tzMapNameToId.put("Arizona Time Zone", 			"US/Arizona");
        tzMapNameToId.put("Pacific Time Zone", 			"US/Pacific");
        tzMapNameToId.put("Alaska Time Zone", 			"US/Alaska");
        
        tzMapNameToId.put("Alaska Aleutian Time Zone", 	"America/Adak");
        tzMapNameToId.put("Hawaii Time Zone", 			"US/Hawaii");
        tzMapNameToId.put("Eastern Caribbean", 			"America/Puerto_Rico");
        
        tzMapNameToId.put("South Africa Standard Time", "Africa/Johannesburg");
        tzMapNameToId.put("New Zealand Standard Time", 	"Pacific/Auckland");

		devInfo = _devInfo;
		bNew = bAddNew;

		hpMW = _hpMW;

		mainPanel = new JPanel(null);
		mainPanel.setSize(500, 450);
		this.getContentPane().add(mainPanel);
		List<TerminalType> allTermTypes = hpMW.getTerminalTypes().getAllTerminalTypes();

		// Both arrays are indexed by position in getAllTerminalTypes, and TypeItem.indx points
		// into them. createMainPanel fetches the list again, so its order must match this call.
		// Slots for skipped types stay null.
		deviceSettings = new JPanel[allTermTypes.size()];
		deviceSettingsScroll = new JScrollPane[allTermTypes.size()];
		for(int i = 0; i < allTermTypes.size(); i++){

			TerminalType tt = allTermTypes.get(i);
			// Skips types with both package and type name blank. It also keeps only the device's
			// own type, or every type when the device type is zero or less.
			if(
					!(StringUtils.isBlank(tt.getMWPackage()) && StringUtils.isBlank(tt.getMWTypeName())) &&
					( tt.getTypeId() == _devInfo.getType() || _devInfo.getType() <= 0 )
			){
				try{
					//settings panel class is looked up by naming convention
					Class<?> termClass = Class.forName("zeyt.mw.terms." + tt.getMWPackage()  + ".GUI_" + tt.getMWTypeName() + "_Settings");
					if(termClass != null){
						deviceSettings[i] = (JPanel) termClass.newInstance();
						deviceSettings[i].setPreferredSize(new Dimension(420,210));
						deviceSettingsScroll[i] = new JScrollPane(deviceSettings[i]);
						((MWDeviceSettings)deviceSettings[i]).init(hpMW, devInfo, bAddNew);
					}
				}catch(Exception e){
					if(hpMW.isDebug())hpMW.getLog().error("Error", e.getMessage(), e);
				}
			}
		}

		
		createMainPanel();

		this.addWindowListener(new CloseWindowListener());
        setSize(510, 500);
		this.setResizable(false);

		// In edit mode the name and type are locked. A stored time-zone id with no friendly name
		// is added as an extra item so it is shown and saved back unchanged.
		if(!bNew){
			nameTextBox.setText(devInfo.getName());
			nameTextBox.setEditable(false);
			setSelectedType(devInfo.getType());
			typeComboBox.setEnabled(false);
			String tzName = tzMapIdToName.get(devInfo.getTimeZone());
			if(tzName == null ){
				tzName = devInfo.getTimeZone();
				tzTextBox.addItem(tzName);
			}
			tzTextBox.setSelectedItem(tzName);
		}
		updateDeviceType();
	}

	/**
	 * Matches on TypeItem.id rather than combo position, because the combo is sorted by name. No
	 * match leaves the selection as it was.
	 */
	protected void setSelectedType(int type) {
		for(int i = 0; i < typeComboBox.getItemCount(); i++){
			TypeItem typeItem = (TypeItem)typeComboBox.getItemAt(i);
			if(typeItem.id == type){
				typeComboBox.setSelectedIndex(i);
				return;
			}
			
		}
		
	}

	/**
	 * Hides every loaded pane, then shows only the selected type's pane if one was loaded. The
	 * scroll reset is deferred with invokeLater so it runs after Swing lays out the newly visible
	 * pane.
	 */
	protected void updateDeviceType(){
		for(int i = 0; i < deviceSettings.length; i++){
			if(deviceSettings[i] != null)
				deviceSettingsScroll[i].setVisible(false);
		}
		Object selectedItem = typeComboBox.getSelectedItem();
		if(selectedItem != null && deviceSettings[((TypeItem)selectedItem).indx] != null){
			deviceSettingsScroll[((TypeItem)selectedItem).indx].setVisible(true);
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					if(deviceSettingsScroll[((TypeItem)selectedItem).indx] != null)
					deviceSettingsScroll[((TypeItem)selectedItem).indx].getViewport().setViewPosition(new Point(0,0));
				}
			});
		}
		typeComboBox.setEditable(false);
	}

	/**
	 * Requires a selection in the type combo. The name check and the panel's own doSave both run,
	 * so every invalid field is flagged together. A blank name on a new device turns the box
	 * yellow, and the dialog stays open until all checks pass.
	 */
	protected void doSave() {
		boolean bOK = true;
		if(bNew){
			//see if we have a name
			if(MWUtils.isBlank(nameTextBox.getText())){
				bOK = false; //no name
				nameTextBox.setBackground(Color.YELLOW);
			}else{
				nameTextBox.setBackground(Color.WHITE);
			}
		}
		if(deviceSettings[((TypeItem)typeComboBox.getSelectedItem()).indx] != null){
			boolean bOKDev = ((MWDeviceSettings)deviceSettings[((TypeItem)typeComboBox.getSelectedItem()).indx]).doSave();
			bOK = bOKDev && bOK;
		}
		
		if(bOK){
			
			if(bNew){
				devInfo.setName(nameTextBox.getText());
				// The type is written only for a new device, since edit mode locks the combo.
				TypeItem ti = (TypeItem)typeComboBox.getItemAt(typeComboBox.getSelectedIndex());
				devInfo.setType(ti.id);
			}
			//Change timeZone to the compatible TZ code
			String tzId = tzMapNameToId.get(tzTextBox.getSelectedItem());
			if(tzId == null){
				tzId = ("" + tzTextBox.getSelectedItem());
			}
			devInfo.setTimeZone(tzId);
			bChangesMade = true;
			dispose();
		}
	}
	public boolean isChangesMade() {
		return bChangesMade;
	}

	/**
	 * Gives the combo's display order; each entry must be a key of tzMapNameToId to save as a
	 * proper id.
	 */
	protected String[] tzNames = new String[]{
			"Eastern Time Zone", 			
			"Central Time Zone", 			
			"Mountain Time Zone", 		
			"Arizona Time Zone", 			
			"Pacific Time Zone", 			
			"Alaska Time Zone", 			
			"Alaska Aleutian Time Zone", 	
			"Hawaii Time Zone", 			
			"Eastern Caribbean",
			"South Africa Standard Time",
			"New Zealand Standard Time"
	};
	@SuppressWarnings("unchecked")
	protected Map<String, String> tzMapIdToName = new HashMap();
	protected Map<String, String> tzMapNameToId;

    /**
     * Combo entry for a terminal type. toString supplies the shown text and compareTo sorts by
     * name. id is the terminal type id, while indx is the position in deviceSettings.
     */
    protected class TypeItem implements Comparable<TypeItem>{
    	protected int id;
    	protected int indx;
    	protected String name;
    	protected TypeItem(int _id, String _name, int _indx){
    		name = _name;
    		id = _id;
    		indx = _indx;
    	}
    	public String toString(){
    		return name;
    	}
		public int compareTo(TypeItem o) {
			return name.compareTo(o.name);
		}
    }
    
	@SuppressWarnings("unchecked")
	protected void createMainPanel(){

		JPanel settingsBorderBox = new JPanel(null);
		TitledBorder tb = new TitledBorder(null, "Settings", TitledBorder.LEFT, TitledBorder.TOP );
		CompoundBorder cb = new CompoundBorder(tb, new EmptyBorder(5,5,5,5));

		settingsBorderBox.setBorder(cb);
		settingsBorderBox.setSize(470,420);
		settingsBorderBox.setLocation(10,10);
		mainPanel.add(settingsBorderBox);

		int curTop = 16;
		int labelWidth = 140;
		int boxWidth = 240;

		JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth, 20);;
		nameLabel.setLocation(10, curTop);
		settingsBorderBox.add(nameLabel);

		nameTextBox = new JTextField();
		nameTextBox.setSize(boxWidth, 20);;
		nameTextBox.setLocation(labelWidth + 10, curTop);
		settingsBorderBox.add(nameTextBox);

		curTop += 25;

		JLabel timeZoneLabel = new JLabel("Time Zone: ");
		timeZoneLabel.setSize(labelWidth, 20);;
		timeZoneLabel.setLocation(10, curTop);
		settingsBorderBox.add(timeZoneLabel);

		tzTextBox = new JComboBox();
		tzTextBox.setSize(boxWidth, 20);;
		tzTextBox.setLocation(labelWidth + 10, curTop);
		for(int i = 0; i < tzNames.length; i++){
			tzTextBox.addItem(tzNames[i]);
		}
		settingsBorderBox.add(tzTextBox);

		curTop += 25;

		JLabel typeLabel = new JLabel("Type: ");
		typeLabel.setSize(labelWidth, 20);;
		typeLabel.setLocation(10, curTop);
		settingsBorderBox.add(typeLabel);
		
		typeComboBox = new JComboBox();
		List<TerminalType> allTermTypes = hpMW.getTerminalTypes().getAllTerminalTypes();
		List<TypeItem> allTypeItems = new ArrayList<TypeItem>();
		for(int i = 0; i < allTermTypes.size(); i++){
			
			TerminalType tt = allTermTypes.get(i);
			allTypeItems.add(new TypeItem(tt.getTypeId(), tt.getName(), i));

		}
		Collections.sort(allTypeItems);
		for(int i = 0; i < allTypeItems.size(); i++){
			typeComboBox.addItem(allTypeItems.get(i));
		}
		typeComboBox.setSize(boxWidth, 20);
		typeComboBox.setLocation(labelWidth + 10, curTop);
		settingsBorderBox.add(typeComboBox);

		// Registered after the items are added, so filling the combo does not call
		// updateDeviceType; the explicit call at the end shows the first item's pane.
		typeComboBox.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent evt) {
				updateDeviceType();

			}});
		curTop += 25;

		for(int i = 0; i < deviceSettings.length; i++){
			if(deviceSettings[i] != null){
				deviceSettingsScroll[i].setSize(450,295);
				deviceSettingsScroll[i].setLocation(10, curTop);
				deviceSettingsScroll[i].setVisible(false);
				settingsBorderBox.add(deviceSettingsScroll[i]);
			}
		}

		int ssPanelW = (int)settingsBorderBox.getSize().getWidth();
		int ssPanelH = (int)settingsBorderBox.getSize().getHeight();
		
		saveSettingsButton = new JButton(bNew ? "Add Device" : "Save Settings");
		saveSettingsButton.setSize(140, 20);
		// With the 470 by 420 box, the 140-wide button sits at x = (470 - 140) / 2 = 165 and y =
		// 420 - 30 = 390.
		saveSettingsButton.setLocation(
				(int)(ssPanelW - saveSettingsButton.getSize().getWidth())/2, 
				ssPanelH - 30);
		saveSettingsButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt) {
				doSave();
			}});
		settingsBorderBox.add(saveSettingsButton);
		// Saving is disabled whenever getWebAppsConnectionStatus returns any non-null value.
		if(hpMW.getWebAppsConnectionStatus() != null)
			saveSettingsButton.setEnabled(false);
		updateDeviceType();

	}
	class CloseWindowListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent evt)
		{
			dispose();
		}
	}
}
