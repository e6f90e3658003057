/*
 * Wraps the argument array with a cursor that every read advances by one, so values must be read
 * in the order the caller passed them. finish, called after the last read, rejects any left over.
 */
package com.obtarel.googleplay.services.air;

import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

/**
 * Reads a function's arguments in order. A missing, unread or mistyped argument throws.
 */
public class ArgsParser {
	private final FREObject[] args;
	private int index;

	public ArgsParser(FREObject[] args) {
		this.args = args;
	}

	public String nextString() throws FRETypeMismatchException, FREWrongThreadException {
		return next().getAsString();
	}

	public int nextInt() throws FRETypeMismatchException, FREWrongThreadException {
		return next().getAsInt();
	}

	public void finish() {
		if (index != args.length) {
			// Example: with three arguments and two read, this throws with the message "1 unread
			// arguments".
			throw new UnexpectedException((args.length - index) + " unread arguments");
		}
	}

	private FREObject next() {
		if (index >= args.length) {
			throw new UnexpectedException("missing argument " + index);
		}
		return args[index++];
	}

}
