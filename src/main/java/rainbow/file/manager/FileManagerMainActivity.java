/*
 * Runs a file browser that shows each detected storage (virtual SD card, real SD card, USB drive)
 * as a tab and lists the current folder, with each entry's size and its share of that storage.
 * Background Analyzer tasks walk each storage once and fill the shared static treeMapAll with the
 * recursive size of every folder. Listing, copy, move, zip, delete and rename then read that cache
 * and patch it in place, walking from the changed folder up to its storage root, instead of
 * rescanning. A copy or move takes two steps: the context menu or the multi-select buttons store
 * the sources and set startCopy or startReplace, fill then adds "here" and "cancel" rows, and
 * tapping one of those runs a Copy or Move task into currentDir. Sort flags and the last folder
 * opened on each storage are kept in the default SharedPreferences across launches.
 */
package rainbow.file.manager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.viewpagerindicator.TabPageIndicator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * The action bar's SearchView reports to this activity; only a submitted query does anything, and
 * it starts a Search task over every present storage.
 */
public class FileManagerMainActivity extends SherlockFragmentActivity implements SearchView.OnQueryTextListener {
	public static final int RESULT_SETTINGS = 1;

	/**
	 * Request code that getfile uses when it opens this same activity for a result.
	 */
	private static final int REQUEST_PATH = 1;
	/**
	 * Menu item ids: MULTIPLE_MODE toggles multi-select, and SIZE_UP through Z_A pick a sort
	 * order; onOptionsItemSelected switches on these next to resource ids from the menu layout.
	 */
	private static final int MULTIPLE_MODE = 20; 
	private static final int SORT = 0;
	private static final int SIZE_UP = 1;
	private static final int SIZE_DOWN = 2;
	private static final int A_Z = 3;
	private static final int Z_A = 4;
	
	/**
	 * Together these two flags pick one of four orders: SIZE_UP sets both true, SIZE_DOWN sets
	 * only sortBySize, A_Z sets only sortInStraightOrder, and Z_A sets neither.
	 */
	static boolean sortBySize = false;
	static boolean sortInStraightOrder = true;
	
	/**
	 * These values are the defaults; loadUserSettings passes the current values as defaults, so a
	 * key that was never saved keeps them.
	 */
	static boolean separateFoldersFiles = true;
	static boolean showPercent = true;
	/**
	 * showLastDir decides whether loadUserSettings restores currentDir and the per-storage folders
	 * from the preferences.
	 */
	static boolean showLastDir = true;

	/**
	 * Ids passed to showDialog and handled in onCreateDialog; removeDialog with the same id drops
	 * the cached dialog, so the next showDialog builds it again.
	 */
	public static final int progress_bar_type = 0;
	public static final int progress_bar_double = 1;
	public static final int renaming_dialog = 11;
	public static final int dialog_not_enough_space = 12;
	public static final int properties_dialog = 13;
	public static final int zip_naming_dialog = 14;

	/**
	 * Set by the MULTIPLE_MODE menu item; decides whether the new folder, copy, move and delete
	 * buttons and the select-all checkbox are visible.
	 */
	static boolean multipleMode = false;
	/**
	 * Records the select-all checkbox state at the moment it was last clicked.
	 */
	static boolean selectAllCheckbox = false;
	
	/**
	 * Storage roots. A null root gets no tab and is skipped by every root comparison; tabs are
	 * always built in the order virtual, real, USB.
	 */
	public static File realSdCard = null;
	public static File virtualSdCard = null;
	public static File USBDrive = null;
	
	/**
	 * currentDir is the folder on screen and the target of paste, new folder and zip. Each
	 * per-storage field remembers the folder last opened on that storage, so returning to its tab
	 * resumes there.
	 */
	public static File currentDir = null;
    public static File currentDir_realSdCard = null;
    public static File currentDir_virtualSdCard = null;
    public static File currentDir_USBDrive = null;

	/**
	 * Sources of a pending move or copy. They are only read while the matching flag is set, and
	 * fill compares the parent of element 0 with currentDir to decide whether to offer the paste
	 * rows.
	 */
	private static File[] pathToReplaceableFile_Folders = null;
	private static File[] pathToCopyableFile_FolderFiles = null;
    public static boolean startReplace = false;
    public static boolean startCopy = false;

	/**
	 * Static so that the button listeners and click handlers can reach the list on screen. Whether
	 * the search layout is showing is judged by findViewById(R.id.Path03) being non-null, and in
	 * that case adapterSearch is used.
	 */
	public static FileArrayAdapter adapter;
	public static SearchArrayAdapter adapterSearch;

	ListView list;
    AlertDialog renameDialog;
    AlertDialog propertiesDialog;
    AlertDialog notEnoughSpaceDialog;
    AlertDialog zipNamingDialog;
    TabPageIndicator indicator;

    private SubMenu subMenu;
	String curFileName;
	private File oldFile = null;
    /**
     * Bytes counted on each storage by the Analyzer. fill divides entry sizes by the total of the
     * storage that holds the folder to get each entry's percent, and copy, zip, move and delete
     * adjust these totals as they go.
     */
    public static long total_realSdCard;
    public static long total_virtualSdCard;
    public static long total_USBDrive;

    public ProgressDialog progressBar;
    int progressBarStatus = 0;
    /**
     * Armed by the first back press and cleared in onResume.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * True until the first Analyzer finishes. While it is true, onResume shows an empty list
     * instead of listing a folder whose sizes are not cached yet.
     */
    private boolean firstrun = true;
    
    /**
     * Tab titles and storage roots are added in the same order, so one tab position indexes both
     * lists.
     */
    private List<String> listOfTabTitles;
    private List<File> listOfStorages;
    /**
     * Maps a folder path to the recursive size in bytes of its readable contents; storage roots
     * themselves are not keys, and TreeMap orders the File keys by path. A folder missing from the
     * map yields null from get, and unboxing that null throws inside fill's per-entry try, so the
     * folder is left out of the list. For that reason every newly made folder is put here with 0.
     */
    static Map<File, Long> treeMapAll = new TreeMap<File, Long>();
    /**
     * Filled by Search on its worker thread and read in its onPostExecute, after that thread is
     * done.
     */
    private ArrayList<File> searchResults = new ArrayList<File>();
	/**
	 * The latest task of each kind. The cancel buttons in the progress dialogs call cancel on
	 * these fields, so a new task is stored here before it is executed.
	 */
	private Analyzer analyzer;
	private Copy copy;
	private Move move;
	private Zipper zipper;
    /**
     * Scratch list for the multi-select buttons, cleared at the start of each click; delete reads
     * it again when the confirm button is tapped.
     */
    private ArrayList<File> selected = new ArrayList<File>();
    /**
     * Paths for the next archive. It is set before showDialog(zip_naming_dialog), whose builder
     * reads it for the default name and the size total.
     */
    private String[] selectedForZippingDirsFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		// Storage detection and the saved settings are loaded before the root fields are read.
		// Loading settings first lets a restored currentDir survive, because the blocks below only
		// fill currentDir while it is still null.
		StorageDetect.storageDetect();
		loadUserSettings();
		list = (ListView) findViewById(R.id.list);
		
		listOfTabTitles = new ArrayList<String>();
		listOfStorages = new ArrayList<File>();

		if (virtualSdCard != null) {
			// Tab title is the storage name, a newline, then free/total from sizeConvertor; for
			// example 2147483648 free of 8589934592 bytes reads "2.0 GB/8.0 GB".
			listOfTabTitles.add(virtualSdCard.getName()+"\n"+sizeConvertor(virtualSdCard.getFreeSpace())+"/"+sizeConvertor(virtualSdCard.getTotalSpace()));
			listOfStorages.add(virtualSdCard);
			// Each present storage gets its own Analyzer, which sizes it in the background and
			// relists the current folder when it is done.
			analyzer = new Analyzer();
			analyzer.execute(virtualSdCard);
			// These defaults apply only when nothing was restored, so the first present storage,
			// in the order virtual, real, USB, becomes the folder shown.
			if(currentDir_virtualSdCard == null){
				currentDir_virtualSdCard = virtualSdCard;
			}
			if(currentDir == null){
				currentDir = virtualSdCard;
			}
		}
		if (realSdCard != null) {
			listOfTabTitles.add(realSdCard.getName()+"\n"+sizeConvertor(realSdCard.getFreeSpace())+"/"+sizeConvertor(realSdCard.getTotalSpace()));
			listOfStorages.add(realSdCard);
			analyzer = new Analyzer();
			analyzer.execute(realSdCard);
			if(currentDir_realSdCard == null){
				currentDir_realSdCard = realSdCard;
			}
			if(currentDir == null){
				currentDir = realSdCard;
			}
		}
		if (USBDrive != null) {
			listOfTabTitles.add(USBDrive.getName()+"\n"+sizeConvertor(USBDrive.getFreeSpace())+"/"+sizeConvertor(USBDrive.getTotalSpace()));
			listOfStorages.add(USBDrive);
			analyzer = new Analyzer();
			analyzer.execute(USBDrive);
			if(currentDir_USBDrive == null){
				currentDir_USBDrive = USBDrive;
			}
			if(currentDir == null){
				currentDir = USBDrive;
			}
		}
		
		// Loads the ad banner in the layout.
		final AdView adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
        .build();
        adView.loadAd(adRequest);
        
        FragmentStatePagerAdapter fadapter = new TabsActions(getSupportFragmentManager());
        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(fadapter);
        indicator = (TabPageIndicator)findViewById(R.id.indicator);
        // Opens on the first tab whose root path is a substring of currentDir's path. For example,
        // currentDir /storage/sdcard0/DCIM with root /storage/sdcard0 picks that tab; with no
        // match, tab 0 stays.
        int currentTabNumber = 0;
        
        for(int i = 0; i < listOfStorages.size(); i++){
        	if(currentDir != null && currentDir.toString().contains(listOfStorages.get(i).toString())){
        		currentTabNumber = i;
        		break;
        	}
        }

