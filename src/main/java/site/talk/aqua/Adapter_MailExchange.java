/*
 * Builds one row per message item for a list, choosing between two row layouts by the item's
 * mail_type. Type "2" rows show an avatar, sender name, body, date and an optional photo marker
 * that opens Activity_Main_Mail4 for that message; all other rows show only body and date. Avatars
 * come either from bundled drawables, for a few placeholder keys, or from a URL fetched through
 * the Volley ImageLoader. The pending request is kept in the ImageView's tag so it can be
 * cancelled or reused.
 */
package site.talk.aqua;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class Adapter_MailExchange extends ArrayAdapter<Item_MailExchange> {

	/**
	 * Caches the child views of one row; both layouts are searched with the same ids, so one
	 * holder type serves either row.
	 */
	public static class ViewHolder {
	    public ImageView mail_image;
	    public TextView mail_name;
	    public TextView mail_body;
	    public TextView mail_date;
	    public ImageView mail_image2;

	    public ViewHolder(View view) {
	    	mail_image = (ImageView) view.findViewById(R.id.list_mailex_IV1);
	    	mail_name = (TextView) view.findViewById(R.id.list_mailex_TV1);
	    	mail_body = (TextView) view.findViewById(R.id.list_mailex_TV2);
	    	mail_date = (TextView) view.findViewById(R.id.list_mailex_TV3);
	    	mail_image2 = (ImageView) view.findViewById(R.id.list_mailex_IV2);
	    }
	}
	
    /**
     * Loader obtained from AppController when the adapter is created; it caches bitmaps and issues
     * the network requests for avatar URLs.
     */
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * Kept so the photo marker's click handler can start the detail activity.
     */
    private Context context;

    public Adapter_MailExchange(Context context, int resource, List<Item_MailExchange> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Item_MailExchange mail_data = getItem(position);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view1 = inflater.inflate(R.layout.list_mailexchange1, null);
        // A new row is inflated on every call rather than reusing convertView, so each row gets a
        // holder for the layout that matches its own type; mail_type "2" switches to the second
        // layout.
        if(mail_data.mail_type.equals("2")){
            view1 = inflater.inflate(R.layout.list_mailexchange2, null);
        }
        
        ViewHolder holder = new ViewHolder(view1);
        view1.setTag(holder);

    	if(!mail_data.mail_type.equals("2")){
	        holder.mail_body.setText(mail_data.mail_body);
			// A body equal to the photo sentinel means the message carried only an image, so a
			// fixed notice replaces the raw marker.
			if(mail_data.mail_body.equals("_-_-_-PHOTO_-_-_-")){
				holder.mail_body.setText("(画像を送信しました。)");
			}
			else{
		        holder.mail_body.setText(mail_data.mail_body);
			}
	        holder.mail_date.setText(mail_data.mail_date);
    	}
    	else{
    		// Placeholder keys select bundled avatars: "no", "man_no", "woman_no" and "info"; any
    		// other value is treated as an image URL.
    		if(mail_data.mail_image.equals("no")){
    			holder.mail_image.setImageResource(R.drawable.no_other);
    		}
    		else if(mail_data.mail_image.equals("man_no")){
    			holder.mail_image.setImageResource(R.drawable.no_man);
    		}
    		else if(mail_data.mail_image.equals("woman_no")){
    			holder.mail_image.setImageResource(R.drawable.no_woman);
    		}
    		else if(mail_data.mail_image.equals("info")){
    			holder.mail_image.setImageResource(R.drawable.infoicon_icon);
    		}
    		else{    		
		        // Cancel any request still tied to this ImageView, so a late response cannot
		        // overwrite the avatar of the row now shown.
		        ImageLoader.ImageContainer imageContainer = (ImageLoader.ImageContainer) holder.mail_image.getTag();
		        if (imageContainer != null) {
		            imageContainer.cancelRequest();
		        }
	
		        String imageUrl = mail_data.mail_image;
	
	            ImageLoader.ImageContainer mContainer = (ImageLoader.ImageContainer) holder.mail_image.getTag();
	            // Reuse the loaded bitmap only when the stored container already holds one for the
	            // same URL. Otherwise start a request, with 0 meaning no default or error image,
	            // and store the new container in the tag for the next bind.
	            if (mContainer != null && mContainer.getBitmap() != null && mContainer.getRequestUrl().equals(imageUrl)) {
	                holder.mail_image.setImageBitmap(mContainer.getBitmap());
	            } else {
	                ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(holder.mail_image, 0, 0);
	                mContainer = imageLoader.get(imageUrl, imageListener);
	
	                holder.mail_image.setTag(mContainer);
	            }
    		}
			
	        holder.mail_name.setText(mail_data.mail_name);
	        holder.mail_body.setText(mail_data.mail_body);
	        // In this layout a photo-only message hides the body view entirely instead of showing
	        // text.
	        if(mail_data.mail_body.equals("_-_-_-PHOTO_-_-_-")){
	        	holder.mail_body.setVisibility(View.GONE);
	        }
	        holder.mail_date.setText(mail_data.mail_date);
	        // mail_photo "no" hides the photo marker; any other value makes it a tap target.
	        if(mail_data.mail_photo.equals("no")){
	        	holder.mail_image2.setVisibility(View.GONE);
	        }
	        else{
		        holder.mail_image2.setTag(position);
			    holder.mail_image2.setOnClickListener(new View.OnClickListener(){
			       @Override
			            public void onClick (View v){
			        	// mail_data is final, so the listener captures this row's item. NEW_TASK
			        	// is set because the stored Context need not be an Activity, and starting
			        	// an activity from a non-Activity context requires that flag.
			        	Intent transit = new Intent(getContext(), Activity_Main_Mail4.class);
			        	transit.putExtra("mail_seq", mail_data.mail_seq);
			        	transit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            	context.startActivity(transit);
			    	  }
			       }
			    );
	        }
    	}
        return view1;
    }
}
