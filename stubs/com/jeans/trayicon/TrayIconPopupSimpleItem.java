// Stand-in for the Windows-only TrayIcon library (com.jeans.trayicon): one popup menu item, handed
// on to java.awt.MenuItem. The '&' mnemonic marker is dropped from the label.
package com.jeans.trayicon;

import java.awt.Font;
import java.awt.MenuItem;
import java.awt.event.ActionListener;

public class TrayIconPopupSimpleItem {
	final MenuItem item;

	public TrayIconPopupSimpleItem(String label) {
		item = new MenuItem(label.replace("&", ""));
	}

	public void setDefault(boolean b) {
		if (b)
			item.setFont(new Font(Font.DIALOG, Font.BOLD, 12));
	}

	public void addActionListener(ActionListener l) {
		item.addActionListener(l);
	}
}
