/*
 * Drives WADownload with Robolectric's DownloadManager. Each test starts a batch and waits until
 * an entry's download_id names a recorded request. It then plays the service by writing the
 * destination file and setting a status, and checks the files and listener events that follow.
 * Results arrive while the test thread waits, so every check polls or waits on a latch with a time
 * limit. Ids are compared so that a wait accepts only a request newer than the last one.
 */
package com.wa.util.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.wa.util.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The test plays the download service: Robolectric's DownloadManager records the requests and
 * moves no bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class WADownloadTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	private final ShadowDownloadManager shadowDm = shadowOf(dm);
	private final String sdcard = Environment.getExternalStorageDirectory().getPath();
	private final WADownload download = new WADownload(context);
	private final Recorder recorder = new Recorder();

	/**
	 * Keeps result, complete and exit events in arrival order; the event methods and events()
	 * share the object's lock, so the test reads a consistent copy while calls still arrive.
	 */
	private static class Recorder implements WADownload.OnDownLoadStatusListener {
		final List<String> events = new ArrayList<>();
		final CountDownLatch exit = new CountDownLatch(1);
		volatile boolean running;

		/**
		 * Progress is only flagged, never recorded, so the expected event lists hold no progress
		 * lines.
		 */
		public void onDownLoadInfo(String filename, String fileurl, int percentage, long fileSize, long downSize) {
			running = true;
		}

		public synchronized void onDownLoadExit() {
			events.add("exit");
			exit.countDown();
		}

		public synchronized void onResult(String name, String information) {
			events.add(name + " " + information);
		}

		public synchronized void onComplete(String filepath, String url) {
			events.add("complete " + filepath + " " + url);
		}

		public void onInsufficientSpace() {
		}

		synchronized List<String> events() {
			return new ArrayList<>(events);
		}
	}

	/**
	 * The removed request still uses up its id, so a later awaitRequest(info, 0) matches only a
	 * request made by the code under test.
	 */
	@Before
	public void takeIdZero() {
		// Robolectric numbers downloads from 0, the platform from 1, and WADownload reads 0 as a
		// failed enqueue.
		dm.remove(dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/"))));
	}

	/**
	 * StopDownload also runs after a test that already stopped the download, so a second call must
	 * do no harm.
	 */
	@After
	public void stop() {
		download.StopDownload();
	}

	/**
	 * The url is never fetched, since no bytes move; "/dl/name" lands under external storage
	 * unless a work folder is set.
	 */
	private static WADLInfo entry(String name) {
		WADLInfo info = new WADLInfo();
		info.url = "http://127.0.0.1/" + name;
		info.path = "/dl/" + name;
		info.name = name;
		info.overwrite = true;
		return info;
	}

	private void start(boolean repeat, WADLInfo... infos) {
		download.setOnDownLoadStatusListener(recorder);
		download.StartDownload(new ArrayList<>(Arrays.asList(infos)), repeat);
	}

	/** Waits for the entry's request enqueued after the one with id afterId. */
	private DownloadManager.Request awaitRequest(WADLInfo info, long afterId) throws InterruptedException {
		// 500 tries of 20 ms allow ten seconds; an id above afterId rules out the request already
		// handled, even while download_id still holds it.
		for (int i = 0; i < 500; i++) {
			long id = info.download_id;
			if (id > afterId && shadowDm.getRequest(id) != null) {
				return shadowDm.getRequest(id);
			}
			Thread.sleep(20);
		}
		fail("nothing enqueued for " + info.name);
		return null;
	}

	private void finish(DownloadManager.Request request, String content) throws Exception {
		// The file goes to the request's own destination before the status turns successful, so
		// whoever sees the success finds the content in place.
		Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), content.getBytes());
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	/**
	 * Entry a reports progress once its request runs with a total size, then each entry ends with
	 * a 100% result; complete comes only for the last entry, followed by exit.
	 */
	@Test
	public void downloadsEachEntryInTurn() throws Exception {
		WADLInfo a = entry("a.txt");
		WADLInfo b = entry("b.txt");
		start(false, a, b);

		DownloadManager.Request request = awaitRequest(a, 0);
		shadowOf(request).setTotalSize(4);
		shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
		for (int i = 0; i < 100 && !recorder.running; i++) {
			Thread.sleep(50);
		}
		assertTrue(recorder.running);
		finish(request, "AAAA");
		finish(awaitRequest(b, a.download_id), "BB");

		assertTrue(recorder.exit.await(10, TimeUnit.SECONDS));
		assertEquals("AAAA", read(sdcard + "/dl/a.txt"));
		assertEquals("BB", read(sdcard + "/dl/b.txt"));
		// a.txt.watemp is the temp name beside the target; none may be left once the batch ends.
		assertFalse(new File(sdcard + "/dl/a.txt.watemp").exists());
		assertEquals(Arrays.asList(a.url + " 100%", b.url + " 100%",
				"complete " + sdcard + "/dl/b.txt " + b.url, "exit"), recorder.events());
	}

	@Test
	public void copiesIntoTheWorkDir() throws Exception {
		String work = context.getFilesDir().getPath();
		download.setWORK_DISK_DIR(work);
		WADLInfo a = entry("a.txt");
		// A backslash path is expected to land at work/dl/a.txt, and neither the file nor its temp
		// may stay under external storage.
		a.path = "\\dl\\a.txt";
		start(false, a);
		finish(awaitRequest(a, 0), "AAAA");

		assertTrue(recorder.exit.await(10, TimeUnit.SECONDS));
		assertEquals("AAAA", read(work + "/dl/a.txt"));
		assertFalse(new File(sdcard + "/dl/a.txt.watemp").exists());
		assertFalse(new File(sdcard + "/dl/a.txt").exists());
	}

	/**
	 * An entry with overwrite false whose file exists enqueues nothing and keeps the old bytes,
	 * yet still reports 100% and ends the batch.
	 */
	@Test
	public void keepsAnExistingFileWithoutOverwrite() throws Exception {
		new File(sdcard + "/dl").mkdirs();
		Files.write(new File(sdcard + "/dl/a.txt").toPath(), "old".getBytes());
		WADLInfo a = entry("a.txt");
		a.overwrite = false;
		start(false, a);

		assertTrue(recorder.exit.await(10, TimeUnit.SECONDS));
		assertEquals(0, shadowDm.getRequestCount());
		assertEquals("old", read(sdcard + "/dl/a.txt"));
		assertEquals(a.url + " 100%", recorder.events().get(0));

		// A finished run lets the next one start, and it needs no listener.
		download.setOnDownLoadStatusListener(null);
		WADLInfo b = entry("b.txt");
		download.StartDownload(new ArrayList<>(Arrays.asList(a, b)), false);
		// a is skipped again, so b's request is the first one made and a floor of 0 is enough.
		awaitRequest(b, 0);
	}

	@Test
	public void retriesAFailedEntryThenTheFailList() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A key of another owner in the default preferences; the last assert checks that the retry
		// run leaves it alone.
		prefs.edit().putString("other", "kept").commit();
		WADLInfo a = entry("a.txt");
		start(true, a);
		long id = 0;
		// Four failures and a download removed from outside use up the retries; the sixth request
		// comes from the fail list.
		for (int i = 0; i < 5; i++) {
			DownloadManager.Request request = awaitRequest(a, id);
			// Moving the floor to each new id makes the next wait accept only the retry that
			// follows.
			id = a.download_id;
			if (i < 4) {
				shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
			} else {
				dm.remove(id);
			}
		}
		// The first failure reports the text of R.string.wa_download_error with the reason value
		// in parentheses.
		assertEquals(a.url + " " + context.getString(R.string.wa_download_error) + "(268435456)",
				recorder.events().get(0));
		for (int i = 0; i < 100 && recorder.events().size() < 6; i++) {
			Thread.sleep(50);
		}
		assertEquals(5, a.downRetry);
		assertEquals("complete " + sdcard + "/dl/a.txt " + a.url, recorder.events().get(5));

		// The fail list holds a copy of the entry.
		for (int i = 0; i < 200 && shadowDm.getRequestCount() == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(1, shadowDm.getRequestCount());
		// The fail list works on a copy, so a.download_id keeps the old id and the new request's
		// id must come from a query.
		Cursor c = dm.query(new DownloadManager.Query());
		assertTrue(c.moveToFirst());
		finish(shadowDm.getRequest(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID))), "AAAA");
		assertTrue(recorder.exit.await(10, TimeUnit.SECONDS));
		assertEquals("AAAA", read(sdcard + "/dl/a.txt"));
		assertEquals("kept", prefs.getString("other", null));
	}

	/**
	 * StopDownload removes the batch's request and also the earlier one with the same title, and
	 * sends no exit event.
	 */
	@Test
	public void stopRemovesTheDownloadsAndTheirHistory() throws Exception {
		DownloadManager.Request older = new DownloadManager.Request(Uri.parse("http://127.0.0.1/a.txt"));
		older.setTitle("a.txt");
		dm.enqueue(older);
		WADLInfo a = entry("a.txt");
		start(false, a);
		awaitRequest(a, 0);

		download.StopDownload();
		assertEquals(0, shadowDm.getRequestCount());
		assertFalse(recorder.exit.await(2, TimeUnit.SECONDS));
	}

	/**
	 * Given the target path, PrepareResource leaves the file as it is; given the .watemp path, it
	 * moves the temp onto the target name.
	 */
	@Test
	public void prepareResourceReplacesTheFile() throws Exception {
		File dir = context.getFilesDir();
		File target = new File(dir, "x.bin");
		Files.write(target.toPath(), "old".getBytes());
		Files.write(new File(dir, "x.bin.watemp").toPath(), "new".getBytes());

		download.PrepareResource(target.getPath());
		assertEquals("old", read(target.getPath()));

		download.PrepareResource(target.getPath() + ".watemp");
		assertEquals("new", read(target.getPath()));
		assertFalse(new File(dir, "x.bin.watemp").exists());
	}
}
