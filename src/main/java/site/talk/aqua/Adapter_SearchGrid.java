/*
 * Fills a grid of user images, reusing recycled cells through convertView and a ViewHolder kept in
 * each cell's tag. Each cell shows a bundled placeholder for the keys "no", "man_no" and
 * "woman_no", or otherwise loads the value as a URL through the Volley ImageLoader. The loader's
 * ImageContainer is stored in the ImageView's tag between binds.
 */
package site.talk.aqua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class Adapter_SearchGrid extends ArrayAdapter<Item_SearchGrid> {

	public static class ViewHolder {
	    public ImageView searchgrid_image;

	    public ViewHolder(View view) {
	    	searchgrid_image = (ImageView) view.findViewById(R.id.list_searchgrid_IV1);
	    }
	}
	
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    public Adapter_SearchGrid(Context context, int resource, List<Item_SearchGrid> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled cell already carries its holder, so inflation and view lookups happen only
        // for new cells.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_searchgrid, null);
	
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled cell may still have a request running for the item it showed before;
        // cancelling it stops that image from landing in this cell later.
        ImageLoader.ImageContainer imageContainer = (ImageLoader.ImageContainer) holder.searchgrid_image.getTag();
        if (imageContainer != null) {
            imageContainer.cancelRequest();
        }

        Item_SearchGrid search_data = getItem(position);
		if(search_data.search_grid_image.equals("no")){
			holder.searchgrid_image.setImageResource(R.drawable.no_other);
		}
		else if(search_data.search_grid_image.equals("man_no")){
			holder.searchgrid_image.setImageResource(R.drawable.no_man);
		}
		else if(search_data.search_grid_image.equals("woman_no")){
			holder.searchgrid_image.setImageResource(R.drawable.no_woman);
		}
		else{
	        String imageUrl = search_data.search_grid_image;

            ImageLoader.ImageContainer mContainer = (ImageLoader.ImageContainer) holder.searchgrid_image.getTag();
            // If the stored container already has a bitmap for the same URL, it is shown at once
            // with no new request. Otherwise a request is started, with 0 meaning no placeholder
            // or error drawable, and its container replaces the tag.
            if (mContainer != null && mContainer.getBitmap() != null && mContainer.getRequestUrl().equals(imageUrl)) {
                holder.searchgrid_image.setImageBitmap(mContainer.getBitmap());
            } else {
                ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(holder.searchgrid_image, 0, 0);
                mContainer = imageLoader.get(imageUrl, imageListener);

                holder.searchgrid_image.setTag(mContainer);
            }
		}
        return convertView;
    }
}
