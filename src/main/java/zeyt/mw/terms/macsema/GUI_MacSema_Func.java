/*
 * Shows a modal Swing dialog with two scrolling lists: the stations (wands) of every master known
 * to a shared MacSemaEngine, and that engine's command queue. The Scan, Load Program and Update
 * Codes buttons only add commands to the engine's queue. The dialog redraws itself when the engine
 * calls back through event, which either rebuilds a whole list or reloads one station row. Station
 * selection is kept in a map keyed by master and station ids, so it survives rebuilds of the list.
 * The constructor registers the dialog as an engine listener and dispose removes it.
 */
package zeyt.mw.terms.macsema;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import zeyt.mw.DeviceListener;
import zeyt.mw.GUI;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_MacSema_Func extends JDialog implements DeviceListener {

	private static final long serialVersionUID = -3773638017537046652L;
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	/**
	 * Static, so every open dialog shares the engine; each new dialog replaces it with whatever
	 * getMacSemaEngine returns.
	 */
	static MacSemaEngine macSemaEngine;

	public GUI_MacSema_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, "MacSema", true);
		devInfo = _devInfo;
		hpMW = _hpMW;
		mainPanel = new JPanel(null);
		mainPanel.setLayout(new BorderLayout());
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		addWindowListener(new CloseWindowListener());
		setSize(500, 400);
		setResizable(true);

		wandsPanel = new JPanel();
		wandsPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		wandsPanel2.add(wandsPanel);
		wandsPanelScroll = new JScrollPane(wandsPanel2);
		cmdQueuePanel = new JPanel();
		cmdQueuePanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		cmdQueuePanel2.add(cmdQueuePanel);
		cmdQueuePanelScroll = new JScrollPane(cmdQueuePanel2);

		buttonPanel = new JPanel();
		btnReload = new JButton("Scan");
		btnReload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scanWands();
			}
		});
		btnLoadProgram = new JButton("Load Program");
		btnLoadProgram.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadProgram(devInfo);
			}
		});
		btnLoadCodes = new JButton("Update Codes");
		btnLoadCodes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadCodes(devInfo);
			}
		});
		chkSelectAll = new JCheckBox("Select All");
		chkSelectAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSelectAllWands(chkSelectAll.isSelected());
			}
		});
		buttonPanel.add(chkSelectAll);
		buttonPanel.add(btnLoadProgram);
		buttonPanel.add(btnLoadCodes);
		buttonPanel.add(btnReload);

		JPanel p1 = new JPanel(new GridLayout(1, 2, 5, 5));
		p1.add(new JLabel("Stations"));
		p1.add(new JLabel("Command Queue"));
		
		JPanel p2 = new JPanel(new GridLayout(1, 2));
		p2.add(wandsPanelScroll);
		p2.add(cmdQueuePanelScroll);

		mainPanel.add(p1, BorderLayout.NORTH);
		mainPanel.add(p2, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		// The engine is fetched only after all panels exist, because guiLoadWands and guiLoadCmds
		// below fill them from it.
		macSemaEngine = MacSemaEngine.getMacSemaEngine(hpMW, devInfo);
		macSemaEngine.addListener(this);
		
		guiLoadWands();
		guiLoadCmds();
	}

	public void scanWands() {
		// Only queues the rescan; the station list is rebuilt later, when the engine reports
		// events such as "addWand" or "setMasters".
		macSemaEngine.addCmd(macSemaEngine.new Cmd_ReScanAll());
	}

	/**
	 * Queues one command per ticked station row that holds a wand, so three ticked rows give three
	 * commands. It reads the checkbox itself, not the selectedWands map, and expects every child
	 * of wandsPanel to be a WandPanel.
	 */
	public void loadProgram(MWDeviceInfo info) {
		for (int i = 0; i < wandsPanel.getComponentCount(); i++) {
			WandPanel p = (WandPanel) wandsPanel.getComponent(i);
			if (p.chkSelect.isSelected()) {
				if (p.w != null) {
					macSemaEngine.addCmd(macSemaEngine.new Cmd_LoadProgram(p.w, info));
				}
			}
		}
	}

	public void loadCodes(MWDeviceInfo info) {
		for (int i = 0; i < wandsPanel.getComponentCount(); i++) {
			WandPanel p = (WandPanel) wandsPanel.getComponent(i);
			if (p.chkSelect.isSelected()) {
				if (p.w != null) {
					macSemaEngine.addCmd(macSemaEngine.new Cmd_LoadCodes(p.w, info));
				}
			}
		}
	}

	/**
	 * Opens a modal info window, so this call blocks until that window is closed. The text is
	 * empty when the wand is null or not present.
	 */
	public void guiLoadWandInfo(MacSemaEngine.Wand w) {
		JPanel wandInfoPanel2 = new JPanel(new GridLayout(1, 1));
		JScrollPane wandInfoPanelScroll = new JScrollPane(wandInfoPanel2);
		JTextArea textArea = new JTextArea();
		textArea.setEditable(false);
		wandInfoPanel2.add(textArea);
		StringBuffer sb = new StringBuffer();
		if (w != null) {
			if (w.isPresent()) {
				List<String> l = w.getInfoStrs();
				// Sorts the list returned by getInfoStrs in place, before its lines are joined
				// with CRLF.
				Collections.sort(l);
				for (int i = 0; i < l.size(); i++) {
					String s = l.get(i);
					sb.append(s).append("\r\n");
				}
			}
		}
		textArea.setText(sb.toString());
		JDialog infoDialog = new JDialog(this, "Info", true);
		infoDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		infoDialog.getContentPane().add(wandInfoPanelScroll);
		infoDialog.setSize(400, 500);
		GUI.centerDialog(infoDialog);
		infoDialog.setVisible(true);
	}

	/**
	 * Matches rows by the master and station ids saved when each row was built, and reloads every
	 * matching row.
	 */
	public void guiReLoadWand(MacSemaEngine.Wand w) {
		for (int i = 0; i < wandsPanel.getComponentCount(); i++) {
			WandPanel p = (WandPanel) wandsPanel.getComponent(i);
			if (p.iMaster == w.getMasterId() && p.iStation == w.getStationId()) {
				p.load(w);
			}
		}
	}
	
	/**
	 * Rebuilds every row from scratch, one WandPanel per station index of each master. The
	 * vertical BoxLayout is set once all rows are added, and the wrapper panel is then revalidated
	 * so the scroll pane takes the new size.
	 */
	public void guiLoadWands() {
		wandsPanel.removeAll();
		List<MacSemaEngine.Master> masters = macSemaEngine.getMasters(false, DoRun.TRUE);
		wandsPanel.setLayout(null);
		for (int iMaster = 0; iMaster < masters.size(); iMaster++) {
			MacSemaEngine.Master m = masters.get(iMaster);
			int[] wandIndexes = m.getStationIndexes(false, DoRun.TRUE);
			for (int iWand = 0; iWand < wandIndexes.length; iWand++) {
				MacSemaEngine.Wand w = m.getWand(wandIndexes[iWand]);
				WandPanel wp = new WandPanel(w);
				wp.setMinimumSize(new Dimension(300, 16));
				wandsPanel.add(wp);
			}
		}
		wandsPanel.setLayout(new BoxLayout(wandsPanel, BoxLayout.Y_AXIS));
		wandsPanel.invalidate();
		wandsPanel2.invalidate();
		wandsPanel2.validate();
	}
	
	/**
	 * The row at index 0, the head of the queue, is built with editable false; every later row
	 * gets true.
	 */
	public void guiLoadCmds() {
		cmdQueuePanel.removeAll();
		List<MacSemaEngine.MacSemaCmd> cmds = macSemaEngine.getCmdQueue();
		cmdQueuePanel.setLayout(null);
		for (int i = 0; i < cmds.size(); i++) {
			MacSemaEngine.MacSemaCmd cmd = cmds.get(i);
			CmdPanel cp = new CmdPanel(cmd, (i > 0));
			cmdQueuePanel.add(cp);
		}
		cmdQueuePanel.setLayout(new GridLayout(0, 1));
		cmdQueuePanel.invalidate();
		cmdQueuePanel2.invalidate();
		cmdQueuePanel2.validate();
	}

	/**
	 * One row per queued command, with a checkbox that starts ticked.
	 */
	class CmdPanel extends JPanel {
		private static final long serialVersionUID = -6065444724646877536L;
		MacSemaEngine.MacSemaCmd cmd;
		boolean edit;
		protected JLabel label;
		protected JCheckBox chkSelect;
		CmdPanel(MacSemaEngine.MacSemaCmd _cmd, boolean editable) {
			cmd = _cmd;
			edit = editable;
			label = new JLabel(cmd.toString());
			chkSelect = new JCheckBox();
			chkSelect.setSelected(true);
			// Any click on the box cancels the command and takes it out of the engine queue. The
			// row is removed at once only if the command is no longer running, so a running
			// command stays listed until the next queue refresh.
			chkSelect.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancelCmd(_cmd);
					if (! _cmd.isRunning()) {
						Container c = CmdPanel.this.getParent();
						if (c != null) {
							c.remove(CmdPanel.this);
						}
					}
				}
			});
			JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 1));
			this.setLayout(new BorderLayout());
			this.add(topPanel, BorderLayout.PAGE_START);
			topPanel.add(chkSelect);
			topPanel.add(label);
		}
	}
	
	public void cancelCmd(MacSemaEngine.MacSemaCmd _cmd) {
		_cmd.cancel();
		macSemaEngine.removeCmd(_cmd);
	}
	
	/**
	 * Holds only true entries under keys such as "1.12" for master 1, station 12. A missing key
	 * means not selected.
	 */
	Map<String, Boolean> selectedWands = new HashMap<String, Boolean>();
	boolean selectedAllWands = false;
	protected JPanel cmdQueuePanel;
	protected JPanel cmdQueuePanel2;
	protected JScrollPane cmdQueuePanelScroll;
	protected JPanel wandsPanel;
	protected JPanel wandsPanel2;
	protected JScrollPane wandsPanelScroll;
	protected JPanel mainPanel;
	protected JTextField nameTextBox;
	protected JPanel buttonPanel;
	protected JButton btnReload;
	protected JButton btnLoadProgram;
	protected JButton btnLoadCodes;
	protected JCheckBox chkSelectAll;

	/**
	 * The tick shown in each row also requires its wand to be present. The map entry instead
	 * depends on whether the checkbox is enabled.
	 */
	public void setSelectAllWands(boolean selected) {
		selectedAllWands = selected;
		for (int i = 0; i < wandsPanel.getComponentCount(); i++) {
			WandPanel p = (WandPanel) wandsPanel.getComponent(i);
			p.chkSelect.setSelected(selected && p.w.isPresent());
			setSelectWand(p.w.getMasterId(), p.w.getStationId(), selected && p.chkSelect.isEnabled());
		}
	}

	public boolean isSelectWand(int iMaster, int iStation) {
		String key = iMaster + "." + iStation;
		Boolean selected = selectedWands.get(key);
		return (selected != null && selected);
	}

	public void setSelectWand(int iMaster, int iStation, boolean selected) {
		String key = iMaster + "." + iStation;
		if (selected) {
			selectedWands.put(key, true);
		} else {
			// Deselecting removes the key rather than storing false, so isSelectWand treats both
			// the same way.
			selectedWands.remove(key);
		}
	}

	/**
	 * One station row. Its ids are copied at construction so that guiReLoadWand can find the row
	 * even after load swaps in a new Wand object.
	 */
	class WandPanel extends JPanel {

		private static final long serialVersionUID = -4561542972791731386L;
		MacSemaEngine.Wand w;
		int iMaster;
		int iStation;
		protected JLabel label;
		protected JCheckBox chkSelect;

		WandPanel(MacSemaEngine.Wand _w) {
			w = _w;
			iMaster = w.getMasterId();
			iStation = w.getStationId();
			label = new JLabel("Loading ...");
			chkSelect = new JCheckBox();
			chkSelect.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setSelectWand(iMaster, iStation, chkSelect.isSelected());
				}
			});
			JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 1));
			this.setLayout(new BorderLayout());
			this.add(topPanel, BorderLayout.PAGE_START);
			topPanel.add(chkSelect);
			topPanel.add(label);
			// The label text and the tick are set before the double-click listener is attached.
			load(w);
			label.addMouseListener(new MouseListener() {
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						guiLoadWandInfo(w);
					}
				}
				public void mousePressed(MouseEvent e) {
				}
				public void mouseReleased(MouseEvent e) {
				}
				public void mouseEntered(MouseEvent e) {
					
				}
				public void mouseExited(MouseEvent e) {
				}
			});
		}
		
		/**
		 * Builds the label from the name and, for a present wand, its id and file count. For
		 * example, name "A" with no wandId, serial "123" and two data files gives "A      Id:123,
		 * Files:2".
		 */
		void load(MacSemaEngine.Wand _w) {
			w = _w;
			String s = _w.getName();
			if (w.isPresent()) {
				// Name shows serial or pre-programmed id
				s = s + "      Id:";
				if (w.wandId != null && !w.wandId.equals("")) {
					s = s + w.wandId;
				}
				else {
					s += w.wandSerialNum;
				}
			} else {
				s = s + " - Not Present";
			}
			if (w.isPresent()) {
				File[] files = w.getDataFiles();
				s = s + ", Files:" + files.length;
			}
			label.setText(s);
			// A present wand stays ticked if select-all is on or if it was selected before. The
			// result is written back to the map, so a wand that stops being present drops out of
			// the selection.
			boolean selected = w.isPresent() &&
					(selectedAllWands ||
							isSelectWand(w.getMasterId(), w.getStationId()));
			chkSelect.setSelected(selected);
			setSelectWand(w.getMasterId(), w.getStationId(), selected);
		}

		void setEnabled(Container container, boolean enabled) {
			if (container.isEnabled() == enabled) {
				return;
			}
			for (int i = 0; i < container.getComponentCount(); i++) {
				Component component = container.getComponent(i);
				if(component instanceof Container) {
				}
			}
		}
	}
	
	/**
	 * Sends the window close through dispose, so the dialog also stops listening to the shared
	 * engine.
	 */
	class CloseWindowListener extends WindowAdapter {
   		public void windowClosing(WindowEvent evt) {
   			GUI_MacSema_Func.this.dispose();
   	   	}
	}

	public void dispose() {
		super.dispose();
		macSemaEngine.removeListener(this);
	}
	
	/**
	 * Engine callback. The three sets do not overlap, so each event type leads to at most one
	 * refresh.
	 */
	public void event(String type, Object _param) {
		Set<String> wandEventTypes = new HashSet<String>();
		wandEventTypes.add("removeWand");
		wandEventTypes.add("addWand");
		wandEventTypes.add("setMasters");
		Set<String> cmdEventTypes = new HashSet<String>();
		cmdEventTypes.add("CmdQueue");
		Set<String> oneWandEventTypes = new HashSet<String>();
		oneWandEventTypes.add("setWandPresent");
		oneWandEventTypes.add("setWandNotPresent");
		oneWandEventTypes.add("clearedWandData");
		oneWandEventTypes.add("readWandData");
		oneWandEventTypes.add("setWandSerialNum");
		if (wandEventTypes.contains(type)) {
			guiLoadWands();
		}
		if (cmdEventTypes.contains(type)) {
			guiLoadCmds();
		}
		if (oneWandEventTypes.contains(type)) {
			// Single-station events must carry a Map whose "Wand" entry is the station to redraw;
			// a missing entry is ignored.
			Map<?, ?> params = (Map<?, ?>) _param;
			MacSemaEngine.Wand wand = (MacSemaEngine.Wand) params.get("Wand");
			if (wand != null) guiReLoadWand(wand);
		}
	}
	
}
