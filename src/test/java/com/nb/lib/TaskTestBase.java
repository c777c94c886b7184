/*
 * Base of the task tests. Before each test it hands Connectivity the Robolectric application and
 * starts the server on a free loopback port; after each test it stops the server. fetch starts a
 * data task whose callback copies the data, response and error into fields and sets m_done.
 * runUntil and runPosted run the main looper, where callbacks are delivered, so those fields fill
 * in on the test thread.
 */
package com.nb.lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A loopback server for the tasks: "/missing" answers 404, a POST is echoed, anything else
 * serves m_content, honouring "Range: bytes=N-" except on "/whole", with an unknown total on
 * "/unknown".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TaskTestBase {
	protected HttpServer m_server;
	protected byte[] m_content = "served bytes".getBytes();
	/**
	 * volatile because the server's thread writes it and the test thread reads it.
	 */
	protected volatile String m_range;
	protected byte[] m_data;
	protected HttpResponse m_response;
	protected HttpError m_error;
	protected boolean m_done;

	@Before
	public void startServer() throws Exception {
		Connectivity.init(RuntimeEnvironment.getApplication());
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", exchange -> {
			m_range = exchange.getRequestHeaders().getFirst("Range");
			byte[] body = m_content;
			int status = 200;
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/missing")) {
				status = 404;
			} else if (exchange.getRequestMethod().equals("POST")) {
				body = exchange.getRequestBody().readAllBytes();
			} else if (m_range != null && !path.equals("/whole")) {
				// Strips every non-digit, so bytes=20000- gives 20000; only open-ended ranges
				// parse correctly this way.
				int from = Integer.parseInt(m_range.replaceAll("\\D", ""));
				// A start at or past the length, such as 60000 of 50000, gets 416 and an empty
				// body, because copyOfRange from min(from, length) yields zero bytes.
				status = from < body.length ? 206 : 416;
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + (path.equals("/unknown") ? "*" : body.length));
				body = Arrays.copyOfRange(body, Math.min(from, body.length), body.length);
			}
			// For HttpServer, a length of -1 means no body, whereas 0 would mean chunked encoding.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			OutputStream output = exchange.getResponseBody();
			output.write(body);
			output.close();
		});
		m_server.start();
	}

	@After
	public void stopServer() {
		m_server.stop(0);
	}

	protected String url(String path) {
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + path;
	}

	protected HttpDataTask fetch(HttpRequest request) {
		m_done = false;
		HttpDataTask task = new HttpDataTask();
		task.setRequest(request);
		task.setCallback((t, data, response, error) -> {
			m_data = data;
			m_response = response;
			m_error = error;
			m_done = true;
		});
		task.start();
		return task;
	}

	/** Runs the main looper until done, for ten seconds at most. */
	protected void runUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until a message is posted to the main looper, then runs it. */
	protected void runPosted() throws InterruptedException {
		runUntil(() -> !shadowOf(Looper.getMainLooper()).isIdle());
	}
}
