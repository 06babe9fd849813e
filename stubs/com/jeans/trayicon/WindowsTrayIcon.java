// Stand-in for the Windows-only TrayIcon library (com.jeans.trayicon). It hands on to
// java.awt.SystemTray where the desktop has a tray; where there is none it fails with
// UnsatisfiedLinkError, as the real library does without its native part.
package com.jeans.trayicon;

import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class WindowsTrayIcon {
	private static final List<WindowsTrayIcon> ICONS = new ArrayList<WindowsTrayIcon>();
	private static TrayIconCallback callback;

	private final TrayIcon icon;
	private boolean visible = false;

	public WindowsTrayIcon(Image image, int w, int h) throws TrayIconException {
		checkTray();
		icon = new TrayIcon(image != null ? image : new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
		icon.setImageAutoSize(true);
		synchronized (ICONS) {
			ICONS.add(this);
		}
	}

	private static void checkTray() {
		if (!SystemTray.isSupported())
			throw new UnsatisfiedLinkError("no system tray on this desktop");
	}

	/** -1 when no other copy of appName answers; this stand-in knows of no other copies. */
	public static int sendWindowsMessage(String appName, int msg) {
		checkTray();
		return -1;
	}

	public static void initTrayIcon(String appName) {
		checkTray();
	}

	public static void setWindowsMessageCallback(TrayIconCallback cb) {
		callback = cb;
	}

	public static String getWindowsVersionString() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version");
	}

	/** Removes every icon from the tray; harmless where there is no tray. */
	public static void cleanUp() {
		synchronized (ICONS) {
			for (WindowsTrayIcon i : ICONS)
				i.setVisible(false);
			ICONS.clear();
		}
	}

	public void setPopup(TrayIconPopup popup) {
		icon.setPopupMenu(popup == null ? null : popup.menu);
	}

	public void addActionListener(ActionListener l) {
		icon.addActionListener(l);
	}

	public void setToolTipText(String s) {
		icon.setToolTip(s);
	}

	public synchronized void setVisible(boolean b) {
		if (b == visible)
			return;
		try {
			if (b)
				SystemTray.getSystemTray().add(icon);
			else
				SystemTray.getSystemTray().remove(icon);
			visible = b;
		} catch (Exception e) {
			throw new IllegalStateException("Could not change the tray icon", e);
		}
	}
}
