package com.nb.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HttpDataTaskTest extends TaskTestBase {
	protected byte[] m_data;
	protected HttpResponse m_response;
	protected HttpError m_error;
	protected boolean m_done = false;

	protected HttpDataTask fetch(HttpRequest request) throws InterruptedException {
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

	@Test
	public void getAndPostReachTheServer() throws Exception {
		fetch(new HttpRequest(url("/data")));
		runUntil(() -> m_done);
		assertNull(m_error);
		assertEquals(200, m_response.getStatusCode());
		assertArrayEquals(m_content, m_data);

		m_done = false;
		HttpRequest post = new HttpRequest(url("/echo"));
		post.setHttpMethod("POST");
		post.setHttpBody("posted body".getBytes());
		fetch(post);
		runUntil(() -> m_done);
		assertArrayEquals("posted body".getBytes(), m_data);
	}

	@Test
	public void unknownHostFallsBackToCandidate() throws Exception {
		HttpRequest request = new HttpRequest("http://nowhere.invalid/data");
		request.addCandidateHost("localhost:" + m_server.getAddress().getPort());
		fetch(request);
		runUntil(() -> m_done);
		assertNull(m_error);
		assertArrayEquals(m_content, m_data);
	}

	@Test
	public void malformedUrlIsBadUrl() throws Exception {
		fetch(new HttpRequest("not a url"));
		runUntil(() -> m_done);
		assertEquals(HttpError.HttpBadUrl, m_error.getCode());
		assertNull(m_data);
	}

	@Test
	public void cancelledTaskDeliversNothing() throws Exception {
		fetch(new HttpRequest(url("/data"))).cancel();
		runPosted();
		assertFalse(m_done);
	}
}
