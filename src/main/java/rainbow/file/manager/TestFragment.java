/*
 * Builds SherlockFragment instances that carry a content string in their argument bundle and
 * survive activity recreation.
 */
package rainbow.file.manager;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

public class TestFragment extends SherlockFragment{
    private String mContent = "???";

    private static final String KEY_TAB_NUM = "key.tab.num";

    /**
     * Not static, so it must be called on an existing fragment, and it returns a separate new one.
     */
    public TestFragment newInstance(String content) {
        TestFragment fragment = new TestFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TAB_NUM, content);
        fragment.setArguments(bundle);
        fragment.setRetainInstance(true);
        return fragment;
    }
}
