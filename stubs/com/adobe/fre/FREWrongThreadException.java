// Stand-in for the Adobe AIR runtime's com.adobe.fre.FREWrongThreadException (AIR SDK, Android
// runtime-extensions jar): declared where the runtime throws it for calls off its thread.
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
	private static final long serialVersionUID = 1L;
}
