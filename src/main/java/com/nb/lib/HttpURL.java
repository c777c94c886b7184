/*
 * Splits a URL into host and port, using the scheme's default port when none is given (443 for
 * https). A malformed URL leaves the previous values.
 */
package com.nb.lib;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpURL {
	protected String m_host = "";
	protected int m_port = -1;

	public void parse(String url) {
		try {
			URL parsed = new URL(url);
			m_host = parsed.getHost();
			m_port = parsed.getPort() != -1 ? parsed.getPort() : parsed.getDefaultPort();
		} catch (MalformedURLException e) {
		}
	}

	public String getHost() {
		return m_host;
	}

	public int getPort() {
		return m_port;
	}
}
