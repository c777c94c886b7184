/*
 * SDK kind receiving named custom events with string key-value traces.
 */
package com.nb.lib;

import java.util.HashMap;

public interface GameAnalysisSDK extends ISDK {
	public void traceCustomEvent(String eventName, HashMap<String, String> trace);
}
