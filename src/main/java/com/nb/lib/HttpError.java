/*
 * Carries a failed request's numeric code, text and causing exception. setException fills all
 * three fields at once, turning the exception's class into one of the negative code constants,
 * while setCode and setDescription set single fields. Other classes read the code, the description
 * and the exception back to decide on retries and to build log records.
 */
package com.nb.lib;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class HttpError {
	/**
	 * The codes are negative, so they stay apart from the positive HTTP status codes that HttpLog
	 * reports in the same ErrorCode field.
	 */
	public static final int HttpBadUrl = -1000;
	public static final int HttpTimeout = -1001;
	public static final int HttpUnsupportURL = -1002;
	public static final int HttpCannotFindHost = -1003;
	public static final int HttpCannotConnectToHost = -1004;
	public static final int HttpNetworkConnectionLost = -1005;
	public static final int HttpDNSLookupFailed = -1006;
	public static final int HttpSecureConnectionFailed = -1200;
	public static final int HttpServerCertificateUntrusted = -1202;
	public static final int HttpCannotParseResponse = -1017;
	public static final int HttpOtherError = -1999;
	
	protected int m_code;
	protected String m_description;
	protected Exception m_exception;
	
	public int getCode() {
		return m_code;
	}
	
	public void setCode(int code) {
		m_code = code;
	}
	
	public String getDescription() {
		return m_description;
	}
	
	public void setDescription(String description) {
		m_description = description;
	}

    public Exception getException() {
        return m_exception;
    }

	public void setException(Exception exception) {
        m_exception  = exception;
		// Overwrites any code or description set earlier; a non-null exception is required, since
		// its message is read here.
		m_code = getExceptionCode(exception);
		m_description = exception.getLocalizedMessage();
	}
	
	/**
	 * Order matters: SSLHandshakeException extends SSLException, so it is tested first.
	 * HttpUnsupportURL, HttpCannotFindHost and HttpCannotParseResponse never come out of this
	 * mapping.
	 */
	protected static int getExceptionCode(Exception e) {
		if (e instanceof MalformedURLException) {
			return HttpBadUrl;
		}
		if (e instanceof ConnectException) {
			return HttpNetworkConnectionLost;
		}
		if (e instanceof NoRouteToHostException) {
			return HttpCannotConnectToHost;
		}
		if (e instanceof SocketTimeoutException) {
			return HttpTimeout;
		}
		if (e instanceof UnknownHostException) {
			return HttpDNSLookupFailed;
		}
		if (e instanceof SSLHandshakeException) {
			return HttpServerCertificateUntrusted;
		}
		if (e instanceof SSLException) {
			return HttpSecureConnectionFailed;
		}
		return HttpOtherError;
	}
}
