/*
 * Shows one member's profile, chosen by the user_seq extra, and lets the user send that member a
 * text or photo message, toggle them as a favourite, spend points to lift a limiter, report them
 * or block them. onCreate reads the API and photo hosts from the LIKE_DATA preferences, binds the
 * views and posts the registered id plus user_seq to 10.php; that reply fills the profile and may
 * open a new-mail popup. A message goes either straight to mail_send or first through an
 * HttpPostTask photo upload, whose postCompletion supplies the folder name that mail_send then
 * sends. Every Volley request sends one "param" field built with MCrypt.encrypt and bytesToHex,
 * and each Volley reply is run through MCrypt.decrypt and split on Common_Separate_Value.
 */
package site.talk.aqua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements HttpPostListener so that the photo upload started from the send button reports back
 * through postCompletion or postFialure.
 */
public class Activity_Main_Search4 extends Activity implements HttpPostListener {

	/**
	 * Both picker intents use this code, and onActivityResult accepts a result only when it
	 * matches this code and is RESULT_OK.
	 */
	private static final int RESULT_PICK_IMAGEFILE = 1001;
	/**
	 * Static, so one flag is shared by every instance; each onCreate replaces it, and onRestart
	 * reads it.
	 */
	public static FinishFlg mFlag;
	AppController CommonData;
	SharedPreferences SettingData;
	String api_access_url;
	String photo_url;
	String user_seq;
	/**
	 * Filled from the 10.php reply; at least 9 fields are needed, and indexes 10 and 11 are read
	 * only when there are 12 or more.
	 */
	String[] user_datas;
	ProgressDialog messageDL;
	ProgressDialog messageDL2;
	private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	/**
	 * Parsed from user_datas[8]; any value above zero shows m_s4_CTV1.
	 */
	int unread_mail_count = 0;
	/**
	 * Parsed from user_datas[7] and only shown in the limiter dialog title; nothing is deducted on
	 * this side.
	 */
	int limit_unlock_point = 0;
	/**
	 * True while a picked bitmap is attached, which makes m_s4_IB1 act as a remove button instead
	 * of opening the picker.
	 */
	private boolean image_flg = false;
	/**
	 * filename is set just before the upload, and foldername comes from the upload reply;
	 * mail_send sends both for photo messages.
	 */
	String filename = "";
	String foldername = "";

	// DB
	DB_Mail mail_database;
	DB_MailBox mailbox_database;
	/**
	 * Built by mail_send and read later by that request's getParams, which runs when Volley builds
	 * the body, not when the request is queued.
	 */
	String post_param = "";
	private boolean favarite_flg = false;
	DB_Favorite favorite_database;
	/**
	 * Row for DB_Mail, written only after 9.php answers OK, so a failed send leaves no local copy.
	 */
	String[] db_data = new String[6];
	// Popup
	PopupWindow popupWin;
	String new_mail_name = "";
	String new_mail_msg = "";

	/**
	 * Set from user_datas[6] equal to "on", or after 35.php succeeds; while true, limiter_change
	 * does nothing.
	 */
	boolean limiter_flg = false;

	// 作成したもの
	LinearLayout m_s4_LL1;
	LinearLayout m_s4_LL2;
	TextView m_s4_TV1;
	ScrollView m_s4_SV1;
	ImageView m_s4_IV1;
	TextView m_s4_TV2;
	TextView m_s4_TV3;
	TextView m_s4_TV4;
	TextView m_s4_TV5;
	EditText m_s4_ET1;
	ImageButton m_s4_IB1;
	ImageButton m_s4_IB2;
	Button m_s4_B3;
	TextView m_s4_CTV1;
	/**
	 * Null means no photo is attached; the send button, mail_send and the post_param layout all
	 * branch on this.
	 */
	private Bitmap bmp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFlag = new FinishFlg();

