/*
 * Swing settings panel for one device entry. init builds five labelled inputs at fixed positions
 * and, when an existing entry is being edited, fills them from the device info. doSave checks that
 * a com port was entered, and only then writes all five values back under the same keys that init
 * reads. init must run before doSave, because the input fields exist only after createMainPanel
 * has run.
 */
package zeyt.mw.terms.tranz;

import java.awt.Color;
import java.awt.Toolkit;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;

public class GUI_Tranz330_Settings extends JPanel implements MWDeviceSettings{
    private static final long serialVersionUID = -690651684642974122L;
    
    /**
     * True when the panel is for a new device entry; init then leaves every input empty instead of
     * loading stored values.
     */
    protected boolean bNew = false;
    /**
     * Device record that init reads from and doSave writes to; it is set only in init.
     */
    protected MWDeviceInfo devInfo; 
    
    protected JTextField tranz330ComPort;
    protected JTextField tranz330ModemInit2;
    protected JTextField tranz330ModemInit1;
    protected JCheckBox tranz330AllowProgram;
    protected JTextField tranz330RestartAt;
    
    public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew){
        devInfo = _devInfo;  
        bNew = bAddNew;
        // A null layout is needed because createMainPanel places each component with explicit
        // setSize and setLocation calls, which a layout manager would override.
        setLayout(null);
     
        createMainPanel();
        
        if (!bNew){
            tranz330ComPort.setText(devInfo.getValue("TRANZ330_COM", ""));
            tranz330ModemInit1.setText(devInfo.getValue("TRANZ330_MODEM_INIT", ""));
            tranz330ModemInit2.setText(devInfo.getValue("TRANZ330_MODEM_INIT_2", ""));
            // The upload flag is read with a boolean default, while doSave stores it as the text
            // "1" or "0".
            tranz330AllowProgram.setSelected(devInfo.getValue("TRANZ330_ALLOW_UPLOAD", false));
            tranz330RestartAt.setText(devInfo.getValue("RESTART_AT_TIMES", ""));
        }
    }
    
    /**
     * Returns false and writes nothing when the com port is blank or only spaces. For example, "
     * " fails: the field turns yellow and is cleared, and the toolkit beeps. The modem strings and
     * restart text are saved as entered, even when empty.
     */
    public boolean doSave(){
        boolean bOK = true;    
        
        String comPort = tranz330ComPort.getText();
        if (comPort == null || comPort.trim().length() == 0){
            bOK = false;
            tranz330ComPort.setBackground(Color.YELLOW);
            // Clearing the field removes whitespace-only input, so the highlighted field looks
            // empty.
            tranz330ComPort.setText("");
        }
        
        if (bOK){ //save changes;
            devInfo.setValue("TRANZ330_COM", tranz330ComPort.getText());
            devInfo.setValue("TRANZ330_MODEM_INIT", tranz330ModemInit1.getText());
            devInfo.setValue("TRANZ330_MODEM_INIT_2", tranz330ModemInit2.getText());
            // The checkbox state becomes "1" when checked and "0" otherwise.
            devInfo.setValue("TRANZ330_ALLOW_UPLOAD", tranz330AllowProgram.isSelected() ? "1" : "0");
            devInfo.setValue("RESTART_AT_TIMES", tranz330RestartAt.getText());
        }else{
            Toolkit.getDefaultToolkit().beep();
        }
        return bOK;
    }
    
    /**
     * Lays out five rows. Each row has a label at x 5 that is 140 wide, with its input starting at
     * x 140, where the label ends. Every row is 20 high and curTop advances 25 per row, giving
     * tops of 5, 30, 55, 80 and 105.
     */
    protected void createMainPanel(){
        //Lefts go here -->
        int labelWidth = 140;
        
        //TOP
        int curTop = 5;
        
        JLabel tranz330ComLabel = new JLabel("Com Port: ");
        tranz330ComLabel.setSize(labelWidth, 20);
        tranz330ComLabel.setLocation(5, curTop);
        add(tranz330ComLabel);
        
        tranz330ComPort = new JTextField();
        // The com port field is narrower (50) than the 200-wide inputs below it.
        tranz330ComPort.setSize(50, 20);
        tranz330ComPort.setLocation(labelWidth, curTop);
        add(tranz330ComPort);
        
        curTop += 25;
        
        JLabel tranz330ModemInitLabel = new JLabel("Modem Init String #1: ");
        tranz330ModemInitLabel.setSize(labelWidth, 20);
        tranz330ModemInitLabel.setLocation(5, curTop);
        add(tranz330ModemInitLabel);
        
        tranz330ModemInit1 = new JTextField();
        tranz330ModemInit1.setSize(200, 20);
        tranz330ModemInit1.setLocation(labelWidth, curTop);
        add(tranz330ModemInit1);
        
        curTop += 25;
        
        JLabel tranz330ModemInitLabel2 = new JLabel("Modem Init String #2: ");
        tranz330ModemInitLabel2.setSize(labelWidth, 20);
        tranz330ModemInitLabel2.setLocation(5, curTop);
        add(tranz330ModemInitLabel2);
        
        tranz330ModemInit2 = new JTextField();
        tranz330ModemInit2.setSize(200, 20);
        tranz330ModemInit2.setLocation(labelWidth, curTop);
        add(tranz330ModemInit2);
        
        curTop += 25;
        
        JLabel tranz330AllowProgramLavel = new JLabel("Use For Programming: ");
        tranz330AllowProgramLavel.setSize(labelWidth, 20);
        tranz330AllowProgramLavel.setLocation(5, curTop);
        add(tranz330AllowProgramLavel);
        
        tranz330AllowProgram = new JCheckBox();
        tranz330AllowProgram.setSize(200, 20);
        tranz330AllowProgram.setLocation(labelWidth, curTop);
        add(tranz330AllowProgram);
        
        curTop += 25;
        
        JLabel tranz330RestartAtLabel = new JLabel("Restart At: ");
        tranz330RestartAtLabel.setSize(labelWidth, 20);
        tranz330RestartAtLabel.setLocation(5, curTop);
        add(tranz330RestartAtLabel);
        
        tranz330RestartAt = new JTextField();
        tranz330RestartAt.setSize(200, 20);
        tranz330RestartAt.setLocation(labelWidth, curTop);
        add(tranz330RestartAt);
        
    }
}
