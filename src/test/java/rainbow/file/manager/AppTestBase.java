/*
 * Gives each test a fresh copy of the activity's static state, a temporary folder as external
 * storage, and a paused AsyncTask executor, so background work runs only when a test calls settle.
 * Tests create files with file, call start once, and then act through tap, longPress, check and
 * press. All of these except check settle afterwards, so the list reflects finished work. Rows are
 * found by their visible name through names and position, and a missing row fails with the current
 * name list.
 */
package rainbow.file.manager;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts FileManagerMainActivity on a temporary folder standing for the device's storage and
 * drives it as a user does: taps, long-press menu, dialogs, action bar items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public abstract class AppTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Kept in canonical form so that path strings compared with it in the tests contain no links
	 * or relative parts.
	 */
	File storage;
	PausedExecutorService executor;
	ActivityController<FileManagerMainActivity> controller;
	FileManagerMainActivity activity;
	/**
	 * Null unless makeCard ran; JUnit builds a new instance per test, so deleteCard relies on that
	 * default.
	 */
	File card;

	@Before
	public void resetAndMakeStorage() throws IOException {
		// The activity keeps its state in static fields that outlive an activity instance, so each
		// test clears them before it starts. The flags set here are the starting defaults the
		// tests expect: name sort, straight order, folders before files, percents shown, last
		// folder reopened.
		FileManagerMainActivity.realSdCard = null;
		FileManagerMainActivity.virtualSdCard = null;
		FileManagerMainActivity.USBDrive = null;
		FileManagerMainActivity.currentDir = null;
		FileManagerMainActivity.currentDir_realSdCard = null;
		FileManagerMainActivity.currentDir_virtualSdCard = null;
		FileManagerMainActivity.currentDir_USBDrive = null;
		FileManagerMainActivity.treeMapAll.clear();
		FileManagerMainActivity.startCopy = false;
		FileManagerMainActivity.startReplace = false;
		FileManagerMainActivity.multipleMode = false;
		FileManagerMainActivity.selectAllCheckbox = false;
		FileManagerMainActivity.sortBySize = false;
		FileManagerMainActivity.sortInStraightOrder = true;
		FileManagerMainActivity.separateFoldersFiles = true;
		FileManagerMainActivity.showPercent = true;
		FileManagerMainActivity.showLastDir = true;
		storage = tmp.newFolder("sdcard").getCanonicalFile();
		// Environment.getExternalStorageDirectory now returns the temp folder for this test.
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		executor = new PausedExecutorService();
		// AsyncTasks submitted from here on wait in the paused executor instead of running, so a
		// test decides when scans finish.
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/** A second storage: a link named like a card, to a folder on another file system. */
	void makeCard() throws IOException {
		// Needs a /dev/shm directory, as on Linux, to put the card on a separate file system.
		card = Files.createTempDirectory(Paths.get("/dev/shm"), "card").toFile();
		Files.createSymbolicLink(new File(storage, "extSdCard").toPath(), card.toPath());
	}

	@After
	public void deleteCard() throws IOException {
		if (card != null) {
			// The card folder lies outside the TemporaryFolder, so it has to be removed here.
			FileUtils.deleteDirectory(card);
		}
	}

	void start() {
		// setup takes the activity through create, start and resume; settle then finishes the
		// scans those steps queued.
		controller = Robolectric.buildActivity(FileManagerMainActivity.class).setup();
		activity = controller.get();
		settle();
	}

	/** Runs the pending background tasks and what they post back. */
	void settle() {
		// A result posted back to the main looper can queue another task, so the loop repeats
		// until a pass leaves the executor empty.
		do {
			executor.runAll();
			shadowOf(getMainLooper()).idle();
		} while (executor.hasQueuedTasks());
	}

	/**
	 * Creates dir if needed and fills the file with zero bytes, so its length is exactly bytes:
	 * file(storage, "b.bin", 600) gives 600.
	 */
	static File file(File dir, String name, int bytes) throws IOException {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[bytes]);
		out.close();
		return f;
	}

	ListView list() {
		return (ListView) activity.findViewById(R.id.list);
	}

	List<Item> rows() {
		List<Item> rows = new ArrayList<Item>();
		ListAdapter adapter = list().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add((Item) adapter.getItem(i));
		}
		return rows;
	}

	List<String> names() {
		List<String> names = new ArrayList<String>();
		for (Item item : rows()) {
			// A row whose name is empty is known by its data text instead.
			names.add(item.getName().isEmpty() ? item.getData() : item.getName());
		}
		return names;
	}

	Item row(String name) {
		return rows().get(position(name));
	}

	int position(String name) {
		int i = names().indexOf(name);
		if (i < 0) {
			throw new AssertionError(name + " not in " + names());
		}
		return i;
	}

	void tap(String name) {
		int i = position(name);
		// The view is null and the row id equals the position.
		list().performItemClick(null, i, i);
		settle();
	}

	/** Lays the list out, as the next frame would. */
	ListView laidOutList() {
		ListView list = list();
		// Uses the 400 by 3000 size from the class's qualifiers, so every row the tests use is
		// tall enough to get a child view.
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 3000);
		return list;
	}

	/** The view that shows the row now. */
	View rowView(String name) {
		ListView list = laidOutList();
		// A ListView only holds views for visible rows, so the child index is the adapter position
		// minus the first visible position.
		return list.getChildAt(position(name) - list.getFirstVisiblePosition());
	}

	/** Taps the checkbox of the row, as in multi-select mode. */
	void check(String name) {
		rowView(name).findViewById(R.id.checkBox1).performClick();
	}

	/** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the dialog shown last. */
	void press(int button) {
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		settle();
	}

	/** Long-presses the row and picks the context menu item with that title. */
	void longPress(String name, int title) {
		list().showContextMenuForChild(rowView(name));
		// The context menu appears as a dialog; idling the main looper lets it show before it is
		// read.
		shadowOf(getMainLooper()).idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		AdapterView<?> items = (AdapterView<?>) ((android.app.AlertDialog) menu).getListView();
		String wanted = activity.getString(title);
		for (int j = 0; j < items.getAdapter().getCount(); j++) {
			// Items are matched by their title text, because wanted is the resolved string of the
			// title id.
			if (items.getAdapter().getItem(j).toString().equals(wanted)) {
				shadowOf((android.app.AlertDialog) menu).clickOnItem(j);
				settle();
				return;
			}
		}
		throw new AssertionError("no menu item " + wanted);
	}
}
