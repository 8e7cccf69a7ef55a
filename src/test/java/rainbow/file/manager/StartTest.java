/*
 * Checks the first screen: list order, a folder's data line, and percents of the 1000 bytes on
 * storage (300 gives 30.0, 600 gives 60.0). It also checks the picture icon for a png, the
 * subtitle, the two-line storage tab and that the ad view is shown.
 */
package rainbow.file.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void startShowsTabSizesPercentsAndThumbnails() throws Exception {
		file(new File(storage, "docs"), "a.txt", 300);
		file(storage, "b.bin", 600);
		file(storage, "c.png", 100);
		start();

		assertEquals(Arrays.asList("docs", "b.bin", "c.png"), names());
		assertEquals("1 item/300 Byte", row("docs").getData());
		assertEquals(30.0, row("docs").getPersent(), 0);
		assertEquals(60.0, row("b.bin").getPersent(), 0);
		assertEquals("picture", row("c.png").getImage());
		assertEquals("sdcard", activity.getSupportActionBar().getSubtitle());
		TextView tab = (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(0);
		assertTrue(tab.getText().toString().startsWith("sdcard\n"));
		assertEquals(2, tab.getMaxLines());
		assertTrue(activity.findViewById(R.id.adView).isShown());
	}
}
