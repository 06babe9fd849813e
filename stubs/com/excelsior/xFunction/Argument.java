// Stand-in for the xFunction native-call library, which no registry serves. It stands in for the
// MacSema wand engine DLL the middleware calls through it (a device driver), answering as an engine
// with no wands attached would. It throws Exceptions, never Errors.
package com.excelsior.xFunction;

public class Argument {
	protected Object value;

	protected Argument() {
	}

	public Argument(String s, int type) {
		value = s;
	}

	public Argument(short s) {
		value = s;
	}

	public Argument(char c) {
		value = c;
	}

	/** A pointer argument; only "char*" over a char array is known. */
	public static Argument create(String type, Object value) throws xFunctionException {
		if (!"char*".equals(type) || !(value instanceof char[]))
			throw new xFunctionException("Unsupported pointer type " + type);
		Pointer p = new Pointer();
		p.value = value;
		return p;
	}
}
