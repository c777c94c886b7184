/*
 * SDK kind that SDKCenter files under bug reports; receives exceptions.
 */
package com.nb.lib;

public interface BugReportSDK extends ISDK {
	public void reportException(Exception exception);
}
