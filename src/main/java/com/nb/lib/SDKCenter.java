package com.nb.lib;

import java.util.HashMap;

/**
 * The app registers its SDKs here by name; HttpLog reports to them by kind.
 */
public class SDKCenter {
	protected static HashMap<String, ISDK> g_gameAnalysis = new HashMap<String, ISDK>();
	protected static HashMap<String, ISDK> g_bugReport = new HashMap<String, ISDK>();

	/**
	 * An SDK implementing both interfaces goes into both maps, and a repeated name replaces the
	 * earlier entry. Other ISDKs are not stored.
	 */
	public static void register(String name, ISDK sdk) {
		if (sdk instanceof GameAnalysisSDK) {
			g_gameAnalysis.put(name, sdk);
		}
		if (sdk instanceof BugReportSDK) {
			g_bugReport.put(name, sdk);
		}
	}

	/**
	 * The live static maps. They outlive each test, and re-registering under the same name
	 * overwrites.
	 */
	public static HashMap<String, ISDK> gameAnalysis() {
		return g_gameAnalysis;
	}

	public static HashMap<String, ISDK> bugReport() {
		return g_bugReport;
	}
}
