// Stand-in for the Windows-only TrayIcon library (com.jeans.trayicon). It hands on to
// java.awt.SystemTray where the desktop has a tray; where there is none it fails with
// UnsatisfiedLinkError, as the real library does without its native part. The named window that
// takes messages from other copies is a loopback socket whose port is kept in the temp folder,
// in WindowsTrayIcon-<name>.port.
package com.jeans.trayicon;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class WindowsTrayIcon {
	private static final List<WindowsTrayIcon> ICONS = new ArrayList<WindowsTrayIcon>();
	private static TrayIconCallback callback;
	private static ServerSocket window;
	private static File windowFile;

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

	private static File windowFile(String appName) {
		return new File(System.getProperty("java.io.tmpdir"), "WindowsTrayIcon-" + appName + ".port");
	}

	/** The answer of the running copy that holds appName, or -1 when no running copy holds it. */
	public static int sendWindowsMessage(String appName, int msg) {
		checkTray();
		try (Socket s = new Socket()) {
			int port = Integer.parseInt(new String(Files.readAllBytes(windowFile(appName).toPath())).trim());
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
			s.setSoTimeout(5000);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeUTF(appName);
			out.writeInt(msg);
			out.flush();
			return new DataInputStream(s.getInputStream()).readInt();
		} catch (Exception e) {
			return -1; // no file, or the copy that wrote it is gone
		}
	}

	/** Takes the name appName: messages sent to it reach the callback of this copy. */
	public static void initTrayIcon(String appName) {
		checkTray();
		try {
			window = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
			windowFile = windowFile(appName);
			Files.write(windowFile.toPath(), String.valueOf(window.getLocalPort()).getBytes());
		} catch (IOException e) {
			throw new IllegalStateException("Could not take the name " + appName, e);
		}
		Thread t = new Thread(() -> {
			while (!window.isClosed()) {
				try (Socket s = window.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					boolean mine = appName.equals(in.readUTF());
					int msg = in.readInt();
					TrayIconCallback cb = callback;
					new DataOutputStream(s.getOutputStream()).writeInt(!mine ? -1 : cb == null ? 0 : cb.callback(msg));
				} catch (IOException e) {
				}
			}
		}, "WindowsTrayIcon-" + appName);
		t.setDaemon(true);
		t.start();
	}

	public static void setWindowsMessageCallback(TrayIconCallback cb) {
		callback = cb;
	}

	public static String getWindowsVersionString() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version");
	}

	/** Removes every icon from the tray and gives up the name; harmless where there is no tray. */
	public static void cleanUp() {
		try {
			if (window != null) {
				window.close();
				windowFile.delete();
			}
		} catch (IOException e) {
		}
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

	/**
	 * The change is made on the event thread, which the tray needs; a caller on another thread
	 * does not wait for it, so no lock is held while the event thread is busy.
	 */
	public void setVisible(boolean b) {
		Runnable change = () -> {
			synchronized (this) {
				if (b == visible)
					return;
				try {
					if (b)
						SystemTray.getSystemTray().add(icon);
					else
						SystemTray.getSystemTray().remove(icon);
					visible = b;
				} catch (Exception e) {
					System.err.println("Could not change the tray icon: " + e);
				}
			}
		};
		if (EventQueue.isDispatchThread())
			change.run();
		else
			EventQueue.invokeLater(change);
	}
}
