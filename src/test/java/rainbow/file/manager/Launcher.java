/*
 * Runs the activity once on a real folder given by the storage system property, or the working
 * directory if it is unset. It drains the queued scans a single time, then prints each tab's text,
 * the action bar title and subtitle, and every adapter row.
 */
package rainbow.file.manager;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: runs FileManagerMainActivity with the folder given as -Dstorage standing for the
 * device's storage, lets the size scan finish and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		File storage = new File(System.getProperty("storage", ".")).getCanonicalFile();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		FileManagerMainActivity activity = Robolectric.buildActivity(FileManagerMainActivity.class).setup().get();
		// Unlike settle in the test base, this runs the queue and idles once, so tasks queued by
		// posted results stay unrun.
		executor.runAll();
		shadowOf(getMainLooper()).idle();

		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(0);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// Newlines in a tab's text are replaced so each tab prints on one line.
			System.out.println("tab: " + ((TextView) tabs.getChildAt(i)).getText().toString().replace("\n", "  "));
		}
		System.out.println("title: " + activity.getSupportActionBar().getTitle());
		System.out.println("subtitle: " + activity.getSupportActionBar().getSubtitle());
		for (Item item : FileManagerMainActivity.adapter.items) {
			System.out.println("row: " + item.getName() + " | " + item.getData() + " | " + item.getPersent() + " % | " + item.getImage());
		}
	}
}
