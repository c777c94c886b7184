/*
 * Runs the JNI variants of both tasks and checks what reaches the NativeEngine shadows that
 * replace their native callbacks. A data task must deliver task id 7 with its status and data. A
 * download must deliver growing progress counts, then a completion. A task cancelled right after
 * start must deliver nothing.
 */
package com.nb.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import nativeengine.NativeEngine;
import nativeengine.NativeEngine.Call;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;

/**
 * instrumentedPackages lets Robolectric rewrite the com.nb.lib classes, so the shadows can apply
 * to HttpDataTask and HttpDownloadTask, which are not Android classes.
 */
@Config(instrumentedPackages = "com.nb.lib", shadows = {NativeEngine.DataTask.class, NativeEngine.DownloadTask.class})
public class NativeCallbackTest extends TaskTestBase {
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	protected HttpTask start(HttpTask task) {
		// g_calls is static and outlives each test, so it is cleared before every start.
		NativeEngine.g_calls.clear();
		task.setTaskId(7);
		task.setRequest(new HttpRequest(url("/file")));
		task.start();
		return task;
	}

	protected Call lastCall() {
		return NativeEngine.g_calls.isEmpty() ? null : NativeEngine.g_calls.get(NativeEngine.g_calls.size() - 1);
	}

	@Test
	public void dataTaskReachesNativeSideWithItsId() throws Exception {
		start(HttpDataTask.createForJni());
		runUntil(() -> lastCall() != null);
		assertEquals(7, lastCall().m_taskId);
		assertEquals(200, lastCall().m_statusCode);
		assertArrayEquals(m_content, lastCall().m_data);
	}

	@Test
	public void downloadReportsProgressThenCompletion() throws Exception {
		m_content = new byte[30000];
		String path = m_folder.getRoot() + "/file";
		start(HttpDownloadTask.createForJni(path));
		runUntil(() -> lastCall() != null && lastCall().m_kind.equals("completion"));
		assertEquals(0, lastCall().m_errorCode);
		// The call just before the completion must be the last progress call: it is at the full
		// 30000 bytes and larger than the first recorded count.
		Call progress = NativeEngine.g_calls.get(NativeEngine.g_calls.size() - 2);
		assertTrue(NativeEngine.g_calls.get(0).m_writedBytes < progress.m_writedBytes);
		assertEquals(30000L, progress.m_writedBytes);
		assertEquals(7, progress.m_taskId);
		assertArrayEquals(m_content, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void cancelledTaskReachesNativeSideNotAtAll() throws Exception {
		start(HttpDataTask.createForJni()).cancel();
		runPosted();
		assertTrue(NativeEngine.g_calls.isEmpty());
	}
}
