/*
 * Shows an HTML description, fetched from the server, for a selection number passed in by the
 * calling screen. onCreate reads the host from preferences, shows a spinner that cannot be
 * cancelled, and immediately posts an encrypted request. The request holds the first registration
 * value and the "SelectNo" extra. The reply is decrypted and split, and its second field is
 * wrapped in a minimal HTML page and loaded into the WebView. An empty or short reply closes the
 * screen instead.
 */
package site.talk.aqua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class Activity_RegistDescription extends Activity
{

	//共通処理受け渡しデータ
	SharedPreferences SettingData;

	//アプリ共通変数呼び出し
	AppController CommonData;

	//通信時の読み込み画面
	ProgressDialog messageDL;

	//接続先URLの格納
	String api_access_url;

	//選択番号
	String SelectNo;

	//説明表示用WebViewとHTML
	WebView regdesc_WV1;
	String summary;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//設定データ取得
		SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);

		//アプリ共通変数呼び出し
		CommonData = (AppController)this.getApplication();

		//すべてのグローバル変数を初期化
		CommonData.GlobalsAllInit();

		//URL取得
		api_access_url = SettingData.getString("access_url","");

		//通信用ダイアログ
		messageDL = new ProgressDialog(this);
		messageDL.setTitle("データ取得");
		messageDL.setMessage("取得中...");
		messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		messageDL.setCancelable(false);

		Intent intent = getIntent();
		// Null when the caller passes no "SelectNo" extra; string concatenation then sends it as
		// the text "null".
		SelectNo = intent.getStringExtra("SelectNo");

		setContentView(R.layout.activity_regist_description);

		regdesc_WV1 = (WebView)findViewById(R.id.regdesc_WV1);
		summary = "";

		//通信時の読み込み画面
		messageDL.show();

		// The app's one RequestQueue.
		RequestQueue queue = AppController.getInstance().getRequestQueue();
		String url = "https://" + api_access_url + "/25.php";

		// Request a string response from the provided URL.
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String s)
					{

						// Starts empty, so a decryption that throws falls into the empty check
						// below and closes the screen.
						String back_data = "";
						String[] back_arr;

						//復号クラスのインスタンス化
						MCrypt mCrypt = new MCrypt();

						//復号化
						try
						{
							back_data = new String(mCrypt.decrypt(s), "UTF-8");
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}

						if(!back_data.equals(""))
						{
							back_arr = back_data.split(CommonData.Common_Separate_Value);

							// At least two fields are needed, and only index 1 is shown: a reply
							// "A<sep>B<sep>C" displays B.
							if(back_arr.length >= 2)
							{
								//HTML内容を展開
								summary = "<html><body>"+back_arr[1]+"</body></html>";

								// With a null base URL, relative links in the HTML have nothing to
								// resolve against; the body is loaded as UTF-8 text/html.
								regdesc_WV1.loadDataWithBaseURL(null, summary, "text/html", "UTF-8", null);

								//通信時の読み込み画面終了
								messageDL.hide();
							}
							else
							{
								//通信時の読み込み画面終了
								messageDL.hide();
								// A reply with fewer than two fields closes the screen without any
								// message.
								finish();
							}
						}
						else
						{
							//通信時の読み込み画面終了
							messageDL.hide();
							finish();
						}

					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{

						// On a transport error the spinner hides but the screen stays open with an
						// empty WebView.
						messageDL.hide();
						Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();

					}
				}
		)
		{
			@Override
			protected Map<String, String> getParams()
			{

				String post_message;

				//マップの変数定義
				Map<String, String> params  = new HashMap<String, String>();

				//登録情報から取得
				DB_Regist Regist_Data = new DB_Regist(getApplicationContext());
				String regist_c_data[][] = Regist_Data.AllreadDB();
				Regist_Data.closeDB();

				// Two quoted, comma-separated values: the first column of the first registration
				// row, then the selection number.
				post_message = "\""+regist_c_data[0][0]+"\",\""+SelectNo+"\"";

				//暗号化クラスのインスタンス化
				MCrypt mCrypt = new MCrypt();

				//暗号化
				try
				{
					params.put("param", MCrypt.bytesToHex(mCrypt.encrypt(post_message)));
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}

				//送信パラメータを返す
				return params;

			}
		};
		queue.add(postRequest);

	}

	public void common_header_click_1(View v)
	{
		finish();
	}

	public void common_header_click_2(View v)
	{
	}

}
