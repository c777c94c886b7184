/*
 * Robolectric shadows of both tasks' native callbacks. Each call is added to the static g_calls
 * and printed as one line; a missing response gives status -1, and a missing error gives code 0.
 */
package nativeengine;

import com.nb.lib.HttpDataTask;
import com.nb.lib.HttpDownloadTask;
import com.nb.lib.HttpError;
import com.nb.lib.HttpResponse;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native engine, a host that these machines lack: Robolectric shadows of
 * the tasks' native callbacks. It only receives: each call is recorded and printed as one line.
 */
public class NativeEngine {
	public static ArrayList<Call> g_calls = new ArrayList<Call>();

	public static class Call {
		public String m_kind;
		public int m_taskId;
		public byte[] m_data;
		public int m_statusCode;
		public int m_errorCode;
		public long m_writedBytes;
		public long m_totalBytes;
	}

	protected static void receive(String kind, int taskId, byte[] data, HttpResponse response, HttpError error, long writedBytes, long totalBytes) {
		Call call = new Call();
		call.m_kind = kind;
		call.m_taskId = taskId;
		call.m_data = data;
		call.m_statusCode = response == null ? -1 : response.getStatusCode();
		call.m_errorCode = error == null ? 0 : error.getCode();
		call.m_writedBytes = writedBytes;
		call.m_totalBytes = totalBytes;
		g_calls.add(call);
		System.out.println("native " + kind + ": task " + taskId + ", " + (data == null ? 0 : data.length) + " bytes, status "
				+ call.m_statusCode + ", error " + call.m_errorCode + ", " + writedBytes + " of " + totalBytes);
	}

	@Implements(HttpDataTask.class)
	public static class DataTask {
		@Implementation
		protected static void didNativeComlection(int task_id, byte[] data, HttpResponse response, HttpError error) {
			receive("completion", task_id, data, response, error, 0, 0);
		}
	}

	@Implements(HttpDownloadTask.class)
	public static class DownloadTask {
		@Implementation
		protected static void didNativeComlection(int task_id, HttpResponse response, HttpError error) {
			receive("completion", task_id, null, response, error, 0, 0);
		}

		@Implementation
		protected static void didNativeProgress(int task_id, long writedBytes, long totalBytes) {
			receive("progress", task_id, null, null, null, writedBytes, totalBytes);
		}
	}
}
