// Stand-in for the Adobe AIR runtime's com.adobe.fre.FREArray (AIR SDK, Android
// runtime-extensions jar): an ActionScript Array.
package com.adobe.fre;

public class FREArray extends FREObject {
	private final FREObject[] items;

	private FREArray(FREObject[] items) {
		super(items);
		this.items = items;
	}

	/**
	 * Never checks the calling thread, unlike AIR, which throws FREWrongThreadException off its
	 * thread.
	 */
	public static FREArray newArray(int numElements) throws FREWrongThreadException {
		return new FREArray(new FREObject[numElements]);
	}

	public long getLength() throws FREWrongThreadException {
		return items.length;
	}

	public FREObject getObjectAt(long index) throws FREWrongThreadException {
		return items[(int) index];
	}

	public void setObjectAt(long index, FREObject value) throws FREWrongThreadException {
		items[(int) index] = value;
	}
}
