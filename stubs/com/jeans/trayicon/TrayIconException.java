// Stand-in for the Windows-only TrayIcon library (com.jeans.trayicon).
package com.jeans.trayicon;

public class TrayIconException extends Exception {
	private static final long serialVersionUID = 1L;

	public TrayIconException(String msg) {
		super(msg);
	}
}