		// 共通部品
		SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);
		CommonData = (AppController) getApplication();
		// Runs on every creation of this screen, before the preference values are read.
		CommonData.GlobalsAllInit();
		api_access_url = SettingData.getString("access_url", "");
		photo_url = SettingData.getString("photo_url", "");

		// データ受け取り
		user_seq = getIntent().getStringExtra("user_seq");

		// ローディング
		messageDL = new ProgressDialog(this);
		messageDL.setTitle("データ取得");
		messageDL.setMessage("取得中...");
		messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		messageDL.setCancelable(false);

		messageDL2 = new ProgressDialog(this);
		messageDL2.setTitle("メール送信");
		messageDL2.setMessage("送信中...");
		messageDL2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		messageDL2.setCancelable(false);

		// レイアウト設定
		setContentView(R.layout.activity_main_search4);

		// IDセット
		m_s4_LL1 = (LinearLayout) findViewById(R.id.m_s4_LL1);
		m_s4_LL2 = (LinearLayout) findViewById(R.id.m_s4_LL2);
		m_s4_TV1 = (TextView) findViewById(R.id.m_s4_TV1);
		m_s4_SV1 = (ScrollView) findViewById(R.id.m_s4_SV1);
		m_s4_IV1 = (ImageView) findViewById(R.id.m_s4_IV1);
		m_s4_TV2 = (TextView) findViewById(R.id.m_s4_TV2);
		m_s4_TV3 = (TextView) findViewById(R.id.m_s4_TV3);
		m_s4_TV4 = (TextView) findViewById(R.id.m_s4_TV4);
		m_s4_TV5 = (TextView) findViewById(R.id.m_s4_TV5);
		m_s4_ET1 = (EditText) findViewById(R.id.m_s4_ET1);
		m_s4_IB1 = (ImageButton) findViewById(R.id.m_s4_IB1);
		m_s4_IB2 = (ImageButton) findViewById(R.id.m_s4_IB2);
		m_s4_B3 = (Button) findViewById(R.id.m_s4_B3);
		m_s4_CTV1 = (TextView) findViewById(R.id.m_s4_CTV1);

		// お気に入り初期チェック
		favorite_check();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// 写真選択
		m_s4_IB1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Second tap drops the attached photo and restores the picture icon; the picker is
				// not opened.
				if (image_flg == true) {
					bmp = null;
					image_flg = false;
					m_s4_IB1.setImageResource(R.drawable.picture_button);
				} else {
					// API 19 and up uses ACTION_OPEN_DOCUMENT; older versions end up with
					// ACTION_GET_CONTENT, since setAction replaces the ACTION_PICK given to the
					// constructor.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// Intent : ACTION_OPEN_DOCUMENT（API 19以上）
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("image/*");

						startActivityForResult(intent, RESULT_PICK_IMAGEFILE);
					} else {
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setAction(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");

						startActivityForResult(intent, RESULT_PICK_IMAGEFILE);
					}
				}

			}
		});

		// メール送信
		m_s4_IB2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// キーボードをしまう
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// Blocks only the case of empty text with no photo; text alone or a photo alone
				// may be sent.
				if (m_s4_ET1.getText().toString().equals("") == true && bmp == null) {
					Toast.makeText(getApplicationContext(), "内容を入力して下さい。", Toast.LENGTH_LONG).show();
				} else {
					// messageDL2 is hidden by whichever callback ends the flow: the upload
					// failure, postCompletion or the 9.php handlers.
					messageDL2.show();
					// 写真アップロード
					if (bmp != null) {

						HttpPostTask task = new HttpPostTask("https://" + api_access_url + "/upload_mail.php");

						try {

							// Ten random characters plus ".jpg", 14 characters in total; the same
							// name goes into the later 9.php request.
							filename = AppController.getRandomString(10) + ".jpg";

							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							// JPEG at quality 100, so the upload can be larger than the picked
							// file.
							bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
							byte[] data = bos.toByteArray();
							task.addImage(filename, data);

						} catch (Exception ee) {
						}
						task.setListener(Activity_Main_Search4.this);
						task.execute();
						// Returns so that mail_send runs only from postCompletion, after the
						// folder name is known.
						return;

					}

					// 送信開始
					mail_send();
				}
			}
		});




		// API
		messageDL.show();
		RequestQueue queue = AppController.getInstance().getRequestQueue();
		String url = "https://" + api_access_url + "/10.php";
		StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// 復号化
				MCrypt mCrypt = new MCrypt();
				String response_safe = "";
				try {
					// If decrypting fails, response_safe stays empty, so the split yields fewer
					// than 9 fields and the screen closes.
					response_safe = new String(mCrypt.decrypt(response), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}

				user_datas = response_safe.split(CommonData.Common_Separate_Value, 0);
				if (user_datas.length < 9) {
					finish();
				} else {
					// ユーザー画像セット
					if (user_datas[5].equals("no") == false) {

						String url = "https://" + photo_url + "/profile/" + user_datas[5];
						// The tag keeps the ImageContainer of an earlier load; its bitmap is
						// reused only when it is loaded and its URL matches.
						ImageContainer mContainer = (ImageContainer) m_s4_IV1.getTag();
						if (mContainer != null && mContainer.getBitmap() != null && mContainer.getRequestUrl().equals(url)) {
							m_s4_IV1.setImageBitmap(mContainer.getBitmap());
						} else {
							// Zero for both resource ids means Volley shows no placeholder and no
							// error image.
							ImageListener imageListener = ImageLoader.getImageListener(m_s4_IV1, 0, 0);
							mContainer = imageLoader.get(url, imageListener);
							m_s4_IV1.setTag(mContainer);
						}

					} else {
						if (user_datas[1].equals("1") == true) {
							m_s4_IV1.setImageResource(R.drawable.no_man);
						} else if (user_datas[1].equals("2") == true) {
							m_s4_IV1.setImageResource(R.drawable.no_woman);
						} else {
							m_s4_IV1.setImageResource(R.drawable.no_other);
						}
					}
					// Only "1" gets the ♂ prefix; every other value, including the no_other case,
					// gets ♀.
					if (user_datas[1].equals("1") == true) {
						m_s4_TV2.setText("♂" + user_datas[0]);
					} else {
						m_s4_TV2.setText("♀" + user_datas[0]);
					}
					m_s4_TV3.setText(user_datas[2]);
					m_s4_TV4.setText(user_datas[3]);
					m_s4_TV5.setText(user_datas[4]);
					if (user_datas[6].equals("on") == true) {
						limiter_flg = true;
					} else {
						limiter_flg = false;
					}
					// Both fields must be integer text, or parseInt throws.
					limit_unlock_point = Integer.parseInt(user_datas[7]);
					unread_mail_count = Integer.parseInt(user_datas[8]);
					if (unread_mail_count > 0) {
						m_s4_CTV1.setVisibility(View.VISIBLE);
					} else {
						m_s4_CTV1.setVisibility(View.GONE);
					}
					if (limiter_flg == true) {
						m_s4_B3.setText("リミッター解除済み");
						int mColor = getResources().getColor(R.color.btn_text_color2);
						m_s4_B3.setBackgroundColor(mColor);
					}

					// 新着メールチェック
					if (user_datas.length >= 12) {
						new_mail_name = user_datas[10];
						new_mail_msg = user_datas[11];
						if (new_mail_msg.equals("") == false) {
							LinearLayout popLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_window_new_mail, null);
							// Text
							TextView popupTextView1 = (TextView) popLayout.findViewById(R.id.popup_window_login_TV1);
							popupTextView1.setText(new_mail_name);
							TextView popupTextView2 = (TextView) popLayout.findViewById(R.id.popup_window_login_TV2);
							popupTextView2.setText(new_mail_msg);

							// Focusable and not closed by outside touches, so it stays up until
							// popupClose is called.
							popupWin = new PopupWindow(m_s4_SV1);
							popupWin.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
							popupWin.setContentView(popLayout);
							popupWin.setBackgroundDrawable(null);
							popupWin.setOutsideTouchable(false);
							popupWin.setFocusable(true);
							popupWin.showAtLocation(m_s4_SV1, Gravity.CENTER, 0, 0);
						}
					}

					messageDL.hide();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				messageDL.hide();
				Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();

				DB_Regist regist_database = new DB_Regist(getApplicationContext());
				String[][] regist_c_data = regist_database.AllreadDB();
				regist_database.closeDB();

				String post_param = "\"" + regist_c_data[0][0] + "\",\"" + user_seq + "\"";

				// 暗号化
				MCrypt mCrypt = new MCrypt();
				try {
					params.put("param", MCrypt.bytesToHex(mCrypt.encrypt(post_param)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return params;
			}

		};
		queue.add(postRequest);

	}

	@Override
	public void onRestart() {
		super.onRestart();

		// 終了フラグが立っていれば自身を終了する
		if (mFlag.getFinishFlg()) {
			// Lets another screen close this one by setting the shared flag while it is in the
			// background.
			finish();
		}
	}

	// 画像取り込み
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (requestCode == RESULT_PICK_IMAGEFILE && resultCode == Activity.RESULT_OK) {
			if (resultData != null) {
				Uri uri = resultData.getData();
				try {
					// Uri からBitmapを取得
					bmp = getBitmapFromUri(uri);
					image_flg = true;
					m_s4_IB1.setImageResource(R.drawable.delete_button);
				} catch (java.lang.OutOfMemoryError e) {
					Toast.makeText(this, "画像が大きすぎます。", Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Decodes the image at full size, with no sampling; the descriptor is closed in finally even
	 * when decoding throws.
	 */
	private Bitmap getBitmapFromUri(Uri uri) throws IOException {
		ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
		FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
		Bitmap image;
		try {
			image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
		} finally {
			parcelFileDescriptor.close();
		}
		return image;
	}

	@Override
	public void postCompletion(byte[] responsearray) {
		// This reply is not passed through MCrypt; it is read with the default charset, and it
		// needs at least 3 fields with "OK" at index 1 and the folder at index 2.
		String res_data = new String(responsearray);
		String[] back_data = res_data.split(CommonData.Common_Separate_Value, 0);
		if (back_data.length >= 3) {
			if (back_data[1].equals("OK")) {
				foldername = back_data[2];
				mail_send();
			} else {
				messageDL2.hide();
				Toast.makeText(getApplicationContext(), "写真登録失敗", Toast.LENGTH_LONG).show();
			}
		} else {
			messageDL2.hide();
			Toast.makeText(getApplicationContext(), "写真登録失敗", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void postFialure() {
		messageDL2.hide();
		Toast.makeText(getApplicationContext(), "写真登録失敗", Toast.LENGTH_LONG).show();
	}

	void mail_send() {
		// A photo-only message is sent with this marker text in place of an empty body.
		String send_msg = m_s4_ET1.getText().toString();
		if (send_msg.equals("")) {
			send_msg = "_-_-_-PHOTO_-_-_-";
		}

		// 登録データ取得
		DB_Regist regist_database = new DB_Regist(getApplicationContext());
		String[][] regist_c_data = regist_database.AllreadDB();
		regist_database.closeDB();

		// DB用データ作成
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String now_date = sdf.format(new Date());

		// Both values are rebuilt on each send, so a retry takes the current text and photo.
		db_data = new String[6];
		post_param = "";
		if (bmp != null) {
			// Six quoted fields: registered id, user_seq, message, photo flag, folder and file.
			// Double quotes become single quotes so the text cannot end its field, for example say
			// "hi" becomes say 'hi'. Text-only sends "off","-","-".
			post_param = "\"" + regist_c_data[0][0] + "\",\"" + user_seq + "\",\"" + send_msg.replaceAll("\"", "'") + "\",\"on\",\"" + foldername + "\",\"" + filename + "\"";
			// The stored row keeps the unchanged send_msg, including any double quotes, plus the
			// local send time and the on/off photo flag.
			db_data = new String[] { "1", "0", send_msg, now_date, "on", user_seq };
		} else {
			post_param = "\"" + regist_c_data[0][0] + "\",\"" + user_seq + "\",\"" + send_msg.replaceAll("\"", "'") + "\",\"off\",\"-\",\"-\"";
			db_data = new String[] { "1", "0", send_msg, now_date, "off", user_seq };
		}

		// 送信
		RequestQueue queue = AppController.getInstance().getRequestQueue();
		String url = "https://" + api_access_url + "/9.php";
		StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// 復号化
				MCrypt mCrypt = new MCrypt();
				String response_safe = "";
				try {
					response_safe = new String(mCrypt.decrypt(response), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}

				String[] back_data = response_safe.split(CommonData.Common_Separate_Value, 0);
				if (back_data.length >= 1) {
					// OK is accepted only with exactly 10 fields; an OK with any other count falls
					// through to the final else and shows 通信失敗.
					if (back_data[0].equals("OK") && back_data.length == 10) {
						// The mailbox row is "1" followed by reply fields 1 through 9, in order.
						String[] mailbox_Data = new String[] { "1", back_data[1], back_data[2], back_data[3], back_data[4], back_data[5], back_data[6], back_data[7], back_data[8], back_data[9] };
						mail_database = new DB_Mail(getApplicationContext());
						mail_database.insertDB(db_data);
						mail_database.closeDB();
						// メールボックスの情報更新
						mailbox_database = new DB_MailBox(getApplicationContext());
						mailbox_database.updateDB(mailbox_Data);
						mailbox_database.closeDB();
						// 画面部品リセット
						bmp = null;
						image_flg = false;
						m_s4_IB1.setImageResource(R.drawable.picture_button);
						m_s4_ET1.setText("");
						messageDL2.hide();
						Toast.makeText(getApplicationContext(), "送信が完了しました。", Toast.LENGTH_LONG).show();
					} else if (back_data[0].equals("ERR1")) {
						messageDL2.hide();
						Toast.makeText(getApplicationContext(), "NGワードが含まれています。", Toast.LENGTH_LONG).show();
					} else if (back_data[0].equals("ERR2")) {
						messageDL2.hide();
						// ERR2 opens Activity_Error1 with CLEAR_TOP instead of showing a toast.
						Intent intent = new Intent(getApplicationContext(), Activity_Error1.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else if (back_data[0].equals("ERR3")) {
						messageDL2.hide();
						Toast.makeText(getApplicationContext(), "送信失敗", Toast.LENGTH_LONG).show();
					} else {
						messageDL2.hide();
						Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
					}
				} else {
					messageDL2.hide();
					Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				messageDL2.hide();
				Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// 暗号化
				MCrypt mCrypt = new MCrypt();
				try {
					params.put("param", MCrypt.bytesToHex(mCrypt.encrypt(post_param)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return params;
			}

		};
		queue.add(postRequest);

	}

	public void mail_view(View view) {
		// Scrolls the profile to its end.
		m_s4_SV1.fullScroll(View.FOCUS_DOWN);
	}

	public void favorite_change(View view) {
		// Each tap flips both the DB_Favorite entry and the colour of m_s4_TV1.
		if (favarite_flg == true) {
			favorite_database = new DB_Favorite(this);
			favorite_database.deleteDB(user_seq);
			favorite_database.closeDB();
			favarite_flg = false;
			m_s4_TV1.setTextColor(Color.parseColor("#ffffff")); // 白文字
		} else {
			favorite_database = new DB_Favorite(this);
			// Removes any entry for this member before updateDB writes it.
			favorite_database.deleteDB(user_seq);
			favorite_database.updateDB(user_seq);
			favorite_database.closeDB();
			favarite_flg = true;
			m_s4_TV1.setTextColor(Color.parseColor("#a1c4ea")); // ブルー文字
		}
	}

	void favorite_check() {
		favorite_database = new DB_Favorite(this);
		String[] favorite_datas = favorite_database.readDB(user_seq);
		favorite_database.closeDB();

		if (favorite_datas != null) {
			// お気にいり会員判定
			if (favorite_datas[0].equals("")) {
				favarite_flg = false;
			} else {
				favarite_flg = true;
			}
		} else {
			favarite_flg = false;
		}

		if (favarite_flg == true) {
			m_s4_TV1.setTextColor(Color.parseColor("#a1c4ea")); // ブルー文字
		} else {
			m_s4_TV1.setTextColor(Color.parseColor("#ffffff")); // 白文字
		}
	}

	public void limiter_change(View view) {
		if (limiter_flg == false) {
			// Offered only while the limiter is still on; the title shows the point cost read from
			// 10.php.
			new AlertDialog.Builder(Activity_Main_Search4.this).setTitle("所持Pt" + limit_unlock_point + "Ptを差し引きしてリミッター解除を行いますか？").setPositiveButton("はい", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					messageDL.show();
					RequestQueue queue = AppController.getInstance().getRequestQueue();
					String url = "https://" + api_access_url + "/35.php";
					StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// 復号化
							MCrypt mCrypt = new MCrypt();
							String response_safe = "";
							try {
								response_safe = new String(mCrypt.decrypt(response), "UTF-8");
							} catch (Exception e) {
								e.printStackTrace();
							}

							// 戻り値判定
							String[] back_data = response_safe.split(CommonData.Common_Separate_Value, 0);
							// Only a single-field reply counts; OK marks the limiter as lifted,
							// ERR1 opens Activity_Error1, and anything else shows a failure toast.
							if (back_data.length == 1) {
								if (back_data[0].equals("OK")) {
									messageDL.hide();
									m_s4_B3.setText("リミッター解除済み");
									int mColor = getResources().getColor(R.color.btn_text_color2);
									m_s4_B3.setBackgroundColor(mColor);
									limiter_flg = true;
									Toast.makeText(getApplicationContext(), "解除が完了しました。", Toast.LENGTH_LONG).show();
								} else if (back_data[0].equals("ERR1")) {
									messageDL.hide();
									Intent intent = new Intent(getApplicationContext(), Activity_Error1.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								} else {
									messageDL.hide();
									Toast.makeText(getApplicationContext(), "解除に失敗しました。", Toast.LENGTH_LONG).show();
								}
							} else {
								messageDL.hide();
								Toast.makeText(getApplicationContext(), "解除に失敗しました。", Toast.LENGTH_LONG).show();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							messageDL.hide();
							Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
						}
					}) {
						@Override
						protected Map<String, String> getParams() {
							Map<String, String> params = new HashMap<String, String>();
							DB_Regist regist_database = new DB_Regist(getApplicationContext());
							String[][] regist_c_data = regist_database.AllreadDB();
							regist_database.closeDB();
							String post_param = "\"" + regist_c_data[0][0] + "\",\"" + user_seq + "\"";
							// 暗号化
							MCrypt mCrypt = new MCrypt();
							try {
								params.put("param", MCrypt.bytesToHex(mCrypt.encrypt(post_param)));
							} catch (Exception e) {
								e.printStackTrace();
							}
							return params;
						}
					};
					queue.add(postRequest);
				}
			}).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			}).show();
		}
	}

	public void request_exec(View view) {
		// After confirmation, posts the registered id and user_seq to 30.php; success requires a
		// single "OK" field.
		new AlertDialog.Builder(Activity_Main_Search4.this).setTitle("該当の会員を通報致しますか。").setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				messageDL.show();
				RequestQueue queue = AppController.getInstance().getRequestQueue();
				String url = "https://" + api_access_url + "/30.php";
				StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// 復号化
						MCrypt mCrypt = new MCrypt();
						String response_safe = "";
						try {
							response_safe = new String(mCrypt.decrypt(response), "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}

						// 戻り値判定
						String[] back_data = response_safe.split(CommonData.Common_Separate_Value, 0);
						if (back_data.length == 1) {
							if (back_data[0].equals("OK")) {
								messageDL.hide();
								Toast.makeText(getApplicationContext(), "通報が完了しました。", Toast.LENGTH_LONG).show();
							} else {
								messageDL.hide();
								Toast.makeText(getApplicationContext(), "通報に失敗しました。", Toast.LENGTH_LONG).show();
							}
						} else {
							messageDL.hide();
							Toast.makeText(getApplicationContext(), "通報に失敗しました。", Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						messageDL.hide();
						Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
					}
				}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						DB_Regist regist_database = new DB_Regist(getApplicationContext());
						String[][] regist_c_data = regist_database.AllreadDB();
						regist_database.closeDB();
						String post_param = "\"" + regist_c_data[0][0] + "\",\"" + user_seq + "\"";
						// 暗号化
						MCrypt mCrypt = new MCrypt();
						try {
							params.put("param", MCrypt.bytesToHex(mCrypt.encrypt(post_param)));
						} catch (Exception e) {
							e.printStackTrace();
						}
						return params;
					}
				};
				queue.add(postRequest);
			}
		}).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		}).show();
	}

	public void block_exec(View view) {
		// Same flow as request_exec, but posts to 31.php and uses block wording in the toasts.
		new AlertDialog.Builder(Activity_Main_Search4.this).setTitle("該当の会員をブロック致しますか。").setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				messageDL.show();
				RequestQueue queue = AppController.getInstance().getRequestQueue();
				String url = "https://" + api_access_url + "/31.php";
				StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// 復号化
						MCrypt mCrypt = new MCrypt();
						String response_safe = "";
						try {
							response_safe = new String(mCrypt.decrypt(response), "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}

						// 戻り値判定
						String[] back_data = response_safe.split(CommonData.Common_Separate_Value, 0);
						if (back_data.length == 1) {
							if (back_data[0].equals("OK")) {
								messageDL.hide();
								Toast.makeText(getApplicationContext(), "ブロックが完了しました。", Toast.LENGTH_LONG).show();
							} else {
								messageDL.hide();
								Toast.makeText(getApplicationContext(), "ブロックに失敗しました。", Toast.LENGTH_LONG).show();
							}
						} else {
							messageDL.hide();
							Toast.makeText(getApplicationContext(), "ブロックに失敗しました。", Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						messageDL.hide();
						Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
					}
				}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						DB_Regist regist_database = new DB_Regist(getApplicationContext());
						String[][] regist_c_data = regist_database.AllreadDB();
						regist_database.closeDB();
						String post_param = "\"" + regist_c_data[0][0] + "\",\"" + user_seq + "\"";
						// 暗号化
						MCrypt mCrypt = new MCrypt();
						try {
							params.put("param", MCrypt.bytesToHex(mCrypt.encrypt(post_param)));
						} catch (Exception e) {
							e.printStackTrace();
						}
						return params;
					}
				};
				queue.add(postRequest);
			}
		}).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		}).show();
	}

	public void common_header_click_1(View view) {
		// Closes this screen and returns to whatever screen started it.
		finish();
	}

	public void common_header_click_2(View view) {
		Intent intent = new Intent(this, Activity_Other_Menu.class);
		startActivity(intent);
	}

	public void common_footer_click_1(View view) {
	}

	public void common_footer_click_2(View view) {
		Intent intent = new Intent(this, Activity_Main_Mail1.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Tells Activity_Main_Mail1 which list to show; CLEAR_TOP removes the screens above an
		// existing instance.
		intent.putExtra("list_view_flg", "1");
		startActivity(intent);
	}

	public void common_footer_click_3(View view) {
		Intent intent = new Intent(this, Activity_Main_Search1.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void common_footer_click_4(View view) {
		Intent intent = new Intent(this, Activity_Main_Other1.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void common_footer_click_5(View view) {
		Intent intent = new Intent(this, Activity_Main_LoginTop.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	// Popup
	public void popupClose(View view) {
		// popupWin is assigned only when the 10.php reply carries a non-empty new-mail message, so
		// this relies on that popup having been shown.
		popupWin.dismiss();
	}

}
