/*
 * Shows another user's profile, lets the viewer send that user a mail with text, a photo or both,
 * and lets them toggle a local favorite and pay points to unlock a "limiter". The profile comes
 * from a POST to 10.php keyed by the user_seq intent extra. The response fills the views and can
 * open a popup for a waiting new mail. Sending a photo is a two-step chain: HttpPostTask uploads
 * the JPEG, postCompletion takes the folder name from the reply, and only then does mail_send post
 * to 9.php. The fields bmp, filename, foldername, post_param and db_data carry state between these
 * steps. Every POST body is a quoted, comma-joined list passed through MCrypt.encrypt and
 * bytesToHex, and every 10.php, 9.php and 35.php reply is decrypted and split on
 * CommonData.Common_Separate_Value.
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
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements HttpPostListener so the photo upload started by the send button reports back through
 * postCompletion or postFialure.
 */
public class Activity_Main_Other2 extends Activity implements HttpPostListener{

	// 共通データ用
	public static FinishFlg mFlag;
	/**
	 * Application object; its Common_Separate_Value splits every server reply here, and
	 * GlobalsAllInit resets its globals each time this screen is created.
	 */
	AppController CommonData;

	//SharedPreferences
	SharedPreferences SettingData;

	//API接続先URL保持用
	String api_access_url;

	//画像保存先URL保持用
	String photo_url;

	//前画面引数
	String user_seq;

	//ProgressDialog
	ProgressDialog messageDL;
	/**
	 * messageDL covers the profile load and the limiter unlock, and messageDL2 covers the upload
	 * and the mail send. Both are non-cancelable, so every success and error branch of those flows
	 * has to hide its own dialog or the screen stays blocked.
	 */
	ProgressDialog messageDL2;

	//ID指定位置
	LinearLayout m_o2_LL1;
	/**
	 * Bound in onCreate. TV1's text color marks favorite state, IB1 toggles photo pick and remove,
	 * IB2 sends, B1 shows limiter state, CTV1 is the unread badge, and SV1 is both the scroll
	 * container and the popup anchor.
	 */
	LinearLayout m_o2_LL2;
	TextView m_o2_TV1;
	ScrollView m_o2_SV1;
	ImageView m_o2_IV1;
	TextView m_o2_TV2;
	TextView m_o2_TV3;
	TextView m_o2_TV4;
	TextView m_o2_TV5;
	EditText m_o2_ET1;
	ImageButton m_o2_IB1;
	ImageButton m_o2_IB2;
	Button m_o2_B1;
	TextView m_o2_CTV1;

	//画像取得用
	private ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	//未読メール数
	int unread_mail_count = 0;

	//リミッター解除ポイント
	int limit_unlock_point = 0;

	//画像選択用
	private static final int RESULT_PICK_IMAGEFILE = 1001;
	/**
	 * A non-null bitmap makes the send button upload first and makes mail_send build the photo
	 * variant of the parameters; it is cleared after a successful send or when IB1 is pressed
	 * again.
	 */
	private Bitmap bmp;
	/**
	 * Tracks whether IB1 shows the delete icon, so the next press removes the picture instead of
	 * opening the picker.
	 */
	private boolean image_flg = false;
	/**
	 * Set to a random 10-character name plus ".jpg" just before upload and reused by mail_send;
	 * foldername is filled from field 2 of the upload reply.
	 */
	String filename = "";
	String foldername = "";

	//お気に入りフラグ
	private boolean favarite_flg = false;
	DB_Favorite favorite_database;

	//メール登録用
	DB_Mail mail_database;
	/**
	 * Six-field cache row built in mail_send: a fixed "1" and "0", the message, the send time, the
	 * photo flag "on"/"off" and user_seq. The 9.php listener inserts it into DB_Mail only after
	 * the server accepts the mail.
	 */
	String[] db_data = new String[6];
	/**
	 * Kept as a field because Volley calls getParams later, when it builds the request body, and
	 * that method reads this value rather than a local.
	 */
	String post_param = "";

	//メールボックス更新用
	DB_MailBox mailbox_database;

	// ユーザー情報保持用配列
	String[] user_datas;

	// リミッター解除フラグ
	boolean limiter_flg = false;

	//未読メールがあった場合の保持用
	String new_mail_name = "";
	/**
	 * Taken from profile fields 10 and 11; an empty message body means no popup is shown.
	 */
	String new_mail_msg = "";

