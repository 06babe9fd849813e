/*
 * Builds a Swing settings panel for choosing a local upload source in one of two ways: a single
 * named file, or a folder plus file-name and extension patterns, each with a match operator. Two
 * grouped radio buttons switch between two sub-panels placed at the same spot, and only the
 * selected one is validated and saved. Values are read from and written to the shared MWDeviceInfo
 * under keys built from the field name. Each sub-panel's save also stores which mode was used, so
 * init restores that choice next time. getPanel must run first, because the other methods use the
 * components it creates.
 */
package zeyt.mw.terms.upload.forms;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;
import zeyt.mw.terms.forms.Form_LocalFile;
import zeyt.util.Util;

public class Form_LocalFile_Upload extends Form_LocalFile {
    private static final long serialVersionUID = -3871778368527282549L;
    /**
     * Mode read once in init from <field>_FILE_CHOOSE_TYPE. It only decides the starting radio
     * selection in getPanel and is not updated when the user switches modes.
     */
    protected String fileChooseType;
    protected JRadioButton localFileNameButton;
    protected JRadioButton filteredFileNameButton;
    protected ButtonGroup fileChooseTypeGroup;
    protected Form_LocalFileName localFileNamePanel;
    protected Form_FilteredFileName filteredFileNamePanel;

    public Form_LocalFile_Upload(String field, int top, MWDeviceInfo _devInfo){
        super(field, top, _devInfo);
    }

    protected void init(String field, int top, MWDeviceInfo _devInfo){
        super.init(field, top, _devInfo);
        // Defaults to "FILE_NAME" when the key is absent. Any other stored value, such as the
        // "FILTERED_FILE" the filtered sub-panel writes, later selects the filtered mode.
        fileChooseType = devInfo.getValue(field.concat("_FILE_CHOOSE_TYPE"), "FILE_NAME");
    }

