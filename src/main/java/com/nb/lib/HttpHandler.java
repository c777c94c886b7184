package com.nb.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * Brings a task's finish and progress from its background thread to the main thread.
 */
public class HttpHandler extends Handler {
	public HttpHandler() {
		// Bound to the main looper, so callbacks run there whichever thread creates the handler.
		super(Looper.getMainLooper());
	}

	public void sendFinishMsg(final HttpTask task) {
		// Runs only when the main looper processes its queue.
		post(() -> task.didTaskFinish());
	}

	public void sendProgressMsg(final HttpTask task, final long nWritedBytes, final long nTotalBytes) {
		post(() -> task.didProgress(nWritedBytes, nTotalBytes));
	}
}