        indicator.setViewPager(pager,currentTabNumber);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			// Switching tab shows the folder last opened on that storage. Each root is compared
			// with equals, so for distinct roots only one branch runs.
			@Override
			public void onPageSelected(int position) {
				if(listOfStorages.get(position).equals(realSdCard)){
					currentDir = currentDir_realSdCard;
					fill(currentDir);
				}
				if(listOfStorages.get(position).equals(virtualSdCard)){
					currentDir = currentDir_virtualSdCard;
					fill(currentDir_virtualSdCard);
				}
				if(listOfStorages.get(position).equals(USBDrive)){
					currentDir = currentDir_USBDrive;
					fill(currentDir_USBDrive);
				}
			}
        });


		// The bottom buttons and the select-all checkbox are shown or hidden later by
		// onCreateOptionsMenu, according to multipleMode.
		findViewById(R.id.new_folder).setOnClickListener(new_folder_Button_OnClickListener);
		findViewById(R.id.copy).setOnClickListener(copy_Button_OnClickListener);
		findViewById(R.id.replace).setOnClickListener(replace_Button_OnClickListener);
		findViewById(R.id.delete).setOnClickListener(delete_Button_OnClickListener);
		checkBoxAll = (CheckBox) findViewById(R.id.checkBoxAll);
		checkBoxAll.setOnClickListener(select_all_OnClickListener);
		
		// Rows are first told apart by the text the paste rows carry as data, then by the image
		// tag: directory_icon and directory_up open a folder, file_icon and picture open the file,
		// and any other tag does nothing.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item o;
                if (findViewById(R.id.Path03) != null) {
                    o = FileManagerMainActivity.adapterSearch.getItem(position);
                } else {
                    o = FileManagerMainActivity.adapter.getItem(position);
                }

                // Paste-move row: the flag is cleared first so the rows vanish at the next fill,
                // then Move moves the stored sources into currentDir.
                if (o.getData().equals(getText(R.string.replace_here))){
					startReplace = false;
					move = new Move(FileManagerMainActivity.this);
					move.execute(pathToReplaceableFile_Folders);
                }
                else if(o.getData().equals(getText(R.string.copy_here))){
					// Paste-copy row: the same pattern as the move row, with Copy copying the
					// stored sources into currentDir.
					startCopy = false;
					copy = new Copy(FileManagerMainActivity.this);
					copy.execute(pathToCopyableFile_FolderFiles);
                }
                else if(o.getData().equals(getText(R.string.copy_cancel)) || o.getData().equals(getText(R.string.replace_cancel))){
					startCopy = false;
					startReplace = false;
					fill(currentDir);
				}
				else if(!o.getImage().equalsIgnoreCase("file_icon") && !o.getImage().equalsIgnoreCase("picture")){
					if(o.getImage().equalsIgnoreCase("directory_icon") || o.getImage().equalsIgnoreCase("directory_up")) {
						// The per-storage folder is stored before the tab is moved, because a tab
						// change runs onPageSelected, which lists that storage's stored folder;
						// both paths then land on the same place.
						currentDir = new File(o.getPath());
						if(realSdCard != null && o.getPath().contains(realSdCard.toString())){
							currentDir_realSdCard = currentDir;
							for(int i = 0; i < listOfStorages.size(); i++){
								if(listOfStorages.get(i).equals(realSdCard)){
									indicator.setCurrentItem(i);
								}
							}
						}
						if(virtualSdCard != null && o.getPath().contains(virtualSdCard.toString())){
							currentDir_virtualSdCard = currentDir;
							for(int i = 0; i < listOfStorages.size(); i++){
								if(listOfStorages.get(i).equals(virtualSdCard)){
									indicator.setCurrentItem(i);
								}
							}
						}
						if(USBDrive != null && o.getPath().contains(USBDrive.toString())){
							currentDir_USBDrive = currentDir;
							for(int i = 0; i < listOfStorages.size(); i++){
								if(listOfStorages.get(i).equals(USBDrive)){
									indicator.setCurrentItem(i);
								}
							}
						}
						// fill runs here in every case, not only through a tab change.
						fill(currentDir);
					}
				} else {
					openFile(new File(o.getPath()));
				}
			}
		});
	}

	/**
	 * Reads the four flags and showLastDir. A saved folder is restored only if its path exists,
	 * can be read and is a folder. "none", the default for a missing key, fails that test, so an
	 * absent key or a folder deleted since the last run leaves the field as it was.
	 */
	private void loadUserSettings() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(FileManagerMainActivity.this);
		sortBySize = sharedPrefs.getBoolean("sortBySize", FileManagerMainActivity.sortBySize);
		sortInStraightOrder = sharedPrefs.getBoolean("sortInStraightOrder", FileManagerMainActivity.sortInStraightOrder);
		separateFoldersFiles = sharedPrefs.getBoolean("separateFoldersFiles", FileManagerMainActivity.separateFoldersFiles);
		showPercent = sharedPrefs.getBoolean("showPercent", FileManagerMainActivity.showPercent);
		showLastDir = sharedPrefs.getBoolean("showLastDir", FileManagerMainActivity.showLastDir);
		if(showLastDir){
			Log.d("DE", "true");
			String stringCurrentDir = sharedPrefs.getString("currentDir", "none");
			if(stringCurrentDir != null && !stringCurrentDir.equals("") && !stringCurrentDir.equals("none") && new File(stringCurrentDir).exists() && new File(stringCurrentDir).canRead() && new File(stringCurrentDir).isDirectory()){
				FileManagerMainActivity.currentDir = new File(stringCurrentDir);
			}
			String stringCurrentDir_realSdCard = sharedPrefs.getString("currentDir_realSdCard", "none");
			if(stringCurrentDir_realSdCard != null && !stringCurrentDir_realSdCard.equals("") && !stringCurrentDir_realSdCard.equals("none") && new File(stringCurrentDir_realSdCard).exists() && new File(stringCurrentDir_realSdCard).canRead() && new File(stringCurrentDir_realSdCard).isDirectory()){
				FileManagerMainActivity.currentDir_realSdCard = new File(stringCurrentDir_realSdCard);
			}
			String stringCurrentDir_virtualSdCard = sharedPrefs.getString("currentDir_virtualSdCard", "none");
			if(stringCurrentDir_virtualSdCard != null && !stringCurrentDir_virtualSdCard.equals("") && !stringCurrentDir_virtualSdCard.equals("none") && new File(stringCurrentDir_virtualSdCard).exists() && new File(stringCurrentDir_virtualSdCard).canRead() && new File(stringCurrentDir_virtualSdCard).isDirectory()){
				FileManagerMainActivity.currentDir_virtualSdCard = new File(stringCurrentDir_virtualSdCard);
			}
			String stringCurrentDir_USBDrive = sharedPrefs.getString("currentDir_USBDrive", "none");
			if(stringCurrentDir_USBDrive != null && !stringCurrentDir_USBDrive.equals("") && !stringCurrentDir_USBDrive.equals("none") && new File(stringCurrentDir_USBDrive).exists() && new File(stringCurrentDir_USBDrive).canRead() && new File(stringCurrentDir_USBDrive).isDirectory()){
				FileManagerMainActivity.currentDir_USBDrive = new File(stringCurrentDir_USBDrive);
			}
		}else{
			Log.d("DE", "false");
		}
	}

	/**
	 * Saves the four sort and display flags, while the folders are written separately in onPause.
	 * commit writes synchronously on the calling thread.
	 */
	private void setUserSettings() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(FileManagerMainActivity.this);
		SharedPreferences.Editor prefEditor = sharedPrefs.edit();
		prefEditor.putBoolean("sortBySize", sortBySize);
		prefEditor.putBoolean("sortInStraightOrder", sortInStraightOrder);
		prefEditor.putBoolean("separateFoldersFiles", separateFoldersFiles);
		prefEditor.putBoolean("showPercent", showPercent);
		prefEditor.commit();
	}

	/**
	 * Opens a new instance of this activity with REQUEST_PATH; onActivityResult keeps the
	 * GetFileName extra of an OK result in curFileName.
	 */
	public void getfile(View view) {
		Intent intent = new Intent(FileManagerMainActivity.this, FileManagerMainActivity.class);
		startActivityForResult(intent, REQUEST_PATH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_PATH:
			if (resultCode == RESULT_OK) {
				curFileName = data.getStringExtra("GetFileName");
			}
		}
	}
	/**
	 * Legacy managed dialogs: the activity calls this only the first time an id is shown and
	 * caches the result. This is why the rename, zip and properties dialogs call removeDialog on
	 * closing: the next request then gets a fresh build with the current oldFile or selection.
	 */
	protected Dialog onCreateDialog(int id) {	
		Dialog dialog = null;
		switch (id) {
		// Indeterminate spinner shared by Analyzer and Search. Back can cancel it, but a touch
		// outside it cannot.
		case progress_bar_type:
			progressBar = new ProgressDialog(FileManagerMainActivity.this);
			progressBar.setMessage(getString(R.string.scanning_storage));
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
			progressBar.setCancelable(true);
			progressBar.setCanceledOnTouchOutside(false);
			dialog = progressBar;	
			break;
		// A horizontal bar from 0 to 100 that the user cannot cancel.
		case progress_bar_double:
			progressBar = new ProgressDialog(FileManagerMainActivity.this);
			progressBar.setTitle(getText(R.string.processing));
			progressBar.setMessage(getText(R.string.processing));
			progressBar.setProgress(0);
			progressBar.setMax(100);
			progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressBar.setCancelable(false);
			dialog = progressBar;	
			break;
		// Zip naming dialog. It reuses the rename layout and reads selectedForZippingDirsFiles,
		// which must be set before showDialog.
		case zip_naming_dialog:
            LayoutInflater zip_naming_dialog_inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View zip_naming_dialog_layout = zip_naming_dialog_inflater.inflate(R.layout.renaming_dialog, (ViewGroup) findViewById(R.id.root));
            final EditText editZipName = (EditText) zip_naming_dialog_layout.findViewById(R.id.EditName);
            final TextView error_notification = (TextView) zip_naming_dialog_layout.findViewById(R.id.TextView_error);
            // Flags any of < > : " / \ | ? * in the name. A match only shows a message.
            final Pattern pattern = Pattern.compile("[<>:\"/\\\\|?*]");
            editZipName.addTextChangedListener(new TextWatcher() {			
    			public void onTextChanged(CharSequence s, int start, int before, int count) {}
    			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    			public void afterTextChanged(Editable s) {
    				Matcher matcher = pattern.matcher(editZipName.getText().toString());
    				if(matcher.find()){
    					error_notification.setText(getText(R.string.unsuported_chars));
    				}else{
    					error_notification.setText("");
    				}
    			}
    		});
            // The default archive name is the single item's name, or the current folder's name
            // when several items are selected. For example, one item /sd/Music gives Music, and OK
            // then writes Music.zip into currentDir.
            if(selectedForZippingDirsFiles.length == 1){
                editZipName.setText(new File(selectedForZippingDirsFiles[0]).getName());
            }else{
                editZipName.setText(currentDir.getName());
            }
            // Cursor at the end so typing extends the proposed name.
            editZipName.setSelection(editZipName.getText().length());
            AlertDialog.Builder zip_naming_dialog_builder = new AlertDialog.Builder(FileManagerMainActivity.this);
            zip_naming_dialog_builder.setTitle(getText(R.string.enter_new_name));
            zip_naming_dialog_builder.setView(zip_naming_dialog_layout);
			zip_naming_dialog_builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(zip_naming_dialog);
				}
			});
			// Placeholder so that the OK button exists. Its real handler is set in onShow, which
			// replaces the builder's auto-dismiss, so an empty name keeps the dialog open with a
			// message.
			zip_naming_dialog_builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
            });           
            zipNamingDialog = zip_naming_dialog_builder.create();
            zipNamingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                	// Brings up the soft keyboard for the name field when the dialog appears.
                	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                	imm.showSoftInput(editZipName, InputMethodManager.SHOW_IMPLICIT);
                    Button btnPositive = zipNamingDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String zipName = editZipName.getText().toString();
                                    if(!zipName.equals("")){                            	
                                        error_notification.setText("");
                                        // Expected bytes for the progress bar: folders from the
                                        // cache, files by length, and unreadable items add
                                        // nothing. For example, a folder cached at 3000 plus a
                                        // 1000-byte file gives 4000, so 2000 bytes written shows
                                        // 50.
                                        long total_zipping_size = 0;
                                        for(int i = 0; i < selectedForZippingDirsFiles.length; i++){
                                            if(new File(selectedForZippingDirsFiles[i]).canRead() && new File(selectedForZippingDirsFiles[i]).isDirectory()){
                                                total_zipping_size = total_zipping_size + treeMapAll.get(new File(selectedForZippingDirsFiles[i]));
                                            }
                                            if(new File(selectedForZippingDirsFiles[i]).canRead() && new File(selectedForZippingDirsFiles[i]).isFile()){
                                                total_zipping_size = total_zipping_size + new File(selectedForZippingDirsFiles[i]).length();
                                            }
                                        }
                                        // The archive goes into currentDir with ".zip" appended;
                                        // FileOutputStream overwrites an existing file of that
                                        // name.
                                        String destination = currentDir.toString()+"/"+zipName+".zip";
                                        zipper = new Zipper(FileManagerMainActivity.this, destination, total_zipping_size);
                                        zipper.execute(selectedForZippingDirsFiles);                               	
                                        // The dialog is removed after the task starts, so the next
                                        // compress builds a new one with new defaults.
                                        removeDialog(zip_naming_dialog);
                                    }
									else{
										error_notification.setText(getText(R.string.enter_name));
									}
                                }
                            });
                        }
                    });
            zipNamingDialog.show();
            dialog = zipNamingDialog;
			break;
		// Properties of oldFile. A folder shows its count of direct children, its cached recursive
		// size and the folder icon. A file shows its length, MIME type and, for png, jpg or jpeg,
		// a preview. Both show the modified time and the absolute path.
		case properties_dialog:
            LayoutInflater propertiesInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View propertiesLayout = propertiesInflater.inflate(R.layout.properties_dialog, (ViewGroup) findViewById(R.id.root));
            ImageView imageView = (ImageView) propertiesLayout.findViewById(R.id.imageViewProp);
			TextView textViewPropName = (TextView) propertiesLayout.findViewById(R.id.textViewPropName);
			TextView textViewPropSize = (TextView) propertiesLayout.findViewById(R.id.textViewPropSize);
			TextView textViewPropMimeInclude = (TextView) propertiesLayout.findViewById(R.id.textViewPropMime);
			TextView textViewPropModifiedTime = (TextView) propertiesLayout.findViewById(R.id.textViewPropModifiedTime);
			TextView textViewPropPath = (TextView) propertiesLayout.findViewById(R.id.textViewPropPath);
			textViewPropName.setText(oldFile.getName());
            if (oldFile.isDirectory()){
				// listFiles returns null for a folder that cannot be read, and that counts as 0
				// items; exactly one child reads "1 item", any other count uses "items".
				File[] fbuf = oldFile.listFiles();
				int buf = 0;
				if (fbuf != null){ 
					buf = fbuf.length;
				}
				else buf = 0; 
				String num_item = String.valueOf(buf);	
				if(buf == 1) {num_item = num_item+" item";} else {num_item = num_item+" items";}

				double fsize = treeMapAll.get(oldFile);
				textViewPropSize.setText(Html.fromHtml("<b>"+getText(R.string.size)+" </b>"+sizeConvertor(fsize)));
				textViewPropMimeInclude.setText(Html.fromHtml("<b>"+getText(R.string.include)+" </b>"+num_item));
                imageView.setImageResource(R.drawable.directory_icon);

			}else{
                // The extension is the text after the last dot of the whole path, with dots
                // removed; no dot, or a dot only at index 0, gives an empty extension. For
                // example, /sd/pic.JPG gives JPG, which matches without regard to case.
                int lastIndexOfDot = oldFile.toString().lastIndexOf('.');
                String extension = lastIndexOfDot <= 0 ? "" : oldFile.toString().substring(lastIndexOfDot).replace(".", "");
                if(extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")){
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.init(ImageLoaderConfiguration.createDefault(FileManagerMainActivity.this));
                    imageLoader.displayImage("file://"+oldFile.getPath(), imageView);
                }else{
                    imageView.setImageResource(R.drawable.file_icon);
                }
                // MimeTypeMap is asked with the extension as found, case kept; a null or empty
                // answer shows n/a.
                String mineType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                textViewPropSize.setText(Html.fromHtml("<b>"+getText(R.string.size)+" </b>"+sizeConvertor(oldFile.length())));
                if(mineType != null  && !mineType.isEmpty()){
                    textViewPropMimeInclude.setText(Html.fromHtml("<b>"+getText(R.string.mime_type)+" </b>"+mineType));
                }else{
                    textViewPropMimeInclude.setText(Html.fromHtml("<b>"+getText(R.string.mime_type)+" </b>n/a"));
                }
            }
			// Medium date and time in the device locale.
			SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM, Locale.getDefault());
			String date = dateFormat.format(new Date(oldFile.lastModified()));
			textViewPropModifiedTime.setText(Html.fromHtml("<b>"+getText(R.string.last_modified_date)+" </b>"+date));
			textViewPropPath.setText(Html.fromHtml("<b>"+getText(R.string.path)+" </b>"+oldFile.getAbsolutePath()));
			AlertDialog.Builder propertiesBuilder = new AlertDialog.Builder(FileManagerMainActivity.this);
			propertiesBuilder.setView(propertiesLayout);
            propertiesBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    removeDialog(properties_dialog);
                }
            });
			propertiesDialog = propertiesBuilder.create();
			propertiesDialog.show();
			dialog = propertiesDialog;
			break;
		// Only built here. showDialog displays it after a copy, move or zip has stopped for lack
		// of space.
		case dialog_not_enough_space:
			AlertDialog.Builder notEnoughSpaceBuilder = new AlertDialog.Builder(FileManagerMainActivity.this);
			notEnoughSpaceBuilder.setMessage(getText(R.string.not_enough_space));
			notEnoughSpaceBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});
			notEnoughSpaceDialog = notEnoughSpaceBuilder.create();
			dialog = notEnoughSpaceDialog;
			break;
		// Rename dialog for oldFile, which onContextItemSelected sets before calling showDialog.
		case renaming_dialog:
            LayoutInflater renameInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View renameLayout = renameInflater.inflate(R.layout.renaming_dialog, (ViewGroup) findViewById(R.id.root));
            final EditText editNewName = (EditText) renameLayout.findViewById(R.id.EditName);
            final TextView error = (TextView) renameLayout.findViewById(R.id.TextView_error);
            final Pattern p = Pattern.compile("[<>:\"/\\\\|?*]");
            editNewName.addTextChangedListener(new TextWatcher() {			
    			public void onTextChanged(CharSequence s, int start, int before, int count) {}
    			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    			public void afterTextChanged(Editable s) {
    				Matcher matcher = p.matcher(editNewName.getText().toString());
    				if(matcher.find()){
    					error.setText(getText(R.string.unsuported_chars));
    				}else{
    					error.setText("");
    				}
    			}
    		});
            // Prefilled with the current name and the cursor at the end.
            editNewName.setText(oldFile.getName());
            editNewName.setSelection(editNewName.getText().length());
            AlertDialog.Builder renameBuilder = new AlertDialog.Builder(FileManagerMainActivity.this);
            renameBuilder.setTitle(getText(R.string.enter_new_name));
            renameBuilder.setView(renameLayout);
			renameBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(renaming_dialog);
				}
			});
			renameBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }); 
            renameDialog = renameBuilder.create();
            renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                	imm.showSoftInput(editNewName, InputMethodManager.SHOW_IMPLICIT);
                    Button btnPositive = renameDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String newName = editNewName.getText().toString();						
                                    if(newName.equals("")){
                                        error.setText(getText(R.string.enter_name));
                                    }else{
                                        error.setText("");
                                        // The new path is the old parent plus the typed name.
                                        // Files take the same plain rename whichever branch they
                                        // reach; only a folder also moves its cached sizes.
                                        if(!oldFile.isDirectory() && oldFile.toString().contains(".")){
                                            File newfile = new File(oldFile.getParent()+"/"+newName);
                                            if (oldFile.renameTo(newfile)) {
                                                fill(currentDir);
                                            } 
                                            else {
                                                Toast.makeText(FileManagerMainActivity.this, FileManagerMainActivity.this.getString(R.string.rename_failed), Toast.LENGTH_LONG).show();
                                            }
                                            removeDialog(renaming_dialog);
                                        }
                                        else{
                                            File newfile = new File(oldFile.getParent()+"/"+newName);
                                            if (oldFile.isDirectory()) {
                                                if (oldFile.renameTo(newfile)) {
                                                    // After a folder rename, the cached entries of the
                                                    // folder and of everything under it move to the new
                                                    // path with unchanged sizes, and ancestors keep
                                                    // their totals because no bytes changed.
                                                    treeMapAll.putAll(rename_replaceFolder(oldFile, newfile));	
                                                    fill(currentDir);
                                                } 
                                                else {
                                                    Toast.makeText(FileManagerMainActivity.this, FileManagerMainActivity.this.getString(R.string.rename_failed), Toast.LENGTH_LONG).show();							}
                                            }
                                            else{
                                                if (oldFile.renameTo(newfile)) {
                                                    fill(currentDir);
                                                } 
                                                else {
                                                    Toast.makeText(FileManagerMainActivity.this, FileManagerMainActivity.this.getString(R.string.rename_failed), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            removeDialog(renaming_dialog);
                                        }
                                    }
                                }
                            });
                        }
                    });
            renameDialog.show();
            dialog = renameDialog;
			break;
		}
		return dialog;
	}

	/**
	 * Removes from treeMapAll oldFile's entry and every entry below it and returns those
	 * sizes keyed under newfile instead. The caller merges the result back with putAll. Example:
	 * oldFile /sd/a and newfile /sd/b turn /sd/a/x into /sd/b/x with the same size.
	 */
	public Map<? extends File, ? extends Long> rename_replaceFolder(File oldFile, File newfile) {	
		Map<File, Long> tempMap = new TreeMap<File, Long>();
		Iterator<Map.Entry<File, Long>> it = treeMapAll.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<File, Long> pairs = it.next();
			// A "/" is appended to both sides so that a sibling sharing a prefix, such as /sd/ab
			// against /sd/a, is not taken as inside it, while /sd/a itself still matches.
			if((pairs.getKey() + "/").startsWith(oldFile + "/")){			
				it.remove(); // avoids a ConcurrentModificationException
				// The key's text after the old path, such as /x, is joined to the new path to form
				// the new key.
				String apendix = pairs.getKey().toString().replace(oldFile.toString(), "");
				tempMap.put(new File(newfile+apendix), pairs.getValue());
			}
		}
		return tempMap;
	}

	/**
	 * Rekeys entries the same way rename_replaceFolder does: entries at or below oldFile are
	 * removed from treeMapAll and returned keyed under newfile, for the caller to merge.
	 */
	public Map<? extends File, ? extends Long> copyFileFolder(File oldFile, File newfile) {	
		Map<File, Long> tempMap = new TreeMap<File, Long>();
		Iterator<Map.Entry<File, Long>> it = treeMapAll.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<File, Long> pairs = it.next();
			if((pairs.getKey() + "/").startsWith(oldFile + "/")){			
				it.remove(); // avoids a ConcurrentModificationException
				String apendix = pairs.getKey().toString().replace(oldFile.toString(), "");
				tempMap.put(new File(newfile+apendix), pairs.getValue());
			}
		}
		return tempMap;
	}

	/**
	 * Stores the recursive size of each direct subfolder of dir, computing each one by a fresh
	 * dirSize walk; dirSize also stores every folder below it.
	 */
	private void dirSizeDown(File dir) {
		File[] fileList = dir.listFiles();
		if (fileList != null){
			for (int i = 0; i < fileList.length; i++) {
				File filedown = new File(dir + File.separator + fileList[i].getName());
				if (filedown.isDirectory()){
					treeMapAll.put(new File(fileList[i].getAbsolutePath()), dirSize(filedown));
				}
			}
		}
	}

	/**
	 * Recursive byte count of the readable entries under dir; returns 0 for null, unreadable,
	 * missing or non-folder input. As a side effect each subfolder's total is stored in
	 * treeMapAll, but the argument itself is not. For example, a root holding a 100-byte file and
	 * folder x with a 50-byte file stores x=50 and returns 150. Unreadable children are neither
	 * counted nor stored.
	 */
	private static long dirSize(File dir) {
		if (dir == null || !dir.canRead() || !dir.exists() || !dir.isDirectory()) {
			return 0;
		}
		long dirSize = 0;
		File[] fileList = dir.listFiles();
		if (fileList != null){
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].canRead()){
					if (fileList[i].isDirectory()) {
						long subDirSize = dirSize(fileList[i]);
						treeMapAll.put(new File(fileList[i].getAbsolutePath()), subDirSize);
						dirSize += subDirSize;
					} else {
						dirSize += fileList[i].length();
					}
				}
			}
		}
		return dirSize;
	}

	/**
	 * Pager adapter with one page per tab title. Pages are built from TestFragment with the
	 * position as text, and the titles come straight from listOfTabTitles, which editAllTabs
	 * refreshes.
	 */
	class TabsActions extends FragmentStatePagerAdapter{
		
		public TabsActions(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			TestFragment  testFragment = new TestFragment();
			return testFragment.newInstance(String.valueOf(position));
		}

		@Override
		public int getCount() {
			return listOfTabTitles.size();
		}
		
		@Override
		    public CharSequence getPageTitle(int position) {
		    	return listOfTabTitles.get(position);
		    }
	}

	/**
	 * Sizes one storage root in the background and then lists the current folder.
	 */
	public class Analyzer extends AsyncTask<File, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The list is emptied and the spinner shown on the UI thread before the walk starts.
			fillEmpty();
			showDialog(progress_bar_type);
		}

		@Override
		protected String doInBackground(File... input_file) {
			try {
				// The root is matched with equals to choose which storage total to set.
				// dirSizeDown then walks each direct subfolder once more.
				if(input_file[0].equals(realSdCard)){
					total_realSdCard = dirSize(input_file[0]);
				}
				if(input_file[0].equals(virtualSdCard)){
					total_virtualSdCard = dirSize(input_file[0]);
				}
				if(input_file[0].equals(USBDrive)){
					total_USBDrive = dirSize(input_file[0]);
				}
			dirSizeDown(input_file[0]);
			} catch (Exception e) {
				Toast.makeText(FileManagerMainActivity.this, 
						FileManagerMainActivity.this.getString(R.string.scanning_error),
						Toast.LENGTH_LONG).show();
			} 
			// The returned path text is not read by onPostExecute.
			return String.valueOf(input_file[0]);
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			progressBar.setProgress(Integer.parseInt(progress[0]));
	    }
		
		@Override
		protected void onPostExecute(String file_pass) {
			// Each Analyzer dismisses the shared spinner id when it ends; if dismissing throws,
			// the process is ended outright.
			try{
				dismissDialog(progress_bar_type);
			}
			catch(Exception e){
				int pid = android.os.Process.myPid();
				android.os.Process.killProcess(pid);
				finish();
			}
			// The folder is listed only after a scan, so that folder rows find their sizes.
			// Clearing firstrun lets onResume list again, and the context menu is attached to the
			// list from here on.
			fill(currentDir);
			firstrun = false;
			registerForContextMenu(list);
		}
	}
	
	/**
	 * Writes the given files and folders into one zip archive at nameZipFile off the UI thread,
	 * showing an overall percent bar with a cancel button.
	 */
	public class Zipper extends AsyncTask<String, String, String> {
        /**
         * running is read by the worker and cleared from the cancel button on the UI thread, hence
         * volatile. Once it is false, the loops stop at their next check and zipDir deletes the
         * partial archive.
         */
        private volatile boolean running = true;
        private volatile boolean not_enough_space = false;
        /**
         * Bytes read from all sources so far. Dividing by total_zipping_size gives one percent
         * figure across the whole archive.
         */
        private long _total_zipped_size = 0;
        ProgressDialog progressBarZip = null;
        private Context context;
        private String nameZipFile;
        private long total_zipping_size;

        public Zipper(Context context, String nameZipFile, long total_zipping_size) {
            this.context = context;
            this.nameZipFile = nameZipFile;
            this.total_zipping_size = total_zipping_size;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarZip = new ProgressDialog(context);
            progressBarZip.setTitle(getText(R.string.zipping));
            progressBarZip.setMessage("");
            progressBarZip.setProgress(0);
            progressBarZip.setMax(100);
            progressBarZip.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressBarZip.setCancelable(false);		
            // Cancel marks the task cancelled, so onCancelled runs instead of onPostExecute, and
            // clears running so the byte loops stop.
            progressBarZip.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            zipper.cancel(true);
                            running = false;
                        }
                    });
            progressBarZip.show();
        }

        /**
         * Refreshes tab free space and the list as onPostExecute does, but shows no space dialog.
         */
        @Override
        protected void onCancelled() {
            editAllTabs();
            fill(currentDir);
            registerForContextMenu(list);
        }

        @Override
        protected String doInBackground(String... srcNames) {
            zipDir(srcNames, nameZipFile, total_zipping_size);
            return String.valueOf(srcNames);
        }

        /**
         * progress[0] is the percent and progress[1] the current file name.
         * setProgressNumberFormat(null) hides the count text; that call needs API 11, hence the
         * lint suppression.
         */
        @SuppressLint("NewApi")
        @Override
        protected void onProgressUpdate(String... progress) {
            progressBarZip.setTitle(getText(R.string.zipping));
            progressBarZip.setMessage(getText(R.string.processing)+": "+progress[1]);
            progressBarZip.setProgress(Integer.parseInt(progress[0]));
            progressBarZip.setProgressNumberFormat(null);
        }

        /**
         * Free space has changed, so tab titles are rebuilt before the folder is relisted.
         */
        @Override
        protected void onPostExecute(String file_pass) {
            progressBarZip.dismiss();
            editAllTabs();
            fill(currentDir);
            registerForContextMenu(list);
            if(not_enough_space){
                showDialog(dialog_not_enough_space);
            }
        }

        /**
         * Opens the archive, adds each source at the archive's top level, and stops between
         * sources once running is false. A missing source, an unopenable target or any IO error
         * clears running; an IOException whose text contains "No space left on device" also sets
         * not_enough_space for the dialog.
         */
        public void zipDir(String[] srcNames, String nameZipFile, long total_zipping_size){
              ZipOutputStream zip = null;
              FileOutputStream fW = null;
              try{
                    fW = new FileOutputStream(nameZipFile);
                    zip = new ZipOutputStream(fW);
                    for(int i =0; i < srcNames.length && running; i++){
                        if (new File(srcNames[i]).isDirectory()) {
                      	  System.out.println("isDirectory");
                      	  addFolderToZip("", srcNames[i], zip, total_zipping_size);
                        }
                        else {
                      	  System.out.println("isFile");
                    		  addFileToZip("", srcNames[i], zip, false, total_zipping_size);
                        }
                    }
              }catch (FileNotFoundException e) {
                  running = false;
                  e.printStackTrace();
              } catch (IOException e) {
                  running = false;
                  if(e.toString().contains("No space left on device")){
                      not_enough_space = true;
                  }
                  e.printStackTrace();
              }finally{
                    if( zip != null ){
                      try {
                        zip.close();
                      } catch (IOException e) {
                        e.printStackTrace();
                      }
                    }
                    if( fW != null ){
                      try {
                        fW.close();
                      } catch (IOException e) {
                        e.printStackTrace();
                      }
                    }
                // After the streams are closed, a finished archive adds its length to the cached
                // size of each folder from its own up to, but not including, the storage root, and
                // then to that storage's total; an unfinished archive is deleted. For example, a
                // 500-byte /sd/a/b/x.zip on root /sd adds 500 to /sd/a/b, /sd/a and the /sd total.
                File path_to_zip = new File(nameZipFile);
                if (path_to_zip.exists()){
                    long size_of_zip_file = path_to_zip.length();
                    if(running){
                        File path_to_uper_folder = new File(path_to_zip.getParent());
                        while(!path_to_uper_folder.equals(realSdCard) && !path_to_uper_folder.equals(virtualSdCard) && !path_to_uper_folder.equals(USBDrive)){
                            for(Map.Entry<File, Long> e : treeMapAll.entrySet()) {
                                if(e.getKey().equals(path_to_uper_folder)) {
                                    e.setValue(e.getValue()+size_of_zip_file);
                                }
                            }
                            path_to_uper_folder = new File(path_to_uper_folder.getParent());
                        }
                        // By this point the walk has reached the root, and the root's path picks
                        // which total grows.
                        if(realSdCard != null &&  path_to_uper_folder.getPath().contains(realSdCard.getPath())){
                            total_realSdCard = total_realSdCard+size_of_zip_file;
                        }
                        if(virtualSdCard != null &&  path_to_uper_folder.getPath().contains(virtualSdCard.getPath())){
                            total_virtualSdCard = total_virtualSdCard + size_of_zip_file;
                        }
                        if(USBDrive != null &&  path_to_uper_folder.getPath().contains(USBDrive.getPath())){
                            total_USBDrive = total_USBDrive+size_of_zip_file;
                        }
                    }else{
                        if (path_to_zip.exists()) {
                            path_to_zip.delete();
                        }
                    }
                }
              }
        }

        /**
         * path is the entry prefix of the folder's parent inside the archive, and it is empty at
         * the top. An empty folder becomes a single "name/" entry; otherwise each child goes to
         * addFileToZip under path plus the folder's name. For example, top /sd/Music holding
         * Rock/b.mp3 yields the entry Music/Rock/b.mp3.
         */
        private void addFolderToZip(String path, String srcFolder, ZipOutputStream zip, long total_zipping_size) throws IOException {
        	if(running){
            File folder = new File(srcFolder);
            if(folder.list().length == 0){
                addFileToZip(path, srcFolder, zip, true, total_zipping_size);
            }
            else{
                  for (String fileName : folder.list()) {
                        if (path.equals("")) {
                              addFileToZip(folder.getName(), srcFolder + "/" + fileName, zip, false, total_zipping_size);
                        }
                        else {
                              addFileToZip(path + "/" + folder.getName(), srcFolder + "/" + fileName, zip, false, total_zipping_size);
                        }
                  }
            	}
        	}
        }

  		/**
  		 * flag true writes only a folder entry with a trailing slash. A folder is handed back to
  		 * addFolderToZip with the same prefix, which adds its name there. A file is streamed in
  		 * 2048-byte chunks under prefix plus name.
  		 */
  		private void addFileToZip(String path, String srcFile, ZipOutputStream zip, boolean flag, long total_zipping_size) throws IOException {
            if(running){
                    File folder = new File(srcFile);
                    String entry = (path.equals("") ? "" : path + "/") + folder.getName();
                    if (flag) {
                          zip.putNextEntry(new ZipEntry(entry + "/"));
                    }
                    else {
                          if (folder.isDirectory()) {
                                addFolderToZip(path, srcFile, zip, total_zipping_size);
                          }
                          else {
                                byte[] buf = new byte[2048];
                                FileInputStream in = new FileInputStream(srcFile);
                                zip.putNextEntry(new ZipEntry(entry));
                                int len;
                                while ((len = in.read(buf)) > 0) {
                                      zip.write(buf, 0, len);
                                    _total_zipped_size = _total_zipped_size + len;
                                      // Percent over the whole job is published after each chunk
                                      // with the file's name; for example, 2048 of 4000 expected
                                      // bytes gives 51.
                                      publishProgress(""+ (int) ((_total_zipped_size * 100) / total_zipping_size), folder.getName());
                                }
                                in.close();
                          }
                    }
            	}
      	}
	}

	/**
	 * Copies the pending sources into currentDir in the background, with a per-file percent, a
	 * file counter and a cancel button, and updates the cached sizes as each file finishes.
	 */
	public class Copy extends AsyncTask<File, String, String> {
        /**
         * Name of the file being copied, shown in the progress title.
         */
        String copy_file_name;
        double total_size = 0;
        /**
         * total_files counts files only, not folders. copy_file_counter counts files handled,
         * whether they succeeded or not, so the message reads counter+1 of total.
         */
        int total_files = 0;
        int copy_file_counter = 0;
        private volatile boolean running = true;
        private volatile boolean not_enough_space = false;
        ProgressDialog progressBarCopy = null;
        private Context context;

        public Copy(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarCopy = new ProgressDialog(context);
            progressBarCopy.setTitle(getText(R.string.processing));
            progressBarCopy.setMessage(getText(R.string.processing));
            progressBarCopy.setProgress(0);
            progressBarCopy.setMax(100);
            progressBarCopy.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressBarCopy.setCancelable(false);		
            progressBarCopy.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // running is cleared along with cancel, so the worker's loops stop at
                            // their next check.
                            copy.cancel(true);
                            running = false;
                        }
                    });
            progressBarCopy.show();
        }

        @Override
        protected void onCancelled() {
            editAllTabs();
            fill(currentDir);
            registerForContextMenu(list);
        }

        @Override
        protected String doInBackground(File... copyable_FilesFolders) {
            // Totals are gathered first for the progress message: a file adds its length and a
            // count of 1, a folder adds its cached size and its recursive file count. Any
            // exception in here ends the copy and is printed.
            try {
               for (int i = 0; i < copyable_FilesFolders.length; i++) {
                    if(copyable_FilesFolders[i].isFile()){
                    	total_size = total_size+ copyable_FilesFolders[i].length();
                        total_files = total_files+1;
                    }
                    else{
                    	total_size = total_size + treeMapAll.get(copyable_FilesFolders[i]);
                    	total_files = total_files + getFileCount(copyable_FilesFolders[i]);
                    }
                }
            	// The destination is currentDir as read when the worker runs.
            	file_copy(currentDir, copyable_FilesFolders, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return String.valueOf(copyable_FilesFolders);
        }
    
      /**
       * Copies each item into to, depth-first, stopping as soon as running is false. A file is
       * copied only if the free space at the target is strictly greater than its length; otherwise
       * the whole copy stops and the space dialog is flagged.
       */
      private void file_copy(File to, File[] copyable_FilesFolders, boolean b) {
    	    for (int i = 0; i < copyable_FilesFolders.length && running; i++) {
                if(copyable_FilesFolders[i].isFile()){
                    if(to.getFreeSpace() > copyable_FilesFolders[i].length()){
                        long total = 0;
                        long length = copyable_FilesFolders[i].length();
                        // Length of a same-named file already at the target, or 0 if there is
                        // none, since File.length returns 0 for a missing file. For example,
                        // copying a 300-byte file over a 100-byte one adds 200 to the cache.
                        long replaced_size = new File(to + "/" + copyable_FilesFolders[i].getName()).length();
                        InputStream inStream = null;
                        OutputStream outStream = null;
                        copy_file_name = copyable_FilesFolders[i].getName();
                        try {
                            // 32 KiB buffer. The percent is for the current file only: 65536 of
                            // 102400 bytes gives 64. A zero-length file never reaches the write
                            // branch, so its length is never used as a divisor.
                            byte[] bucket = new byte[32 * 1024];
                            inStream = new BufferedInputStream(new FileInputStream(copyable_FilesFolders[i]));
                            outStream = new BufferedOutputStream(new FileOutputStream(to + "/" + copyable_FilesFolders[i].getName()));
                            int bytesRead = 0;
                            while (bytesRead != -1 && running) {
                                bytesRead = inStream.read(bucket);
                                if (bytesRead > 0) {
                                	total += bytesRead;
                                    publishProgress(""+ (int) ((total * 100) / length));
                                    outStream.write(bucket, 0, bytesRead);
                                }
                            }
                        } catch (FileNotFoundException e) {
                            System.out.println(e);
                        } catch (IOException e) {
                            System.out.println(e);
                        }finally {
                            try {
                                // The counter rises in finally, so a failed file still advances
                                // the "n / total" message.
                                copy_file_counter = copy_file_counter + 1;
                                if (inStream != null)
                                    inStream.close();
                                if (outStream != null)
                                    outStream.close();
                                // A finished copy adds the file's size, less that of a file it
                                // replaced, to each cached ancestor of the target folder, up to the
                                // storage root, and then to that storage's total. A cancelled copy
                                // removes the partial destination file instead.
                                if(running){
                                    File path_to_to_folder = to;
                                    long zize_of_copied_file = copyable_FilesFolders[i].length() - replaced_size;
                                    while(!path_to_to_folder.equals(realSdCard) && !path_to_to_folder.equals(virtualSdCard) && !path_to_to_folder.equals(USBDrive)){
                                        for(Map.Entry<File, Long> e : treeMapAll.entrySet()) {
                                            if(e.getKey().equals(path_to_to_folder)) {
                                                e.setValue(e.getValue()+zize_of_copied_file);
                                            }
                                        }
                                        path_to_to_folder = new File(path_to_to_folder.getParent());
                                    }
                                    if(realSdCard != null &&  path_to_to_folder.getPath().contains(realSdCard.getPath())){
                                        total_realSdCard = total_realSdCard+zize_of_copied_file;
                                    }
                                    if(virtualSdCard !=null &&  path_to_to_folder.getPath().contains(virtualSdCard.getPath())){
                                        total_virtualSdCard = total_virtualSdCard + zize_of_copied_file;
                                    }
                                    if(USBDrive != null &&  path_to_to_folder.getPath().contains(USBDrive.getPath())){
                                        total_USBDrive = total_USBDrive+zize_of_copied_file;
                                    }       	
                                }else{
                                    File path_to_new_copied_file = new File(to + "/" + copyable_FilesFolders[i].getName());
                                    if (path_to_new_copied_file.exists()) {
                                        path_to_new_copied_file.delete();
                                    }
                                }
                            } catch (FileNotFoundException e) {
                                System.out.println(e);
                            } catch (IOException e) {
                                System.out.println(e);
                            }
                        }
                      }
                    else{
                    	running = false;
                        not_enough_space = true;
                    }
                }
                else{
                    // The target folder is made only if it is absent, and it is recorded in the
                    // cache at 0 so that fill can list it and each file copied inside raises it as
                    // an ancestor. If a folder of that name already exists, it and its contents
                    // are skipped.
                    File newFolder = new File(to + "/" + copyable_FilesFolders[i].getName());
                    if(!newFolder.exists()){
                        if (newFolder.mkdir()) {
                            treeMapAll.put(newFolder, 0L);
                            File[] f_list  = copyable_FilesFolders[i].listFiles();
                            for (int j = 0; j < f_list.length; j++) {
                                file_copy(newFolder, new File[]{f_list[j]}, true);
                            }
                        }
                    }
                }
            }
    }

      /**
       * Counts files, not folders, recursively, and a folder that cannot be listed counts 0. For
       * example, a folder with two files and a subfolder holding one file gives 3.
       */
      private int getFileCount(File originalFile) {
    	    int count = 0;
    	    File[] files = originalFile.listFiles();
    	    if (files != null){
    	    	for(int i=0; i<files.length; i++){
    		        if (files[i].isDirectory()) {
    		            count += getFileCount(files[i]);
    		        } else {
    		            count++;
    		        }
    	    	}
    	    return count;
    	    }
    	    return count;
    	}

    @SuppressLint("NewApi")
	@Override
	    protected void onProgressUpdate(String... progress) {
	        // Title names the current file, and the message shows which file of the total is in
	        // progress.
	        progressBarCopy.setTitle(getText(R.string.coping)+" "+copy_file_name);
	        progressBarCopy.setMessage(""+(copy_file_counter+1)+" / "+total_files);
	        progressBarCopy.setProgress(Integer.parseInt(progress[0]));
	        progressBarCopy.setProgressNumberFormat(null);
	    }

	    @Override
	    protected void onPostExecute(String file_pass) {
	    	progressBarCopy.dismiss();
	        editAllTabs();
	        fill(currentDir);
	        registerForContextMenu(list);
	        if(not_enough_space){
	        	showDialog(dialog_not_enough_space);
	        }
	    }
	}

	/**
	 * Moves the pending sources into currentDir, renaming in place within one storage or copying
	 * and then deleting across storages, with the same progress and cancel dialog as Copy.
	 */
	public class Move extends AsyncTask<File, String, String> {
        String copy_file_name;
        double total_size = 0;
        int total_files = 0;
        int copy_file_counter = 0;
        private volatile boolean running = true;
        private volatile boolean not_enough_space = false;
        /**
         * true when the first source and currentDir lie on the same storage; items are then moved
         * with FileUtils, otherwise they are copied and the sources deleted.
         */
        boolean atomic = false;
        ProgressDialog progressBarMove = null;
        private Context context;

        public Move(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarMove = new ProgressDialog(context);
            progressBarMove.setTitle(getText(R.string.processing));
            progressBarMove.setMessage(getText(R.string.processing));
            progressBarMove.setProgress(0);
            progressBarMove.setMax(100);
            progressBarMove.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressBarMove.setCancelable(false);
            progressBarMove.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            move.cancel(true);
                            running = false;
                        }
                    });
            progressBarMove.show();
        }

        @Override
        protected void onCancelled() {
            editAllTabs();
            fill(currentDir);
            registerForContextMenu(list);
        }
        
        @Override
        protected String doInBackground(File... moveable_FilesFolders) {
        	total_size = 0;
            total_files = 0;
            // The storage is judged by path substring against each root, and only the first source
            // counts; for example, /sd/a/f moving into /sd/b sets atomic.
            if(realSdCard != null && moveable_FilesFolders[0].getPath().contains(realSdCard.getPath()) && currentDir.getPath().contains(realSdCard.getPath())){atomic = true;}
            if(virtualSdCard != null && moveable_FilesFolders[0].getPath().contains(virtualSdCard.getPath()) && currentDir.getPath().contains(virtualSdCard.getPath())){atomic = true;}
            if(USBDrive != null && moveable_FilesFolders[0].getPath().contains(USBDrive.getPath()) && currentDir.getPath().contains(USBDrive.getPath())){atomic = true;}
            if(!atomic){
                // The totals for the progress message are built the same way as in Copy.
                for (int i = 0; i < moveable_FilesFolders.length; i++) {
                    if(moveable_FilesFolders[i].isFile()){
                    	total_size = total_size+ moveable_FilesFolders[i].length();
                        total_files = total_files+1;
                    }
                    else{
                    	total_size = total_size + treeMapAll.get(moveable_FilesFolders[i]);
                    	total_files = total_files + getFileCount(moveable_FilesFolders[i]);
                    }
                }
            	file_copy(currentDir, moveable_FilesFolders, true);
                long total = 0;
                // The source storage's total is passed to deleting, so that storage's total
                // shrinks by the deleted bytes, while file_copy has already raised the target's
                // total.
                if(realSdCard != null && moveable_FilesFolders[0].getPath().contains(realSdCard.getPath())){total = total_realSdCard;}
                if(virtualSdCard != null && moveable_FilesFolders[0].getPath().contains(virtualSdCard.getPath())){total = total_virtualSdCard;}
                if(USBDrive != null && moveable_FilesFolders[0].getPath().contains(USBDrive.getPath())){total = total_USBDrive;}
                if(running && !not_enough_space){
                    // deleting runs with notify false. It walks each path to its root in place, so
                    // afterwards moveable_FilesFolders holds roots and is not read again.
                    deleting(total, moveable_FilesFolders, false);
                }

            }else{
                	// Same-storage path: each item is moved by FileUtils and the cache is shifted
                	// by hand. An IOException for one item is printed and the loop goes on to the
                	// next.
                	for(int i = 0; i < moveable_FilesFolders.length; i++){			
                	    	File newfile = new File(currentDir+"/"+moveable_FilesFolders[i].getName());
                	        if (moveable_FilesFolders[i].isFile()) {
                	            try {
                	                // The size is read before the move, because the source path
                	                // stops existing afterwards.
                	                long zize_of_moved_file = moveable_FilesFolders[i].length();
                	                FileUtils.moveFile(moveable_FilesFolders[i], newfile);
                	                File pathToMoveableFile = currentDir;
                	                // Adds the file's size to currentDir and each ancestor up to
                	                // the root, then takes it off the source's folder and its
                	                // ancestors. The root total is left alone because the bytes
                	                // stay on the same storage. For example, a 40-byte /sd/a/f
                	                // moved to /sd/b gives /sd/b +40 and /sd/a −40.
                	                while(!pathToMoveableFile.equals(realSdCard) && !pathToMoveableFile.equals(virtualSdCard) && !pathToMoveableFile.equals(USBDrive)){
                	                    for(Map.Entry<File, Long> e : treeMapAll.entrySet()) {
                	                        if(e.getKey().equals(pathToMoveableFile)) {
                	                            e.setValue(e.getValue()+zize_of_moved_file);
                	                        }
                	                    }
                	                    pathToMoveableFile = new File(pathToMoveableFile.getParent());
                	                }
                	                File pathFromMoveableFile = new File(moveable_FilesFolders[i].getParent());
                	                while(!pathFromMoveableFile.equals(realSdCard) && !pathFromMoveableFile.equals(virtualSdCard) && !pathFromMoveableFile.equals(USBDrive)){
                	                    for(Map.Entry<File, Long> e : treeMapAll.entrySet()) {
                	                        if(e.getKey().equals(pathFromMoveableFile)) {
                	                            e.setValue(e.getValue()-zize_of_moved_file);
                	                        }
                	                    }
                	                    pathFromMoveableFile = new File(pathFromMoveableFile.getParent());
                	                }
                	            } catch (IOException e) {
                	                e.printStackTrace();
                	            }			
                	        }else{
                            try {
                                FileUtils.moveDirectory(moveable_FilesFolders[i], newfile);
                                Map<File, Long> tmpTreeMapAll = new TreeMap<File, Long>();
                                // The folder's size is read before its entries change.
                                long moved_folder_size = treeMapAll.get(moveable_FilesFolders[i]);
                                for(Map.Entry<File, Long> e : treeMapAll.entrySet()) {
                                    // The source folder's cached path and every path below it
                                    // are copied under the destination prefix with their sizes.
                                    // Example: source /sd/a and destination /sd/b turn the entry
                                    // /sd/a/x into /sd/b/x.
                                    if((e.getKey() + "/").startsWith(moveable_FilesFolders[i] + "/")) {
                                        String newKey = e.getKey().toString().replace(moveable_FilesFolders[i].toString(),newfile.toString());
                                        tmpTreeMapAll.put(new File(newKey), e.getValue());
                                        // Source entries are zeroed rather than removed, and the
                                        // new keys are merged after the loop, because a structural
                                        // change during a for-each over the map throws
                                        // ConcurrentModificationException while setValue is
                                        // allowed.
                                        e.setValue(0L);
                                    }		
                                }
                                treeMapAll.putAll(tmpTreeMapAll);
                                File pathToMoveableFolder = newfile;
                                // Once the new folder's entry is found, the walk adds its size to
                                // each folder from its parent up to the root. The moved folder's
                                // own entry already holds its size from the copied keys.
                                for(Map.Entry<File, Long> entry : treeMapAll.entrySet()){
                                    if(entry.getKey().equals(pathToMoveableFolder)){
                                        while(!pathToMoveableFolder.equals(realSdCard) && !pathToMoveableFolder.equals(virtualSdCard) && !pathToMoveableFolder.equals(USBDrive)){
                                            pathToMoveableFolder = new File(pathToMoveableFolder.getParent());
                                            for(Map.Entry<File, Long> e : treeMapAll.entrySet()) {
                                                if(e.getKey().equals(pathToMoveableFolder)) {
                                                    e.setValue(e.getValue()+moved_folder_size);
                                                }
                                            }
                                        }
                                    }
                                }
                                // Then the same size is taken off each folder from the old
                                // folder's parent upward; the zeroed old entry still matches here.
                                // For example, /sd/a/m of 700 moved into /sd/b gives /sd/b/m=700,
                                // /sd/b +700, /sd/a −700, with /sd/a/m left at 0.
                                File pathFromMoveableFolder = moveable_FilesFolders[i];
                                for(Map.Entry<File, Long> entry : treeMapAll.entrySet()){
                                    if(entry.getKey().equals(pathFromMoveableFolder)){
                                        while(!pathFromMoveableFolder.equals(realSdCard) && !pathFromMoveableFolder.equals(virtualSdCard) && !pathFromMoveableFolder.equals(USBDrive)){
                                            pathFromMoveableFolder = new File(pathFromMoveableFolder.getParent());
                                            for(Map.Entry<File, Long> e : treeMapAll.entrySet()) {
                                                if(e.getKey().equals(pathFromMoveableFolder)) {
                                                    e.setValue(e.getValue()-moved_folder_size);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            }
            return String.valueOf(moveable_FilesFolders);
        }

        /**
         * Same copying rules as Copy.file_copy: a strict free-space check per file, deletion of
         * the partial file on cancel, and each finished file raising the target's ancestors and
         * storage total. A read or write error, or a folder that exists already or cannot be
         * made, stops the move as a cancel does, so that no source is deleted.
         */
        private void file_copy(File to, File[] copyable_FilesFolders, boolean b) {
            for (int i = 0; i < copyable_FilesFolders.length && running; i++) {
                if(copyable_FilesFolders[i].isFile()){
                    if(to.getFreeSpace() > copyable_FilesFolders[i].length()){
                        long total = 0;
                        long length = copyable_FilesFolders[i].length();
                        long replaced_size = new File(to + "/" + copyable_FilesFolders[i].getName()).length();
                        InputStream inStream = null;
                        OutputStream outStream = null;
                        copy_file_name = copyable_FilesFolders[i].getName();
                        try {
                            byte[] bucket = new byte[32 * 1024];
                            inStream = new BufferedInputStream(new FileInputStream(copyable_FilesFolders[i]));
                            outStream = new BufferedOutputStream(new FileOutputStream(to + "/" + copyable_FilesFolders[i].getName()));
                            int bytesRead = 0;
                            while (bytesRead != -1 && running) {
                                bytesRead = inStream.read(bucket);
                                if (bytesRead > 0) {
                                    total += bytesRead;
                                    publishProgress("" + (int) ((total * 100) / length));
                                    outStream.write(bucket, 0, bytesRead);
                                }
                            }
                        } catch (FileNotFoundException e) {
                            running = false;
                            System.out.println(e);
                        } catch (IOException e) {
                            running = false;
                            System.out.println(e);
                        } finally {
                            try {
                                copy_file_counter = copy_file_counter + 1;
                                if (inStream != null)
                                    inStream.close();
                                if (outStream != null)
                                    outStream.close();
                                if (running) {
                                    File path_to_to_folder = to;
                                    long zize_of_copied_file = copyable_FilesFolders[i].length() - replaced_size;
                                    while (!path_to_to_folder.equals(realSdCard) && !path_to_to_folder.equals(virtualSdCard) && !path_to_to_folder.equals(USBDrive)) {
                                        for (Map.Entry<File, Long> e : treeMapAll.entrySet()) {
                                            if (e.getKey().equals(path_to_to_folder)) {
                                                e.setValue(e.getValue() + zize_of_copied_file);
                                            }
                                        }
                                        path_to_to_folder = new File(path_to_to_folder.getParent());
                                    }
                                    if (realSdCard != null && path_to_to_folder.getPath().contains(realSdCard.getPath())) {
                                        total_realSdCard = total_realSdCard + zize_of_copied_file;
                                    }
                                    if (virtualSdCard != null && path_to_to_folder.getPath().contains(virtualSdCard.getPath())) {
                                        total_virtualSdCard = total_virtualSdCard + zize_of_copied_file;
                                    }
                                    if (USBDrive != null && path_to_to_folder.getPath().contains(USBDrive.getPath())) {
                                        total_USBDrive = total_USBDrive + zize_of_copied_file;
                                    }
                                } else {
                                    File path_to_new_copied_file = new File(to + "/" + copyable_FilesFolders[i].getName());
                                    // Only a file this copy opened is removed, not one that was there.
                                    if (outStream != null && path_to_new_copied_file.exists()) {
                                        path_to_new_copied_file.delete();
                                    }
                                }
                            } catch (FileNotFoundException e) {
                                System.out.println(e);
                            } catch (IOException e) {
                                System.out.println(e);
                            }
                        }
                    }
                    else{
                        running = false;
                        not_enough_space = true;
                    }
                }
                else{
                    // As in Copy, the new folder enters the cache at 0, so every file that
                    // finishes inside it raises its size.
                    File newFolder = new File(to + "/" + copyable_FilesFolders[i].getName());
                    if(!newFolder.exists()){
                        if (newFolder.mkdir()) {
                            treeMapAll.put(newFolder, 0L);
                            File[] f_list  = copyable_FilesFolders[i].listFiles();
                            for (int j = 0; j < f_list.length; j++) {
                                file_copy(newFolder, new File[]{f_list[j]}, true);
                            }
                        }else{
                            running = false;
                        }
                    }else{
                        running = false;
                    }
                }
            }
        }

        private int getFileCount(File originalFile) {
            int count = 0;
            File[] files = originalFile.listFiles();
            if (files != null){
                for(int i=0; i<files.length; i++){
                    if (files[i].isDirectory()) {
                        count += getFileCount(files[i]);
                    } else {
                        count++;
                    }
                }
                return count;
            }
            return count;
        }

        @SuppressLint("NewApi")
        @Override
            protected void onProgressUpdate(String... progress) {
                // Same progress display as Copy, with the replacing text in the title.
                progressBarMove.setTitle(getText(R.string.replacing)+" "+copy_file_name);
                progressBarMove.setMessage(""+(copy_file_counter+1)+" / "+total_files);
                progressBarMove.setProgress(Integer.parseInt(progress[0]));
                progressBarMove.setProgressNumberFormat(null);
            }

            @Override
            protected void onPostExecute(String file_pass) {
                progressBarMove.dismiss();
                editAllTabs();
                fill(currentDir);
                registerForContextMenu(list);
                if(not_enough_space){
                    showDialog(dialog_not_enough_space);
                }
            }
        }

	/**
	 * Searches every present storage for names containing the query, ignoring case, off the UI
	 * thread, then shows the hits in the search layout.
	 */
	public class Search extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);
		}

		@Override
		protected String doInBackground(String... searchQuery) {
			try {
				// Results are cleared first so each search starts fresh. Storages are searched in
				// the order USB, real, virtual, which is the order hits are found before sorting.
				searchResults.clear();
				if (USBDrive != null){
					searching(USBDrive, searchQuery[0]);
				}
				if (realSdCard != null){
					searching(realSdCard, searchQuery[0]);
				}
				if (virtualSdCard != null){
					searching(virtualSdCard, searchQuery[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return String.valueOf(searchQuery);
		}
	
		/**
		 * A readable folder is matched on its own name, and then each child: subfolders
		 * recursively, files by name. Any other path, such as a file or an unreadable folder, is
		 * matched on its name only. For example, query "Pic" finds /sd/pics and /sd/a/Picture.png.
		 */
		private void searching(File path, String query) {
			String s = query.toLowerCase();
			if(path.isDirectory() && path.exists() && path.canRead()){
				if(path.getName().toLowerCase().contains(s)){
					searchResults.add(path);
				}
				File[] path_list = path.listFiles();
				for(int i = 0; i < path_list.length; i++){
					if(path_list[i].isDirectory()){
						searching(path_list[i], s);
					}
					else{
						if(path_list[i].getName().toLowerCase().contains(s)){
							searchResults.add(path_list[i]);
						}
					}
				}
			}else{
				if(path.getName().toLowerCase().contains(s)){
					searchResults.add(path);
				}
			}
		}
	
		@Override
		protected void onPostExecute(String file_pass) {
			// The context menu is registered here too, so it also works on search hits.
			dismissDialog(progress_bar_type);
			registerForContextMenu(list);
			fillSearchRezults(searchResults);
		}
	}

	/**
	 * Builds rows for the hits the way fill does, but with percent 0 and the search row layout.
	 * With no hits a toast is shown and the list stays as it was.
	 */
	public void fillSearchRezults(ArrayList<File> search_rez) {
		if(search_rez.size() > 0){
			List<Item> dir = new ArrayList<Item>();
			List<Item> fls = new ArrayList<Item>();
			for(File ff: search_rez){
				try {
					Date lastModDate = new Date(ff.lastModified());
					DateFormat formater = DateFormat
							.getDateTimeInstance();
					String date_modify = formater.format(lastModDate);
	
					if (ff.isDirectory()) {
						File[] fbuf = ff.listFiles();
						int buf =0;
						if (fbuf != null){ 
							buf = fbuf.length;}
						String num_item = String.valueOf(buf);	
						if(buf == 1) {num_item = num_item+" item";} else {num_item = num_item+" items";}
	
						// Cached folder size; a folder missing from the cache throws here and the
						// catch drops that hit.
						double fsize = treeMapAll.get(ff);
						dir.add(new Item(ff.getName(), fsize,
								num_item + "/" + sizeConvertor(fsize), 0,date_modify, ff.getAbsolutePath(), "directory_icon", false));
					} else {
						double fsize = ff.length();
						int lastIndexOfDot = ff.toString().lastIndexOf('.');
						if(lastIndexOfDot <= 0){
							fls.add(new Item(ff.getName(), fsize, sizeConvertor(fsize), 
									0 ,date_modify, ff.getAbsolutePath(), "file_icon", false));
						}else{
							String extension = ff.toString().substring(lastIndexOfDot).replace(".", "");
						
							if(extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")){
								fls.add(new Item(ff.getName(), fsize, sizeConvertor(fsize), 
										0 ,date_modify, ff.getAbsolutePath(), "picture", false));
							}else{
								fls.add(new Item(ff.getName(), fsize, sizeConvertor(fsize), 
										0 ,date_modify, ff.getAbsolutePath(), "file_icon", false));
							}
						}
					}
				} catch (Exception e) {}
			}
			// Ordering, shared with fill: with sortBySize, rows use the Comparator a blank Item
			// provides, reversed when sortInStraightOrder is set; otherwise they use Item's
			// natural order, reversed when it is not. With separateFoldersFiles, folders and files
			// are sorted apart and folders come first; otherwise they are merged and sorted
			// together.
			if(separateFoldersFiles){
				if(sortBySize){
					if(sortInStraightOrder){
						Collections.sort(dir, Collections.reverseOrder(new Item()));
						Collections.sort(fls, Collections.reverseOrder(new Item()));				
					}else{
						Collections.sort(dir, new Item());
						Collections.sort(fls, new Item());
					}
				}else{
					if(sortInStraightOrder){
						Collections.sort(dir);
						Collections.sort(fls);
					}else{
						Collections.sort(dir, Collections.reverseOrder());
						Collections.sort(fls, Collections.reverseOrder());
					}
				}
				dir.addAll(fls);
			}else{
				dir.addAll(fls);
				if(sortBySize){
					if(sortInStraightOrder){
						Collections.sort(dir, Collections.reverseOrder(new Item()));			
					}else{
						Collections.sort(dir, new Item());
					}
				}else{
					if(sortInStraightOrder){
						Collections.sort(dir);
					}else{
						Collections.sort(dir, Collections.reverseOrder());
					}
				}
			} 
			adapterSearch = new SearchArrayAdapter(this, R.layout.file_view_search_rezultes, dir);
			list.setAdapter(adapterSearch);
		}else{
			Toast.makeText(this, getText(R.string.nothing_found), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Lists folder f: one row per child, showing its cached or file size and its percent of the
	 * storage total, sorted by the current settings, plus the navigation and paste rows. A new
	 * FileArrayAdapter then replaces the list. A folder that cannot be listed leaves the list
	 * unchanged and shows a permission toast.
	 */
	public void fill(File f) {
		File[] dirs = f.listFiles();
		if(dirs != null){
            long total = 0;
            // The storage total is picked by path substring, and a later match wins. With no match
            // the total stays 0, and double division then gives NaN or infinity rather than
            // throwing.
            if(realSdCard != null && f.getPath().contains(realSdCard.getPath())){total = total_realSdCard;}
            if(virtualSdCard != null && f.getPath().contains(virtualSdCard.getPath())){total = total_virtualSdCard;}
            if(USBDrive != null && f.getPath().contains(USBDrive.getPath())){total = total_USBDrive;}
            ActionBar ab = getSupportActionBar();
            ab.setTitle(getString(R.string.current_dir));
            ab.setSubtitle(f.getName());
			List<Item> dir = new ArrayList<Item>();
			List<Item> fls = new ArrayList<Item>();
			for(File ff: dirs){ 
				try{
					Date lastModDate = new Date(ff.lastModified());
					DateFormat formater = DateFormat.getDateTimeInstance();
					String date_modify = formater.format(lastModDate);
					if (ff.isDirectory()){
						File[] fbuf = ff.listFiles();
						int buf =0;
						if (fbuf != null){ 
							buf = fbuf.length;
						}
						String num_item = String.valueOf(buf);
						// Count of direct children, shown before the size as in "3 items/1.5 KB".
						if(buf == 1) {num_item = num_item+" item";} else {num_item = num_item+" items";}						
						double fsize = treeMapAll.get(ff);
						// Percent rounded to two places: a 262144000-byte folder on a storage of
						// 1048576000 bytes shows 25.0.
						dir.add(new Item(ff.getName(), fsize, num_item + "/" + sizeConvertor(fsize), RoundResult((fsize / total) * 100, 2), date_modify, ff.getAbsolutePath(), "directory_icon", false));
					}
					else{
						double fsize = ff.length();
						// The search runs over the whole path string, and no dot, or a dot only at
						// index 0, counts as no extension.
						int lastIndexOfDot = ff.toString().lastIndexOf('.');
						if(lastIndexOfDot <= 0){
							fls.add(new Item(ff.getName(), fsize, sizeConvertor(fsize), RoundResult((fsize / total) * 100, 2),date_modify, ff.getAbsolutePath(), "file_icon", false));
						}else{
							String extension = ff.toString().substring(lastIndexOfDot).replace(".", "");
						
							if(extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")){
								fls.add(new Item(ff.getName(), fsize, sizeConvertor(fsize), RoundResult((fsize / total) * 100, 2),date_modify, ff.getAbsolutePath(), "picture", false));
							}else{
								fls.add(new Item(ff.getName(), fsize, sizeConvertor(fsize), RoundResult((fsize / total) * 100, 2),date_modify, ff.getAbsolutePath(), "file_icon", false));
							}
						}
					}
				} catch(Exception e) {}
			}
			if(separateFoldersFiles){	
				if(sortBySize){
					if(sortInStraightOrder){
						Collections.sort(dir, Collections.reverseOrder(new Item()));
						Collections.sort(fls, Collections.reverseOrder(new Item()));				
					}else{
						Collections.sort(dir, new Item());
						Collections.sort(fls, new Item());
					}
				}else{
					if(sortInStraightOrder){
						Collections.sort(dir);
						Collections.sort(fls);
					}else{
						Collections.sort(dir, Collections.reverseOrder());
						Collections.sort(fls, Collections.reverseOrder());
					}
				}
				dir.addAll(fls);
			}else{
				dir.addAll(fls);
				if(sortBySize){
					if(sortInStraightOrder){
						Collections.sort(dir, Collections.reverseOrder(new Item()));			
					}else{
						Collections.sort(dir, new Item());
					}
				}else{
					if(sortInStraightOrder){
						Collections.sort(dir);
					}else{
						Collections.sort(dir, Collections.reverseOrder());
					}
				}
			}
			// A storage root gets no ".." row; elsewhere ".." leads to the parent. The paste rows
			// go at the top, or just under "..", only while an operation is pending and the
			// current folder is not the sources' parent, so items are never offered a paste where
			// they already are. These rows have an empty name, which keeps them out of the context
			// menu and select-all.
			if (f.equals(realSdCard)|| f.equals(virtualSdCard)|| f.equals(USBDrive)){
				if(startReplace && !(pathToReplaceableFile_Folders[0].getParent().equals(currentDir.toString()))){
					dir.add(0,new Item("", 99.0, getText(R.string.replace_here).toString(), 100.0, "", f.getParent(), "replace_here", false));
					dir.add(1,new Item("", 99.0, getText(R.string.replace_cancel).toString(), 100.0, "", f.getParent(), "button_delete_icon", false));
				}
                if(startCopy && !(pathToCopyableFile_FolderFiles[0].getParent().equals(currentDir.toString()))){
                    dir.add(0,new Item("", 99.0, getText(R.string.copy_here).toString(), 100.0, "", f.getParent(), "replace_here", false));
                    dir.add(1,new Item("", 99.0, getText(R.string.copy_cancel).toString(), 100.0, "", f.getParent(), "button_delete_icon", false));
                }
			}else{
				dir.add(0,new Item("..", 99.0, getString(R.string.parent_directory), 100.0, "", f.getParent(), "directory_up", false));
				if(startReplace && !(pathToReplaceableFile_Folders[0].getParent().equals(currentDir.toString()))){
					dir.add(1,new Item("", 99.0, getText(R.string.replace_here).toString(), 100.0, "", f.getParent(), "replace_here", false));	
					dir.add(2,new Item("", 99.0, getText(R.string.replace_cancel).toString(), 100.0, "", f.getParent(), "button_delete_icon", false));
				}
				if(startCopy && !(pathToCopyableFile_FolderFiles[0].getParent().equals(currentDir.toString()))){
                    dir.add(1,new Item("", 99.0, getText(R.string.copy_here).toString(), 100.0, "", f.getParent(), "replace_here", false));
                    dir.add(2,new Item("", 99.0, getText(R.string.copy_cancel).toString(), 100.0, "", f.getParent(), "button_delete_icon", false));
                }
			}		
			// Select-all is unchecked because the new adapter's rows all start unselected.
			CheckBox checkBox = (CheckBox)findViewById(R.id.checkBoxAll);
			if(checkBox.isChecked()){
				checkBox.setChecked(false);
			}
			adapter = new FileArrayAdapter(FileManagerMainActivity.this, R.layout.file_view, dir);
			list.setAdapter(adapter);
		}else{
			Toast.makeText(this, getText(R.string.do_not_have_permissions), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows an empty list while a scan runs; the adapter is built on an empty list and cleared, so
	 * no rows remain.
	 */
	public void fillEmpty(){
		setTitle(getString(R.string.current_dir));
		List<Item> dir = new ArrayList<Item>();
		adapter = new FileArrayAdapter(FileManagerMainActivity.this, R.layout.file_view, dir);
		adapter.clear();
		list.setAdapter(adapter);
	}

	/**
	 * No menu appears for ".." or for the nameless paste rows. Every item shares one id, so
	 * onContextItemSelected tells them apart by title. A folder gets Open and a file gets Open
	 * with.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try{
		 AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	     Item o;
		 if (findViewById(R.id.Path03) != null){
			o = FileManagerMainActivity.adapterSearch.getItem(info.position);
		 }
		 else{
		 	o = FileManagerMainActivity.adapter.getItem(info.position);
		 }
		 
	     if(!o.getName().equals("..") && !o.getName().equals("")){
	    	 	if(new File(o.getPath()).isDirectory()){     	
	    	 		menu.add(0, v.getId(), 0, getString(R.string.open));
	    	 	}
	    	 	else{
	    	 		menu.add(0, v.getId(), 0, getString(R.string.open_with));
	    	 	}
	    	 	menu.add(0, v.getId(), 0, getString(R.string.copy));
	    	 	menu.add(0, v.getId(), 0, getString(R.string.replace));
	    	 	menu.add(0, v.getId(), 0, getString(R.string.delete));
	    	 	menu.add(0, v.getId(), 0, getString(R.string.rename));
                menu.add(0, v.getId(), 0, getString(R.string.compress));
	    	 	menu.add(0, v.getId(), 0, getString(R.string.properties));
	         }
		}catch(ClassCastException e){
			Log.e("PPE", "bad menuInfo", e);
		}
	}

	/**
	 * Acts on the row under the long press. The storage total of that row's path is read now and
	 * captured for the delete confirmation.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean doResolve = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Item o;
		if (findViewById(R.id.Path03) != null){
			o = FileManagerMainActivity.adapterSearch.getItem(info.position);
		 }
		 else{
			o = FileManagerMainActivity.adapter.getItem(info.position);
		 }

		final File path = new File(o.getPath());
        long total_tmp = 0;
		if(realSdCard != null && path.getPath().contains(realSdCard.getPath())){total_tmp = total_realSdCard;}
		if(virtualSdCard != null && path.getPath().contains(virtualSdCard.getPath())){total_tmp = total_virtualSdCard;}
		if(USBDrive != null && path.getPath().contains(USBDrive.getPath())){total_tmp = total_USBDrive;}
		final long total = total_tmp;
        if (item.getTitle().equals(getString(R.string.delete))){
			AlertDialog.Builder builder = new AlertDialog.Builder(FileManagerMainActivity.this);
			builder.setMessage(getText(R.string.delete_confirmation));			
			builder.setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// After deleting, tabs are rebuilt because free space changed, then the folder
					// is relisted.
					deleting(total, new File[]{path}, true);
					editAllTabs();
					fill(currentDir);
				}
			});

			builder.setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
			        return;
			   }
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			doResolve = true;
        }
		else if (item.getTitle().equals(getString(R.string.rename))){			
			// oldFile is the shared input of the rename and properties dialogs, so it is set
			// before showDialog.
			oldFile = path;
			showDialog(renaming_dialog);
			doResolve = true;	
        }
		else if (item.getTitle().equals(getString(R.string.open))){
			// Open on a folder lists it; on a file it offers a choice of app.
			if(path.isDirectory()){
				currentDir = path;
				fill(path);
			}else{
				openFileWith(path);
			}
			doResolve = true;
        }  
		else if (item.getTitle().equals(getString(R.string.open_with))){
			if(path.isDirectory()){
				currentDir = path;
				fill(path);
			}else{
				openFileWith(path);
			}
			doResolve = true;
		}
		else if ((item.getTitle().equals(getString(R.string.copy))||(item.getTitle().equals(getString(R.string.short_copy))))){
			pathToCopyableFile_FolderFiles = new File[]{path};
			startCopy = true;
			startReplace = false;
			fill(currentDir);
			doResolve = true;
		}
		else if ((item.getTitle().equals(getString(R.string.replace))| item.getTitle().equals(getString(R.string.short_replace)))){
			pathToReplaceableFile_Folders = new File[]{path};
			startReplace = true;
			startCopy = false;
			fill(currentDir);
			doResolve = true;
		}
		else if (item.getTitle().equals(getString(R.string.properties))){
			oldFile = path;
			showDialog(properties_dialog);
			doResolve = true;
		}
		else if (item.getTitle().equals(getString(R.string.compress))){
            // Compress on one item stores its path for the naming dialog, which starts the Zipper.
            selectedForZippingDirsFiles = new String[]{path.toString()};
            showDialog(zip_naming_dialog);
            doResolve =true;
        }
		return doResolve;
	}

	/**
	 * Deletes each path and lowers the cached sizes and the storage total. A file's size comes off
	 * every cached folder on its path up to the root; a folder's cached size comes off its own
	 * entry, leaving 0, and off each ancestor. The running total starts from the caller's storage
	 * total. For example, deleting a 100-byte /sd/a/f.txt with total 1000 lowers /sd/a by 100,
	 * leaves the total at 900 and lists f.txt in the toast.
	 */
	private void deleting(long total, File[] path, boolean notify) {
		StringBuffer responseText = new StringBuffer();
		responseText.append(getText(R.string.deleted));
		for(int i = 0; i < path.length; i++){
			if (path[i].isFile()){
				File path_to_deleted_file = path[i];
				// The length is read before deleting, because a deleted file reports 0.
				long zize_of_deleted_file = path_to_deleted_file.length();
				if(delete(path_to_deleted_file)){
					responseText.append("\n"+path_to_deleted_file.getName());
						// path[i] itself moves upward in place and ends at the root, so the
						// caller's array no longer holds the deleted paths.
						while(!path[i].equals(realSdCard) && !path[i].equals(virtualSdCard) && !path[i].equals(USBDrive)){
							for(Map.Entry<File, Long> e : treeMapAll.entrySet()) {
							    if(e.getKey().equals(path[i])) {
							        e.setValue(e.getValue()-zize_of_deleted_file);
							    }
							}
							path[i] = new File(path[i].getParent());
						}
                        total = total-zize_of_deleted_file;
                    }
                }
            else if (path[i].isDirectory()){
                if(delete(path[i])){
                    responseText.append("\n"+path[i].getName());	
                    // The nested loops only call setValue, so iterating the map inside its own
                    // iteration causes no structural change. A folder with no cached entry is
                    // still deleted but changes no sizes.
                    for(Map.Entry<File, Long> e : treeMapAll.entrySet()) {
                        if(e.getKey().equals(path[i])) {
                            long deleted_folder_size = e.getValue();
                            total = total - deleted_folder_size;
                            while(!path[i].equals(realSdCard) && !path[i].equals(virtualSdCard) && !path[i].equals(USBDrive)){
                                for(Map.Entry<File, Long> e1 : treeMapAll.entrySet()) {
                                    if(e1.getKey().equals(path[i])) {
                                        e1.setValue(e1.getValue()-deleted_folder_size);
                                    }
                                }
                                path[i] = new File(path[i].getParent());
                            }
                        }
                    }					
                }
            }
			// After a successful delete path[i] is the root, and after a failed one it is still
			// the path; either way its storage's total is set to the running value.
			if(realSdCard != null && path[i].getPath().contains(realSdCard.getPath())){total_realSdCard = total;}
			if(virtualSdCard != null && path[i].getPath().contains(virtualSdCard.getPath())){total_virtualSdCard = total;}
			if(USBDrive != null && path[i].getPath().contains(USBDrive.getPath())){total_USBDrive = total;}
        }
		// The toast appears only when notify is set; Move passes false.
		if(notify){
			Toast.makeText(this, responseText, Toast.LENGTH_LONG).show();
			}
	}

	/**
	 * Builds a view intent whose MIME type comes from the lowercased extension, asks the package
	 * manager which activities handle it, and offers them in a chooser: the first as the chooser's
	 * base intent and the rest as extra initial intents, each pinned to its package. No handler,
	 * or no dot in the path, gives a toast.
	 */
	private void openFileWith(File path) {
		if(path.toString().contains(".")){

			String extension = path.toString().substring(path.toString().lastIndexOf('.')).replace(".", "");
			String mineType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
			Intent openIntent = new Intent();
			openIntent.setAction(Intent.ACTION_VIEW);
			openIntent.setDataAndType(Uri.fromFile(path), mineType);

            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(openIntent, 0);
            if(!resInfo.isEmpty()) {
                List<Intent> targetedOpenIntents = new ArrayList<Intent>();
                for (ResolveInfo resolveInfo : resInfo) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    Intent targetedShareIntent = new Intent(Intent.ACTION_VIEW);
                    targetedShareIntent.setDataAndType(Uri.fromFile(path), mineType);
                    targetedShareIntent.setPackage(packageName);
                    targetedOpenIntents.add(targetedShareIntent);
                }
                Intent chooserIntent = Intent.createChooser(targetedOpenIntents.remove(0), getString(R.string.select_app_to_open));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedOpenIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            }
            else { Toast.makeText(this, getString(R.string.no_app_to_open), Toast.LENGTH_LONG).show(); }
        }else{
			Toast.makeText(this, getString(R.string.no_app_to_open), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the file directly with the same MIME lookup when at least one activity handles the
	 * intent; a failure to start it shows unable_to_open.
	 */
	private void openFile(File path) {
		if(path.toString().contains(".")){
			// Text after the last dot of the full path, lowercased before lookup; for example,
			// /sd/a.Mp3 is looked up as mp3. An unknown extension gives a null type, and the
			// intent still carries the file URI.
			String extension = path.toString().substring(path.toString().lastIndexOf('.')).replace(".", "");
			String mineType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
			Intent openIntent = new Intent();
			openIntent.setAction(Intent.ACTION_VIEW);
			openIntent.setDataAndType(Uri.fromFile(path), mineType);

			List<ResolveInfo> resInfo = this.getPackageManager().queryIntentActivities(openIntent, PackageManager.GET_ACTIVITIES);
			if(!resInfo.isEmpty()){
				try{
					startActivity(openIntent);
				}
				catch (Exception e) {
					Toast.makeText(this, getString(R.string.unable_to_open), Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(this, getString(R.string.no_app_to_open), Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(this, getString(R.string.no_app_to_open), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Deletes recursively, children before the folder, because File.delete fails on a folder that
	 * is not empty. Results for children are ignored; only whether path itself went is returned,
	 * and any exception, such as from a folder that cannot be listed, returns false.
	 */
	public boolean delete(File path){
		boolean deleted = false;
		try{
			if (path.isDirectory()){ 
				for (File c : path.listFiles()) { 
					delete(c); 
					}  
			} 
			if (path.delete()){
				deleted = true;
			}
		}catch(Exception e){}
		return deleted;
	}

	/**
	 * Builds the search action, the multi-select toggle with the icon and bottom-bar visibility of
	 * the current mode, and a sort submenu whose icon shows the current order and whose items
	 * offer the other three.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	 	
        getSupportMenuInflater().inflate(R.menu.activity_main, menu);
        // The SearchView uses the action bar's themed context, reports to this activity, and
        // collapses into its icon when not in use.
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getText(R.string.search));
        searchView.setOnQueryTextListener(this);
        com.actionbarsherlock.view.MenuItem searchMenuItem = menu.add(getText(R.string.search)).setIcon(R.drawable.start_menu_search_icon).setActionView(searchView);
        searchMenuItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        if(multipleMode){
        	menu.add(0, MULTIPLE_MODE, 0, "").setIcon(R.drawable.white_list_cancel).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			findViewById(R.id.new_folder).setVisibility(View.VISIBLE);
			findViewById(R.id.copy).setVisibility(View.VISIBLE);
			findViewById(R.id.replace).setVisibility(View.VISIBLE);
			findViewById(R.id.delete).setVisibility(View.VISIBLE);
			findViewById(R.id.checkBoxAll).setVisibility(View.VISIBLE);
        }else{
    		menu.add(0, MULTIPLE_MODE, 0, "").setIcon(R.drawable.white_list_checkmark).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
    		findViewById(R.id.new_folder).setVisibility(View.GONE);
    		findViewById(R.id.copy).setVisibility(View.GONE);
    		findViewById(R.id.replace).setVisibility(View.GONE);
    		findViewById(R.id.delete).setVisibility(View.GONE);
    		findViewById(R.id.checkBoxAll).setVisibility(View.GONE);
        }
        
        // These four branches build the same menus that size_up, size_down, a_z and z_a later
        // rebuild in place on subMenu.
        if(sortBySize && sortInStraightOrder){
            subMenu = menu.addSubMenu("").setIcon(R.drawable.sort_descending);
	        subMenu.add(0, SIZE_DOWN, 0, getString(R.string.size_down)).setIcon(R.drawable.sort_ascending);
	        subMenu.add(0, A_Z, 1, getString(R.string.A_Z)).setIcon(R.drawable.sort_ascend);
	        subMenu.add(0, Z_A, 2, getString(R.string.Z_A)).setIcon(R.drawable.sort_descend);
        	com.actionbarsherlock.view.MenuItem subMenuItem = subMenu.getItem();
        	subMenuItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        }else{
        	if(sortBySize && !sortInStraightOrder){
        		subMenu = menu.addSubMenu("").setIcon(R.drawable.sort_ascending);
        		subMenu.add(0, SIZE_UP, 0, getString(R.string.size_up)).setIcon(R.drawable.sort_descending);
        		subMenu.add(0, A_Z, 1, "AZ").setIcon(R.drawable.sort_ascend);
        		subMenu.add(0, Z_A, 2, "ZA").setIcon(R.drawable.sort_descend);
        		com.actionbarsherlock.view.MenuItem subMenuItem = subMenu.getItem();
        		subMenuItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        	}else{
        		if(!sortBySize && sortInStraightOrder){
        			subMenu = menu.addSubMenu("").setIcon(R.drawable.sort_ascend);
        			subMenu.add(0, Z_A, 0, getString(R.string.Z_A)).setIcon(R.drawable.sort_descend);
        			subMenu.add(0, SIZE_UP, 2, getString(R.string.size_up)).setIcon(R.drawable.sort_descending);
        			subMenu.add(0, SIZE_DOWN, 1, getString(R.string.size_down)).setIcon(R.drawable.sort_ascending);
        			com.actionbarsherlock.view.MenuItem subMenuItem = subMenu.getItem();
        			subMenuItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        		}else{
        			if(!sortBySize && !sortInStraightOrder){
        				subMenu = menu.addSubMenu("").setIcon(R.drawable.sort_descend);
        				subMenu.add(0, A_Z, 0, getString(R.string.A_Z)).setIcon(R.drawable.sort_ascend);
        				subMenu.add(0, SIZE_UP, 2, getString(R.string.size_up)).setIcon(R.drawable.sort_descending);
        				subMenu.add(0, SIZE_DOWN, 1, getString(R.string.size_down)).setIcon(R.drawable.sort_ascending);
        				com.actionbarsherlock.view.MenuItem subMenuItem = subMenu.getItem();
        				subMenuItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);	 
        			}
        		}
        	}
        }
        return super.onCreateOptionsMenu(menu);
  	}

    /**
     * Each sort item sets both flags, reshapes the submenu, saves the settings and relists.
     */
    @Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case SIZE_UP:
			sortBySize = true;
			sortInStraightOrder = true;
			size_up();
			setUserSettings();
			fill(currentDir);
			break;

		case SIZE_DOWN:
			sortBySize = true;
			sortInStraightOrder = false;
			size_down();
			setUserSettings();
			fill(currentDir);
			break;

		case A_Z:
			sortBySize = false;
			sortInStraightOrder = true;
			a_z();
			setUserSettings();
			fill(currentDir);
			break;

		case Z_A:
			sortBySize = false;
			sortInStraightOrder = false;
			z_a();
			setUserSettings();
			fill(currentDir);
			break;
		
		// Flips multipleMode, its icon and the bottom bar; notifyDataSetChanged makes the rows
		// redraw under the new mode.
		case MULTIPLE_MODE:
			if(multipleMode){
				item.setIcon(R.drawable.white_list_checkmark);
				findViewById(R.id.new_folder).setVisibility(View.GONE);
				findViewById(R.id.copy).setVisibility(View.GONE);
				findViewById(R.id.replace).setVisibility(View.GONE);
				findViewById(R.id.delete).setVisibility(View.GONE);
				findViewById(R.id.checkBoxAll).setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				multipleMode = false;				
			}else{
				item.setIcon(R.drawable.white_list_cancel);
				findViewById(R.id.new_folder).setVisibility(View.VISIBLE);
				findViewById(R.id.copy).setVisibility(View.VISIBLE);
				findViewById(R.id.replace).setVisibility(View.VISIBLE);
				findViewById(R.id.delete).setVisibility(View.VISIBLE);
				findViewById(R.id.checkBoxAll).setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				multipleMode = true;
			}
			break;
	
		// change_sorting_direction flips only the order and change_sorting_type flips only the
		// key; both then rebuild the submenu from the resulting pair.
		case R.id.change_sorting_direction:
			sortInStraightOrder = !sortInStraightOrder;
			if(sortBySize && sortInStraightOrder){
				size_up();
			}
			if(sortBySize && !sortInStraightOrder){
				size_down();	
			}
			if(!sortBySize && sortInStraightOrder){
				a_z();
			}			
			if(!sortBySize && !sortInStraightOrder){
				z_a();
			}
			setUserSettings();
			fill(currentDir);		
			break;
			
		case R.id.change_sorting_type:
			sortBySize = !sortBySize;
			if(sortBySize && sortInStraightOrder){
				size_up();
			}
			if(sortBySize && !sortInStraightOrder){
				size_down();	
			}
			if(!sortBySize && sortInStraightOrder){
				a_z();
			}			
			if(!sortBySize && !sortInStraightOrder){
				z_a();
			}
			setUserSettings();
			fill(currentDir);		
			break;		
		
		// Opens the settings screen; onResume applies its changes on return.
		case R.id.menu_settings:
			Intent i = new Intent(this, UserSettingActivity.class);
			startActivityForResult(i, RESULT_SETTINGS);
			break;

		// Exit ends the process outright after finishing.
		case R.id.exit:
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
			finish();
			break;	
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Rebuilds the submenu for SIZE_UP: the icon shows the current order and the items offer the
	 * other three. subMenu must already exist from onCreateOptionsMenu.
	 */
	private void size_up(){
		subMenu.clear();
		subMenu.getItem().setTitle("").setIcon(R.drawable.sort_descending);
		subMenu.add(0, SIZE_DOWN, 0, getString(R.string.size_down)).setIcon(R.drawable.sort_ascending);
		subMenu.add(0, A_Z, 1, getString(R.string.A_Z)).setIcon(R.drawable.sort_ascend);
		subMenu.add(0, Z_A, 2, getString(R.string.Z_A)).setIcon(R.drawable.sort_descend);
    }
	
	/**
	 * Submenu for SIZE_DOWN, offering SIZE_UP, A_Z and Z_A.
	 */
	private void size_down(){
		subMenu.clear();
		subMenu.getItem().setTitle("").setIcon(R.drawable.sort_ascending);
		subMenu.add(0, SIZE_UP, 0, getString(R.string.size_up)).setIcon(R.drawable.sort_descending);
		subMenu.add(0, A_Z, 1, getString(R.string.A_Z)).setIcon(R.drawable.sort_ascend);
		subMenu.add(0, Z_A, 2, getString(R.string.Z_A)).setIcon(R.drawable.sort_descend);
	}

	/**
	 * Submenu for A_Z; the order arguments place SIZE_DOWN before SIZE_UP even though it is added
	 * after it.
	 */
	private void a_z(){
		subMenu.clear();
		subMenu.getItem().setTitle("").setIcon(R.drawable.sort_ascend);
		subMenu.add(0, Z_A, 0, getString(R.string.Z_A)).setIcon(R.drawable.sort_descend);
		subMenu.add(0, SIZE_UP, 2, getString(R.string.size_up)).setIcon(R.drawable.sort_descending);
		subMenu.add(0, SIZE_DOWN, 1, getString(R.string.size_down)).setIcon(R.drawable.sort_ascending);
	}
	
	/**
	 * Submenu for Z_A, with the same item order as a_z.
	 */
	private void z_a(){
		subMenu.clear();
		subMenu.getItem().setTitle("").setIcon(R.drawable.sort_descend);
		subMenu.add(0, A_Z, 0, getString(R.string.A_Z)).setIcon(R.drawable.sort_ascend);
		subMenu.add(0, SIZE_UP, 2, getString(R.string.size_up)).setIcon(R.drawable.sort_descending);
		subMenu.add(0, SIZE_DOWN, 1, getString(R.string.size_down)).setIcon(R.drawable.sort_ascending);
	}

    @Override
    protected void onResume() {
        super.onResume();
        doubleBackToExitPressedOnce = false;
        // Settings changed on the settings screen are in force on return.
        loadUserSettings();
        // On the first run the list stays empty until the Analyzer's fill. Afterwards the submenu
        // is reshaped to the settings and the current folder relisted, so changes made elsewhere
        // show.
        if (firstrun){
			fillEmpty();
		}else {
			if(sortBySize && sortInStraightOrder){
				size_up();
			}if(sortBySize && !sortInStraightOrder){
				size_down();
			}if(!sortBySize && sortInStraightOrder){
				a_z();
			}if(!sortBySize && !sortInStraightOrder){
				z_a();
			}
			fill(currentDir);
		}
    	}

	/**
	 * Saves each remembered folder that is set; loadUserSettings restores them on the next start
	 * when showLastDir is on.
	 */
	@Override
	public void onPause() {
		super.onPause();
        Log.d("DE", "onPause() "+currentDir);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(FileManagerMainActivity.this);
        SharedPreferences.Editor prefEditor = sharedPrefs.edit();
		if(currentDir != null){
            prefEditor.putString("currentDir", currentDir.toString());
        }
		if(currentDir_realSdCard != null){
            prefEditor.putString("currentDir_realSdCard", currentDir_realSdCard.toString());
        }
		if(currentDir_virtualSdCard != null){
            prefEditor.putString("currentDir_virtualSdCard", currentDir_virtualSdCard.toString());
        }
		if(currentDir_USBDrive != null){
            prefEditor.putString("currentDir_USBDrive", currentDir_USBDrive.toString());
        }
		prefEditor.commit();
	}

    /**
     * The first press arms exit, drops a pending paste, relists and shows a hint. A second press
     * while armed exits and ends the process. onResume disarms, so a press after coming back
     * starts over.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
        	super.onBackPressed();
	    	int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
			finish();
        }
        else{
        	doubleBackToExitPressedOnce = true;
        	if(startCopy || startReplace){
        		startCopy = false;
        		startReplace = false;
        		fill(currentDir);
        	}
            Toast.makeText(this, R.string.exit_press_back_twice_message, Toast.LENGTH_SHORT).show();
        }    
    }

    /**
     * Asks for a name and makes a folder in currentDir. An empty name, or a path that already
     * exists, keeps the dialog open with a message.
     */
    final View.OnClickListener new_folder_Button_OnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            LayoutInflater newFolderInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View newFolderLayout = newFolderInflater.inflate(R.layout.renaming_dialog, (ViewGroup) findViewById(R.id.root));
            final EditText editNewName = (EditText) newFolderLayout.findViewById(R.id.EditName);
            final TextView error = (TextView) newFolderLayout.findViewById(R.id.TextView_error);

            final Pattern p = Pattern.compile("[<>:\"/\\\\|?*]");
            editNewName.addTextChangedListener(new TextWatcher() {			
    			public void onTextChanged(CharSequence s, int start, int before, int count) {}
    			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    			public void afterTextChanged(Editable s) {
    				Matcher matcher = p.matcher(editNewName.getText().toString());
    				if(matcher.find()){
    					error.setText("Unsuported chars: < > : \" / \\ | ? *");
    				}else{
    					error.setText("");
    				}
    			}
    		});

			AlertDialog.Builder newFolderBuilder = new AlertDialog.Builder(FileManagerMainActivity.this);
			newFolderBuilder.setTitle(getText(R.string.enter_new_name));
			newFolderBuilder.setView(newFolderLayout);
            newFolderBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    removeDialog(renaming_dialog);
                }
            });
			newFolderBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            });           
            final AlertDialog dialog = newFolderBuilder.create();
            // As in the rename dialog, the OK handler is attached here so that an error keeps the
            // dialog open.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String newName = editNewName.getText().toString();
                    if(newName.equals("")){
                        error.setText("Enter name!");
                    }else{
                        error.setText("");
                        File newfile = new File( currentDir + "/"+newName);
                        if (newfile.exists()){
                            error.setText("Folder with this name already exists");
                        }else{
                            if (newfile.mkdir()) {
								// Recorded at 0 so that fill finds the new folder in the cache and
								// lists it.
								treeMapAll.put(newfile, 0L);
                                fill(currentDir);
                            } 
                            else {
                                Toast.makeText(FileManagerMainActivity.this, FileManagerMainActivity.this.getString(R.string.rename_failed), Toast.LENGTH_LONG).show();
                            }
                            dialog.dismiss();
                        }	
                    }
                }
                    });
                }
            });
            dialog.show();
		}
	};
	
	/**
	 * Gathers the selected rows of whichever list is showing into pathToCopyableFile_FolderFiles
	 * and sets startCopy. Nothing is relisted here, so the paste rows appear at the next fill,
	 * such as when a folder is opened.
	 */
	final View.OnClickListener copy_Button_OnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
            selected.clear();
            if(findViewById(R.id.Path03) != null){
				List<Item> filesList = FileManagerMainActivity.adapterSearch.items;
				addSelectedForCopy(filesList);
			}else{
				List<Item> filesList = FileManagerMainActivity.adapter.items;
				addSelectedForCopy(filesList);
            }
		}

        private void addSelectedForCopy(List<Item> filesList) {
            for(int i = 0; i < filesList.size(); i++){
                Item file = filesList.get(i);
                if(file.isSelected()){
                    selected.add(new File(file.getPath()));	
                }
            }
            if(selected.size() > 0){
                pathToCopyableFile_FolderFiles = new File[selected.size()];
                selected.toArray(pathToCopyableFile_FolderFiles);
                startCopy = true;
            }
            else{
                Toast.makeText(getApplicationContext(), getText(R.string.nothing_selected), Toast.LENGTH_SHORT).show();
            }
        }
	};
		
		/**
		 * Same as the copy button, but fills pathToReplaceableFile_Folders and sets startReplace
		 * for a move.
		 */
		final View.OnClickListener replace_Button_OnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			selected.clear();
			if(findViewById(R.id.Path03) != null){
				List<Item> filesList = FileManagerMainActivity.adapterSearch.items;
				addSelectedForReplace(filesList);
			}else{
				List<Item> filesList = FileManagerMainActivity.adapter.items;
				addSelectedForReplace(filesList);
			}
		}

        private void addSelectedForReplace(List<Item> filesList) {
            for(int i = 0; i < filesList.size(); i++){
                Item file = filesList.get(i);
                if(file.isSelected()){
                    selected.add(new File(file.getPath()));	
                }
            }
            if(selected.size() > 0){
                pathToReplaceableFile_Folders = new File[selected.size()];
                selected.toArray(pathToReplaceableFile_Folders);
                startReplace = true;
            }
            else{
                Toast.makeText(getApplicationContext(), getText(R.string.nothing_selected), Toast.LENGTH_SHORT).show();
            }
        }
	};
		
	/**
	 * Asks once for all selected rows. The storage total used is that of currentDir, and selected
	 * is read again when yes is tapped.
	 */
	final View.OnClickListener delete_Button_OnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			selected.clear();
			if(findViewById(R.id.Path03) != null){
				List<Item> filesList = FileManagerMainActivity.adapterSearch.items;
				statDeleting(filesList);
			}
			else{
				List<Item> filesList = FileManagerMainActivity.adapter.items;
				statDeleting(filesList);
			}
		}

        private void statDeleting(List<Item> filesList) {
            for(int i = 0; i < filesList.size(); i++){
                Item file = filesList.get(i);
                if(file.isSelected()){
                    selected.add(new File(file.getPath()));	
                }
            }
            if(selected.size() > 0){
                long total_tmp = 0;
                if(realSdCard != null && currentDir.getPath().contains(realSdCard.getPath())){total_tmp = total_realSdCard;}
                if(virtualSdCard != null && currentDir.getPath().contains(virtualSdCard.getPath())){total_tmp = total_virtualSdCard;}
                if(USBDrive != null && currentDir.getPath().contains(USBDrive.getPath())){total_tmp = total_USBDrive;}
                final long total = total_tmp;
                AlertDialog.Builder builder = new AlertDialog.Builder(FileManagerMainActivity.this);
                builder.setMessage(getText(R.string.delete_confirmation));
                builder.setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        File[] toDelete = new File[selected.size()];
                        selected.toArray(toDelete);
                        deleting(total, toDelete, true);
                        editAllTabs();
                        fill(currentDir);
                    }
                });

                builder.setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();	
            }
            else{
                Toast.makeText(getApplicationContext(), getText(R.string.nothing_selected), Toast.LENGTH_SHORT).show();
            }
        }
	};
		
	/**
	 * Static handle to the select-all checkbox, assigned in onCreate.
	 */
	public static CheckBox checkBoxAll;
	
	final View.OnClickListener select_all_OnClickListener = new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {        
				CheckBox checkBox = (CheckBox)findViewById(R.id.checkBoxAll);
				if(findViewById(R.id.Path03) != null){
					List<Item> filesList = FileManagerMainActivity.adapterSearch.items;
					adaptersSetSelected(checkBox, filesList);
					FileManagerMainActivity.adapterSearch.notifyDataSetChanged();
				}
				else{
					List<Item> filesList = FileManagerMainActivity.adapter.items;
					adaptersSetSelected(checkBox, filesList);
					FileManagerMainActivity.adapter.notifyDataSetChanged();
				}
			}

            // When checked, selects every row with a real name and skips ".." and the nameless
            // paste rows; when unchecked, clears every selection. The callers then notify the
            // adapter so the rows redraw.
            private void adaptersSetSelected(CheckBox checkBox, List<Item> filesList) {
                if(checkBox.isChecked()){
                    FileManagerMainActivity.selectAllCheckbox = true;
                    for(int i = 0; i < filesList.size(); i++){
                        Item file = filesList.get(i);
                        if(!file.isSelected() && !file.getName().equals("") && !file.getName().equals("..")){
                            file.setSelected(true);
                        }
                    }
                }
                else{
                    FileManagerMainActivity.selectAllCheckbox = false;
                    for(int i = 0; i < filesList.size(); i++){
                        Item file = filesList.get(i);
                        if(file.isSelected()){
                            file.setSelected(false);
                        }
                    }
                }
            }
		};

	/**
	 * Rounds half up to precise decimals by way of a power of ten: RoundResult(12.3456, 2) =
	 * round(1234.56)/100 = 12.35. The result is a double, so it can print as 25.0 rather than
	 * 25.00.
	 */
	public static double RoundResult(double f, int precise) {
		return (Math.round((f) * Math.pow(10, precise))) / Math.pow(10, precise);
	}

	/**
	 * Picks a unit by comparing against steps of 1024 and keeps two decimals through RoundResult:
	 * 1536 gives 1.5 KB, 5000000 gives 4.77 MB, and anything under 1024 gives whole bytes, such as
	 * 512 Byte. Exactly 1024 fails every test and falls to the last branch, printing 1024.0.
	 */
	private String sizeConvertor(double size) {			
	    String sizeConverted = null;
	    if(size < 1024){
	    	sizeConverted = Math.round(size)+" Byte";
	    } else if(size / 1024 > 1048576){
	    	sizeConverted =  RoundResult(size / 1073741824, 2) + " GB";
	    } else if(size / 1024 > 1024){
	    	sizeConverted = RoundResult(size / 1048576, 2) + " MB";
	    } else if(size > 1024){
	    	sizeConverted = RoundResult(size / 1024, 2) + " KB";
	    } else {
	    	sizeConverted = size + "";
	    }
	    return sizeConverted;
	}

	/**
	 * Rebuilds the tab titles with fresh free and total space in the same order as onCreate, so
	 * positions still match listOfStorages, and then redraws the indicator. It is called after
	 * every operation that changes free space.
	 */
	private void editAllTabs(){
		listOfTabTitles.clear();
		if (virtualSdCard != null) {
			listOfTabTitles.add(virtualSdCard.getName()+"\n"+sizeConvertor(virtualSdCard.getFreeSpace())+"/"+sizeConvertor(virtualSdCard.getTotalSpace()));	
		}
		if (realSdCard != null) {
			listOfTabTitles.add(realSdCard.getName()+"\n"+sizeConvertor(realSdCard.getFreeSpace())+"/"+sizeConvertor(realSdCard.getTotalSpace()));
		}
		if (USBDrive != null) {
			listOfTabTitles.add(USBDrive.getName()+"\n"+sizeConvertor(USBDrive.getFreeSpace())+"/"+sizeConvertor(USBDrive.getTotalSpace()));		
		}
		indicator.notifyDataSetChanged();
	}

	/**
	 * Returning false leaves text changes to the SearchView; nothing filters as the user types.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {	
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Search search = new Search();
		search.execute(query);
		return true;
	}
}
