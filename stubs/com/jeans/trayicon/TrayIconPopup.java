// Stand-in for the Windows-only TrayIcon library (com.jeans.trayicon): the popup menu of a tray
// icon, handed on to java.awt.PopupMenu.
package com.jeans.trayicon;

import java.awt.PopupMenu;

public class TrayIconPopup {
	final PopupMenu menu = new PopupMenu();

	public void addMenuItem(TrayIconPopupSimpleItem item) {
		menu.add(item.item);
	}
}
