/*
 * Checks the data task against the loopback server. A GET returns the served bytes, and a POST
 * body is echoed back. An unresolvable host is retried on a candidate host. A malformed URL ends
 * in HttpBadUrl with no data, and a task cancelled right after start never calls its callback.
 */
package com.nb.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HttpDataTaskTest extends TaskTestBase {
	@Test
	public void getAndPostReachTheServer() throws Exception {
		fetch(new HttpRequest(url("/data")));
		runUntil(() -> m_done);
		assertNull(m_error);
		assertEquals(200, m_response.getStatusCode());
		assertArrayEquals(m_content, m_data);

		HttpRequest post = new HttpRequest(url("/echo"));
		post.setHttpMethod("POST");
		post.setHttpBody("posted body".getBytes());
		fetch(post);
		runUntil(() -> m_done);
		assertArrayEquals("posted body".getBytes(), m_data);
	}

	@Test
	public void unknownHostFallsBackToCandidate() throws Exception {
		// The .invalid domain is reserved and never resolves, so the data can only come from the
		// candidate host, localhost with the server's port.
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
