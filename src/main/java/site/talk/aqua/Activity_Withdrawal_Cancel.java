/*
 * Lets a user cancel a pending withdrawal by posting three encrypted values: the registration
 * value, the Android ID and the device model. onCreate reads the host from preferences, resets the
 * app-wide globals, builds a spinner dialog and wires one button that sends the request through
 * the shared Volley queue. A reply of exactly eight fields that begins with "OK" replaces the
 * local profile table with the remaining seven fields and opens the login top screen. Any other
 * reply, or a transport error, hides the spinner and shows a failure toast. Both header handlers
 * do nothing, so the header offers no way out of this screen.
 */
package site.talk.aqua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class Activity_Withdrawal_Cancel extends Activity
{

	//共通処理受け渡しデータ
	SharedPreferences SettingData;

	//アプリ共通変数呼び出し
	AppController CommonData;

	//接続先URLの格納
	String api_access_url;

	//通信用ダイアログ
	ProgressDialog messageDL;

	//データベース格納用変数
	String[] db_data;

	//退会申請キャンセルボタン
	Button wd_can_B1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// db_data is first sized to six, but a successful reply replaces it with a seven-element
		// array before it is used.
		super.onCreate(savedInstanceState);

		//データ群の初期化
		db_data = new String[6];

		//設定データ取得
		SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);

		//アプリ共通変数呼び出し
		CommonData = (AppController) this.getApplication();

		//グローバル変数全初期化
		CommonData.GlobalsAllInit();

		//URL取得
		api_access_url = SettingData.getString("access_url", "");

		//通信用ダイアログ
		messageDL = new ProgressDialog(this);
		messageDL.setTitle("データ登録");
		messageDL.setMessage("登録中...");
		messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// With cancel disabled, the spinner stays up until a reply listener hides it, which blocks
		// repeated taps on the button while a request is in flight.
		messageDL.setCancelable(false);

		setContentView(R.layout.activity_withdrawal_cancel);

		//画面と結びつける
		wd_can_B1 = (Button)findViewById(R.id.wd_can_B1);

		wd_can_B1.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{

				//キャンセルデータを送信
				messageDL.show();

				// The app's one RequestQueue.
				RequestQueue queue = AppController.getInstance().getRequestQueue();
				String url = "https://" + api_access_url + "/34.php";

				// Request a string response from the provided URL.
				StringRequest postRequest = new StringRequest(Request.Method.POST, url,
						new Response.Listener<String>()
						{
							@Override
							public void onResponse(String s)
							{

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

								// If decryption threw, splitting "" gives one field, so the length
								// check below fails and the failure toast is shown.
								back_arr = back_data.split(CommonData.Common_Separate_Value);

								// Exactly eight fields are required: "OK" plus seven profile
								// values; a reply with seven or nine fields counts as a failure.
								if (back_arr.length == 8)
								{
									if (back_arr[0].equals("OK"))
									{
										// Fields 1 through 7 are copied in reply order; index 0,
										// the status, is left out.
										db_data = new String[]
												{
														back_arr[1], back_arr[2], back_arr[3], back_arr[4], back_arr[5], back_arr[6], back_arr[7]
												};

										// データベースの更新
										DB_Profile Profile_Data = new DB_Profile(getApplicationContext());
										// The table is cleared first, so only the seven new values
										// remain after updateDB.
										Profile_Data.deleteDB();
										Profile_Data.updateDB(db_data);
										Profile_Data.closeDB();

										messageDL.hide();

										Intent intent = new Intent(getApplicationContext(), Activity_Main_LoginTop.class);
										// Unlike the withdrawal screen, no "finish_flg" extra is
										// added; CLEAR_TOP still removes any activities above an
										// existing login top instance.
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										finish();

									}
									else
									{
										messageDL.hide();
										Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									messageDL.hide();
									Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
								}

							}
						},
						new Response.ErrorListener()
						{
							@Override
							public void onErrorResponse(VolleyError error)
							{

								messageDL.hide();
								Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();

							}
						}
				)
				{
					@Override
					protected Map<String, String> getParams()
					{

						//マップの変数定義
						Map<String, String> params = new HashMap<String, String>();

						//暗号化クラスのインスタンス化
						MCrypt mCrypt = new MCrypt();

						String post_param;

						//データベースのインスタンス化
						//登録情報から取得
						DB_Regist Regist_Data = new DB_Regist(getApplicationContext());
						String regist_c_data[][] = Regist_Data.AllreadDB();
						Regist_Data.closeDB();

						//ANDROID_IDの取得
						String Android_Id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

						// An empty ID is replaced by "-" so the field is never blank in the posted
						// text.
						if (Android_Id.equals(""))
						{
							Android_Id = "-";
						}

						//端末名
						Field[] fs = Build.class.getDeclaredFields();
						String model_name = "";

						for (Field f : fs)
						{
							f.setAccessible(true);
							try
							{
								if (f.getName().equals("MODEL"))
								{
									if (!f.get(null).equals(""))
									{
										model_name = f.get(null).toString();
									}
								}
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}

						// When no model was found, "-" is sent in its place.
						if (model_name.equals(""))
						{
							model_name = "-";
						}

						//解除送信
						post_param = "\""+regist_c_data[0][0]+"\",\""+Android_Id+"\",\""+model_name+"\"";

						//暗号化
						try
						{
							// The body is three quoted, comma-separated values, e.g. "X","-","-"
							// when both device values are missing, encrypted and hex-encoded under
							// "param"; if encryption throws, the map goes out empty.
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

				// Queued asynchronously; the button handler returns at once, and the listeners
				// above run when the reply arrives.
				queue.add(postRequest);

			}
		});
	}

	public void common_header_click_1(View v)
	{
	}

	public void common_header_click_2(View v)
	{
	}

}
