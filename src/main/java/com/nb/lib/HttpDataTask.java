/*
 * Runs one HTTP request and keeps the whole response body in memory for a single receiver. perform
 * starts the request, sends the body only for POST, then copies the response into m_data in 8 KB
 * chunks through readData. A failed host lookup with a non-empty candidate host sends control to
 * performCandidate, which swaps that host into the URL and runs perform again. Otherwise
 * performEnd disconnects and posts a finish message through the handler. didTaskFinish and
 * didCancel share one lock, so a cancel clears the receivers either before or after delivery,
 * never during it.
 */
package com.nb.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;

public class HttpDataTask extends HttpTask {
	private static final long serialVersionUID = 1;

	protected Callback m_callback;
	protected ByteArrayOutputStream m_data;
	protected boolean m_isTaskSuccess = false;
	protected int m_nResultCode = -1;
	
	/**
	 * Flags the task for native delivery, so didTaskFinish reports through didNativeComlection
	 * with m_taskId instead of through a Callback.
	 */
	public static HttpDataTask createForJni() {
		HttpDataTask jniTask = new HttpDataTask();
		jniTask.setIsForJni(true);
		return jniTask;
	}

	public void setCallback(Callback callback) {
		m_callback = callback;
	}
	
	@Override
	public void perform() {
		m_usingCandidate = false;
		JavaHttp javaHttp = getJavaHttp();
		// The loop body runs at most once; each break is an early exit, and every path reaches the
		// retry-or-finish choice below.
		while (true) {
			if (!javaHttp.startRequest()) {
				break;
			}
			if (m_request.getHttpBody() != null && m_request.getHttpMethod().equals("POST")) {
                javaHttp.writeData(m_request.getHttpBody());
			}

			if (!javaHttp.queryResponse()) {
				Exception exception = m_error.getException();
				// Only a host lookup failure, and only when a candidate host exists, leads to a
				// retry; any other failure ends the task with its error left in m_error.
				if (exception instanceof UnknownHostException) {
					String candidate = m_request.getCandidateHost();
					if (candidate != null && !candidate.isEmpty()) {
						m_usingCandidate = true;
					}
				}
				break;
			}

			final int bufSize = 8192;
			byte [] buffer = new byte[bufSize];
			int readBytes;
			while ((readBytes = javaHttp.readData(buffer, bufSize)) > 0) {
				readData(buffer, readBytes);
			}
			break;
		}
		if (!m_usingCandidate) {
			performEnd();
		} else {
            performCandidate();
		}
	}

	@Override
	public void didTaskFinish() {
		synchronized (this) {
			byte[] data = null;
			try {
				if (m_data != null) {
					data = m_data.toByteArray();
					m_data.close();
				}
			} catch (IOException e) {}
			HttpLog.log(m_request, m_response, m_error);
			if (m_isForJni) {
				// data stays null when no body bytes were read, because readData creates the
				// buffer lazily.
				didNativeComlection(m_taskId, data, m_response, m_error);
			} else if (m_callback != null) {
				m_callback.didComlection(this, data, m_response, m_error);
			}
		}
	}
	
	@Override
	public void didProgress(long nWritedBytes, long nTotalBytes) {
		
	}

	@Override
	public void didCancel() {
		synchronized (this) {
			m_callback = null;
			m_isForJni = false;
		}
	}
	
	public void readData(byte[] bytes, int len) {
		synchronized (this) {
			// The buffer is created on the first chunk only, so an empty body leaves m_data null.
			if (m_data == null) {
				m_data = new ByteArrayOutputStream();
			}
			m_data.write(bytes, 0, len);
		}
	}

	/**
	 * Keeps the scheme and everything from the first "/" after it, and replaces only the host. For
	 * an https URL the search starts at index 8, so the path and query are kept and the new URL is
	 * the prefix, then the candidate, then that tail. A URL without a path becomes just the prefix
	 * plus the candidate.
	 */
	protected void performCandidate() {
        String candidate = m_request.getCandidateHost();
		String url = m_request.getURL();
		
		String prefix = "https://";
		if (url.indexOf(prefix) != 0) {
			prefix = "http://";
		}

		int start = url.indexOf("/", prefix.length());
		String newUrl = prefix + candidate;
		if (-1 != start) {
			newUrl += url.substring(start);
		}

		m_request.setCurrentURL(newUrl);
		// Clears the old error so the next pass judges its own failure, and advances the candidate
		// list before the recursive perform, which repeats until no non-empty candidate is left.
		m_error = null;
        m_request.nextCandidate();
		perform();
	}
	
	protected void performEnd() {
		getJavaHttp().disconnect();
		getHandler().sendFinishMsg(this);
	}
	
	// callback
	protected static native void didNativeComlection(int task_id, byte[] data, HttpResponse response, HttpError error);
	
	public interface Callback {
		public void didComlection(HttpDataTask task, byte[] data, HttpResponse response, HttpError error);
	}
}
