/*
 * Tests the logging of failed requests. Bug-report and game-analysis SDKs registered before each
 * test collect the reports and events, and the detail text must also equal the day file's content.
 * The detail and event strings are matched piece by piece. closeLog turns file logging off and
 * restores the default time zone after each test. Separately, the test checks how HttpError maps
 * SSL and DNS exceptions to codes.
 */
package com.nb.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class HttpLogTest extends TaskTestBase {
	protected ArrayList<String> m_reports = new ArrayList<String>();
	protected ArrayList<String> m_events = new ArrayList<String>();
	protected TimeZone m_timeZone = TimeZone.getDefault();

	@Override
	public void startServer() throws Exception {
		super.startServer();
		// SDKCenter's maps are static and keyed by name, so each test's lambdas replace the
		// previous test's.
		SDKCenter.register("bugs", (BugReportSDK) exception -> m_reports.add(exception.getMessage()));
		SDKCenter.register("analysis", (GameAnalysisSDK) (name, trace) -> m_events.add(name + "=" + trace.get(name)));
	}

	@After
	public void closeLog() {
		HttpLog.close();
		HttpLog.setEnableFileLog(false);
		TimeZone.setDefault(m_timeZone);
	}

	@Test
	public void failedStatusReachesSdksAndDayFile() throws Exception {
		// A zone where it is now 20:xx, which a 12-hour clock would write as 08.
		int offset = 20 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// offset is 20 minus the current UTC hour, wrapped into -12..+14 so the GMT zone exists.
		// For example, at 03 UTC, 17 becomes -7, and the time in GMT-7 is 20:xx.
		offset = offset > 14 ? offset - 24 : offset < -12 ? offset + 24 : offset;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
		HttpLog.setEnableFileLog(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HttpLog.init(activity);

		// The query token and the body's content must stay out of the report, which is expected to
		// hold the URL without its query and only the body's 15-byte length.
		HttpRequest request = new HttpRequest(url("/missing?token=secret"));
		request.setHttpMethod("POST");
		request.setHttpBody("password=secret".getBytes());
		fetch(request);
		runUntil(() -> m_done);
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String detail = m_reports.get(0);
		assertTrue(detail, detail.startsWith(day + "-20-") && detail.contains("\nUrl:" + url("/missing") + "\nMethod:POST\nHttpBody:15 bytes\n"));
		assertTrue(detail, detail.contains("\nErrorCode:404\nNetType:4G or 3G\n"));
		String language = Locale.getDefault().getLanguage();
		String simple = "_127.0.0.1_" + m_server.getAddress().getPort() + "_G__404_" + language;
		assertTrue(m_events.get(0), m_events.get(0).matches("android_http_log=" + day + "-20-\\d\\d-\\d\\d" + simple));
		File file = new File(activity.getExternalFilesDir(null), day + ".txt");
		assertEquals(detail, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void onlyFailuresAreLoggedWhileOnline() throws Exception {
		// Binding port 0 and then closing the socket leaves a local port with no listener, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		fetch(new HttpRequest("http://127.0.0.1:" + closed.getLocalPort() + "/data"));
		runUntil(() -> m_done);
		assertEquals(1, m_reports.size());
		assertTrue(m_reports.get(0), m_reports.get(0).contains("\nError:java.net.ConnectException\nErrorCode:-1\n"));

		fetch(new HttpRequest(url("/data")));
		runUntil(() -> m_done);
		// After a successful fetch, the active network is removed. Neither the success nor the
		// later 404 may add a report or an event, so both counts stay at one, from the refused
		// connection.
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		fetch(new HttpRequest(url("/missing")));
		runUntil(() -> m_done);
		assertEquals(1, m_reports.size());
		assertEquals(1, m_events.size());
	}

	@Test
	public void errorCodesCheckSubclassesFirst() {
		HttpError error = new HttpError();
		error.setException(new SSLHandshakeException("handshake"));
		assertEquals(HttpError.HttpServerCertificateUntrusted, error.getCode());
		error.setException(new SSLException("ssl"));
		assertEquals(HttpError.HttpSecureConnectionFailed, error.getCode());
		error.setException(new UnknownHostException("host"));
		assertEquals(HttpError.HttpDNSLookupFailed, error.getCode());
	}
}
