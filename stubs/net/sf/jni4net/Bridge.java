// Stand-in for the jni4net Java/.NET bridge, which no registry serves and which has no Linux
// runtime. It records the assembly it is asked to load; the .NET agent behind it is the stand-in
// saashraccesscontrol.EfficientAgent.
package net.sf.jni4net;

import java.io.File;
import java.io.IOException;

public class Bridge {
	private static boolean initialized = false;

	public static void init() throws IOException {
		initialized = true;
	}

	public static void LoadAndRegisterAssemblyFrom(File assembly) {
		if (!initialized)
			throw new IllegalStateException("Bridge.init was not called");
		System.out.println("jni4net stand-in: registered " + assembly);
	}
}
