/*
 * Lets a user confirm account withdrawal, then posts an encrypted request built from the first
 * stored registration row. On an "OK" reply it clears the local tables and returns to the login
 * top screen. onCreate reads the server host from the "LIKE_DATA" preferences, resets the app-wide
 * globals, builds a spinner dialog and wires two buttons. The first button opens a yes/no dialog,
 * and only "yes" sends the request through the shared Volley queue; each reply path hides the
 * spinner. The second button and the first header handler close the screen, and onRestart closes
 * it when the static finish flag reports true.
 */
package site.talk.aqua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class Activity_Other_Withdrawal extends Activity
{

	//共通処理受け渡しデータ
	SharedPreferences SettingData;
	/**
	 * Public static, so the flag object is reachable through the class itself; each onCreate
	 * replaces it with a fresh instance, and onRestart reads it.
	 */
	public static FinishFlg mFlag;

	//アプリ共通変数呼び出し
	AppController CommonData;

	//通信用ダイアログ
	ProgressDialog messageDL;

	//アクセスのURL格納
	String api_access_url;

	//退会申請ボタン
	Button o_wd_B1;

	//キャンセルボタン
	Button o_wd_B2;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//終了フラグクラス
		mFlag = new FinishFlg();

		//設定データ取得
		SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);

		//アプリ共通変数呼び出し
		CommonData = (AppController)this.getApplication();

		//すべてのグローバル変数を初期化
		CommonData.GlobalsAllInit();

		//URL取得
		api_access_url = SettingData.getString("access_url", "");

		//通信用ダイアログ
		messageDL = new ProgressDialog(this);
		messageDL.setTitle("退会処理");
		messageDL.setMessage("処理中...");
		messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// With cancel disabled, the back key cannot dismiss the spinner; it stays up until one of
		// the reply listeners hides it.
		messageDL.setCancelable(false);

		// The layout must be set before the findViewById calls below, or the button lookups would
		// find nothing.
		setContentView(R.layout.activity_other_withdrawal);

		o_wd_B1 = (Button)findViewById(R.id.o_wd_B1);
		o_wd_B2 = (Button)findViewById(R.id.o_wd_B2);

		o_wd_B1.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{

				// The request is sent only from the positive button; the negative button does
				// nothing, so choosing it just closes the dialog.
				new AlertDialog.Builder(Activity_Other_Withdrawal.this)
						.setTitle("退会処理を実施して、アプリを終了していいですか。")
						.setPositiveButton("はい", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								//退会データを送信
								messageDL.show();

								// The app's one RequestQueue.
								RequestQueue queue = AppController.getInstance().getRequestQueue();
								// Built from the host read in onCreate; when no host was saved,
								// the empty default leaves only the scheme and the path in the
								// URL.
								String url = "https://" + api_access_url + "/27.php";

								// Request a string response from the provided URL.
								StringRequest postRequest = new StringRequest(Request.Method.POST, url,
										new Response.Listener<String>()
										{
											@Override
											public void onResponse(String s)
											{

												// Starts empty, so a decryption that throws still
												// leaves a string to split below.
												String back_data = "";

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

												// Splits on the app-wide separator; an empty string
												// yields a one-element array holding "", which fails
												// the "OK" test and shows the failure toast.
												String[] back_arr = back_data.split(CommonData.Common_Separate_Value);

												// Success needs exactly one field; a reply carrying
												// any extra fields takes the failure branch even if
												// it begins with "OK".
												if (back_arr.length == 1)
												{
													if (back_arr[0].equals("OK"))
													{
														messageDL.hide();

														// データベースの初期化
														DB_Profile Profile_Data = new DB_Profile(getApplicationContext());
														// Each local table wrapper is opened, cleared and
														// closed in turn, all before the login screen is
														// started.
														Profile_Data.deleteDB();
														Profile_Data.closeDB();

														DB_MailBox MailBox_Data = new DB_MailBox(getApplicationContext());
														MailBox_Data.deleteDB();
														MailBox_Data.closeDB();

														DB_Mail Mail_Data = new DB_Mail(getApplicationContext());
														Mail_Data.deleteDB();
														Mail_Data.closeDB();

														DB_Info Info_Data = new DB_Info(getApplicationContext());
														Info_Data.deleteDB();
														Info_Data.closeDB();

														DB_Photo Photo_Data = new DB_Photo(getApplicationContext());
														Photo_Data.deleteDB();
														Photo_Data.closeDB();

														DB_Favorite Favorite_Data = new DB_Favorite(getApplicationContext());
														Favorite_Data.deleteDB();
														Favorite_Data.closeDB();

														Intent intent = new Intent(getApplicationContext(), Activity_Main_LoginTop.class);
														// CLEAR_TOP removes any activities above an existing
														// login top instance, so the user cannot navigate
														// back into this screen.
														intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
														intent.putExtra("finish_flg", "on");
														startActivity(intent);
														finish();

													}
													else
													{
														messageDL.hide();
														Toast.makeText(getApplicationContext(), "処理に失敗しました。", Toast.LENGTH_LONG).show();
													}

												}
												else
												{
													messageDL.hide();
													Toast.makeText(getApplicationContext(), "処理に失敗しました。", Toast.LENGTH_LONG).show();
												}

											}
										},
										new Response.ErrorListener()
										{
											@Override
											public void onErrorResponse(VolleyError error)
											{

												// A transport error only hides the spinner and shows
												// a toast; local data is left as it was.
												messageDL.hide();
												Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();

											}
										}
								)
								{
									// Volley calls this when it builds the POST body, so the
									// registration table is read at send time, not when the dialog
									// is shown.
									@Override
									protected Map<String, String> getParams()
									{

										//マップの変数定義
										Map<String, String> params  = new HashMap<String, String>();

										//暗号化クラスのインスタンス化
										MCrypt mCrypt = new MCrypt();

										String post_param;

										//データベースのインスタンス化
										//登録情報から取得
										DB_Regist Regist_Data = new DB_Regist(getApplicationContext());
										String regist_c_data[][] = Regist_Data.AllreadDB();
										Regist_Data.closeDB();

										// Only the first column of the first row is sent, wrapped
										// in double quotes; the code relies on at least one row
										// existing.
										post_param = "\""+regist_c_data[0][0]+"\"";

										//暗号化
										try
										{
											// The encrypted bytes are sent hex-encoded under the
											// single key "param"; if encryption throws, the map
											// goes out empty.
											params.put("param", MCrypt.bytesToHex(mCrypt.encrypt(post_param)));
										}
										catch( Exception e )
										{
											e.printStackTrace();
										}

										//送信パラメータを返す
										return params;

									}
								};

								// Adding to the queue starts the request asynchronously; the
								// listeners above run later, once a reply or an error arrives.
								queue.add(postRequest);

							}
						})
						.setNegativeButton("いいえ", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								//処理なし
							}
						})
						.show();

			}
		});

		o_wd_B2.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{

				// Cancel closes the screen without sending anything.
				finish();

			}
		});

	}

	@Override
	public void onRestart() {

		super.onRestart();

		// Checked on every restart, so returning to this screen after the flag was set closes it
		// at once.
		boolean mStatus = mFlag.getFinishFlg();

		if (mStatus) {
			finish();
		}

	}

	/**
	 * The first header handler closes the screen; the second is intentionally empty.
	 */
	public void common_header_click_1(View v)
	{
		finish();
	}

	public void common_header_click_2(View v)
	{
	}

}
