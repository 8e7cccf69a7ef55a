/*
 * Tests rename, move, delete, copy, compress, multi-select and new folder through the same menus
 * and dialogs a user touches, then checks the disk and the list. assertSizesMatchDisk recounts
 * each row's bytes and percent from the disk, so the sizes the app updates after an operation must
 * equal a fresh count. type and typeName drive the name dialogs and return the dialog's error
 * text.
 */
package rainbow.file.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FileOperationsTest extends AppTestBase {

	/** Bytes under f, links followed as the app's scan follows them. */
	private static long size(File f) {
		long size = f.length();
		File[] children = f.listFiles();
		if (children != null) {
			size = 0;
			for (File child : children) {
				size += size(child);
			}
		}
		return size;
	}

	/** Each row's size and percent are those of the disk now. */
	private void assertSizesMatchDisk() {
		for (Item item : rows()) {
			// The parent row and rows with an empty name are not entries on disk, so they are
			// skipped.
			if (!item.getName().equals("..") && !item.getName().equals("")) {
				// The percent is taken of the storage holding the item: storage when the path
				// starts with it, otherwise the card. For example, 300 of 1000 bytes gives 30.0.
				double total = size(item.getPath().startsWith(storage.getPath()) ? storage : card);
				double size = size(new File(item.getPath()));
				assertEquals(item.getName(), size, item.getSizeInByte(), 0);
				// Both sides are rounded to 2 places with the activity's own RoundResult, so
				// rounding cannot make them differ.
				assertEquals(item.getName(), FileManagerMainActivity.RoundResult(size / total * 100, 2), item.getPersent(), 0);
			}
		}
	}

	/** Types the name into the dialog shown last and returns what it warns. */
	private String type(String name) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.EditName)).setText(name);
		return ((TextView) dialog.findViewById(R.id.TextView_error)).getText().toString();
	}

	/** Types the name, presses OK and returns what the dialog says then. */
	private String typeName(String name) {
		// The dialog is held before pressing, because press can show another dialog and change
		// which one is latest.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		type(name);
		press(AlertDialog.BUTTON_POSITIVE);
		return ((TextView) dialog.findViewById(R.id.TextView_error)).getText().toString();
	}

	private String typed() {
		return ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditName)).getText().toString();
	}

	@Test
	public void renameFileAndFolder() throws Exception {
		file(new File(storage, "docs"), "a.txt", 300);
		file(storage, "b.txt", 100);
		start();

		longPress("b.txt", R.string.rename);
		assertEquals("b.txt", typed());
		// An empty name gives the enter_name error and keeps the dialog open.
		assertEquals(activity.getString(R.string.enter_name), typeName(""));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(activity.getString(R.string.unsuported_chars), type("a\\b"));
		typeName("c.txt");
		longPress("docs", R.string.rename);
		typeName("papers");
		// Folders are listed before files, so papers comes before c.txt.
		assertEquals(Arrays.asList("papers", "c.txt"), names());
		assertSizesMatchDisk();
	}

	@Test
	public void renameFolderWithDotInPath() throws Exception {
		// The folder name contains a dot, and its size must still match the disk after the rename.
		file(new File(storage, "v1.0"), "a.txt", 300);
		start();

		longPress("v1.0", R.string.rename);
		typeName("v2.0");
		assertEquals(Arrays.asList("v2.0"), names());
		assertSizesMatchDisk();
	}

	@Test
	public void renameFolderKeepsSiblingWithLongerName() throws Exception {
		// Music is a prefix of Music2; after Music is renamed or moved, the Music2 row and its 500
		// bytes must stay unchanged.
		file(new File(storage, "Music"), "a.mp3", 300);
		file(new File(storage, "Music2"), "b.mp3", 500);
		start();

		longPress("Music", R.string.rename);
		typeName("Songs");
		assertEquals(Arrays.asList("Music2", "Songs"), names());
		assertSizesMatchDisk();
	}

	@Test
	public void moveFolderKeepsSiblingWithLongerName() throws Exception {
		file(new File(storage, "Music"), "a.mp3", 300);
		file(new File(storage, "Music2"), "b.mp3", 500);
		new File(storage, "Target").mkdir();
		start();

		// Replace starts a move: open Target, then the replace_here row drops Music there, and the
		// parent shows the result.
		longPress("Music", R.string.replace);
		tap("Target");
		tap(activity.getString(R.string.replace_here));
		tap("..");
		assertEquals(Arrays.asList("Music2", "Target"), names());
		assertSizesMatchDisk();
	}

	@Test
	public void deleteFromMenuAndCheckedRows() throws Exception {
		file(new File(storage, "docs/sub"), "a.txt", 300);
		file(storage, "b.txt", 100);
		file(storage, "c.txt", 100);
		file(storage, "d.txt", 500);
		start();

		longPress("b.txt", R.string.delete);
		// The negative button cancels the delete, so b.txt stays on disk.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(new File(storage, "b.txt").exists());
		longPress("docs", R.string.delete);
		press(AlertDialog.BUTTON_POSITIVE);
		// The toast is the deleted text and the folder name joined by a newline.
		assertEquals(activity.getString(R.string.deleted) + "\ndocs", ShadowToast.getTextOfLatestToast());
		// After this menu item the rows show checkboxes, and the delete, copy and replace buttons
		// act on the checked rows.
		shadowOf(activity).clickMenuItem(20);
		check("b.txt");
		check("c.txt");
		activity.findViewById(R.id.delete).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("d.txt"), names());
		// d.txt is the only entry left, 500 of 500 bytes, so it shows 100 percent.
		assertEquals(100.0, row("d.txt").getPersent(), 0);
	}

	@Test
	public void copyFromMenuAndCheckedRows() throws Exception {
		file(new File(storage, "docs/sub"), "a.txt", 300);
		file(storage, "b.txt", 100);
		file(storage, "c.txt", 100);
		new File(storage, "to").mkdir();
		start();

		longPress("docs", R.string.copy);
		tap("to");
		// With a copy pending, the empty target shows the parent row followed by the copy here and
		// copy cancel rows.
		assertEquals(Arrays.asList("..", activity.getString(R.string.copy_here), activity.getString(R.string.copy_cancel)), names());
		tap(activity.getString(R.string.copy_here));
		assertEquals(Arrays.asList("..", "docs"), names());
		tap("..");
		shadowOf(activity).clickMenuItem(20);
		check("b.txt");
		check("c.txt");
		activity.findViewById(R.id.copy).performClick();
		tap("to");
		tap(activity.getString(R.string.copy_cancel));
		// Cancel adds nothing, so to still holds only the docs copied earlier.
		assertEquals(Arrays.asList("..", "docs"), names());
		tap("..");
		check("b.txt");
		check("c.txt");
		activity.findViewById(R.id.copy).performClick();
		tap("to");
		tap(activity.getString(R.string.copy_here));
		assertEquals(Arrays.asList("..", "docs", "b.txt", "c.txt"), names());
		// The copy is recursive, so a.txt arrives under to/docs/sub with all of its 300 bytes.
		assertEquals(300, new File(storage, "to/docs/sub/a.txt").length());
		assertSizesMatchDisk();
		tap("..");
		// Checked again at the root, where the percents change too.
		assertSizesMatchDisk();
	}

	@Test
	public void copyOntoExistingFileLeavesExactCopy() throws Exception {
		file(storage, "b.bin", 700);
		new File(storage, "to").mkdir();
		start();

		// The second pass meets an existing to/b.bin and must still leave exactly 700 bytes.
		for (int i = 0; i < 2; i++) {
			longPress("b.bin", R.string.copy);
			tap("to");
			tap(activity.getString(R.string.copy_here));
			tap("..");
		}
		assertEquals(700, new File(storage, "to/b.bin").length());
		assertSizesMatchDisk();
	}

	@Test
	public void moveOnOneStorageAndAcrossStorages() throws Exception {
		makeCard();
		file(card, "oncard.txt", 200);
		file(new File(storage, "docs"), "a.txt", 300);
		file(storage, "b.txt", 100);
		new File(storage, "to").mkdir();
		start();

		shadowOf(activity).clickMenuItem(20);
		check("docs");
		check("b.txt");
		activity.findViewById(R.id.replace).performClick();
		tap("to");
		tap(activity.getString(R.string.replace_here));
		assertEquals(Arrays.asList("..", "docs", "b.txt"), names());
		tap("..");
		assertEquals(Arrays.asList("extSdCard", "to"), names());
		assertEquals(300, new File(storage, "to/docs/a.txt").length());
		assertSizesMatchDisk();
		longPress("to", R.string.replace);
		((com.viewpagerindicator.TabPageIndicator) activity.findViewById(R.id.indicator)).setCurrentItem(1);
		tap(activity.getString(R.string.replace_here));
		assertEquals(Arrays.asList("to", "oncard.txt"), names());
		assertFalse(new File(storage, "to").exists());
		assertEquals(300, new File(card, "to/docs/a.txt").length());
		assertSizesMatchDisk();
	}

	@Test
	public void moveAcrossStoragesKeepsWhatItCouldNotCopy() throws Exception {
		makeCard();
		// The card already holds a docs folder with other contents and a folder named b.txt.
		// Moving both items across must leave each original on storage with its full size, and
		// card's b.txt must stay a folder.
		file(new File(card, "docs"), "other.txt", 200);
		new File(card, "b.txt").mkdir();
		file(new File(storage, "docs"), "a.txt", 300);
		file(storage, "b.txt", 100);
		start();
		com.viewpagerindicator.TabPageIndicator tabs = (com.viewpagerindicator.TabPageIndicator) activity.findViewById(R.id.indicator);

		for (String name : new String[] {"docs", "b.txt"}) {
			tabs.setCurrentItem(0);
			longPress(name, R.string.replace);
			tabs.setCurrentItem(1);
			tap(activity.getString(R.string.replace_here));
		}
		assertEquals(300, new File(storage, "docs/a.txt").length());
		assertEquals(100, new File(storage, "b.txt").length());
		assertTrue(new File(card, "b.txt").isDirectory());
		assertSizesMatchDisk();
	}

	private List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		// getNextEntry returns null after the last entry, which ends the loop.
		for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
			names.add(e.getName());
		}
		in.close();
		return names;
	}

	@Test
	public void compressWritesRelativeEntries() throws Exception {
		file(new File(storage, "docs"), "a.txt", 300);
		file(new File(storage, "docs/sub"), "c.txt", 100);
		file(storage, "b.bin", 50);
		start();

		longPress("docs", R.string.compress);
		assertEquals("docs", typed());
		assertEquals(activity.getString(R.string.enter_name), typeName(""));
		// The name is typed without an extension, and the archive appears as docs.zip beside the
		// source.
		typeName("docs");
		longPress("b.bin", R.string.compress);
		typeName("b");
		List<String> docs = entries(new File(storage, "docs.zip"));
		Collections.sort(docs);
		// Entries are relative to the folder's parent and start with docs/; they are sorted first
		// because the test does not rely on zip order.
		assertEquals(Arrays.asList("docs/a.txt", "docs/sub/c.txt"), docs);
		// A single file is stored under its bare name.
		assertEquals(Arrays.asList("b.bin"), entries(new File(storage, "b.zip")));
		assertSizesMatchDisk();
	}

	@Test
	public void multiSelectModeSelectAllAndNothingSelected() throws Exception {
		file(new File(storage, "docs"), "a.txt", 300);
		file(new File(storage, "docs"), "b.txt", 300);
		start();
		tap("docs");

		shadowOf(activity).clickMenuItem(20);
		CheckBox all = (CheckBox) activity.findViewById(R.id.checkBoxAll);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.copy).getVisibility());
		// Child 1 is a.txt, since child 0 is the parent row.
		assertEquals(View.VISIBLE, laidOutList().getChildAt(1).findViewById(R.id.checkBox1).getVisibility());
		activity.findViewById(R.id.copy).performClick();
		// With nothing checked, copy only shows a toast.
		assertEquals(activity.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());
		all.performClick();
		// Select all skips the parent row.
		assertEquals(Arrays.asList(false, true, true), Arrays.asList(row("..").isSelected(), row("a.txt").isSelected(), row("b.txt").isSelected()));
		check("a.txt");
		check("b.txt");
		// Unchecking any row clears the select-all box.
		assertFalse(all.isChecked());
		shadowOf(activity).clickMenuItem(20);
		// Clicking the same item again leaves multi-select mode and hides the buttons.
		assertEquals(View.GONE, activity.findViewById(R.id.copy).getVisibility());
	}

	@Test
	public void multiSelectModeOnEmptyList() throws Exception {
		start();

		shadowOf(activity).clickMenuItem(20);
		// The select-all box shows even when there are no rows.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.checkBoxAll).getVisibility());
	}

	@Test
	public void newFolderAndItsErrors() throws Exception {
		new File(storage, "old").mkdir();
		start();
		shadowOf(activity).clickMenuItem(20);

		activity.findViewById(R.id.new_folder).performClick();
		settle();
		// These error texts are literal English strings, not resource lookups.
		assertEquals("Enter name!", typeName(""));
		assertEquals("Folder with this name already exists", typeName("old"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		typeName("new");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The new folder joins old in name order.
		assertEquals(Arrays.asList("new", "old"), names());
	}
}
