/*
 * Tests browsing: opening folders by tap or through the context menu, the parent row, switching
 * storages with the tab indicator, opening files in another app, the properties dialog, search,
 * and the result of picking a file. viewerFor registers an app in Robolectric's package manager
 * for one exact view intent. A file of that type then has an app to open it, and any other file
 * has none.
 */
package rainbow.file.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends AppTestBase {

	private void viewerFor(File f, String mime) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "viewer.app";
		info.activityInfo.name = "viewer.app.View";
		// The registered intent must equal the one the activity sends on a tap: ACTION_VIEW, the
		// file's Uri and the MIME type; anything else leaves the file with no app.
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), mime);
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void tapFolderParentRowAndStorageTabs() throws Exception {
		// The card holds one file, while storage holds docs and the extSdCard link; so tab 1 lists
		// the card and tab 0 the device storage.
		makeCard();
		file(card, "oncard.txt", 10);
		file(new File(storage, "docs"), "a.txt", 10);
		start();
		TabPageIndicator tabs = (TabPageIndicator) activity.findViewById(R.id.indicator);

		tap("docs");
		assertEquals(Arrays.asList("..", "a.txt"), names());
		assertEquals("docs", activity.getSupportActionBar().getSubtitle());
		tabs.setCurrentItem(1);
		assertEquals(Arrays.asList("oncard.txt"), names());
		// Each tab keeps its own current folder, so returning to tab 0 shows docs again rather
		// than the root.
		tabs.setCurrentItem(0);
		assertEquals(Arrays.asList("..", "a.txt"), names());
		tap("..");
		// The root has no parent row.
		assertEquals(Arrays.asList("docs", "extSdCard"), names());
	}

	@Test
	public void tapFileOpensViewerOrSaysNoApp() throws Exception {
		File pdf = file(storage, "a.pdf", 10);
		// b.qqq has no registered viewer, so tapping it shows the no-app toast instead of starting
		// an activity.
		file(storage, "b.qqq", 10);
		start();
		viewerFor(pdf, "application/pdf");

		tap("a.pdf");
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.fromFile(pdf), opened.getData());
		assertEquals("application/pdf", opened.getType());
		tap("b.qqq");
		assertEquals(activity.getString(R.string.no_app_to_open), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuOpenOnFolderAndOpenWithOnFile() throws Exception {
		file(new File(storage, "docs"), "a.txt", 10);
		File png = file(storage, "p.png", 10);
		start();
		viewerFor(png, "image/png");

		longPress("p.png", R.string.open_with);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Open with goes through a chooser whose EXTRA_INTENT is aimed at the single matching
		// package.
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("viewer.app", target.getPackage());
		longPress("docs", R.string.open);
		assertEquals(Arrays.asList("..", "a.txt"), names());
	}

	@Test
	public void folderOpenedFromMenuBecomesCurrent() throws Exception {
		File docs = new File(storage, "docs");
		file(docs, "a.txt", 10);
		start();

		longPress("docs", R.string.open);
		// A folder opened from the menu becomes currentDir, so the delete that follows refreshes
		// that folder and leaves only the parent row.
		assertEquals(docs, FileManagerMainActivity.currentDir);
		longPress("a.txt", R.string.delete);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(".."), names());
	}

	/**
	 * Opens the row's properties dialog and reads four texts in view order: name, size, MIME or
	 * item count, and path. It then closes the dialog with OK.
	 */
	private String[] properties(String name) {
		longPress(name, R.string.properties);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		int[] ids = {R.id.textViewPropName, R.id.textViewPropSize, R.id.textViewPropMime, R.id.textViewPropPath};
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			texts[i] = ((TextView) dialog.findViewById(ids[i])).getText().toString();
		}
		press(AlertDialog.BUTTON_POSITIVE);
		return texts;
	}

	@Test
	public void propertiesOfFolderFileAndPicture() throws Exception {
		File docs = new File(storage, "docs");
		file(docs, "a.txt", 300);
		file(docs, "b.txt", 200);
		File png = file(storage, "p.png", 10);
		start();

		// A folder's size is the sum of its files, 300 + 200 = 500 bytes, and for a folder the
		// MIME view shows the item count.
		assertEquals(Arrays.asList("docs", "Size: 500 Byte", "Contains: 2 items", "Path: " + docs),
				Arrays.asList(properties("docs")));
		assertEquals("MIME type: image/png", properties("p.png")[2]);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		android.widget.ImageView image = (android.widget.ImageView) dialog.findViewById(R.id.imageViewProp);
		// Waits for the preview for at most 100 × 20 ms = 2 s, settling after each pause.
		for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
			Thread.sleep(20);
			settle();
		}
		assertNotNull(image.getDrawable());
	}

	@Test
	public void propertiesOfFileWithNoDotInPath() throws Exception {
		file(storage, "README", 10);
		start();

		// With no dot anywhere in the path there is no extension, so the MIME line reads n/a.
		assertEquals("MIME type: n/a", properties("README")[2]);
	}

	@Test
	public void searchListsMatchesWithPathsAndOpensFolders() throws Exception {
		File docs = new File(storage, "Reports");
		file(docs, "inner.txt", 10);
		file(new File(storage, "x"), "old_report.txt", 10);
		start();

		// Search ignores case: REPORT matches the folder Reports and old_report.txt found one
		// level down.
		activity.onQueryTextSubmit("REPORT");
		settle();
		assertEquals(Arrays.asList("Reports", "old_report.txt"), names());
		// The context menu also works on search result rows.
		longPress("old_report.txt", R.string.rename);
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		ShadowAlertDialog.getLatestDialog().dismiss();
		tap("Reports");
		assertEquals(Arrays.asList("..", "inner.txt"), names());
		activity.onQueryTextSubmit("zzz");
		settle();
		assertEquals(activity.getString(R.string.nothing_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void getfileKeepsTheReturnedName() {
		start();

		activity.getfile(null);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(FileManagerMainActivity.class.getName(), request.getComponent().getClassName());
		// getfile starts this same activity for a result, and the GetFileName extra it returns is
		// stored in curFileName.
		shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().putExtra("GetFileName", "/sd/a.txt"));
		assertEquals("/sd/a.txt", activity.curFileName);
	}
}
