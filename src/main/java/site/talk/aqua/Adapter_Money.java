/*
 * Renders a list of purchase options from Item_Money records. Rows with settle_type "1" become an
 * image button whose picture is picked by product id; any other row is plain text showing the
 * product id. A tap on the button is forwarded to the ListView's own item-click listener with the
 * row's position and id, so the screen handles button taps and row taps in one place.
 */
package site.talk.aqua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class Adapter_Money extends ArrayAdapter<Item_Money> {

	/**
	 * Holder for the settle_type "1" layout, which contains only the image button.
	 */
	public static class ViewHolder {
	    public ImageButton money_button;

	    public ViewHolder(View view) {
	    	money_button = (ImageButton) view.findViewById(R.id.list_money_IB1);
	    }
	}

	/**
	 * Holder for the text-only layout used by every other settle_type.
	 */
	public static class ViewHolder2 {
	    public TextView money_text;

	    public ViewHolder2(View view) {
	    	money_text = (TextView) view.findViewById(R.id.list_money_other_TV1);
	    }
	}

    private Context context;

    public Adapter_Money(Context context, int resource, List<Item_Money> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final Item_Money money_data = getItem(position);

        // settle_type "1" marks a purchasable product; every other value falls through to the text
        // branch.
        if(money_data.settle_type.equals("1")){
	        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view1 = inflater.inflate(R.layout.list_money, null);
	        
	        ViewHolder holder = new ViewHolder(view1);
	        view1.setTag(holder);
	        
	        // Each known product id maps to its own button drawable; an id outside this list
	        // leaves whatever image the layout declares.
	        if(money_data.money_product_id.equals("ptadd_1200")){
	        	holder.money_button.setImageResource(R.drawable.add_1200);
			}
	        else if(money_data.money_product_id.equals("ptadd_2400")){
	        	holder.money_button.setImageResource(R.drawable.add_2400);
			}
	        else if(money_data.money_product_id.equals("ptadd_3600")){
	        	holder.money_button.setImageResource(R.drawable.add_3600);
			}
	        else if(money_data.money_product_id.equals("ptadd_4800")){
	        	holder.money_button.setImageResource(R.drawable.add_4800);
			}
	        else if(money_data.money_product_id.equals("ptadd_6000")){
	        	holder.money_button.setImageResource(R.drawable.add_6000);
			}
	        else if(money_data.money_product_id.equals("ptadd_9800")){
	        	holder.money_button.setImageResource(R.drawable.add_9800);
			}
	        else if(money_data.money_product_id.equals("ptadd_11800")){
	        	holder.money_button.setImageResource(R.drawable.add_11800);
			}
	        else if(money_data.money_product_id.equals("ptadd_14800")){
	        	holder.money_button.setImageResource(R.drawable.add_14800);
			}
	        else if(money_data.money_product_id.equals("ptadd_19800")){
	        	holder.money_button.setImageResource(R.drawable.add_19800);
			}
	        else if(money_data.money_product_id.equals("ptadd_29800")){
	        	holder.money_button.setImageResource(R.drawable.add_29800);
			}
	        else if(money_data.money_product_id.equals("ptadd_42800")){
	        	holder.money_button.setImageResource(R.drawable.add_42800);
			}
	        // The button carries its row position, so code holding only the view can read which
	        // row it belongs to.
	        holder.money_button.setTag(position);
	        // parent is cast to ListView, so this adapter works only inside a ListView; any other
	        // AdapterView makes the cast throw ClassCastException.
	        final ListView list = (ListView)parent;
	        holder.money_button.setOnClickListener(new View.OnClickListener(){
	    	   @Override
	       		public void onClick (View v){
	        	 // The listener is looked up at click time rather than bind time, so a listener
	        	 // set after the row was built still receives the tap. position and parent are
	        	 // final parameters so the anonymous class can capture them.
	        	 AdapterView.OnItemClickListener handle = list.getOnItemClickListener();
			   	 long id = getItemId(position);
			   	 handle.onItemClick((AdapterView<?>)parent, v, position, id);						   	 
	    	   }
	       });
	        return view1;
        }
        else{
	        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view1 = inflater.inflate(R.layout.list_money_other, null);

	        ViewHolder2 holder = new ViewHolder2(view1);
	        view1.setTag(holder);
	        // Non-purchase rows show the product id field itself as their text.
	        holder.money_text.setText(money_data.money_product_id);
	        return view1;
        }
    }

}