	// ポップアップウィンドウ用クラス
	PopupWindow popupWin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//共通データクラスインスタンス作成
		mFlag = new FinishFlg();
		SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);
		CommonData = (AppController) this.getApplication();
		CommonData.GlobalsAllInit();

		//接続先URL取得
		api_access_url = SettingData.getString("access_url", "");
		photo_url = SettingData.getString("photo_url", "");

		//前画面引数取得
		Intent form_intent = this.getIntent();
		// Identifies the viewed user in every request body here and is the key for the favorite
		// DB.
		user_seq = form_intent.getStringExtra("user_seq");

		// プログレスバーダイアログ生成
		messageDL = new ProgressDialog(this);
		messageDL.setTitle("データ取得");
		messageDL.setMessage("取得中...");
		messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		messageDL.setCancelable(false);

		// 送信用プログレスバーダイアログ生成
		messageDL2 = new ProgressDialog(this);
		messageDL2.setTitle("メール送信");
		messageDL2.setMessage("送信中...");
		messageDL2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		messageDL2.setCancelable(false);

		// Must come before the findViewById calls, which search the layout set here.
		setContentView(R.layout.activity_main_other2);

		//ID指定
		m_o2_LL1 = (LinearLayout) findViewById(R.id.m_o2_LL1);
		m_o2_LL2 = (LinearLayout) findViewById(R.id.m_o2_LL2);
		m_o2_TV1 = (TextView) findViewById(R.id.m_o2_TV1);
		m_o2_SV1 = (ScrollView) findViewById(R.id.m_o2_SV1);
		m_o2_IV1 = (ImageView) findViewById(R.id.m_o2_IV1);
		m_o2_TV2 = (TextView) findViewById(R.id.m_o2_TV2);
		m_o2_TV3 = (TextView) findViewById(R.id.m_o2_TV3);
		m_o2_TV4 = (TextView) findViewById(R.id.m_o2_TV4);
		m_o2_TV5 = (TextView) findViewById(R.id.m_o2_TV5);
		m_o2_ET1 = (EditText) findViewById(R.id.m_o2_ET1);
		m_o2_IB1 = (ImageButton) findViewById(R.id.m_o2_IB1);
		m_o2_IB2 = (ImageButton) findViewById(R.id.m_o2_IB2);
		m_o2_B1 = (Button) findViewById(R.id.m_o2_B1);
		m_o2_CTV1 = (TextView) findViewById(R.id.m_o2_CTV1);

		//お気に入りチェック
		favorite_check();

		//キーボードを常に非表示で開始
		getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		//写真登録ボタン押下処理
		m_o2_IB1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// IB1 acts as a toggle: with an image chosen it discards it and restores the
				// picture icon, otherwise it opens a picker.
				if(image_flg == true){
					//画像削除
					bmp = null;
					image_flg = false;
					m_o2_IB1.setImageResource(R.drawable.picture_button);
				}else{
					//画像選択
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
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

		//送信ボタン押下処理
		m_o2_IB2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//キーボード非表示
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity_Main_Other2.this.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				//テキスト未入力かつ画像未選択の場合
				if(m_o2_ET1.getText().toString().equals("") && bmp == null){
					Toast.makeText(getApplicationContext(), "内容を入力して下さい。", Toast.LENGTH_LONG).show();
				}else{
					//送信開始
					messageDL2.show();
					// With a photo the mail cannot be posted yet, because 9.php needs the folder
					// name the upload returns; postCompletion calls mail_send later. Text-only
					// mail goes straight to mail_send.
					if(bmp != null){
						//画像選択済みの場合
						HttpPostTask task = new HttpPostTask("https://"+api_access_url+"/upload_mail.php");
						try {
							//ファイル生成・アップロード
							filename = AppController.getRandomString(10)+".jpg";
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
							task.addImage(filename, bos.toByteArray());
						} catch (Exception e) {
						}
						task.setListener(Activity_Main_Other2.this);
						// Runs asynchronously; the result arrives in postCompletion or postFialure
						// on this activity.
						task.execute();
					}else{
						//画像未選択の場合
						mail_send();
					}

				}
			}
		});

		// The spinner is hidden by the error listener or at the end of a full profile reply; a
		// short reply finishes the screen instead.
		messageDL.show();

		// キュー生成
		RequestQueue queue = AppController.getInstance().getRequestQueue();

		// POST通信
		String url = "https://"+api_access_url+"/10.php";
		// Profile reply fields: 0 name, 1 sex code, 2 and 3 locations, 4 message, 5 photo file
		// name or "no", 6 limiter "on", 7 unlock cost, 8 unread count; 10 and 11, when present,
		// hold a new mail's sender and body.
		StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				//バイト配列を文字配列に変更して復号化処理
				MCrypt mCrypt = new MCrypt();
				String res_data = null;
				try {
					res_data = new String(mCrypt.decrypt(s), "UTF-8");
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				// A failed decrypt leaves null; it becomes "", which splits to a single empty
				// field, so the length check below closes the screen.
				if (res_data == null) {
					res_data = "";
				}

				// 「,」で分割処理
				user_datas = res_data.split(CommonData.Common_Separate_Value);

				// 配列数チェック
				if( user_datas.length < 9){
					//画面終了
					finish();
				}else{
					//ユーザー写真判定
					if (!user_datas[5].equals("no")) {
						//画像ロード・セット
						String imageUrl = "https://"+photo_url+"/profile/"+user_datas[5];

						// The tag holds the last Volley ImageContainer; if it already has a bitmap
						// for this URL it is reused, otherwise a new load is started with 0 (no
						// image) for both the default and the error image.
						ImageLoader.ImageContainer mContainer = (ImageLoader.ImageContainer) m_o2_IV1.getTag();

						if (mContainer != null && mContainer.getBitmap() != null && mContainer.getRequestUrl().equals(imageUrl)) {
							m_o2_IV1.setImageBitmap(mContainer.getBitmap());
						} else {
							ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(m_o2_IV1, 0, 0);
							ImageLoader.ImageContainer mContainer1 = imageLoader.get(imageUrl, imageListener);
							m_o2_IV1.setTag(mContainer1);
						}
					} else {
						//デフォルト画像・セット
						if (user_datas[1].equals("1")) {
							m_o2_IV1.setImageResource(R.drawable.no_man);
						} else if (user_datas[1].equals("2")) {
							m_o2_IV1.setImageResource(R.drawable.no_woman);
						} else {
							m_o2_IV1.setImageResource(R.drawable.no_other);
						}
					}

					//名前・年齢セット
					if(user_datas[1].equals("1")){
						m_o2_TV2.setText("♂"+user_datas[0]);
					}else{
						m_o2_TV2.setText("♀"+user_datas[0]);
					}

					//現在地・居住地セット
					m_o2_TV3.setText(user_datas[2]);
					m_o2_TV4.setText(user_datas[3]);

					//メッセージセット
					m_o2_TV5.setText(user_datas[4]);

					//リミッター解除フラグ
					if( user_datas[6].equals("on")){
						limiter_flg = true;
					}else{
						limiter_flg = false;
					}

					//リミッター解除ポイント
					limit_unlock_point = Integer.parseInt(user_datas[7]);

					//未読メール判定
					unread_mail_count = Integer.parseInt(user_datas[8]);
					// Any positive count shows the unread badge; zero or a negative count hides
					// it.
					if( unread_mail_count > 0 ){
						//表示
						m_o2_CTV1.setVisibility(View.VISIBLE);
					}else{
						//非表示
						m_o2_CTV1.setVisibility(View.GONE);
					}

					//リミッター解除済みの場合
					if( limiter_flg ){
						m_o2_B1.setText("リミッター解除済み");
						int color = getResources().getColor(R.color.btn_text_color2);
						m_o2_B1.setBackgroundColor(color);
					}

					//保持している未読ユーザーデータの配列数判定
					if (user_datas.length >= 12) {
						//未読メール情報を取得、保持
						new_mail_name = user_datas[10];
						new_mail_msg = user_datas[11];
						if( !new_mail_msg.equals("") ) {
							//ポップアップのレイアウトを取得
							LinearLayout popLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_window_new_mail, null);

							//ポップアップ内の名前表示枠取得
							TextView popupTextView1 = (TextView) popLayout.findViewById(R.id.popup_window_login_TV1);
							popupTextView1.setText(new_mail_name);

							//ポップアップ内のメール本文表示枠取得
							TextView popupTextView2 = (TextView) popLayout.findViewById(R.id.popup_window_login_TV2);
							popupTextView2.setText(new_mail_msg);

							//ポップアップウィンドウ
							popupWin = new PopupWindow(m_o2_SV1);
							popupWin.setWindowLayoutMode(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
							popupWin.setContentView(popLayout);
							popupWin.setBackgroundDrawable(null);
							popupWin.setOutsideTouchable(false);
							popupWin.setFocusable(true);

							// ポップアップ表示/更新
							popupWin.showAtLocation(m_o2_SV1, Gravity.CENTER, 0, 0);
						}
					}

					//ダイアログ非表示
					messageDL.hide();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				messageDL.hide();
				Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
			}
		}) {
			// POST送信パラメータ付与
			@Override
			protected Map<String, String> getParams() {
				// The body is two quoted fields, the registration id (row 0, column 0 of
				// DB_Regist) and user_seq, for example "\"r1\",\"42\"", passed through MCrypt and
				// hex-encoded under the key "param".
				Map<String, String> params = new HashMap<String, String>();

				//registid取得
				DB_Regist regist_database = new DB_Regist(getApplicationContext());
				String[][] regist_c_data = regist_database.AllreadDB();
				regist_database.closeDB();

				//POST送信内容設定
				String post_param = "\"" + regist_c_data[0][0] + "\",";
				post_param = post_param + "\"" + user_seq + "\"";

				//送信データの暗号化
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

	/**
	 * Another screen can set the shared FinishFlg; returning here with it set closes this screen
	 * too.
	 */
	@Override
	public void onRestart() {
		super.onRestart();

		//FinishFlgチェック
		if (mFlag.getFinishFlg()) {
			//画面終了
			finish();

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Only a successful pick for this request code is handled; a cancel leaves the current
		// image state unchanged.
		if (requestCode == RESULT_PICK_IMAGEFILE && resultCode == RESULT_OK) {
			if (resultData != null) {
				// 選択した画像を取得
				Uri uri = resultData.getData();
				try {
					bmp = getBitmapFromUri(uri);
					//画像選択フラグを切り替えて、表示変更
					image_flg = true;
					m_o2_IB1.setImageResource(R.drawable.delete_button);
				} catch (OutOfMemoryError o) {
					Toast.makeText(this, "画像が大きすぎます。", Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	//画像取得
	private Bitmap getBitmapFromUri(Uri uri) throws IOException {
		// Opens the content URI read-only, decodes it at full resolution, and closes the
		// descriptor in finally whether decoding succeeds or throws.
		ParcelFileDescriptor parcelFileDescriptor =
				getContentResolver().openFileDescriptor(uri, "r");
		FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
		Bitmap image;
		try {
			image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
		} finally {
			parcelFileDescriptor.close();
		}
		return image;
	}

	/**
	 * The upload reply is split as plain text, without MCrypt. It needs at least three fields with
	 * "OK" in field 1, and field 2 becomes the folder name for the mail. Any other shape hides the
	 * dialog and reports a photo failure.
	 */
	@Override
	public void postCompletion(byte[] res) {
		//ファイル送信結果取得
		String res_data = new String(res);
		String[] back_data = res_data.split(CommonData.Common_Separate_Value);
		if (back_data.length >= 3) {
			if (back_data[1].equals("OK")) {
				//フォルダ名取得
				foldername = back_data[2];
				//メール送信処理に移り、フォルダ名と写真名両方を送る。
				mail_send();
			} else {
				//ダイアログ非表示
				messageDL2.hide();
				Toast.makeText(getApplicationContext(), "写真登録失敗", Toast.LENGTH_LONG).show();
			}
		}else{
			//ダイアログ非表示
			messageDL2.hide();
			Toast.makeText(getApplicationContext(), "写真登録失敗", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called when the upload fails; there is no retry, so the user must press send again.
	 */
	@Override
	public void postFialure() {
		//ダイアログ非表示
		messageDL2.hide();
		Toast.makeText(getApplicationContext(), "写真登録失敗", Toast.LENGTH_LONG).show();
	}

	//メール送信処理
	void mail_send(){
		//メッセージ内容取得・処理
		String send_msg = m_o2_ET1.getText().toString();

		//送信メッセージが空の場合デフォルト内容をセット
		if( send_msg.equals("") ){
			// An empty body is replaced with this fixed marker, so a photo-only mail still carries
			// text in the message field and in the cached row.
			send_msg = "_-_-_-PHOTO_-_-_-";
		}

		//registid取得
		DB_Regist regist_database = new DB_Regist(getApplicationContext());
		// Only the first row's first column is used as the sender's registration id.
		String[][] regist_c_data = regist_database.AllreadDB();
		regist_database.closeDB();


		// システム日時を取得
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// Local time in this format is stored in the cache row, not sent to the server.
		String now_date = sdf.format(new Date());

		db_data = new String[6];
		post_param = "";

		//画像添付時
		if( bmp != null){
			//送信パラメータセット
			post_param = "\"" + regist_c_data[0][0] + "\",";
			// Six quoted fields: registration id, user_seq, message, photo flag, folder and file.
			// Double quotes in the message become single quotes so they cannot end the quoted
			// field early.
			post_param = post_param + "\"" + user_seq + "\",";
			//ダブルクォートをシングルクォートに置換
			post_param = post_param + "\"" + send_msg.replaceAll("\"", "'") + "\",";
			post_param = post_param + "\"on\",";
			post_param = post_param + "\"" + foldername + "\",";
			post_param = post_param + "\"" + filename + "\"";

			//キャッシュ用データセット
			db_data = new String[]{"1", "0",  send_msg, now_date, "on", user_seq};
		//画像未添付時
		}else{
			//送信パラメータセット
			post_param = "\"" + regist_c_data[0][0] + "\",";
			// Without a photo the flag is "off" and "-" fills the folder and file fields, keeping
			// the six-field layout.
			post_param = post_param + "\"" + user_seq + "\",";
			//ダブルクォートをシングルクォートに置換
			post_param = post_param + "\"" + send_msg.replaceAll("\"", "'") + "\",";
			post_param = post_param + "\"off\",";
			post_param = post_param + "\"-\",";
			post_param = post_param + "\"-\"";

			//キャッシュ用データセット
			db_data = new String[]{"1", "0", send_msg, now_date, "off", user_seq};
		}

		// キュー生成
		RequestQueue queue = AppController.getInstance().getRequestQueue();
		// POST通信
		String url = "https://"+api_access_url+"/9.php";
		// Reply handling: "OK" with exactly 10 fields is success, ERR1 a banned word, ERR2 a jump
		// to Activity_Error1, ERR3 a send failure, anything else a communication failure. A reply
		// made only of separators splits to an empty array, which is why the length is checked
		// first.
		StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				//バイト配列を文字配列に変更して復号化処理
				MCrypt mCrypt = new MCrypt();
				String res_data = null;
				try {
					res_data = new String(mCrypt.decrypt(s), "UTF-8");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (res_data == null) {
					res_data = "";
				}
				//配列に検索結果格納
				String[] back_data = res_data.split(CommonData.Common_Separate_Value);
				//配列数チェック
				if (back_data.length >= 1) {
					//登録成功の場合
					if( back_data[0].equals("OK") && back_data.length == 10 ){
						//返却データを送信しているユーザーのIDと紐付けて更新
						String[] mailbox_Data = {"1", back_data[1], back_data[2], back_data[3], back_data[4], back_data[5],
								back_data[6], back_data[7], back_data[8], back_data[9]};
						//メールDBにデータを登録
						mail_database = new DB_Mail(getApplicationContext());
						// The local cache is written only after the server accepts the mail; the
						// mailbox row is "1" followed by reply fields 1 to 9.
						mail_database.insertDB(db_data);
						mail_database.closeDB();
						//メールボックスDBにデータを登録・更新
						mailbox_database = new DB_MailBox(getApplicationContext());
						mailbox_database.updateDB(mailbox_Data);
						mailbox_database.closeDB();
						//写真関係クリア
						bmp = null;
						image_flg = false;
						// Resets the photo state so the next send starts as text-only unless a new
						// picture is chosen.
						m_o2_IB1.setImageResource(R.drawable.picture_button);
						//メール入力欄クリア
						m_o2_ET1.setText("");
						//ダイアログ非表示
						messageDL2.hide();
						//Toast表示
						Toast.makeText(getApplicationContext(), "送信が完了しました。", Toast.LENGTH_LONG).show();

					//エラー
					} else if( back_data[0].equals("ERR1") ){
						//ダイアログ非表示
						messageDL2.hide();
						//トースト表示
						Toast.makeText(getApplicationContext(), "NGワードが含まれています。", Toast.LENGTH_LONG).show();
					} else if( back_data[0].equals("ERR2") ){
						//ダイアログ非表示
						messageDL2.hide();
						//セキュリティ喪失時画面遷移
						Intent form_intent = new Intent(getApplicationContext(),Activity_Error1.class);
						//最上画面のみ残して遷移
						form_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						// CLEAR_TOP with NEW_TASK brings the error screen up over this task and
						// removes the activities above it.
						startActivity(form_intent);
					} else if( back_data[0].equals("ERR3") ){
						//ダイアログ非表示
						messageDL2.hide();
						//トースト表示
						Toast.makeText(getApplicationContext(), "送信失敗", Toast.LENGTH_LONG).show();
					} else{
						//ダイアログ非表示
						messageDL2.hide();
						//トースト表示
						Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
					}
				}else{
					//ダイアログ非表示
					messageDL2.hide();
					//トースト表示
					Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			// On a network error the message text and chosen photo stay, so the user can resend.
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				//ダイアログ非表示
				messageDL2.hide();
				//トースト表示
				Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
			}
		}) {
			// POST送信パラメータ付与
			@Override
			protected Map<String, String> getParams() {
				// Reads the post_param field that mail_send set just before queuing this request.
				Map<String, String> params = new HashMap<String, String>();
				//送信データの暗号化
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

	//画面下部へスクロール
	public void mail_view(View v){
		// Scrolls to the bottom of the scroll view.
		m_o2_SV1.fullScroll(ScrollView.FOCUS_DOWN);
	}

	//お気に入り変更処理
	public void favorite_change(View v){
		//お気に入りの場合
		if( favarite_flg == true ){
			// Each toggle opens, changes and closes DB_Favorite at once and switches TV1 between
			// white and light blue.
			favorite_database = new DB_Favorite(Activity_Main_Other2.this);
			favorite_database.deleteDB(user_seq);
			favorite_database.closeDB();

			favarite_flg = false;

			m_o2_TV1.setTextColor(Color.parseColor("#ffffff"));
			//非お気に入りの場合
		}else {
			//お気に入り登録処理
			favorite_database = new DB_Favorite(Activity_Main_Other2.this);
			// Deletes before updating so adding a favorite never leaves two rows for the same
			// user.
			favorite_database.deleteDB(user_seq);
			favorite_database.updateDB(user_seq);
			favorite_database.closeDB();

			favarite_flg = true;

			m_o2_TV1.setTextColor(Color.parseColor("#a1c4ea"));
		}
	}

	//お気に入りチェック処理
	void favorite_check(){
		//お気に入り判定
		favorite_database = new DB_Favorite(Activity_Main_Other2.this);
		// A null result or an empty first field means not a favorite; anything else counts as one.
		String[] favorite_datas = favorite_database.readDB(user_seq);
		favorite_database.closeDB();
		if( favorite_datas != null ) {
			if (favorite_datas[0].equals("")) {
				favarite_flg = false;
			} else {
				favarite_flg = true;
			}
		}else{
			favarite_flg = false;
		}

		//お気に入り表示処理
		if( favarite_flg == true ){
			m_o2_TV1.setTextColor(Color.parseColor("#a1c4ea"));
		}else {
			m_o2_TV1.setTextColor(Color.parseColor("#ffffff"));
		}
	}

	/**
	 * Does nothing once the limiter is unlocked; otherwise it asks for confirmation, showing the
	 * cost from profile field 7.
	 */
	public void limiter_change(View v){
		//リミッター未解除の場合
		if( limiter_flg == false ){
			//未解除時処理
			new AlertDialog.Builder(this)
					.setTitle("所持Pt"+limit_unlock_point+"Ptを差し引きしてリミッター解除を行いますか？")
					.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//プログレスバーダイアログ表示
							messageDL.show();
							// キュー生成
							RequestQueue queue = AppController.getInstance().getRequestQueue();
							// POST通信
							String url = "https://"+api_access_url+"/35.php";
							// 35.php must answer with exactly one field: "OK" unlocks, "ERR1" here
							// goes to the error screen (unlike 9.php, where ERR1 means a banned
							// word), and anything else reports failure.
							StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
								@Override
								public void onResponse(String s) {
									//バイト配列を文字配列に変更して復号化処理
									MCrypt mCrypt = new MCrypt();
									String res_data = null;
									try {
										res_data = new String(mCrypt.decrypt(s), "UTF-8");
									} catch (Exception e1) {
										e1.printStackTrace();
									}

									if (res_data == null) {
										res_data = "";
									}

									//配列に結果格納
									String[] back_data = res_data.split(CommonData.Common_Separate_Value);

									//配列数チェック
									if (back_data.length == 1) {
										//結果判定
										if (back_data[0].equals("OK")) {
											//ダイアログ非表示
											messageDL.hide();

											//ボタン表示変更
											m_o2_B1.setText("リミッター解除済み");
											// Same restyling as in the profile reply, so an unlock
											// done now matches one loaded from the server.
											int color = getResources().getColor(R.color.btn_text_color2);
											m_o2_B1.setBackgroundColor(color);

											//リミッターフラグ変更
											limiter_flg = true;

											//トースト表示
											Toast.makeText(getApplicationContext(), "解除が完了しました。", Toast.LENGTH_LONG).show();

										} else if (back_data[0].equals("ERR1")) {
											//ダイアログ非表示
											messageDL.hide();
											//セキュリティ喪失時画面遷移
											Intent form_intent = new Intent(getApplicationContext(), Activity_Error1.class);
											//最上画面のみ残して遷移
											form_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(form_intent);
										} else {
											//ダイアログ非表示
											messageDL.hide();
											Toast.makeText(getApplicationContext(), "解除に失敗しました。", Toast.LENGTH_LONG).show();
										}
									} else {
										//ダイアログ非表示
										messageDL.hide();
										Toast.makeText(getApplicationContext(), "解除に失敗しました。", Toast.LENGTH_LONG).show();
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError volleyError) {
									//ダイアログ非表示
									messageDL.hide();
									Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
								}
							}) {
								// POST送信パラメータ付与
								@Override
								protected Map<String, String> getParams() {
									// Same two-field body as the profile request: registration id
									// and user_seq.
									Map<String, String> params = new HashMap<String, String>();

									//registid取得
									DB_Regist regist_database = new DB_Regist(getApplicationContext());
									String[][] regist_c_data = regist_database.AllreadDB();
									regist_database.closeDB();
									//POST送信内容設定
									String post_param = "\"" + regist_c_data[0][0] + "\",";

									//送信データの暗号化
									post_param = post_param + "\"" + user_seq + "\"";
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
					})
					.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
						// Cancel only closes the dialog; no request is sent and the limiter stays
						// locked.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//なにもしない
						}
					})
					.show();

		}
	}

	//共通部分のヘッダー・フッタークリック系

	//ヘッダークリック処理
	public void common_header_click_1(View v){
		//画面終了
		this.finish();
	}

	/**
	 * Opens the menu screen normally, keeping this screen on the back stack.
	 */
	public void common_header_click_2(View v){
		Intent form_intent = new Intent(this, Activity_Other_Menu.class);
		startActivity(form_intent);
	}

	//フッタークリック処理
	public void common_footer_click_1(View v){
		//何もしない
	}
	//メール
	public void common_footer_click_2(View v){
		// CLEAR_TOP with NEW_TASK returns to the mail list, dropping this screen and anything
		// above that list; list_view_flg "1" is passed along to it.
		Intent form_intent = new Intent(this, Activity_Main_Mail1.class);
		form_intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
		form_intent.putExtra("list_view_flg", "1");
		startActivity(form_intent);
	}
	//探す
	public void common_footer_click_3(View v){
		// Same flags, returning to the search screen.
		Intent form_intent = new Intent(this, Activity_Main_Search1.class);
		form_intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
		startActivity(form_intent);
	}
	//その他
	public void common_footer_click_4(View v){
		// Same flags, returning to the other-menu screen.
		Intent form_intent = new Intent(this, Activity_Main_Other1.class);
		form_intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
		startActivity(form_intent);
	}
	//ログイントップ
	public void common_footer_click_5(View v){
		// Same flags, returning to the login top screen.
		Intent form_intent = new Intent(this, Activity_Main_LoginTop.class);
		form_intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
		startActivity(form_intent);
	}

	//ポップアップウィンドウ処理
	public void popupClose(View v){
		// Closes the new-mail popup built when the profile reply included an unread message.
		popupWin.dismiss();
	}
}
