/*
 * Opens a server page in a WebView, chosen by the access_type and access_key extras of the Intent
 * and tied to the stored user ID. onCreate reads the host from preferences, the extras from the
 * Intent and the user ID from DB_Regist, then loads host/access_type.asp with the user ID and
 * access key as query parameters. Links containing :8080 go to an external app instead of loading
 * in place. onRestart closes the screen when the shared finish flag is set.
 */
package site.talk.aqua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Activity_Other_WebView extends Activity{
	// 画面遷移終了フラグ
	public static FinishFlg mFlag;

	//============================================================================
	//						共通変数群
	//============================================================================
	//受け取る値
	String access_type = "";
	/**
	 * Both extras are read in onCreate. A missing extra becomes null and ends up in the URL as the
	 * text null.
	 */
	String access_key = "";

	//設定データ
	SharedPreferences SettingData;

	//プログレスダイアログ
	ProgressDialog messageDL;
	// API接続先
	String api_access_url;

	//WebViewパーツ
	WebView o_wb_WV1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//============================================================================
		//						共通アイテム(ログイン後のみ必要)
		//============================================================================
		//画面繊維終了用フラグ
		mFlag = new FinishFlg();
		//設定データ読み込み
		SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);
		api_access_url = SettingData.getString("access_url", "");

		//============================================================================
		//						受け取り値による処理切り替え
		//============================================================================
		Intent intent = this.getIntent();
		//URLタイプを受け取り
		access_type = intent.getStringExtra("access_type");
		access_key = intent.getStringExtra("access_key");

		// プログレスダイアログを生成
		messageDL = new ProgressDialog(this);
		messageDL.setTitle("データ取得");
		messageDL.setMessage("取得中...");
		messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		messageDL.setCancelable(false);

		//レイアウト設定
		setContentView(R.layout.activity_other_webview);


		//============================================================================
		//						パーツ類の取得とデータのセット
		//============================================================================
		//webview取得
		o_wb_WV1 = (WebView) findViewById(R.id.o_wb_WV1);
		//クライアント設定
		// JavaScript許可
		o_wb_WV1.getSettings().setJavaScriptEnabled(true);
		// Returning true stops the WebView from loading the URL itself. Any URL with :8080
		// anywhere in it is opened with ACTION_VIEW, and all other URLs load in place.
		o_wb_WV1.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// :8080を含むURLにアクセスしようとした場合
				if (url.indexOf(":8080") != -1) {
					// 読み込みを中止する
					o_wb_WV1.stopLoading();
					// 指定URLを外部で開く
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					return true;
				}
				//普通にロードする。
				return false;
			}
		});

		//============================================================================
		//						アクセス先のWeb変更
		//============================================================================
		//レジスト接続
		DB_Regist regist_database = new DB_Regist(getApplicationContext());
		//全選択
		String[][] regist_c_data = regist_database.AllreadDB();
		//カーソル終了
		regist_database.closeDB();

		try {
			//ユーザID , アクセスキー
			o_wb_WV1.loadUrl("https://" + api_access_url + "/" + access_type + ".asp?key=" + regist_c_data[0][0] + "&key2=" + access_key);
		} catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Closes the screen on return when the static mFlag reports finish. A fresh FinishFlg replaces
	 * the flag in each onCreate.
	 */
	@Override
	public void onRestart() {
		super.onRestart();

		//画面を閉じる
		//共通フラグがfalse以外の場合
		if(mFlag.getFinishFlg() == true){
			finish();
		}
	}

	//============================================================================
	//						onClickイベントまとめ
	//============================================================================
	//BACK
	public void common_header_click_1(View v){
		// Header back handler: closes this screen.
		finish();
	}
	/**
	 * Second header handler; it does nothing here.
	 */
	public void common_header_click_2(View v){
	}
}
