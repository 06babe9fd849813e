/*
 * Modal dialog that lists label/value pairs in a scrollable, titled box. Each String[] in the data
 * gives one row of two labels, placed 25 pixels below the previous row. The caller's label width
 * sets how wide the left column is and where the value column starts.
 */
package zeyt.mw;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class GUI_ResultMessages extends JDialog {
	
	private static final long serialVersionUID = -7513729570025000712L;
	
	protected List<String[]> myData;
	protected int labelWidth = 45;

	/**
	 * Each element of data must hold at least two strings: index 0 is the label and index 1 the
	 * value.
	 */
	public GUI_ResultMessages(Dialog parent, String title, List<String[]> data, int lWidth) {
		super(parent, title, true);
		myData = data;
		labelWidth = lWidth;
		mainPanel = new JPanel(null);
		int height = 355;
		mainPanel.setSize(420, height);
		this.getContentPane().add(mainPanel);
		createMainPanel(height);
		addWindowListener(new CloseWindowListener());
		this.setSize(420,height);
		this.setResizable(false);
	}

	protected JPanel mainPanel;

	protected void createMainPanel(int height) {
		JPanel settingsBorderBoxBorder = new JPanel(null);
		settingsBorderBoxBorder.setBorder(new CompoundBorder(
				new TitledBorder(null, "Information", TitledBorder.LEFT,TitledBorder.TOP),
				new EmptyBorder(5, 5, 5, 5)));
		// With height 355 the titled box is 390x295 and the scroll pane inside it 370x265.
		settingsBorderBoxBorder.setSize(390, height - 60);
		settingsBorderBoxBorder.setLocation(10, 10);
		mainPanel.add(settingsBorderBoxBorder);
		
		JPanel settingsBorderBox = new JPanel(null);
		settingsBorderBox.setSize(370, height - 90);
		settingsBorderBox.setLocation(0, 0);
		settingsBorderBox.setLayout(null);
		// The preferred height grows by 25 per row, so rows past the viewport scroll. For example,
		// 12 rows give 20 + 300 = 320, which is more than the 265 visible.
		settingsBorderBox.setPreferredSize(new Dimension(330, 20 + 25 * myData.size()));
		JScrollPane scrollBox = new JScrollPane(settingsBorderBox);
		settingsBorderBoxBorder.add(scrollBox);
		scrollBox.setSize(370, height - 90);
		scrollBox.setLocation(10, 20);

		int curTop = 0;
		for (int i = 0; i < myData.size(); i++) {
			String[] s = myData.get(i);
			addInfo(settingsBorderBox, s[0], s[1], curTop);
			curTop += 25;
		}
	}

	/**
	 * The label gets ": " appended, and the value label starts 10 pixels after the label column.
	 * With lWidth 45, values begin at x 55.
	 */
	protected void addInfo(JPanel settingsBorderBox, String label, String value, int curTop) {
		JLabel lblLeft = new JLabel(label + ": ");
		lblLeft.setSize(labelWidth, 20);
		lblLeft.setLocation(10, curTop);
		settingsBorderBox.add(lblLeft);

		JLabel lblRight = new JLabel(value);
		lblRight.setSize(290, 20);
		lblRight.setLocation(labelWidth + 10, curTop);
		settingsBorderBox.add(lblRight);
	}

	class CloseWindowListener extends WindowAdapter {
		public void windowClosing( WindowEvent evt ) {
			// Closing the window disposes the dialog; there is no other button to close it.
			GUI_ResultMessages.this.dispose();
		}
	}


}
