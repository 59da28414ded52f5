/*
 * Fetches one info message from the server, shows it either as a single list row or as HTML in a
 * WebView, and records it as read in local databases. onCreate reads the intent extras, shows a
 * blocking spinner and queues a Volley POST. The request's getParams builds a quoted parameter
 * from the first registration row, info_seq and seq_type. onResponse splits the decoded reply into
 * fields, fills the views, updates DB_Info and DB_MailBox, and may pop up a new-mail notice. When
 * push_flg is set, each exit path also starts Activity_Main_LoginTop.
 */
package site.talk.aqua;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Activity_Main_Mail5 extends Activity {

	/**
	 * Static and replaced on every onCreate, so it holds the flag of the most recently created
	 * instance; onRestart closes this screen when that flag is set.
	 */
	public static FinishFlg mFlag;
	AppController CommonData;
	SharedPreferences SettingData;

	String api_access_url;
	String read_flg;
	String info_seq;
	String seq_type;

	/**
	 * Reply fields: [0] unread count, [1] "0" for no new mail, [2] sender name, [3] new-mail text,
	 * [4] date, [5] body, [6] "1" for list display. Anything under seven fields is treated as an
	 * error.
	 */
	String [] api_datas;
	/**
	 * Mailbox row for this info; element 3 is overwritten with "1" before the row is written back.
	 */
	String [] mailbox_DB_Data;

	/**
	 * Parsed from reply field 0; any value above zero shows the m_m5_CTV1 badge.
	 */
	int unread_mail_count = 0;

	/**
	 * True only when the caller passed push_flg "on".
	 */
	boolean push_flg = false;
	/**
	 * Both stay empty unless reply field 1 is not "0"; an empty message suppresses the popup.
	 */
	String new_mail_name = "";
	String new_mail_msg = "";

	DB_MailBox mailbox_database;
	DB_Info    info_database;

	PopupWindow             popupWin;
	ProgressDialog          messageDL;

	List<Item_MailExchange> mail_exchange;
	Adapter_MailExchange    adapter_mailExchange;

	ListView      m_m5_LV1;
	WebView       m_m5_WV1;
	LinearLayout  m_m5_EmLL1;
	TextView      m_m5_CTV1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFlag = new FinishFlg();
		SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);
		CommonData = (AppController) getApplication();
		CommonData.GlobalsAllInit();

		api_access_url = SettingData.getString("access_url", "");

		// 引数取得
		Intent intent = getIntent();
		info_seq = intent.getStringExtra("info_seq");
		read_flg = intent.getStringExtra("read_flg");
		// The caller must always supply push_flg; only the exact value "on" enables the
		// return-to-top behaviour.
		if (intent.getStringExtra("push_flg").equals("on")) {
			push_flg = true;
		}
		seq_type = intent.getStringExtra("seq_type");

		// 処理中ダイアログ
		messageDL = new ProgressDialog(this);
		messageDL.setTitle("データ取得");
		messageDL.setMessage("取得中...");
		messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the screen stays blocked until the response or error listener
		// dismisses it.
		messageDL.setCancelable(false);

		setContentView(R.layout.activity_main_mail5);
		m_m5_LV1   = (ListView)     findViewById(R.id.m_m5_LV1);
		m_m5_WV1   = (WebView)      findViewById(R.id.m_m5_WV1);
		m_m5_EmLL1 = (LinearLayout) findViewById(R.id.m_m5_EmLL1);
		// The empty layout is shown while the list adapter has no rows.
		m_m5_LV1.setEmptyView(m_m5_EmLL1);

		m_m5_CTV1 = (TextView) findViewById(R.id.m_m5_CTV1);

		mail_exchange = new ArrayList<Item_MailExchange>();

		// WebViewとJS連携の設定
		WebSettings webSettings = m_m5_WV1.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Page script can call this activity's @JavascriptInterface methods under the name
		// "android"; js_function1 is the only one.
		m_m5_WV1.addJavascriptInterface(this, "android");

		// The list is visible first; the response decides whether the WebView replaces it.
		m_m5_LV1.setVisibility(View.VISIBLE);
		m_m5_WV1.setVisibility(View.GONE);

		// 処理中ダイアログ表示
		messageDL.show();

		// APIにアクセス(POST)
		final RequestQueue queue = AppController.getInstance().getRequestQueue();
		String url = "https://" + api_access_url + "/8.php";
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MCrypt mCrypt = new MCrypt();
						String decrypted_msg = null;
						try {
							// A decoding failure leaves decrypted_msg null, which falls through to
							// the error path below.
							byte[] b = mCrypt.decrypt(response);
							decrypted_msg = new String(b, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (decrypted_msg != null && !decrypted_msg.equals("")) {
							api_datas = decrypted_msg.split(CommonData.Common_Separate_Value);
							if (api_datas.length >= 7) {
								unread_mail_count = Integer.parseInt(api_datas[0]);
								if (!api_datas[1].equals("0")) {
									new_mail_name = api_datas[2];
									new_mail_msg = api_datas[3];
								}
								// メール交信
								mail_exchange = new ArrayList<Item_MailExchange>();
								Item_MailExchange item_mail = new Item_MailExchange();
								item_mail.mail_type = "2";
								item_mail.mail_image = "info";
								item_mail.mail_name = "";
								item_mail.mail_body = api_datas[5];
								item_mail.mail_date = api_datas[4];
								item_mail.mail_photo = "no";
								item_mail.mail_seq = "";
								mail_exchange.add(item_mail);
								// Field 6 "1" gives a list row; any other value renders the body
								// as HTML. In that case the empty layout is hidden explicitly,
								// because the ListView no longer manages it once it is gone.
								if (api_datas[6].equals("1")) {
									adapter_mailExchange = new Adapter_MailExchange(getApplicationContext(), 0, mail_exchange);
									m_m5_LV1.setAdapter(adapter_mailExchange);
									m_m5_LV1.setSelection(0);
									m_m5_LV1.setVisibility(View.VISIBLE);
									m_m5_WV1.setVisibility(View.GONE);
								} else {
									// Field 5 is placed unchanged inside a minimal html/body
									// wrapper and loaded with no base URL.
									String summary = "<html><body>" + api_datas[5] + "</body></html>";
									m_m5_WV1.loadDataWithBaseURL(null, summary, "text/html", "UTF-8", null);
									m_m5_LV1.setVisibility(View.GONE);
									m_m5_EmLL1.setVisibility(View.GONE);
									m_m5_WV1.setVisibility(View.VISIBLE);
								}
								// 情報DB更新
								String[] regist_data = {api_datas[4], api_datas[5], info_seq};
								info_database = new DB_Info(getApplicationContext());
		                        info_database.updateDB(regist_data);
								info_database.closeDB();
								// メールボックスDB更新
								mailbox_database = new DB_MailBox(getApplicationContext());
								// Looks up the type "2" row for this info_seq; if no row exists,
								// nothing is written.
								mailbox_DB_Data = mailbox_database.readDB("2", info_seq);
								if (mailbox_DB_Data != null) {
									mailbox_DB_Data[3] = "1";
									mailbox_database.updateDB(mailbox_DB_Data);
								}
								mailbox_database.closeDB();
								// 未読件数表示/非表示
								if (unread_mail_count > 0) {
									m_m5_CTV1.setVisibility(View.VISIBLE);
								} else {
									m_m5_CTV1.setVisibility(View.GONE);
								}
								// ポップアップ表示
								if (!new_mail_msg.equals("") && !isFinishing()) {
									LinearLayout mPopup = (LinearLayout)getLayoutInflater().inflate(R.layout.popup_window_new_mail, null);
									TextView popupTextView;
									// 名前設定
									popupTextView = (TextView)	 mPopup.findViewById(R.id.popup_window_login_TV1);
									popupTextView.setText(new_mail_name);
									// メッセージ設定
									popupTextView = (TextView)   mPopup.findViewById(R.id.popup_window_login_TV2);
									popupTextView.setText(new_mail_msg);
									popupWin = new PopupWindow(m_m5_LV1);
									popupWin.setWindowLayoutMode(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
									popupWin.setContentView(mPopup);
									popupWin.setBackgroundDrawable(null);
									popupWin.setOutsideTouchable(false);
									// Focusable, so it takes input until popupClose dismisses it.
									popupWin.setFocusable(true);
									popupWin.showAtLocation(m_m5_LV1, Gravity.CENTER, 0, 0);
								}
								// 処理中ダイヤログ消去
								messageDL.dismiss();
								// The return skips the dismiss-and-finish error path below.
								return;
							}
						}
						// エラーがある場合は終了
						messageDL.dismiss();
						finish();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						messageDL.dismiss();
						// Opened from a push, the screen returns to the top screen instead of just
						// closing.
						if (push_flg) {
							Intent intent = new Intent(getApplicationContext(), Activity_Main_LoginTop.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
						finish();
						// The toast uses the application context, so it still shows after finish.
						Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
					}
				}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<>();
					// APIアクセスのパラメータセット
					DB_Regist regist_database = new DB_Regist(getApplicationContext());
					String[][] regist_c_data = regist_database.AllreadDB();
					regist_database.closeDB();
					// パラメータ生成
					String post_param = "\"" + regist_c_data[0][0] + "\"";
					post_param += "," + "\"" + info_seq + "\"";
					post_param += "," + "\"" + seq_type + "\"";
					// 暗号化
					MCrypt mcrypt = new MCrypt();
					try {
						params.put("param", MCrypt.bytesToHex(mcrypt.encrypt(post_param)));
					} catch (Exception e) {
						e.printStackTrace();
					}
					return params;
				}
		};
		// 処理実行
		queue.add(postRequest);

		// This adapter over the still-empty list is installed at once, so the empty layout shows
		// while the request is pending. The response builds a new list and a new adapter instead
		// of reusing this one.
		adapter_mailExchange = new Adapter_MailExchange(Activity_Main_Mail5.this, 0, mail_exchange);
		m_m5_LV1.setAdapter(adapter_mailExchange);

	}

	@Override
	public void onRestart() {
		super.onRestart();
		if(mFlag.getFinishFlg()) {
			finish();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 戻るキーを離した時だけ閉じる
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
			return super.dispatchKeyEvent(event);
		}
		if (push_flg) {
			Intent intent = new Intent(this, Activity_Main_LoginTop.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
		return false;
	}

	/**
	 * The header's first button behaves like the back key.
	 */
	public void common_header_click_1(View view) {
		if (push_flg) {
			Intent intent = new Intent(getApplicationContext(), Activity_Main_LoginTop.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}

	public void common_header_click_2(View view) {
		Intent intent = new Intent(this, Activity_Other_Menu.class);
		startActivity(intent);
	}

	public void common_footer_click_1(View view) {
	}

	/**
	 * With push_flg, both the top screen and Activity_Main_Mail1 are started, Mail1 last and with
	 * list_view_flg "1". This screen is not finished here.
	 */
	public void common_footer_click_2(View view) {
		if (push_flg) {
			Intent intent = new Intent(getApplicationContext(), Activity_Main_LoginTop.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		Intent intent = new Intent(this, Activity_Main_Mail1.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("list_view_flg", "1");
		startActivity(intent);
	}

	public void common_footer_click_3(View view) {
		if (push_flg) {
			Intent intent = new Intent(getApplicationContext(), Activity_Main_LoginTop.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		Intent intent = new Intent(this, Activity_Main_Search1.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void common_footer_click_4(View view) {
		if (push_flg) {
			Intent intent = new Intent(getApplicationContext(), Activity_Main_LoginTop.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		Intent intent = new Intent(this, Activity_Main_Other1.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Always returns to the top screen, whether or not push_flg is set.
	 */
	public void common_footer_click_5(View view) {
		Intent intent = new Intent(this, Activity_Main_LoginTop.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void popupClose(View view){
		popupWin.dismiss();
	}

	@JavascriptInterface
	public void js_function1(){
		Intent intent = new Intent(this, Activity_Other_Money.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

}
