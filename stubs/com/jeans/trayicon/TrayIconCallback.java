// Stand-in for the Windows-only TrayIcon library (com.jeans.trayicon), members the middleware calls.
package com.jeans.trayicon;

public interface TrayIconCallback {
	int callback(int param);
}
