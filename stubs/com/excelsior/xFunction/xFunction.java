// Stand-in for the xFunction native-call library, which no registry serves. It stands in for the
// MacSema wand engine DLL the middleware calls through it (a device driver), answering as an engine
// with no wands attached would. It throws Exceptions, never Errors.
package com.excelsior.xFunction;

import java.util.HashMap;
import java.util.Map;

public class xFunction {
	/** What the engine with no wands answers, by function name; null for void functions. */
	private static final Map<String, Short> RESULTS = new HashMap<String, Short>();
	static {
		short ok = 1, none = 0;
		for (String f : new String[] { "Engine", "Engine_InitWandComm", "Engine_EndComm" })
			RESULTS.put(f, ok);
		for (String f : new String[] { "Engine_MasterCount", "Engine_GetSerialNumber", "Engine_MiniCount",
				"Engine_WakeWand", "Engine_WakeResult", "Engine_WandGetData", "Engine_WandClearData",
				"Engine_WandSetClock", "Engine_ResetToMonitor", "Engine_SendApplication",
				"Engine_WandSendDataFile", "Engine_SetDTRToggle", "Engine_WandSetID", "Engine_WandGeneral",
				"Engine_SetStation" })
			RESULTS.put(f, none);
		RESULTS.put("Engine_CloseWandComm", null);
		RESULTS.put("Engine_UserAbort", null);
	}

	private final String function;

	public xFunction(String dll, String signature) throws xFunctionException {
		int open = signature.indexOf('(');
		String[] head = signature.substring(0, open < 0 ? signature.length() : open).trim().split("\\s+");
		function = head[head.length - 1];
		if (!RESULTS.containsKey(function))
			throw new xFunctionException("Function not found in " + dll + ": " + signature);
	}

	public Object invoke(Argument... args) throws xFunctionException {
		return RESULTS.get(function);
	}
}
