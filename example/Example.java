/*
 * Runs the library end to end inside Robolectric. It sets up connectivity and file logging,
 * registers a console bug-report SDK, then fetches the url system property's URL with a data task
 * and downloads it to the save property's path with a download task. Each task's callback prints
 * its result and sets m_done. waitDone runs the main looper until that flag turns true, so the two
 * tasks run one after the other. At the end the day's log file is printed and the log is closed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.nb.lib.BugReportSDK;
import com.nb.lib.Connectivity;
import com.nb.lib.HttpDataTask;
import com.nb.lib.HttpDownloadTask;
import com.nb.lib.HttpError;
import com.nb.lib.HttpLog;
import com.nb.lib.HttpRequest;
import com.nb.lib.HttpResponse;
import com.nb.lib.SDKCenter;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's example: plays an app that fetches -Durl and downloads it to -Dsave, logging a
 * failed fetch to a bug-report SDK that prints it and to the day's log file.
 * Run: mvn -B test -Dtest=Example -Durl=http://127.0.0.1:8000/FILE -Dsave=/tmp/FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Set true by each task's callback and reset by waitDone, which polls it between runs of the
	 * main looper.
	 */
	protected volatile boolean m_done;

	@Test
	public void run() throws Exception {
		String url = System.getProperty("url");
		Connectivity.init(RuntimeEnvironment.getApplication());
		HttpLog.setEnableFileLog(true);
		// Marks external storage as mounted before HttpLog.init; the day's log read at the end
		// lies in this activity's external files directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HttpLog.init(activity);
		SDKCenter.register("console", (BugReportSDK) exception -> System.out.println("bug report:\n" + exception.getMessage()));

		HttpDataTask data = new HttpDataTask();
		data.setRequest(new HttpRequest(url));
		data.setCallback((task, bytes, response, error) -> {
			System.out.println("data: " + describe(response, error) + ", " + (bytes == null ? 0 : bytes.length) + " bytes");
			m_done = true;
		});
		data.start();
		waitDone();

		HttpDownloadTask download = new HttpDownloadTask();
		download.setRequest(new HttpRequest(url));
		download.setSavePath(System.getProperty("save"));
		download.setDelegate(new HttpDownloadTask.Delegate() {
			public void didProgress(HttpDownloadTask task, long nWritedBytes, long nTotalBytes) {
				System.out.println("progress: " + nWritedBytes + " of " + nTotalBytes);
			}

			public void didComlection(HttpDownloadTask task, HttpResponse response, HttpError error) {
				System.out.println("download: " + describe(response, error) + (error == null ? ", saved to " + task.getSavePath() : ""));
				m_done = true;
			}
		});
		download.start();
		waitDone();

		// The day file is named from the local date in yyyy-MM-dd form plus .txt.
		File log = new File(activity.getExternalFilesDir(null), new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
		System.out.println("log file " + log + ":\n" + new String(Files.readAllBytes(log.toPath()), "UTF-8"));
		HttpLog.close();
	}

	protected static String describe(HttpResponse response, HttpError error) {
		String status = response == null ? "no response" : "status " + response.getStatusCode();
		return error == null ? status : status + ", error " + error.getCode() + " " + error.getDescription();
	}

	/**
	 * Polls in 10 ms steps up to 6000 times, about a minute, and runs whatever the tasks posted to
	 * the main looper at each step. It also returns on timeout, with no error, and clears m_done
	 * so the next task can be waited on.
	 */
	protected void waitDone() throws InterruptedException {
		for (int i = 0; i < 6000 && !m_done; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		m_done = false;
	}
}
