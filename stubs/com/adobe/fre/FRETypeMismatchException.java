// Stand-in for the Adobe AIR runtime's com.adobe.fre.FRETypeMismatchException (AIR SDK, Android
// runtime-extensions jar): an FREObject read as a type it does not hold.
package com.adobe.fre;

public class FRETypeMismatchException extends Exception {
	private static final long serialVersionUID = 1L;

	public FRETypeMismatchException(String message) {
		super(message);
	}
}
