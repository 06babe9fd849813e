// Stand-in for the xFunction native-call library, which no registry serves. It stands in for the
// MacSema wand engine DLL the middleware calls through it (a device driver), answering as an engine
// with no wands attached would. It throws Exceptions, never Errors.
package com.excelsior.xFunction;

public class Pointer extends Argument {
	Pointer() {
	}

	/** The pointed-to characters as a new array of len. */
	public Object createArray(int len) {
		char[] src = (char[]) value;
		char[] ret = new char[len];
		System.arraycopy(src, 0, ret, 0, Math.min(len, src.length));
		return ret;
	}
}
