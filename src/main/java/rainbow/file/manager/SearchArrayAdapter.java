/*
 * Binds search results, each an Item, to list rows showing an icon, name, size text, date, full
 * path and a selection checkbox. The constructor prepares file and folder display options and
 * configures the shared image loader. getView uses the item's image key to choose those options,
 * then loads a bundled drawable or, for pictures, the file itself. Checkbox clicks update the Item
 * and check FileManagerMainActivity.adapterSearch's list to decide whether to clear the select-all
 * box.
 */
package rainbow.file.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class SearchArrayAdapter extends ArrayAdapter<Item> {
	List<Item> items;
	private Context c;
	private int id;
	DisplayImageOptions optionsFile;
	DisplayImageOptions optionsFolder;
	/**
	 * Both fields hold the shared singleton from ImageLoader.getInstance(); only the options
	 * passed on each call differ.
	 */
	ImageLoader imageLoaderFile = ImageLoader.getInstance();
	ImageLoader imageLoaderFolder = ImageLoader.getInstance();
	
	public SearchArrayAdapter(Context context, int textViewResourceId,
			List<Item> objects) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;
		// The file icon is the placeholder for loading, for an empty URI and for failure; RGB_565
		// uses two bytes per pixel.
		optionsFile = new DisplayImageOptions.Builder()
 		.showImageOnLoading(R.drawable.file_icon)
 		.showImageForEmptyUri(R.drawable.file_icon)
 		.showImageOnFail(R.drawable.file_icon)
 		.resetViewBeforeLoading()
         .bitmapConfig(Bitmap.Config.RGB_565)		
         .build();
		ImageLoaderConfiguration configurationFile = new ImageLoaderConfiguration.Builder(c)
    	.threadPriority(Thread.NORM_PRIORITY + 2 )
    	.threadPoolSize(1)
    	.defaultDisplayImageOptions(optionsFile)
    	.build();
    	imageLoaderFile.init(configurationFile);
		optionsFolder = new DisplayImageOptions.Builder()
 		.showImageOnLoading(R.drawable.directory_icon)
 		.showImageForEmptyUri(R.drawable.directory_icon)
 		.showImageOnFail(R.drawable.directory_icon)
 		.resetViewBeforeLoading()
         .bitmapConfig(Bitmap.Config.RGB_565)		
         .build();
		ImageLoaderConfiguration configurationFolder = new ImageLoaderConfiguration.Builder(c)
    	.threadPriority(Thread.NORM_PRIORITY + 2 )
    	.threadPoolSize(1)
    	.defaultDisplayImageOptions(optionsFolder)
    	.build();
    	imageLoaderFolder.init(configurationFolder);
	}

	@Override
	public Item getItem(int i) {
		return items.get(i);
	}

	/**
	 * Recycles convertView, keeping child views in a ViewHolder tag so they are found only once
	 * per inflated row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
			holder = new ViewHolder();

			holder.name = (TextView) v.findViewById(R.id.TextView01);
			holder.checkbox = (CheckBox) v.findViewById(R.id.checkBox1);
			holder.icon = (ImageView) v.findViewById(R.id.fd_Icon1);
	
			v.setTag(holder);
			
			// Attached once per inflated row, the listener acts on whichever Item the tag holds,
			// and getView resets that tag on each bind.
			holder.checkbox.setOnClickListener( new View.OnClickListener() {
				 public void onClick(View v) {
			     // Perform action on clicks, depending on whether it's now checked
				    CheckBox cb = (CheckBox) v;
				    Item path = (Item) cb.getTag();
				    path.setSelected(cb.isChecked());
	         
				    // Unchecks select-all once no item in the search adapter's list is selected.
				    // For example, deselecting the only checked result clears it.
				    if (FileManagerMainActivity.selectAllCheckbox) {
						if (!isAnyCheckBoxInListChecked(FileManagerMainActivity.adapterSearch.items)) {
							FileManagerMainActivity.checkBoxAll.setChecked(false);
				    	}
				    }
		         }
				 private Boolean isAnyCheckBoxInListChecked(List<Item> filesList) {
					    for (int i = 0; i < filesList.size(); i++) {
					      Item file = filesList.get(i);
					      if (file.isSelected()) {
					        return true;
					      }
					    }
					    return false;
				 }
			});

		} else {
			holder = (ViewHolder) v.getTag();
		}

		final Item o = items.get(position);
		if (o != null) {
		
			TextView textSize = (TextView) v
						.findViewById(R.id.TextView02);
			TextView textDate = (TextView) v.findViewById(R.id.TextViewDate);
			TextView textPath = (TextView) v.findViewById(R.id.Path03);
			
			// This adapter has no directory_up branch. That key, and any other key except
			// "picture", is resolved as a drawable name through getIdentifier and loaded with the
			// file options, so the file icon is its placeholder.
			if(o.getImage().equals("file_icon")) {			
				String uri = "drawable/" + o.getImage();
				int imageResource = c.getResources().getIdentifier(uri, null, c.getPackageName());
				imageLoaderFile.displayImage("drawable://" + imageResource,holder.icon,optionsFile);
			}
			else if(o.getImage().equals("directory_icon")) {			
				String uri = "drawable/" + o.getImage();
				int imageResource = c.getResources().getIdentifier(uri, null, c.getPackageName());
				imageLoaderFolder.displayImage("drawable://" + imageResource,holder.icon,optionsFolder);
			}
			else if(o.getImage().equals("picture")){
				imageLoaderFile.displayImage("file://" + o.getPath(),holder.icon,optionsFile);
			}
			else{
				String uri = "drawable/" + o.getImage();
				int imageResource = c.getResources().getIdentifier(uri, null, c.getPackageName());
				imageLoaderFile.displayImage("drawable://" + imageResource,holder.icon,optionsFile);
			}
			
			// setChecked does not fire the click listener, so restoring state does not write back
			// into the Item.
			holder.checkbox.setChecked(o.isSelected());
			holder.checkbox.setTag(o);

					
			holder.name.setText(o.getName());
			
			if (textSize != null) {
				textSize.setText(o.getData());
			}
			if (textDate != null) {
				textDate.setText(o.getDate());
				
				// Runs only when the layout has a date view. Action rows (parent-directory,
				// replace/copy-here and replace/copy-cancel labels) hide the checkbox and do not
				// set the path text. Other rows show the path and follow multipleMode.
				if ((!o.getData().equalsIgnoreCase(getContext().getString(R.string.parent_directory))
						&& (!o.getData().equalsIgnoreCase(getContext().getString(R.string.replace_here)))
						&& (!o.getData().equalsIgnoreCase(getContext().getString(R.string.copy_here)))
						&& (!o.getData().equalsIgnoreCase(getContext().getString(R.string.replace_cancel)))
						&& (!o.getData().equalsIgnoreCase(getContext().getString(R.string.copy_cancel))))) {
					
					if (FileManagerMainActivity.multipleMode) {
						holder.checkbox.setVisibility(View.VISIBLE);
					}
					else {
						// INVISIBLE keeps the checkbox's space, unlike the GONE used for action
						// rows.
						holder.checkbox.setVisibility(View.INVISIBLE);
					}
					textPath.setText(o.getPath());
				}
				else {
					holder.checkbox.setVisibility(View.GONE);
				}		
			}
		}
		
		return v;
	}
	
	private class ViewHolder {
		CheckBox checkbox;
		ImageView icon;
		TextView name;
	}
}
