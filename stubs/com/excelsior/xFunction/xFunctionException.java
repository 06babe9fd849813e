// Stand-in for the xFunction native-call library, which no registry serves. It stands in for the
// MacSema wand engine DLL the middleware calls through it (a device driver), answering as an engine
// with no wands attached would. It throws Exceptions, never Errors.
package com.excelsior.xFunction;

public class xFunctionException extends Exception {
	private static final long serialVersionUID = 1L;

	public xFunctionException(String msg) {
		super(msg);
	}
}
