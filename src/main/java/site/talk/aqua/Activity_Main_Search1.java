/*
 * Lists members as a photo grid taken from an encrypted POST to API 11, and builds the search form
 * whose choices go to the result screen as codes. Responses are decrypted, then split into lines
 * by Common_Separate_Line and into fields by Common_Separate_Value. The first line drives the
 * unread badge, the second may open a new-mail popup, and the rest become grid items. Spinner
 * positions map to code arrays filled together with the spinner labels, and the city arrays are
 * rebuilt whenever the area changes. grid_list is replaced on each response and read by the grid
 * click handler.
 */
package site.talk.aqua;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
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

//探すTOP(会員の写真一覧と検索条件)
public class Activity_Main_Search1 extends Activity {

	/**
	 * Raised by the withdrawal path in Activity_Main_LoginTop and checked in onRestart.
	 */
	public static FinishFlg mFlag;
	AppController CommonData;
	SharedPreferences SettingData;
	/**
	 * Host only; grid_get adds the scheme and script path. It is empty if the preference was never
	 * saved.
	 */
	String api_access_url;
	String photo_url;

	GridView m_s1_GV1;
	TextView m_s1_CTV1;
	Spinner m_s1_SP1, m_s1_SP2, m_s1_SP3, m_s1_SP4;
	EditText m_s1_ET1;
	PopupWindow popupWin;
	/**
	 * Replaced, not cleared, on each response. The click listener reads the current list, so its
	 * positions match the adapter built from that same list.
	 */
	List<Item_SearchGrid> grid_list = new ArrayList<Item_SearchGrid>();

	/**
	 * Sex codes by spinner position: 0 means no filter (empty code), and 1 and 2 match the
	 * spinner's second and third labels.
	 */
	String[] Array_SexNo = {"", "1", "2"};
	String[] Array_AgeNo, Array_AreaNo, Array_CityNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFlag = new FinishFlg();

		SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);
		CommonData = (AppController) getApplication();
		CommonData.GlobalsAllInit();
		api_access_url = SettingData.getString("access_url", "");
		photo_url = SettingData.getString("photo_url", "");

		setContentView(R.layout.activity_main_search1);
		m_s1_GV1 = (GridView) findViewById(R.id.m_s1_GV1);
		m_s1_CTV1 = (TextView) findViewById(R.id.m_s1_CTV1);
		m_s1_SP1 = (Spinner) findViewById(R.id.m_s1_SP1);
		m_s1_SP2 = (Spinner) findViewById(R.id.m_s1_SP2);
		m_s1_SP3 = (Spinner) findViewById(R.id.m_s1_SP3);
		m_s1_SP4 = (Spinner) findViewById(R.id.m_s1_SP4);
		m_s1_ET1 = (EditText) findViewById(R.id.m_s1_ET1);

		//検索条件(先頭は指定なし)
		m_s1_SP1.setAdapter(choices(new String[]{"指定なし", "男性", "女性"}));
		// Code arrays are loaded with unspecified=true, like their labels, so both start with a
		// leading entry and spinner position i indexes code i.
		Array_AgeNo = CommonData.GlobalsGetAgeCode(true);
		m_s1_SP2.setAdapter(choices(CommonData.GlobalsGetAge(true)));
		Array_AreaNo = CommonData.GlobalsGetAreaCode(true);
		m_s1_SP3.setAdapter(choices(CommonData.GlobalsGetArea(true)));
		// Starts with the empty area code; if no city arrays exist under that name, only the
		// leading entry remains, giving an empty city code.
		city_set("");
		m_s1_SP3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Rebuilding the adapter resets the city spinner, so the city code sent always
				// comes from the arrays of the chosen area.
				city_set(Array_AreaNo[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		//会員タップでプロフィールへ
		m_s1_GV1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Activity_Main_Search1.this, Activity_Main_Search4.class);
				// Passes the member's seq value from the current grid_list to the profile screen.
				intent.putExtra("user_seq", grid_list.get(position).search_grid_seq);
				startActivity(intent);
			}
		});

		findViewById(R.id.m_s1_B1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Activity_Main_Search1.this, Activity_Main_Search3.class);
				intent.putExtra("search_sort", "1");
				intent.putExtra("search_sex", Array_SexNo[m_s1_SP1.getSelectedItemPosition()]);
				// Double quotes in the typed name become single quotes before it is passed on, so
				// the passed name contains no double quote.
				intent.putExtra("search_name", m_s1_ET1.getText().toString().replaceAll("\"", "'"));
				intent.putExtra("search_age", Array_AgeNo[m_s1_SP2.getSelectedItemPosition()]);
				intent.putExtra("search_area", Array_AreaNo[m_s1_SP3.getSelectedItemPosition()]);
				// Array_CityNo holds whatever city_set loaded last, that is, the codes for the
				// current area.
				intent.putExtra("search_city", Array_CityNo[m_s1_SP4.getSelectedItemPosition()]);
				startActivity(intent);
			}
		});

		grid_get();
	}

	private ArrayAdapter<String> choices(String[] labels) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	//選んだ地域の市区町村
	void city_set(String areaCode) {
		Array_CityNo = CommonData.GlobalsGetCityCode(areaCode, true);
		m_s1_SP4.setAdapter(choices(CommonData.GlobalsGetCity(areaCode, true)));
	}

	//API11(条件なし1ページ目)で写真一覧を取得
	void grid_get() {
		// Uses the single app-wide queue rather than creating one per request.
		RequestQueue queue = AppController.getInstance().getRequestQueue();
		String url = "https://" + api_access_url + "/11.php";
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String return_api = "";
						try {
							// If decryption fails, return_api stays empty. Splitting "" gives one
							// empty line, so only the badge branch runs, which hides the badge,
							// and the grid is set to an empty list.
							return_api = new String(new MCrypt().decrypt(response), "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
						String[] lines = return_api.split(CommonData.Common_Separate_Line);
						grid_list = new ArrayList<Item_SearchGrid>();
						for (int i = 0; i < lines.length; i++) {
							String[] datas = lines[i].split(CommonData.Common_Separate_Value);
							if (i == 0) {
								//未読メールの数
								m_s1_CTV1.setVisibility(!datas[0].equals("") && Integer.parseInt(datas[0]) > 0 ? View.VISIBLE : View.GONE);
							} else if (i == 1) {
								//新着メール
								if (!datas[0].equals("0") && datas.length >= 3 && !datas[2].equals("")) {
									popup_show(datas[1], datas[2]);
								}
							} else if (datas.length >= 3) {
								// Reached only for lines with at least three fields; shorter ones,
								// such as an empty trailing line, add nothing.
								Item_SearchGrid item = new Item_SearchGrid();
								item.search_grid_seq = datas[0];
								// A photo name becomes a full URL under /profile/ on the photo
								// host, while "no" falls back to a marker chosen by sex code. E.g.
								// "123<>no<>2" yields seq "123" with image "woman_no".
								if (!datas[1].equals("no")) {
									item.search_grid_image = "https://" + photo_url + "/profile/" + datas[1];
								} else if (datas[2].equals("1")) {
									item.search_grid_image = "man_no";
								} else if (datas[2].equals("2")) {
									item.search_grid_image = "woman_no";
								} else {
									item.search_grid_image = "no";
								}
								grid_list.add(item);
							}
						}
						// The adapter is replaced, so a refresh redraws the whole grid from the
						// new list.
						m_s1_GV1.setAdapter(new Adapter_SearchGrid(getApplicationContext(), 0, grid_list));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure the previous grid and badge stay as they were.
						Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				DB_Regist regist_database = new DB_Regist(getApplicationContext());
				String regist_c_data[][] = regist_database.AllreadDB();
				regist_database.closeDB();
				// A quoted, comma-separated list whose first value is the first column of the
				// first registration row; the remaining values are fixed.
				String post_param = "\"" + regist_c_data[0][0] + "\",\"1\",\"1\",\"-\",\"-#-#-#-\",\"-\",\"-\",\"-\"";
				try {
					// The encrypted bytes travel as hex in the single form field "param"; if
					// encryption throws, the map is sent empty.
					params.put("param", MCrypt.bytesToHex(new MCrypt().encrypt(post_param)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return params;
			}
		};
		queue.add(postRequest);
	}

	//新着メールのポップアップ
	void popup_show(String name, String msg) {
		LinearLayout popLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_window_new_mail, null);
		((TextView) popLayout.findViewById(R.id.popup_window_login_TV1)).setText(name);
		((TextView) popLayout.findViewById(R.id.popup_window_login_TV2)).setText(msg);
		// Kept in popupWin so that popupClose can dismiss it.
		popupWin = new PopupWindow(m_s1_GV1);
		popupWin.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popupWin.setContentView(popLayout);
		// With no background and outside touches off, a tap outside does not close the popup;
		// popupClose does.
		popupWin.setBackgroundDrawable(null);
		popupWin.setOutsideTouchable(false);
		popupWin.setFocusable(true);
		popupWin.showAtLocation(m_s1_GV1, Gravity.CENTER, 0, 0);
	}

	//ポップアップを閉じる
	public void popupClose(View view) {
		popupWin.dismiss();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Set by the withdrawal path, so this screen closes when the user returns to it.
		if (mFlag.getFinishFlg()) {
			finish();
		}
	}

	//ヘッダー左側ボタンが押された時の処理
	public void common_header_click_1(View view) {
		finish();
	}

	//ヘッダー右側ボタンが押された時の処理
	public void common_header_click_2(View view) {
		startActivity(new Intent(this, Activity_Other_Menu.class));
	}

	//フッター1ボタンが押された時の処理(一覧の更新)
	public void common_footer_click_1(View view) {
		// Calls API 11 again, which rebuilds the grid and badge and may show the popup again.
		grid_get();
	}

	//フッター2ボタンが押された時の処理
	public void common_footer_click_2(View view) {
		Intent intent = new Intent(this, Activity_Main_Mail1.class);
		// CLEAR_TOP finishes the screens that sit above an existing instance of the target in the
		// task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("list_view_flg", "1");
		startActivity(intent);
	}

	//フッター3ボタンが押された時の処理
	public void common_footer_click_3(View view) {
		Intent intent = new Intent(this, Activity_Main_Search1.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	//フッター4ボタンが押された時の処理
	public void common_footer_click_4(View view) {
		Intent intent = new Intent(this, Activity_Main_Other1.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	//フッター5ボタンが押された時の処理
	public void common_footer_click_5(View view) {
		Intent intent = new Intent(this, Activity_Main_LoginTop.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
