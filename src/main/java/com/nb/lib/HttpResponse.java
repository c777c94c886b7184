/*
 * Carries the status code, status message and header map as HttpURLConnection reports them.
 */
package com.nb.lib;

import java.util.List;
import java.util.Map;

public class HttpResponse {
	protected int m_statusCode;
	protected String m_description;
	protected Map<String, List<String>> m_httpHeaders;

	public HttpResponse(int statusCode, String description, Map<String, List<String>> httpHeaders) {
		m_statusCode = statusCode;
		m_description = description;
		m_httpHeaders = httpHeaders;
	}

	public int getStatusCode() {
		return m_statusCode;
	}

	public String getDescription() {
		return m_description;
	}

	/**
	 * Header names match in any case; the first value is returned, or null.
	 */
	public String getHttpHeader(String name) {
		// Walking the entries rather than calling get() makes the name match case-insensitive. The
		// status line's null key never matches, and a header with an empty value list is skipped.
		for (Map.Entry<String, List<String>> header : m_httpHeaders.entrySet()) {
			if (name.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
				return header.getValue().get(0);
			}
		}
		return null;
	}
}
