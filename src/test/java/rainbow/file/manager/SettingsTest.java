/*
 * Tests sort choices, the settings screen, reopening the last folder, the back key and exit,
 * restarting between steps to show which choices persist. restart clears the statics a next start
 * would otherwise reuse, so what a restarted activity shows comes from saved preferences and the
 * disk.
 */
package rainbow.file.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	private void makeFiles() throws Exception {
		// Sizes make size order differ from name order: folders a 100 and b 300, files c.txt 50
		// and d.txt 200.
		file(new File(storage, "a"), "x", 100);
		file(new File(storage, "b"), "x", 300);
		file(storage, "c.txt", 50);
		file(storage, "d.txt", 200);
	}

	/** Ends the activity and starts the app anew, as a new process would. */
	private void restart() {
		// Only these statics are cleared; the others, such as the storage roots, carry over into
		// the next start.
		controller.pause().stop().destroy();
		FileManagerMainActivity.currentDir = null;
		FileManagerMainActivity.currentDir_virtualSdCard = null;
		FileManagerMainActivity.sortBySize = false;
		FileManagerMainActivity.sortInStraightOrder = true;
		start();
	}

	@Test
	public void sortSubmenuOrdersAndIsKeptAtNextStart() throws Exception {
		makeFiles();
		start();
		assertEquals(Arrays.asList("a", "b", "c.txt", "d.txt"), names());

		shadowOf(activity).clickMenuItem(1);
		// After item 1, folders and files each run largest first: b 300 before a 100, and d.txt
		// 200 before c.txt 50.
		assertEquals(Arrays.asList("b", "a", "d.txt", "c.txt"), names());
		shadowOf(activity).clickMenuItem(2);
		assertEquals(Arrays.asList("a", "b", "c.txt", "d.txt"), names());
		shadowOf(activity).clickMenuItem(4);
		assertEquals(Arrays.asList("b", "a", "d.txt", "c.txt"), names());
		// The last choice survives a restart that cleared the static flags, so it is read back
		// from preferences.
		restart();
		assertEquals(Arrays.asList("b", "a", "d.txt", "c.txt"), names());
	}

	@Test
	public void actionBarSortItemsFlipAndAreSaved() throws Exception {
		makeFiles();
		start();

		shadowOf(activity).clickMenuItem(R.id.change_sorting_type);
		assertEquals(Arrays.asList("b", "a", "d.txt", "c.txt"), names());
		shadowOf(activity).clickMenuItem(R.id.change_sorting_direction);
		// Flipping the direction gives smallest first, which for these sizes matches name order.
		assertEquals(Arrays.asList("a", "b", "c.txt", "d.txt"), names());
		restart();
		assertEquals(Arrays.asList("a", "b", "c.txt", "d.txt"), names());
		assertTrue(FileManagerMainActivity.sortBySize);
	}

	@Test
	public void settingsScreenChangesAreInForceOnReturn() throws Exception {
		makeFiles();
		start();

		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		controller.pause().stop();
		UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class, intent).setup().get();
		// The settings activity is built from the intent the menu started, and it lists five
		// preferences.
		assertEquals(5, settings.getPreferenceScreen().getPreferenceCount());
		((CheckBoxPreference) settings.findPreference("separateFoldersFiles")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("showPercent")).setChecked(false);
		settings.finish();
		// On return the activity applies the settings; folders and files now mix in size order: b
		// 300, d.txt 200, a 100, c.txt 50.
		controller.restart().resume();
		settle();

		assertEquals(Arrays.asList("a", "b", "c.txt", "d.txt"), names());
		shadowOf(activity).clickMenuItem(R.id.change_sorting_type);
		assertEquals(Arrays.asList("b", "d.txt", "a", "c.txt"), names());
		// With percents off, the size bar is hidden.
		assertEquals(View.GONE, laidOutList().getChildAt(0).findViewById(R.id.progressBarSize).getVisibility());
		controller.pause().resume();
		assertEquals(Arrays.asList("b", "d.txt", "a", "c.txt"), names());
	}

	@Test
	public void lastFolderIsOpenedAtNextStart() throws Exception {
		makeFiles();
		start();

		tap("b");
		restart();
		assertEquals(Arrays.asList("..", "x"), names());
		tap("..");
		tap("a");
		// Deleting the saved folder makes the next start fall back to the storage root.
		FileUtils.deleteDirectory(new File(storage, "a"));
		restart();
		assertEquals(Arrays.asList("b", "c.txt", "d.txt"), names());
		tap("b");
		// With showLastDir off, the start ignores the saved folder b.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("showLastDir", false).commit();
		restart();
		assertEquals(Arrays.asList("b", "c.txt", "d.txt"), names());
	}

	@Test
	public void backCancelsPendingCopyThenExits() throws Exception {
		makeFiles();
		start();
		longPress("c.txt", R.string.copy);
		tap("a");

		activity.onBackPressed();
		// The first back cancels the pending copy but stays in a, then warns that a second back
		// exits.
		assertEquals(Arrays.asList("..", "x"), names());
		assertEquals(activity.getString(R.string.exit_press_back_twice_message), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitItemEndsTheApp() {
		start();

		shadowOf(activity).clickMenuItem(R.id.exit);
		assertTrue(activity.isFinishing());
	}
}
