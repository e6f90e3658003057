// Stand-in for the Adobe AIR runtime's com.adobe.fre.FREFunction (AIR SDK, Android
// runtime-extensions jar).
package com.adobe.fre;

public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
