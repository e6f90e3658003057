// Stand-in for the Adobe AIR runtime's com.adobe.fre.FREObject (AIR SDK, Android
// runtime-extensions jar): an ActionScript value (int, Number, Boolean, String; arrays in
// FREArray) passed to or returned from a native function. The runtime side (a host or a test)
// makes the arguments with newObject and reads returned values with the getAs* members.
package com.adobe.fre;

public class FREObject {
	private final Object value;

	FREObject(Object value) {
		this.value = value;
	}

	/**
	 * These factories never throw FREWrongThreadException, unlike AIR, which throws it when called
	 * off the runtime's thread.
	 */
	public static FREObject newObject(int value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(double value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(String value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public int getAsInt() throws FRETypeMismatchException, FREWrongThreadException {
		return as(Integer.class);
	}

	public double getAsDouble() throws FRETypeMismatchException, FREWrongThreadException {
		return as(Number.class).doubleValue();
	}

	public boolean getAsBool() throws FRETypeMismatchException, FREWrongThreadException {
		return as(Boolean.class);
	}

	public String getAsString() throws FRETypeMismatchException, FREWrongThreadException {
		return as(String.class);
	}

	private <T> T as(Class<T> type) throws FRETypeMismatchException {
		if (!type.isInstance(value)) {
			throw new FRETypeMismatchException(value + " is not a " + type.getSimpleName());
		}
		return type.cast(value);
	}
}
