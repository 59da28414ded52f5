/*
 * Builds settings-menu rows: it picks a title layout when setting_list_type is "1" and the menu
 * layout otherwise, then sets an icon chosen by code and the row text.
 */
package site.talk.aqua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class Adapter_Setting extends ArrayAdapter<Item_Setting> {

	/**
	 * Both layouts must contain list_setting_IV1 and list_setting_TV1, because every row sets an
	 * icon and text through this holder.
	 */
	public static class ViewHolder {
	    public ImageView setting_icon;
	    public TextView setting_menu;

	    public ViewHolder(View view) {
	    	setting_icon = (ImageView) view.findViewById(R.id.list_setting_IV1);
	    	setting_menu = (TextView) view.findViewById(R.id.list_setting_TV1);
	    }
	}
	
    public Adapter_Setting(Context context, int resource, List<Item_Setting> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Item_Setting setting_menu = getItem(position);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_setting_menu, null);
        // The title layout replaces the menu layout just inflated; rows are never recycled, so
        // each one gets the layout matching its type.
        if(setting_menu.setting_list_type.equals("1")){
        	view = inflater.inflate(R.layout.list_setting_title, null);
        }
        
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);

        // Icon codes "11", "22" and "33" pick specific help icons; any other value falls back to
        // the arrow icon.
        if(setting_menu.setting_list_icon.equals("11")){
        	holder.setting_icon.setImageResource(R.drawable.money_help_icon);
		}
        else if(setting_menu.setting_list_icon.equals("22")){
        	holder.setting_icon.setImageResource(R.drawable.user_help_icon);
		}
        else if(setting_menu.setting_list_icon.equals("33")){
        	holder.setting_icon.setImageResource(R.drawable.question_help_icon);
		}
        else{
        	holder.setting_icon.setImageResource(R.drawable.arrow_help_icon);
        }
        
        holder.setting_menu.setText(setting_menu.setting_list_string);
        return view;
    }
}