    /**
     * Lays out the mode row with absolute coordinates (null layout). It then adds both sub-panels
     * at the current vertical position, so they share the same area, and finally selects the
     * starting mode. localFilePanel, curTop, curTopLocal, fieldName and devInfo are inherited
     * state. curTop is updated so a caller can place later components below this panel.
     */
    public JPanel getPanel(){
        final int labelWidth = 140;
        int curLeft = 5; // initial left-most position
        localFilePanel = new JPanel();
        localFilePanel.setSize(450, 250);
        localFilePanel.setLocation(0 , curTop);

        final JLabel fileChooseTypeLabel = new JLabel("File Choose Type: ");
        fileChooseTypeLabel.setSize(120, 20);
        fileChooseTypeLabel.setLocation(curLeft, curTopLocal);
        localFilePanel.add(fileChooseTypeLabel);
        curLeft += 80; // move right past certain label

        final JLabel useFileNameLabel = new JLabel("Use File Name: ");
        useFileNameLabel.setSize(labelWidth, 20);
        useFileNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        useFileNameLabel.setLocation(curLeft, curTopLocal);
        localFilePanel.add(useFileNameLabel);
        curLeft += 140; // move right past certain label

        localFileNameButton = new JRadioButton("localFileChooseType");
        localFileNameButton.setSize(20, 20);
        localFileNameButton.setLocation(curLeft, curTopLocal);
        localFileNameButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt ){
                // This string must match the one tested in showFileChooseTypePanel; an unmatched
                // string leaves both sub-panels as they are.
                showFileChooseTypePanel("localFileChooseType");
            }
        });

        final JLabel filteredFileNameLabel = new JLabel("Filter By File Name: ");
        filteredFileNameLabel.setSize(labelWidth, 20);
        filteredFileNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        filteredFileNameLabel.setLocation(curLeft, curTopLocal);
        localFilePanel.add(filteredFileNameLabel);
        curLeft += 140; // move right past certain label

        filteredFileNameButton = new JRadioButton("filteredFileChooseType");
        filteredFileNameButton.setSize(20, 20);
        filteredFileNameButton.setLocation(curLeft, curTopLocal);
        filteredFileNameButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt ){
                showFileChooseTypePanel("filteredFileChooseType");
            }
        });

        // Grouping makes the two buttons mutually exclusive, which checkValues and writeValues
        // rely on to pick a single sub-panel.
        fileChooseTypeGroup = new ButtonGroup();
        fileChooseTypeGroup.add(localFileNameButton);
        fileChooseTypeGroup.add(filteredFileNameButton);

        // Both sub-panels get the same top, so they overlap and visibility alone decides which one
        // the user sees. Each keeps its own copies of fieldName and devInfo.
        localFileNamePanel = new Form_LocalFileName(fieldName, curTopLocal, devInfo);
        filteredFileNamePanel = new Form_FilteredFileName(fieldName, curTopLocal, devInfo);

        //Add components
        localFilePanel.add(localFileNameButton);
        localFilePanel.add(filteredFileNameButton);
        // Calling getPanel on a sub-panel creates its components. It must happen here, before any
        // getValues, clear, checkValues or writeValues call reaches the sub-panels.
        localFilePanel.add(localFileNamePanel.getPanel());
        localFilePanel.add(filteredFileNamePanel.getPanel());
        curTopLocal      += 25;      // increment vertical position

        localFilePanel.setLayout(null);
        curTop = curTopLocal;       // store new top position

        // Must come after both sub-panels exist, because it toggles their visibility.
        initFileChooseType();
        return localFilePanel;
    }
    /**
     * Loads both sub-panels, not just the active one, so switching modes later shows the saved
     * values for the other mode too.
     */
    public void getValues(){
        localFileNamePanel.getValues();
        filteredFileNamePanel.getValues();
    }
    /**
     * Validates only the sub-panel whose button is selected. If neither is selected, nothing is
     * checked and true is returned.
     */
    public boolean checkValues() {
        boolean ok = true;
        if(localFileNameButton.isSelected()){
            ok = localFileNamePanel.checkValues();
        }else if(filteredFileNameButton.isSelected()){
            ok = filteredFileNamePanel.checkValues();
        }
        return ok;
    }
    /**
     * Saves only the active sub-panel, which also writes the mode key, so the stored mode follows
     * the button selected at save time. Keys of the inactive mode keep their earlier values.
     */
    public void writeValues(){
        if(localFileNameButton.isSelected()){
            localFileNamePanel.writeValues();
        }else if(filteredFileNameButton.isSelected()){
            filteredFileNamePanel.writeValues();
        }
    }
    public void setVisibility(boolean visible){
        localFilePanel.setVisible(visible);
    }
    public void clear(){
        localFileNamePanel.clear();
        filteredFileNamePanel.clear();
    }

    // === GUI INITIALIZATION METHODS ===================================================
    protected void initFileChooseType(){
        // Exact, case-sensitive match: "FILTERED_FILE", "" or "file_name" all fall to the filtered
        // branch.
        if( fileChooseType.equals("FILE_NAME") ){
            localFileNameButton.setSelected(true);
            filteredFileNameButton.setSelected(false);
            localFileNamePanel.setVisibility(true);
            filteredFileNamePanel.setVisibility(false);
        }else{
            localFileNameButton.setSelected(false);
            filteredFileNameButton.setSelected(true);
            localFileNamePanel.setVisibility(false);
            filteredFileNamePanel.setVisibility(true);
        }
    }
    protected void showFileChooseTypePanel(String location){
        if( location.equals("localFileChooseType") ){
            localFileNamePanel.setVisibility(true);
            filteredFileNamePanel.setVisibility(false);
        }else if( location.equals("filteredFileChooseType") ){
            localFileNamePanel.setVisibility(false);
            filteredFileNamePanel.setVisibility(true);
        }
    }

    /**
     * Sub-panel for the single-file mode: a required file name with a Browse dialog, plus an
     * optional header file name. Rows start at y=30 (5 plus 25) and advance 25 each, so after
     * getPanel curTop is 80.
     */
    private class Form_LocalFileName extends JPanel {
        private static final long serialVersionUID = 4315120500258236816L;
        protected MWDeviceInfo devInfo;
        protected String fieldName;	    // field name
        protected int curTop;
        protected int curTopLocal;
        protected JTextField localFileName;
        protected JTextField headerFileName;
        protected JPanel panel;

        public Form_LocalFileName(String field, int top, MWDeviceInfo _devInfo){
            init(field, top, _devInfo);
        }
        protected void init(String field, int top, MWDeviceInfo _devInfo){
            fieldName       = field;       // field name
            curTop          = top;
            devInfo         = _devInfo;
            curTopLocal     = 5; 		   // initial vertical position
        }
        public JPanel getPanel(){
            int labelWidth = 140;
            panel = new JPanel();
            panel.setSize(450, 250);
            panel.setLocation(0 , curTop);
            curTopLocal += 25;

            final JLabel headerNameLabel = new JLabel("Header File Name: ");
            headerNameLabel.setSize(labelWidth, 20);
            headerNameLabel.setLocation(5, curTopLocal);
            panel.add(headerNameLabel);
            headerFileName = new JTextField();
            headerFileName.setSize(200, 20);
            headerFileName.setLocation(labelWidth, curTopLocal);
            panel.add(headerFileName);
            final JLabel headerNameOptionalLabel = new JLabel("(Optional)");
            headerNameOptionalLabel.setSize(labelWidth, 20);
            headerNameOptionalLabel.setLocation(labelWidth+205, curTopLocal);
            panel.add(headerNameOptionalLabel);
            curTopLocal += 25;

            final JLabel fileNameLabel = new JLabel("File Name: ");
            fileNameLabel.setSize(labelWidth, 20);
            fileNameLabel.setLocation(5, curTopLocal);
            panel.add(fileNameLabel);
            localFileName = new JTextField();
            localFileName.setSize(200, 20);
            localFileName.setLocation(labelWidth, curTopLocal);
            panel.add(localFileName);
            // The chooser is created once per panel build and reused across clicks, so it keeps
            // the last dialog's directory unless the text field supplies one.
            final JFileChooser fileChooser = new JFileChooser();
            final JButton browseButton = new JButton("Browse");
            browseButton.setSize(80, 20);
            browseButton.setLocation(labelWidth+205, curTopLocal);
            browseButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt ){
                    final String previousFilename = localFileName.getText();
                    // Starts the dialog near the current entry. A directory path is used as is;
                    // anything else, including a path that doesn't exist, is replaced by its
                    // parent. A bare name such as "data.csv" has no parent, so the chooser keeps
                    // its previous directory.
                    if(!MWUtils.isBlank(previousFilename)) {
                        File file = new File(previousFilename);
                        if(!file.isDirectory()) {
                            file = file.getParentFile();
                        }
                        if(file != null) {
                            fileChooser.setCurrentDirectory(file);
                        }
                    }
                    // showOpenDialog blocks until the dialog closes. Cancel or error leaves the
                    // text field unchanged.
                    final int returnVal = fileChooser.showOpenDialog(Form_LocalFile_Upload.this);
                    if(returnVal == JFileChooser.APPROVE_OPTION) {
                        final String filename = fileChooser.getSelectedFile().getAbsolutePath();
                        localFileName.setText(filename);
                    }
                }
            });
            panel.add(browseButton);
            curTopLocal += 25;

            panel.setLayout(null);
            curTop = curTopLocal;
            return panel;
        }
        public void setVisibility(boolean visible){
            panel.setVisible(visible);
        }
        public void clear(){
            localFileName.setText("");
            headerFileName.setText("");
        }
        public void getValues(){
            localFileName.setText(devInfo.getValue(fieldName + "_FILE_NAME", ""));
            headerFileName.setText(devInfo.getValue(fieldName + "_HEADER_FILE_NAME", ""));
        }
        /**
         * Only the file name is required; the header name is optional. The background is set on
         * every call, so a corrected field loses its yellow highlight.
         */
        public boolean checkValues() {
            boolean ok = true;
            // check file name is not blank
            if( MWUtils.isBlank(localFileName.getText()) ){
                ok = false;
                localFileName.setBackground(Color.YELLOW);
            }else{
                localFileName.setBackground(Color.WHITE);
            }
            return ok;
        }
        public void writeValues(){
            // Writes the same "FILE_NAME" value init treats as the default, so reopening the form
            // selects this mode.
            devInfo.setValue(fieldName + "_FILE_CHOOSE_TYPE", "FILE_NAME");
            devInfo.setValue(fieldName + "_FILE_NAME", localFileName.getText());
            devInfo.setValue(fieldName + "_HEADER_FILE_NAME", headerFileName.getText());
        }
    }

    /**
     * Sub-panel for the filtered mode: a folder, a file name and an extension, each paired with a
     * combo box that chooses how the text is matched. Folder and file name are required; the
     * extension is optional.
     */
    private class Form_FilteredFileName extends JPanel {
        private static final long serialVersionUID = -5832792051923906211L;
        protected MWDeviceInfo devInfo;
        protected String fieldName;	    // field name
        protected int curTop;
        protected int curTopLocal;
        protected JComboBox folderNameFilter;
        protected JTextField folderName;
        protected JFileChooser folderChooser;
        protected JComboBox fileNameFilter;
        protected JTextField fileName;
        protected JComboBox fileExtensionFilter;
        protected JTextField fileExtension;
        protected JPanel panel;
        /**
         * Combo ids are what get stored, while the visible label comes from the ComboItem's
         * toString. Ids mean different things in different lists: stored id "2" is "Like" for file
         * name and extension but "Starts With" for the folder.
         */
        protected ComboItem[] fileFilterItems = new ComboItem[]{
                new ComboItem("1", "="),
                new ComboItem("2", "Like"),
                new ComboItem("3", "Starts With"),
                new ComboItem("4", "In")
        };
        protected ComboItem[] fileExtensionFilterItems = new ComboItem[]{
                new ComboItem("1", "="),
                new ComboItem("2", "Like"),
                new ComboItem("3", "Starts With"),
                new ComboItem("4", "In")
        };
        protected ComboItem[] folderFilterItems = new ComboItem[]{
                new ComboItem("1", "="),
                new ComboItem("2", "Starts With")
        };

        public Form_FilteredFileName(String field, int top, MWDeviceInfo _devInfo){
            init(field, top, _devInfo);
        }
        protected void init(String field, int top, MWDeviceInfo _devInfo){
            fieldName       = field;       // field name
            curTop          = top;
            devInfo         = _devInfo;
            curTopLocal     = 5; 		   // initial vertical position
        }
        public JPanel getPanel(){
            int labelWidth = 110;
            panel = new JPanel();
            panel.setSize(450, 250);
            panel.setLocation(0 , curTop);
            curTopLocal += 25;

            final JLabel folderNameLabel = new JLabel("Folder: ");
            folderNameLabel.setSize(labelWidth, 20);
            folderNameLabel.setLocation(5, curTopLocal);
            panel.add(folderNameLabel);
            // createFilter places the combo at the current curTopLocal, so it must be called
            // before curTopLocal advances for the row. Columns are: label at 5, combo at 110, text
            // at 190, Browse at 345.
            folderNameFilter = createFilter(labelWidth, folderFilterItems);
            panel.add(folderNameFilter);
            folderName = new JTextField();
            folderName.setSize(150, 20);
            folderName.setLocation(labelWidth+80, curTopLocal);
            panel.add(folderName);
            folderChooser = new JFileChooser();
            // Restricts the chooser to directories, so an approved selection is a folder path.
            folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            final JButton browseButton = new JButton("Browse");
            browseButton.setSize(80, 20);
            browseButton.setLocation(labelWidth+235, curTopLocal);
            browseButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt ){
                    final String previousFilename = folderName.getText();
                    if(!MWUtils.isBlank(previousFilename)) {
                        File file = new File(previousFilename);
                        if(!file.isDirectory()) {
                            file = file.getParentFile();
                        }
                        if(file != null) {
                            folderChooser.setCurrentDirectory(file);
                        }
                    }
                    final int returnVal = folderChooser.showOpenDialog(Form_FilteredFileName.this);
                    if(returnVal == JFileChooser.APPROVE_OPTION) {
                        final String filename = folderChooser.getSelectedFile().getAbsolutePath();
                        folderName.setText(filename);
                    }
                }
            });
            panel.add(browseButton);
            curTopLocal += 25;

            final JLabel fileNameLabel = new JLabel("File Name: ");
            fileNameLabel.setSize(labelWidth, 20);
            fileNameLabel.setLocation(5, curTopLocal);
            panel.add(fileNameLabel);
            fileNameFilter = createFilter(labelWidth, fileFilterItems);
            panel.add(fileNameFilter);
            fileName = new JTextField();
            fileName.setSize(150, 20);
            fileName.setLocation(labelWidth+80, curTopLocal);
            panel.add(fileName);
            curTopLocal += 25;

            final JLabel fileExtensionLabel = new JLabel("File Extension: ");
            fileExtensionLabel.setSize(labelWidth, 20);
            fileExtensionLabel.setLocation(5, curTopLocal);
            panel.add(fileExtensionLabel);
            fileExtensionFilter = createFilter(labelWidth, fileExtensionFilterItems);
            panel.add(fileExtensionFilter);
            fileExtension = new JTextField();
            fileExtension.setSize(150, 20);
            fileExtension.setLocation(labelWidth+80, curTopLocal);
            panel.add(fileExtension);
            curTopLocal += 25;

            panel.setLayout(null);
            curTop = curTopLocal;
            return panel;
        }
        public void setVisibility(boolean visible){
            panel.setVisible(visible);
        }
        public void clear(){
            folderName.setText("");
            // Resets each combo to its first item, id "1", which matches the default getValues
            // uses when a key is absent.
            folderNameFilter.setSelectedItem(folderFilterItems[0]);
            fileName.setText("");
            fileNameFilter.setSelectedItem(fileFilterItems[0]);
            fileExtension.setText("");
            fileExtensionFilter.setSelectedItem(fileExtensionFilterItems[0]);
        }
        public void getValues(){
            folderName.setText(devInfo.getValue(fieldName + "_FILTERED_FOLDER_NAME", ""));
            // Each stored id is turned back into the matching item from that combo's own array. A
            // missing key defaults to "1", giving the first item "=".
            folderNameFilter.setSelectedItem(getComboItemByKey(devInfo.getValue(fieldName + "_FILTERED_FOLDER_NAME_FILTER", "1"), folderFilterItems));
            fileName.setText(devInfo.getValue(fieldName + "_FILTERED_FILE_NAME", ""));
            fileNameFilter.setSelectedItem(getComboItemByKey(devInfo.getValue(fieldName + "_FILTERED_FILE_NAME_FILTER", "1"), fileFilterItems));
            fileExtension.setText(devInfo.getValue(fieldName + "_FILTERED_FILE_EXTENSION", ""));
            fileExtensionFilter.setSelectedItem(getComboItemByKey(devInfo.getValue(fieldName + "_FILTERED_FILE_EXTENSION_FILTER", "1"), fileExtensionFilterItems));
        }
        public boolean checkValues() {
            boolean ok = true;
            // check folder name is not blank
            if( MWUtils.isBlank(folderName.getText()) ){
                ok = false;
                folderName.setBackground(Color.YELLOW);
            }else{
                folderName.setBackground(Color.WHITE);
            }
            // check file name is not blank
            if( MWUtils.isBlank(fileName.getText()) ){
                ok = false;
                fileName.setBackground(Color.YELLOW);
            }else{
                fileName.setBackground(Color.WHITE);
            }
            return ok;
        }
        public void writeValues(){
            // Marks the stored mode as "FILTERED_FILE"; any value other than "FILE_NAME" makes
            // init choose this mode next time.
            devInfo.setValue(fieldName + "_FILE_CHOOSE_TYPE", "FILTERED_FILE");
            devInfo.setValue(fieldName + "_FILTERED_FOLDER_NAME", folderName.getText());
            devInfo.setValue(fieldName + "_FILTERED_FOLDER_NAME_FILTER", getFilterType(folderNameFilter.getSelectedItem()));
            devInfo.setValue(fieldName + "_FILTERED_FILE_NAME", fileName.getText());
            devInfo.setValue(fieldName + "_FILTERED_FILE_NAME_FILTER", getFilterType(fileNameFilter.getSelectedItem()));
            devInfo.setValue(fieldName + "_FILTERED_FILE_EXTENSION", fileExtension.getText());
            devInfo.setValue(fieldName + "_FILTERED_FILE_EXTENSION_FILTER", getFilterType(fileExtensionFilter.getSelectedItem()));
        }
        /**
         * Linear search over items by id that returns null when no id matches. If ids repeated,
         * the last match would win, because the loop doesn't stop early.
         */
        protected ComboItem getComboItemByKey(String key, ComboItem[] items){
            ComboItem ci = null;
            for(int i = 0; i < items.length; i++){
                if( items[i].id.equals(key) ){
                    ci = items[i];
                }
            }
            return ci;
        }
        /**
         * Returns the id of a ComboItem, e.g. "3" for "Starts With" in the file lists; any other
         * object type yields "0". The test is on the exact class, so a subclass of ComboItem would
         * also give "0".
         */
        protected String getFilterType(Object key){
            if(key.getClass().equals(ComboItem.class)){
                String id = ((ComboItem)key).id;
                return id;
            }else{
                return "0";
            }
        }
        /**
         * Fills a fixed-size 75x20 combo with the items in array order, so index 0 is the default
         * selection. x is the left edge, and y is taken from curTopLocal at call time.
         */
        private JComboBox createFilter(int x, ComboItem[] items){
            JComboBox filter = new JComboBox();
            int uploadBoxWidth		= 75;
            for(int i = 0; i < items.length; i++){
                ComboItem filterItem = items[i];
                filter.addItem(filterItem);
            }
            filter.setSize(uploadBoxWidth, 20);
            filter.setLocation(x, curTopLocal);
            return filter;
        }
    }

    /**
     * Pairs a stored id with a display label. toString returns the label, which is what JComboBox
     * renders. equals and hashCode use only the id, so two items with the same id and different
     * labels count as equal.
     */
    public class ComboItem
    {
        private final String id;
        private final String value;
        public ComboItem(String id, String value)
        {
            this.id = id;
            this.value = value;
        }

        @Override
        public String toString()
        {
            return value;
        }
        @Override
        public boolean equals(Object o) {
            if (o instanceof ComboItem && MWUtils.equals(id, ((ComboItem)o).id)) {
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
