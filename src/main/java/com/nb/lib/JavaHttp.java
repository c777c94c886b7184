/*
 * Drives one HttpURLConnection for a task in the order startRequest, optional writeData,
 * queryResponse, repeated readData, then disconnect. startRequest opens the request's current URL,
 * or its original one, and copies the method and headers. queryResponse stores an HttpResponse on
 * the task and picks the body stream. Each IOException becomes the task's error, and a false or -1
 * result tells the caller to stop.
 */
package com.nb.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One task's HTTP connection; failures are recorded on the task.
 */
public class JavaHttp {
	protected HttpTask m_task;
	protected HttpURLConnection m_connection;
	protected InputStream m_input;

	public JavaHttp(HttpTask task) {
		m_task = task;
	}

	public boolean startRequest() {
		HttpRequest request = m_task.getRequest();
		String url = request.getCurrentURL();
		if (url == null) {
			url = request.getURL();
		}
		m_input = null;
		try {
			m_connection = (HttpURLConnection) new URL(url).openConnection();
			m_connection.setRequestMethod(request.getHttpMethod());
			for (Map.Entry<String, String> header : request.getHttpHeaders().entrySet()) {
				m_connection.setRequestProperty(header.getKey(), header.getValue());
			}
		} catch (IOException e) {
			m_task.recordHttpError(e);
			return false;
		}
		return true;
	}

	public void writeData(byte[] data) {
		try {
			m_connection.setDoOutput(true);
			OutputStream output = m_connection.getOutputStream();
			output.write(data);
			output.close();
		} catch (IOException e) {
			m_task.recordHttpError(e);
		}
	}

	public boolean queryResponse() {
		try {
			int statusCode = m_connection.getResponseCode();
			m_task.m_response = new HttpResponse(statusCode, m_connection.getResponseMessage(), m_connection.getHeaderFields());
			// For statuses of 400 and up, getInputStream throws, so the body is read from the
			// error stream. That stream can be null, which readData reports as end of data.
			m_input = statusCode >= 400 ? m_connection.getErrorStream() : m_connection.getInputStream();
		} catch (IOException e) {
			m_task.recordHttpError(e);
			return false;
		}
		return true;
	}

	public int readData(byte[] buffer, int maxBytes) {
		if (m_input == null) {
			return -1;
		}
		try {
			return m_input.read(buffer, 0, maxBytes);
		} catch (IOException e) {
			m_task.recordHttpError(e);
			return -1;
		}
	}

	public void disconnect() {
		if (m_connection != null) {
			m_connection.disconnect();
		}
	}
}
