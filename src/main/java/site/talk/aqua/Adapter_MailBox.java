/*
 * Binds Item_MailBox entries to rows inflated from list_mailbox, reusing recycled rows through a
 * ViewHolder kept in each row's tag. For each position, getView first cancels any image request
 * still pending on that row's ImageView, then sets the row's image. Four marker strings select
 * bundled drawables, and any other value is loaded as a URL through the app's shared Volley
 * ImageLoader. The ImageContainer stored in the ImageView's own tag links the row to its latest
 * request, so a recycled row can drop a stale download. Text fields are copied as-is, and the
 * title is greyed when the send type is "1".
 */
package site.talk.aqua;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class Adapter_MailBox extends ArrayAdapter<Item_MailBox>
{

	//画像表示の個別処理
	private ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	public Adapter_MailBox(Context context, int resource, List<Item_MailBox> object)
	{

		super(context, resource, object);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		//holder作成(アダプタの座席のようなもの)
		ViewHolder holder = null;

		// A new row is inflated only when the list supplies no recycled view; otherwise the holder
		// saved in its tag is reused, avoiding repeated view lookups.
		if (convertView == null)
		{

			//holderがなかったら(アダプタに座席がない場合)
			//layoutからviewをつくる
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent, so the list does not apply the root layout parameters
			// from the XML.
			convertView = inflater.inflate(R.layout.list_mailbox, null);

			//アダプタに座席を持たせる
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);

		}
		else
		{

			//convertViewに座席があるときはholderに取得
			holder = (ViewHolder) convertView.getTag();

		}

		//カスタマイズされたListViewの中のImageViewのタグを取得
		ImageLoader.ImageContainer imageContainer = (ImageLoader.ImageContainer) holder.mail_list_image.getTag();

		//カスタマイズされたListViewの中のImageViewのタグに画像情報が入っている場合は一度削除
		if (imageContainer != null)
		{

			//画像をキャンセル
			imageContainer.cancelRequest();

		}

		//positionで大元のListViewの内容を取得
		Item_MailBox mail_data = getItem(position);

		//取得した画像情報があれば配置
		if (mail_data.mail_list_image.equals("no"))
		{
			// "no", "man_no", "woman_no" and "info" select bundled drawables; the tag still holds
			// the previous, already cancelled container.
			holder.mail_list_image.setImageResource(R.drawable.no_other);
		}
		else if (mail_data.mail_list_image.equals("man_no"))
		{
			holder.mail_list_image.setImageResource(R.drawable.no_man);
		}
		else if (mail_data.mail_list_image.equals("woman_no"))
		{
			holder.mail_list_image.setImageResource(R.drawable.no_woman);
		}
		else if (mail_data.mail_list_image.equals("info"))
		{
			holder.mail_list_image.setImageResource(R.drawable.infoicon_icon);
		}
		else
		{

			//URL
			String imageUrl = mail_data.mail_list_image;

			//カスタムListViewのImageViewのTagを取得
			ImageLoader.ImageContainer mContainer = (ImageLoader.ImageContainer) holder.mail_list_image.getTag();

			//カスタムListViewのImageViewのTagに保存したContainerがnullでなく、URLの文字列が同じか
			if (mContainer != null && mContainer.getBitmap() != null && mContainer.getRequestUrl().equals(imageUrl))
			{

				//すでにImageViewにBitmapをセットしているなら
				holder.mail_list_image.setImageBitmap(mContainer.getBitmap());

			}
			else
			{

				//現在セットしたいImageViewに何もBitmapをセットしていないなら
				//読み込み中・エラー時の画像は指定しない(0)
				ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(holder.mail_list_image, 0, 0);
				// get returns a container at once, and the listener sets the bitmap when it
				// arrives, possibly immediately from cache; with both resource IDs 0, the view
				// keeps its previous image until then.
				mContainer = imageLoader.get(imageUrl, imageListener);

				//ImageViewにTagを追加
				holder.mail_list_image.setTag(mContainer);

			}

		}

		//textviewに内容をセット
		holder.mail_list_name.setText(mail_data.mail_list_name);
		holder.mail_list_area.setText(mail_data.mail_list_area);
		holder.mail_list_title.setText(mail_data.mail_list_title);
		holder.mail_list_age.setText(mail_data.mail_list_age);
		holder.mail_list_read.setText(mail_data.mail_list_read);

		//送受区分を見て色を決定
		if (mail_data.mail_list_send_type.equals("1"))
		{
			// A send type of "1" greys the title; any other value gives black, so the color is
			// reset on every recycled row.
			holder.mail_list_title.setTextColor(Color.parseColor("#9c9c9c"));
		}
		else
		{
			holder.mail_list_title.setTextColor(Color.parseColor("#000000"));
		}

		return convertView;

	}

	/**
	 * Holds the six child views of one row, looked up once when the row is inflated.
	 */
	public static class ViewHolder
	{

		//登録データ取得時の画像表示場所
		public ImageView mail_list_image;

		//ニックネーム
		public TextView mail_list_name;

		//地域
		public TextView mail_list_area;

		//本文概要
		public TextView mail_list_title;

		//年齢表示
		public TextView mail_list_age;

		//既読・未読表示
		public TextView mail_list_read;

		public ViewHolder(View view)
		{
			mail_list_image = (ImageView) view.findViewById(R.id.list_mailbox_IV1);
			mail_list_name = (TextView) view.findViewById(R.id.list_mailbox_TV1);
			mail_list_area = (TextView) view.findViewById(R.id.list_mailbox_TV2);
			mail_list_title = (TextView) view.findViewById(R.id.list_mailbox_TV3);
			mail_list_age = (TextView) view.findViewById(R.id.list_mailbox_TV4);
			mail_list_read = (TextView) view.findViewById(R.id.list_mailbox_TV5);
		}

	}

}
