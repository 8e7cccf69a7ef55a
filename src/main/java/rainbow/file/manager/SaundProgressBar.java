package rainbow.file.manager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The bar in each directory row that shows the entry's percent of its storage.
 */
public class SaundProgressBar extends ProgressBar {

	public SaundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
