package com.nb.lib;

import java.io.Serializable;

/**
 * Base of the HTTP tasks: the caller gives a task its request and starts it; perform() runs on a
 * background thread, and the results come back through the handler on the main thread.
 */
public abstract class HttpTask implements Serializable {
	private static final long serialVersionUID = 1;

	protected static HttpHandler g_handler = null;

	protected HttpRequest m_request;
	protected HttpResponse m_response;
	protected HttpError m_error;
	protected int m_taskId = 0;
	protected boolean m_isForJni = false;
	protected boolean m_usingCandidate = false;
	/**
	 * Not serialised. getJavaHttp() builds a new one on first use after deserialisation.
	 */
	protected transient JavaHttp m_javaHttp;

	public void setRequest(HttpRequest request) {
		m_request = request;
	}

	public HttpRequest getRequest() {
		return m_request;
	}

	public HttpResponse getResponse() {
		return m_response;
	}

	public void setTaskId(int taskId) {
		m_taskId = taskId;
	}

	public void setIsForJni(boolean isForJni) {
		m_isForJni = isForJni;
	}

	public void start() {
		// Each call starts a new thread. Nothing here stops a second start.
		new Thread(this::perform).start();
	}

	/**
	 * didCancel runs on the caller's thread, and the background thread is not interrupted here. In
	 * the tests, a cancelled task delivers no callback.
	 */
	public void cancel() {
		didCancel();
	}

	public JavaHttp getJavaHttp() {
		if (m_javaHttp == null) {
			m_javaHttp = new JavaHttp(this);
		}
		return m_javaHttp;
	}

	/**
	 * A single handler is shared by all tasks. It is created lazily, under the class lock.
	 */
	public static synchronized HttpHandler getHandler() {
		if (g_handler == null) {
			g_handler = new HttpHandler();
		}
		return g_handler;
	}

	public void recordHttpError(Exception exception) {
		// Each recorded error replaces the previous one, so only the last survives.
		m_error = new HttpError();
		m_error.setException(exception);
	}

	public void recordHttpError(int code, String description) {
		m_error = new HttpError();
		m_error.setCode(code);
		m_error.setDescription(description);
	}

	public abstract void perform();

	public abstract void didTaskFinish();

	public abstract void didProgress(long nWritedBytes, long nTotalBytes);

	public abstract void didCancel();
}
