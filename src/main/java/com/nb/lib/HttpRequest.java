/*
 * Holds what a task sends: the URL, the method (GET by default), an optional body and headers, and
 * an ordered list of candidate hosts. m_currentURL is null until set; JavaHttp.startRequest uses
 * it in place of the original URL. getCandidateHost gives the host at the cursor, or null once
 * nextCandidate has moved the cursor past the last host.
 */
package com.nb.lib;

import java.util.ArrayList;
import java.util.HashMap;

public class HttpRequest {
	protected String m_url;
	protected String m_currentURL = null;
	protected String m_httpMethod = "GET";
	protected byte[] m_httpBody = null;
	protected HashMap<String, String> m_httpHeaders = new HashMap<String, String>();
	protected ArrayList<String> m_candidateHosts = new ArrayList<String>();
	protected int m_candidateIndex = 0;

	public HttpRequest(String url) {
		m_url = url;
	}

	public String getURL() {
		return m_url;
	}

	public String getCurrentURL() {
		return m_currentURL;
	}

	public void setCurrentURL(String url) {
		m_currentURL = url;
	}

	public String getHttpMethod() {
		return m_httpMethod;
	}

	public void setHttpMethod(String method) {
		m_httpMethod = method;
	}

	public byte[] getHttpBody() {
		return m_httpBody;
	}

	public void setHttpBody(byte[] body) {
		m_httpBody = body;
	}

	public HashMap<String, String> getHttpHeaders() {
		return m_httpHeaders;
	}

	public void setHttpHeader(String name, String value) {
		// Setting the same header name twice keeps only the last value.
		m_httpHeaders.put(name, value);
	}

	/**
	 * Adds a host ("host" or "host:port") to try, in order, when the URL's host fails.
	 */
	public void addCandidateHost(String host) {
		m_candidateHosts.add(host);
	}

	public String getCandidateHost() {
		if (m_candidateIndex < m_candidateHosts.size()) {
			return m_candidateHosts.get(m_candidateIndex);
		}
		return null;
	}

	public void nextCandidate() {
		m_candidateIndex++;
	}
}
