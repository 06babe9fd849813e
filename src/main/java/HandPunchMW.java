/*
 * Starts the middleware with the original arguments, but first makes sure a local MW.properties
 * file holds an instance id, then rewrites the stored web-apps server address if it matches one of
 * a fixed list of older hosts. On the first run the id comes from the first argument and is
 * written to a new file. On later runs it is read back from that file. Any error in this step is
 * caught or printed, so the middleware is still started.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.util.StringUtils;

public class HandPunchMW {
	
	public static void main(String[] args){
		updateSAASURL(args);
		zeyt.mw.HandPunchMW.main(args);
	}
	
	private static void updateSAASURL(String[] args) {
		try{
			int id = 0;
			Properties props = new Properties();
			File localConfigFile = new File("MW.properties");
			// The first argument is read only when the file is absent; once the file exists, later
			// arguments are ignored.
			if (!localConfigFile.exists()) {
				try {
					if (args.length > 0) {
						id = MWUtils.parseInt(args[0], 0);
					}
					try (FileOutputStream out = new FileOutputStream(localConfigFile)) {
						props.put("InstanceId", id + "");
						props.store(out, "Middleware Local Configuration File");
					}
				} catch (Exception e) {
				}
			} else {
				try {
					try (FileInputStream out = new FileInputStream(localConfigFile)) {
						props.load(out);
					}
					if (props.get("InstanceId") != null) {
						// The current id is passed as the fallback, so an unparsable InstanceId
						// keeps 0.
						id = MWUtils.parseInt((String) props.get("InstanceId"), id);
					}
				} catch (Exception e) {
				}
			}
			MWPreferences mwPref = new MWPreferences(id);
			String serverIP = mwPref.getWebappsIP();
			// A blank address is replaced by an empty string so toLowerCase below has a value, and
			// an empty string matches none of the listed hosts.
			if (StringUtils.isBlank(serverIP)) {
				serverIP = "";
			}
			serverIP = serverIP.toLowerCase();
			// Legacy server addresses are redirected to the middleware host
			if ("hosta.example".equals(serverIP)||"hostb.example".equals(serverIP)||"secure.hostb.example".equals(serverIP)||"node1.hosting.example".equals(serverIP)||"node23.hostb.example".equals(serverIP)||"node2.hosting.example".equals(serverIP)||"node3.hosting.example".equals(serverIP)|| "node21.hostb.example".equals(serverIP)||"node22.hostb.example".equals(serverIP)||"203.0.113.8".equals(serverIP)||"203.0.113.239".equals(serverIP)||"secure.hosta.example".equals(serverIP)) {
				mwPref.setWebappsIP("middleware.hostb.example");
			}

		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
}
