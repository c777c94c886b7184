/*
 * Tests resumable downloads against the loopback server, which here serves 50000 random bytes from
 * a fixed seed. The test is the task's delegate: didProgress records each written count and
 * whether it ran on the main looper, and didComlection stores the error and ends runUntil. partial
 * writes an unfinished download at file.download. The tests then check whether the task resumes,
 * restarts or rejects it, depending on that file's tail.
 */
package com.nb.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpDownloadTaskTest extends TaskTestBase implements HttpDownloadTask.Delegate {
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	protected ArrayList<Long> m_progress = new ArrayList<Long>();
	/**
	 * Starts true and is ANDed with each progress call's check, so a single call off the main
	 * looper leaves it false.
	 */
	protected boolean m_onMainThread = true;

	public void didProgress(HttpDownloadTask task, long nWritedBytes, long nTotalBytes) {
		m_onMainThread &= Looper.myLooper() == Looper.getMainLooper();
		m_progress.add(nWritedBytes);
	}

	public void didComlection(HttpDownloadTask task, HttpResponse response, HttpError error) {
		m_error = error;
		m_done = true;
	}

	protected File download(HttpRequest request, String path) throws InterruptedException {
		m_done = false;
		HttpDownloadTask task = new HttpDownloadTask();
		task.setRequest(request);
		task.setSavePath(path);
		task.setDelegate(this);
		task.start();
		runUntil(() -> m_done);
		return path == null ? null : new File(path);
	}

	/** A partial file: the first part of the data, then the marker, total and written count. */
	protected String partial(int written, long total, byte marker) throws Exception {
		File file = m_folder.newFile("file.download");
		// The file is the written bytes plus a 20-byte tail: the marker, three fixed bytes, then
		// the total and the written count as 8-byte big-endian longs. For example, written 20000
		// gives a 20020-byte file.
		ByteBuffer bytes = ByteBuffer.allocate(written + 20);
		// Copies at most the content's length, then moves to written, so a written count past
		// 50000 leaves zero bytes in the gap.
		bytes.put(m_content, 0, Math.min(written, m_content.length)).position(written);
		bytes.put(new byte[] {marker, 111, 121, 105}).putLong(total).putLong(written);
		Files.write(file.toPath(), bytes.array());
		return m_folder.getRoot() + "/file";
	}

	@Override
	public void startServer() throws Exception {
		m_content = new byte[50000];
		new Random(1).nextBytes(m_content);
		super.startServer();
	}

	@Test
	public void freshDownloadReportsProgressAndSaves() throws Exception {
		File file = download(new HttpRequest(url("/file")), m_folder.getRoot() + "/file");
		assertNull(m_error);
		assertTrue(m_onMainThread);
		assertTrue(m_progress.size() > 1);
		for (int i = 1; i < m_progress.size(); i++) {
			assertTrue(m_progress.get(i) > m_progress.get(i - 1));
		}
		assertEquals(50000L, (long) m_progress.get(m_progress.size() - 1));
		assertArrayEquals(m_content, Files.readAllBytes(file.toPath()));
		assertFalse(new File(file + ".download").exists());
	}

	@Test
	public void validPartialFileIsResumed() throws Exception {
		File file = download(new HttpRequest(url("/file")), partial(20000, 50000, (byte) 98));
		assertEquals("bytes=20000-", m_range);
		assertNull(m_error);
		assertArrayEquals(m_content, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void partialThatServerDoesNotResumeStartsOver() throws Exception {
		// /whole ignores Range and answers 200 with all 50000 bytes. The task must then start over
		// rather than append them after the 20000 bytes it kept.
		File file = download(new HttpRequest(url("/whole")), partial(20000, 50000, (byte) 98));
		assertNull(m_error);
		assertArrayEquals(m_content, Files.readAllBytes(file.toPath()));

		file.delete();
		// A tail total of 40000 disagrees with the server's 50000. The first try is expected to
		// fail with that mismatch; the second must download the whole file.
		String path = partial(20000, 40000, (byte) 98);
		download(new HttpRequest(url("/file")), path);
		assertEquals("File size changed", m_error.getDescription());
		download(new HttpRequest(url("/file")), path);
		assertNull(m_error);
		assertArrayEquals(m_content, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void partialFileWithBadTailIsDropped() throws Exception {
		File file = download(new HttpRequest(url("/file")), partial(20000, 50000, (byte) 0));
		assertEquals("bytes=0-", m_range);
		assertArrayEquals(m_content, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void badStatusesAndPathsEndInErrors() throws Exception {
		// A written count of 60000 is past the 50000 served, so the server answers 416, and the
		// partial file must be gone afterwards.
		String path = partial(60000, 70000, (byte) 98);
		download(new HttpRequest(url("/file")), path);
		assertEquals(416, m_error.getCode());
		assertFalse(new File(path + ".download").exists());

		File file = download(new HttpRequest(url("/missing")), path);
		assertEquals(404, m_error.getCode());
		assertFalse(file.exists() || new File(path + ".download").exists());

		// With no partial left, the task still sends bytes=0-, as the bad-tail test shows.
		// /unknown answers with a total of *, which must fail as an invalid Content-Range.
		download(new HttpRequest(url("/unknown")), path);
		assertEquals("Content-Range is invalid", m_error.getDescription());

		download(new HttpRequest(url("/file")), null);
		assertEquals("File path is null", m_error.getDescription());
	}

	@Test
	public void unknownHostFallsBackToCandidate() throws Exception {
		HttpRequest request = new HttpRequest("http://nowhere.invalid/file");
		request.addCandidateHost("localhost:" + m_server.getAddress().getPort());
		File file = download(request, m_folder.getRoot() + "/file");
		assertNull(m_error);
		assertArrayEquals(m_content, Files.readAllBytes(file.toPath()));
	}
}
