// Stand-in for the Adobe AIR runtime's com.adobe.fre.FREExtension (AIR SDK, Android
// runtime-extensions jar).
package com.adobe.fre;

public interface FREExtension {
	FREContext createContext(String contextType);

	void initialize();

	void dispose();
}
