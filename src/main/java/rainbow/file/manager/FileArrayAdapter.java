/*
 * Binds Item objects to rows of the file browser list, each with an icon, a name, size and date
 * text, an optional size bar with a percentage, and a selection checkbox. The constructor builds
 * display options for the file, folder and up-folder icons and configures the image loader.
 * getView uses the item's image key to choose those options, then loads either a bundled drawable
 * or the file itself as a thumbnail. Checkbox clicks write back into the Item and read static
 * flags and controls on FileManagerMainActivity.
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

public class FileArrayAdapter extends ArrayAdapter<Item> {
	/**
	 * Same list handed to the ArrayAdapter superclass; getItem and getView index it directly.
	 */
	List<Item> items;
	private Context c;
	private int id;
	DisplayImageOptions optionsFile;
	DisplayImageOptions optionsFolder;
	DisplayImageOptions optionsUp;
	/**
	 * Each of the three loader fields holds the shared singleton returned by
	 * ImageLoader.getInstance(). They differ only in the display options passed to displayImage.
	 */
	ImageLoader imageLoaderFile = ImageLoader.getInstance();
	ImageLoader imageLoaderFolder = ImageLoader.getInstance();
	ImageLoader imageLoaderUp = ImageLoader.getInstance();
	
	public FileArrayAdapter(Context context, int textViewResourceId,
			List<Item> objects) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;
		// The file icon is the placeholder for loading, for an empty URI and for failure.
		// resetViewBeforeLoading clears a recycled row's old image, and RGB_565 uses two bytes per
		// pixel.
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
		optionsUp = new DisplayImageOptions.Builder()
 		.showImageOnLoading(R.drawable.directory_up)
 		.showImageForEmptyUri(R.drawable.directory_up)
 		.showImageOnFail(R.drawable.directory_up)
 		.resetViewBeforeLoading()
         .bitmapConfig(Bitmap.Config.RGB_565)		
         .build();
		ImageLoaderConfiguration configurationUp = new ImageLoaderConfiguration.Builder(c)
    	.threadPriority(Thread.NORM_PRIORITY + 2 )
    	.threadPoolSize(1)
    	.defaultDisplayImageOptions(optionsUp)
    	.build();
    	imageLoaderUp.init(configurationUp);
	}

	@Override
	public Item getItem(int i) {
		return items.get(i);
	}

	/**
	 * Reuses convertView when the list recycles a row, keeping its child views in a ViewHolder tag
	 * so they are found only on inflation.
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
			

			holder.name = (TextView) v.findViewById(R.id.TextViewName);
			holder.checkbox = (CheckBox) v.findViewById(R.id.checkBox1);
			holder.icon = (ImageView) v.findViewById(R.id.fd_Icon1);
	
			v.setTag(holder);
			
			// The listener is attached once per inflated row. It still acts on the right Item
			// because getView resets the checkbox tag to the bound item on every call.
			holder.checkbox.setOnClickListener( new View.OnClickListener() {
				 public void onClick(View v) {
					// Perform action on clicks, depending on whether it's now checked
					    CheckBox cb = (CheckBox) v;
					    Item path = (Item) cb.getTag();
					    path.setSelected(cb.isChecked());
		         
					    // In select-all mode, clearing the last selected item in the main
					    // adapter's list also unchecks the select-all box. With A and B selected,
					    // unchecking A leaves it on; unchecking B then turns it off.
					    if (FileManagerMainActivity.selectAllCheckbox) {
							if (!isAnyCheckBoxInListChecked(FileManagerMainActivity.adapter.items)) {
								FileManagerMainActivity.checkBoxAll.setChecked(false);
					    	}
					    }
			         }
				 // Stops at the first selected item; an empty list gives false.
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
		
			// These views are looked up and null-checked on every call because the row layout
			// passed as id may not contain them.
			TextView textSize = (TextView) v
						.findViewById(R.id.TextViewItems_byte);
			TextView textDate = (TextView) v.findViewById(R.id.TextViewDate);
			TextView textPercentage = (TextView) v.findViewById(R.id.TextViewPercentage);
			SaundProgressBar progressBar = (SaundProgressBar) v.findViewById(R.id.progressBarSize);

			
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
			else if(o.getImage().equals("directory_up")) {			
				String uri = "drawable/" + o.getImage();
				int imageResource = c.getResources().getIdentifier(uri, null, c.getPackageName());
				imageLoaderUp.displayImage("drawable://" + imageResource,holder.icon,optionsUp);
			}
			else if(o.getImage().equals("picture")){
				imageLoaderFile.displayImage("file://" + o.getPath(),holder.icon,optionsFile);
			}
			else{
				String uri = "drawable/" + o.getImage();
				int imageResource = c.getResources().getIdentifier(uri, null, c.getPackageName());
				imageLoaderFile.displayImage("drawable://" + imageResource,holder.icon,optionsFile);
			}
			
			// setChecked does not fire the click listener, so restoring state from the Item does
			// not write back into it.
			holder.checkbox.setChecked(o.isSelected());
			holder.checkbox.setTag(o);

					
			holder.name.setText(o.getName());
			
			if (textSize != null) {
				textSize.setText(o.getData());
			}
			if (textDate != null) {
				textDate.setText(o.getDate());
			}
			if (progressBar != null) {
				// Rows whose data text matches the parent-directory, replace/copy-here or
				// replace/copy-cancel label are action rows, which hide the bar, the percentage
				// and the checkbox. Other rows follow showPercent and multipleMode.
				if ((!o.getData().equalsIgnoreCase(getContext().getString(R.string.parent_directory))
							&& (!o.getData().equalsIgnoreCase(getContext().getString(R.string.replace_here)))
							&& (!o.getData().equalsIgnoreCase(getContext().getString(R.string.copy_here)))
							&& (!o.getData().equalsIgnoreCase(getContext().getString(R.string.replace_cancel)))
							&& (!o.getData().equalsIgnoreCase(getContext().getString(R.string.copy_cancel))))) {
					if (FileManagerMainActivity.showPercent) {
						textPercentage.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.VISIBLE);
						// A persent of 37.6 sets the bar to Math.round(37.6f) = 38, while the
						// label reads " 37.6 %".
						float progress = (float) o.getPersent();
						progressBar.setProgress(Math.round(progress));
						textPercentage.setText(" " + o.getPersent() + " %");
					}
					else {
						textPercentage.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
					}
					
					
					if (FileManagerMainActivity.multipleMode) {
						holder.checkbox.setVisibility(View.VISIBLE);
					}
					else {
						// INVISIBLE keeps the checkbox's space, so row text does not shift when
						// multiple mode toggles; action rows use GONE instead.
						holder.checkbox.setVisibility(View.INVISIBLE);
					}
				}
				else {
					progressBar.setVisibility(View.GONE);
					holder.checkbox.setVisibility(View.GONE);
					textPercentage.setVisibility(View.GONE);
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
