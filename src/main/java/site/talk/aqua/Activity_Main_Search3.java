/*
 * Shows a paged list of user search results fetched from a server endpoint, filtered by the
 * criteria handed in through the Intent. onCreate, the scroll listener and the refresh button each
 * post the same request: the first column of the first DB_Regist row, a page number and the six
 * search fields, passed through MCrypt and sent as hex. Each response line is split into fields
 * and turned into Item_MailBox rows. The first load and a refresh replace the list, while
 * scrolling to the bottom appends the next page. user_view_no and user_get_flg hold the paging
 * state that these three paths share.
 */
package site.talk.aqua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

public class Activity_Main_Search3 extends Activity implements AbsListView.OnScrollListener {

	/**
	 * Static, so other screens can set it while this one is in the background; each onCreate
	 * replaces it with a fresh flag, and onRestart checks it to close this screen.
	 */
	public static FinishFlg mFlag;
	AppController CommonData;
	SharedPreferences SettingData;
	PopupWindow popupWin;
	
	//サーバー
	String api_access_url;
	String photo_url;
	
	ProgressDialog messageDL;
	ListView m_s3_LV1;
	Adapter_MailBox adapter_user;
	List<Item_MailBox> user_list;
    LinearLayout m_s3_EmLL1;
    TextView m_s3_CTV1;
    /**
     * Filled from the first two response lines: the unread count drives the visibility of
     * m_s3_CTV1, and a non-empty new_mail_msg opens the new-mail popup.
     */
    int unread_mail_count=0;
    String new_mail_name="",new_mail_msg="";
	/**
	 * Page number sent in the next request. It is 1 for the first load and for a refresh, is set
	 * to 2 once either arrives, and rises by one after each appended page.
	 */
	private int user_view_no = 1;
	/**
	 * True while a scroll-triggered page load is pending, or after a short page, so that onScroll
	 * does not start another request; only a page of 15 or more rows or a refresh resets it.
	 */
	private boolean user_get_flg=false;
	
	/**
	 * Search criteria posted with every request; empty values are swapped for placeholder tokens
	 * in onCreate, so no posted field is empty.
	 */
	String search_sort;
	String search_sex;
	String search_name;
	String search_age;
	String search_area;
	String search_city;
	
	
	/**
	 * Reads the criteria, sets up the views and the progress dialog, then queues the first request
	 * for page 1 before any list data exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	
		// 終了フラグを初期化（false:未終了、true:終了済み）
		mFlag = new FinishFlg();
	
		Intent intent = getIntent();
		//ここから変数を引き継ぐ
		search_sort = intent.getStringExtra("search_sort");
		search_sex = intent.getStringExtra("search_sex");
			// Each criterion must be present in the Intent, because equals is called on it
			// directly; only the name gets the longer placeholder, and the others get "-".
			if(search_sex.equals(""))search_sex="-";
		search_name = intent.getStringExtra("search_name");
			if(search_name.equals(""))search_name="-#-#-#-";
		search_age = intent.getStringExtra("search_age");
			if(search_age.equals(""))search_age="-";
		search_area = intent.getStringExtra("search_area");
			if(search_area.equals(""))search_area="-";
		search_city = intent.getStringExtra("search_city");
			if(search_city.equals(""))search_city="-";
		
		//共通データ設定
		this.SettingData = this.getSharedPreferences("LIKE_DATA", MODE_PRIVATE);
		CommonData = (AppController) this.getApplication();
		CommonData.GlobalsAllInit();
		api_access_url = this.SettingData.getString("access_url","");
		photo_url = this.SettingData.getString("photo_url","");

		//通信中表示
		messageDL = new ProgressDialog(this);
		messageDL.setTitle("データ取得");
        messageDL.setMessage("取得中...");
        messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Non-cancelable, so the user cannot dismiss it; every response and error handler below
        // hides it.
        messageDL.setCancelable(false);

		setContentView(R.layout.activity_main_search3);

		//レイアウトデータの設定
		m_s3_LV1 = (ListView) findViewById(R.id.m_s3_LV1);
	    m_s3_EmLL1 = (LinearLayout) findViewById(R.id.m_s3_EmLL1);
	    // While user_list is empty, the list shows m_s3_EmLL1 in its place.
	    m_s3_LV1.setEmptyView(m_s3_EmLL1);
	    m_s3_CTV1 = (TextView) findViewById(R.id.m_s3_CTV1);

	    //ユーザーリストの初期化
		user_list = new ArrayList<Item_MailBox>();
  		
		//API接続
		messageDL.show();
		RequestQueue queue = AppController.getInstance().getRequestQueue();
		// Built from the stored access_url, so the host depends on what an earlier screen saved in
		// LIKE_DATA.
		String url = "https://" + api_access_url + "/11.php";
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
		new Response.Listener<String>() {
			
		    @Override
		    public void onResponse(String response) {
		    	// If decryption throws, return_api stays empty and the response is treated as
		    	// having no rows.
		    	String return_api = "";
	    		MCrypt mCrypt = new MCrypt();
	    		try {
					return_api = new String(mCrypt.decrypt(response), "UTF-8");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
	    		
	    		//区切り文字で行毎に分解（先頭2行は未読数と新着情報）
	    		String api_datas[][] = new String[Math.max((return_api.split(CommonData.Common_Separate_Line)).length-2, 0)][7];
	    		String before_api_datas[]={};
	    		if(return_api.equals("")){
	    			//返信無し
	    		}else{
			    	for(int i=0;i<(return_api.split(CommonData.Common_Separate_Line)).length;i++){
	    		        before_api_datas = return_api.split(CommonData.Common_Separate_Line)[i].split(CommonData.Common_Separate_Value);
			    		if(i==0){
			    			//未読メールの数
			    			unread_mail_count = Integer.parseInt(before_api_datas[0]);
			    		}else if(i==1){
			    			//ポップアップ内容の設定
			    			if(!before_api_datas[0].equals("0")){
			    				new_mail_name=before_api_datas[1];
			    				new_mail_msg=before_api_datas[2];
			    			}else{
			    				new_mail_name="";
			    				new_mail_msg="";
			    			}
			    		}else{
		    				//ユーザー一覧
		    				if(before_api_datas.length>=7){
				    			// A full row has seven fields: seq, image, sex code, name, age,
				    			// area and title.
				    			api_datas[i-2][0]=before_api_datas[0];
				    			api_datas[i-2][1]=before_api_datas[1];
				    			api_datas[i-2][2]=before_api_datas[2];
				    			api_datas[i-2][3]=before_api_datas[3];
				    			api_datas[i-2][4]=before_api_datas[4];
				    			api_datas[i-2][5]=before_api_datas[5];
				    			api_datas[i-2][6]=before_api_datas[6];
		    				}else if(before_api_datas.length>=6){
				    			api_datas[i-2][0]=before_api_datas[0];
				    			api_datas[i-2][1]=before_api_datas[1];
				    			api_datas[i-2][2]=before_api_datas[2];
				    			api_datas[i-2][3]=before_api_datas[3];
				    			api_datas[i-2][4]=before_api_datas[4];
				    			api_datas[i-2][5]=before_api_datas[5];
				    			// A six-field row lacks the title, so it gets an empty title; rows
				    			// with fewer fields leave their slot null and are skipped when the
				    			// list is built.
				    			api_datas[i-2][6]="";
		    				}else{
		    					//空行
		    				}
			    		}
			    	}
			    	// A new list object, so the adapter created below is bound to this page alone
			    	// and not to the list from the earlier adapter.
			    	user_list = new ArrayList<Item_MailBox>();
			    	for(int i=0;i<api_datas.length;i++){
			    		// Column 0 is only null when the source line had fewer than six fields.
			    		if(api_datas[i][0]!=null){
				    		Item_MailBox mail_box = new Item_MailBox();
				    		mail_box.mail_seq = api_datas[i][0];
				    		if(api_datas[i][1].equals("no")){
				    			if(api_datas[i][2].equals("1")){
				    				mail_box.mail_list_image = "man_no";
				    			}else if(api_datas[i][2].equals("2")){
				    				mail_box.mail_list_image = "woman_no";
				    			}else{
				    				mail_box.mail_list_image = api_datas[i][1];
				    			}
				    		}else{
				    			mail_box.mail_list_image = "https://" + photo_url + "/profile/" + api_datas[i][1];
				    		}
				    		// Sex code "1" gets the ♂ prefix; every other code, including
				    		// unexpected ones, gets ♀.
				    		if(api_datas[i][2].equals("1")){
		    		        	mail_box.mail_list_name = "♂" + api_datas[i][3];
				    		}else{
		    		        	mail_box.mail_list_name = "♀" + api_datas[i][3];
				    		}
		    		        mail_box.mail_list_area = api_datas[i][5];
		    		        mail_box.mail_list_title = api_datas[i][6];
		    		        mail_box.mail_list_age = api_datas[i][4];
		    		        mail_box.mail_list_read = "";
		    		        mail_box.mail_list_send_type = "";
		    		        user_list.add(mail_box);
			    		}
			    	}
	    		}
	    		//データ読み込み後の処理
    		    user_view_no = 2;
		        // Page 1 has just been shown, so the next scroll request asks for page 2; a new
		        // adapter replaces the empty one set up in onCreate.
		        adapter_user = new Adapter_MailBox(getApplicationContext(), 0, user_list);
		        m_s3_LV1.setAdapter(adapter_user);
		        m_s3_LV1.setSelection(0);
		        if(unread_mail_count>0){
		        	m_s3_CTV1.setVisibility(View.VISIBLE);
		        }else{
		        	m_s3_CTV1.setVisibility(View.GONE);
		        }
		        
		        //新着表示
		        if(!new_mail_msg.equals("")){
					// ポップアップ用のビューを取得
					LayoutInflater inflater = getLayoutInflater();
					LinearLayout popLayout = (LinearLayout) inflater.inflate(R.layout.popup_window_new_mail, null);
				    // ポップアップ用のビューにデータを設定
		        	TextView popupTextView1 = (TextView) popLayout.findViewById(R.id.popup_window_login_TV1);
		            popupTextView1.setText(new_mail_name);
		        	TextView popupTextView2 = (TextView) popLayout.findViewById(R.id.popup_window_login_TV2);
		            popupTextView2.setText(new_mail_msg);
				    // ポップアップウィンドウを表示
				    popupWin = new PopupWindow(m_s3_LV1);
				    // 幅・高さを画面いっぱいに設定
				    popupWin.setWindowLayoutMode(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				    popupWin.setContentView(popLayout);
				    popupWin.setBackgroundDrawable(null);
				    popupWin.setOutsideTouchable(false);
				    // Focusable, not touchable outside and full-screen, so it holds input until
				    // popupClose dismisses it.
				    popupWin.setFocusable(true);
				    popupWin.showAtLocation(m_s3_LV1, Gravity.CENTER, 0, 0);
		        }
		        
		        messageDL.hide();
		    }
		    
		},
		new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
				// On failure the list keeps the empty adapter from onCreate, and only a toast
				// reports the error.
				messageDL.hide();
		    	Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
		    }
		    
		}
		) {
		    // Volley calls this when it sends the request, so it reads user_view_no at send time
		    // rather than when the request was built.
		    @Override
		    protected Map<String, String> getParams() {
		    	Map<String, String> params = new HashMap<String, String>();
		    	DB_Regist regist_database = new DB_Regist(getApplicationContext());
		    	String regist_c_data[][] = regist_database.AllreadDB();
		    	regist_database.closeDB();
		    	// Quoted, comma-separated values in a fixed order. The first load sends
		    	// "<id>","1","<sort>","<sex>","<name>","<age>","<area>","<city>", with the id
		    	// taken from the first column of the first DB_Regist row.
		    	String post_param = "\"" + regist_c_data[0][0] + "\",\"" + String.valueOf(user_view_no) + "\",\"" + search_sort + "\",\"" + search_sex + "\",\"" + search_name + "\",\"" + search_age + "\",\"" + search_area + "\",\"" + search_city + "\"";
		    	MCrypt mCrypt = new MCrypt();
				try {
					// If encryption throws, the map is returned without "param".
					params.put("param", MCrypt.bytesToHex(mCrypt.encrypt(post_param)));
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	return params;
		    }
		};
		// The response arrives later on the main thread, so the adapter lines below run first and
		// show the empty list until then.
		queue.add(postRequest);
		
		//ListView設定
        adapter_user = new Adapter_MailBox(this, 0, user_list);
        m_s3_LV1.setAdapter(adapter_user);
        // リストビュー内の項目がクリックされた時のイベントリスナーをセット
        m_s3_LV1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,  long id) {
                // データを取得
                ListView listView = (ListView) parent;
                // Opens the detail screen for the tapped row, keyed by its mail_seq.
                Item_MailBox item = (Item_MailBox) listView.getItemAtPosition(pos);
                //クリックしたセルの内容を引き渡す
        		Intent intent = new Intent(parent.getContext(), Activity_Main_Search4.class);
                intent.putExtra("user_seq", item.mail_seq);
        		Activity_Main_Search3.this.startActivity(intent);
            }
        });
        m_s3_LV1.setOnScrollListener(this);
	}
  	
  	/**
  	 * Finishes here when another screen has set the flag while this one was stopped.
  	 */
  	@Override
  	public void onRestart() {
  		super.onRestart();
  		// 画面表示中に、外部からFlagがtrueになった場合、画面を終了する
  		if (this.mFlag.getFinishFlg()) {
  			finish();
  		}
  	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// Fires when the last visible row is the last row. For example, 15 rows, first visible 10
		// and 5 visible gives 10+5 = 15, which starts a load unless one is pending or the last
		// page was short.
		if(totalItemCount!=0 && totalItemCount ==(firstVisibleItem+visibleItemCount) && !user_get_flg){
			//もっとみるの設定
			user_get_flg=true;
			messageDL.show();
			//API接続
			RequestQueue queue = AppController.getInstance().getRequestQueue();
			String url = "https://" + api_access_url + "/11.php";
			StringRequest postRequest = new StringRequest(Request.Method.POST, url,
			new Response.Listener<String>() {
				
			    @Override
			    public void onResponse(String response) {
			    	String return_api = "";
		    		MCrypt mCrypt = new MCrypt();
		    		try {
						return_api = new String(mCrypt.decrypt(response), "UTF-8");
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
			    	//区切り文字で行毎に分解（先頭2行は未読数と新着情報）
		    		String api_datas[][] = new String[Math.max((return_api.split(CommonData.Common_Separate_Line)).length-2, 0)][7];
		    		if(return_api.equals("")){
		    			//返信無し
		    		}else{
				    	for(int i=0;i<(return_api.split(CommonData.Common_Separate_Line)).length;i++){
		    		        String before_api_datas[] = return_api.split(CommonData.Common_Separate_Line)[i].split(CommonData.Common_Separate_Value);
				    		if(i==0){
				    			//未読メールの数
				    			unread_mail_count = Integer.parseInt(before_api_datas[0]);
				    		}else if(i==1){
				    			//ポップアップ内容
				    		}else{
				    			//ユーザー一覧
			    				if(before_api_datas.length>=7){
			    					api_datas[i-2][0]=before_api_datas[0];
			    					api_datas[i-2][1]=before_api_datas[1];
			    					api_datas[i-2][2]=before_api_datas[2];
			    					api_datas[i-2][3]=before_api_datas[3];
			    					api_datas[i-2][4]=before_api_datas[4];
			    					api_datas[i-2][5]=before_api_datas[5];
			    					api_datas[i-2][6]=before_api_datas[6];
			    				}else if(before_api_datas.length>=6){
				    				api_datas[i-2][0]=before_api_datas[0];
				    		        api_datas[i-2][1]=before_api_datas[1];
				    		        api_datas[i-2][2]=before_api_datas[2];
				                    api_datas[i-2][3]=before_api_datas[3];
				                    api_datas[i-2][4]=before_api_datas[4];
				                    api_datas[i-2][5]=before_api_datas[5];
				                    api_datas[i-2][6]="";
			        			}
				    		}
				    	}
				    	//データ読み込み後の処理
	    		    	user_view_no++;
				    	// Appends to the same user_list the current adapter holds, so
				    	// notifyDataSetChanged shows the new rows below the old ones.
				    	for(int i=0;i<api_datas.length;i++){
				    		if(api_datas[i][0]!=null){
				    			Item_MailBox mail_box = new Item_MailBox();
				    			mail_box.mail_seq = api_datas[i][0];
				    			if(api_datas[i][1].equals("no")){
				    				if(api_datas[i][2].equals("1")){
				    					mail_box.mail_list_image = "man_no";
				    				}else if(api_datas[i][2].equals("2")){
				    					mail_box.mail_list_image = "woman_no";
				    				}else{
				    					mail_box.mail_list_image = api_datas[i][1];
				    				}
				    			}else{
				    		        mail_box.mail_list_image = "https://" + photo_url + "/profile/" + api_datas[i][1];
				    			}
				    			if(api_datas[i][2].equals("1")){
				    				mail_box.mail_list_name = "♂" + api_datas[i][3];
					    		}else{
				    				mail_box.mail_list_name = "♀" + api_datas[i][3];
					    		}
				    			mail_box.mail_list_area = api_datas[i][5];
				    			mail_box.mail_list_title = api_datas[i][6];
				    			mail_box.mail_list_age = api_datas[i][4];
				    			mail_box.mail_list_read = "";
				    			mail_box.mail_list_send_type = "";
				    			user_list.add(mail_box);
				    		}
				    	}
		    		}
			    	//対象者の引き渡し数が15件以上の場合はもっとみるフラグをfalseに戻す
			    	if(api_datas.length>=15){
			    		// A page with fewer than 15 row slots is taken as the last one, so the
			    		// flag stays true and scrolling loads nothing more until a refresh.
			    		user_get_flg=false;
			    	}
			    	adapter_user.notifyDataSetChanged();
			        //未読メール表示
			        if(unread_mail_count>0){
			        	m_s3_CTV1.setVisibility(View.VISIBLE);
			        }else{
			        	m_s3_CTV1.setVisibility(View.GONE);
			        }
			        
			        messageDL.hide();
			    }
			    
			},
			new Response.ErrorListener() {
			    @Override
			    public void onErrorResponse(VolleyError error) {
					// The flag is left true here, so after a failed page only the refresh button
					// fetches again.
					messageDL.hide();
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
			    	// Sends the current user_view_no, which is 2 for the first appended page and
			    	// increases after each success.
			    	String post_param = "\"" + regist_c_data[0][0] + "\",\"" + String.valueOf(user_view_no) + "\",\"" + search_sort + "\",\"" + search_sex + "\",\"" + search_name + "\",\"" + search_age + "\",\"" + search_area + "\",\"" + search_city + "\"";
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
	}

	/**
	 * Scroll state changes need no handling; only onScroll drives paging.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	
	//-------------------------共通処理------------------------------------------------------------------------------------------
	
	//共通ボタン ⇒ 前の画面へ戻る
    public void common_header_click_1(View v) {
    	// Closes this screen and returns to the one below it in the stack.
    	this.finish();
    }
    //共通ボタン ⇒ Activity_Other_Menuへ飛ぶ
    public void common_header_click_2(View v) {
    	Intent intent = new Intent(this, Activity_Other_Menu.class);
		startActivity(intent);
    }
    //共通ボタン ⇒ 検索結果を再読み込み
    public void common_footer_click_1(View v) {
    	//1ページ目から取得し直す
		user_view_no = 1;
		//API接続
		messageDL.show();
		// Re-runs the first-load request with the page reset to 1, using the criteria received in
		// onCreate.
		RequestQueue queue = AppController.getInstance().getRequestQueue();
		String url = "https://" + api_access_url + "/11.php";
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
		new Response.Listener<String>() {
			
		    @Override
		    public void onResponse(String response) {
		    	String return_api = "";
	    		MCrypt mCrypt = new MCrypt();
	    		try {
					return_api = new String(mCrypt.decrypt(response), "UTF-8");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
		    	//区切り文字で行毎に分解（先頭2行は未読数と新着情報）
	    		String api_datas[][] = new String[Math.max((return_api.split(CommonData.Common_Separate_Line)).length-2, 0)][7];
	    		String before_api_datas[] = {};
	    		if(return_api.equals("")){
	    			//返信無し
	    		}else{
			    	for(int i=0;i<(return_api.split(CommonData.Common_Separate_Line)).length;i++){
	    		        before_api_datas = return_api.split(CommonData.Common_Separate_Line)[i].split(CommonData.Common_Separate_Value);
			    		if(i==0){
			    			//未読メールの数
			    			unread_mail_count = Integer.parseInt(before_api_datas[0]);
			    		}else if(i==1){
			    			//ポップアップ内容の設定
			    			if(!before_api_datas[0].equals("0")){
			    				new_mail_name=before_api_datas[1];
			    				new_mail_msg=before_api_datas[2];
			    			}else{
			    				new_mail_name="";
			    				new_mail_msg="";
			    			}
			    		}else{
		    				//ユーザー一覧
		    				if(before_api_datas.length>=7){
				    			api_datas[i-2][0]=before_api_datas[0];
				    			api_datas[i-2][1]=before_api_datas[1];
				    			api_datas[i-2][2]=before_api_datas[2];
				    			api_datas[i-2][3]=before_api_datas[3];
				    			api_datas[i-2][4]=before_api_datas[4];
				    			api_datas[i-2][5]=before_api_datas[5];
				    			api_datas[i-2][6]=before_api_datas[6];
		    				}else if(before_api_datas.length>=6){
				    			api_datas[i-2][0]=before_api_datas[0];
				    			api_datas[i-2][1]=before_api_datas[1];
				    			api_datas[i-2][2]=before_api_datas[2];
				                api_datas[i-2][3]=before_api_datas[3];
				                api_datas[i-2][4]=before_api_datas[4];
				                api_datas[i-2][5]=before_api_datas[5];
				                api_datas[i-2][6]="";
		    				}
			    		}
			    	}
			    	user_list = new ArrayList<Item_MailBox>();
			    	for(int i=0;i<api_datas.length;i++){
			    		if(api_datas[i][0]!=null){
				    		Item_MailBox mail_box = new Item_MailBox();
				    		mail_box.mail_seq = api_datas[i][0];
				    		if(api_datas[i][1].equals("no")){
				    			if(api_datas[i][2].equals("1")){
				    				mail_box.mail_list_image = "man_no";
				    			}else if(api_datas[i][2].equals("2")){
				    				mail_box.mail_list_image = "woman_no";
				    			}else{
				    				mail_box.mail_list_image = api_datas[i][1];
				    			}
				    		}else{
				    			mail_box.mail_list_image = "https://" + photo_url + "/profile/" + api_datas[i][1];
				    		}
				    		if(api_datas[i][2].equals("1")){
		    		        	mail_box.mail_list_name = "♂" + api_datas[i][3];
				    		}else{
		    		        	mail_box.mail_list_name = "♀" + api_datas[i][3];
				    		}
		    		        mail_box.mail_list_area = api_datas[i][5];
		    		        mail_box.mail_list_title = api_datas[i][6];
		    		        mail_box.mail_list_age = api_datas[i][4];
		    		        mail_box.mail_list_read = "";
		    		        mail_box.mail_list_send_type = "";
		    		        user_list.add(mail_box);
			    		}
			    	}
	    		}
	    		//データ読み込み後の処理
    		    user_view_no = 2;
    		    // Unlike the first load, a refresh also clears the paging lock, so a stop caused
    		    // by a short page or an error ends here.
    		    user_get_flg=false;
		        adapter_user = new Adapter_MailBox(getApplicationContext(), 0, user_list);
		        m_s3_LV1.setAdapter(adapter_user);
		        m_s3_LV1.setSelection(0);
		        if(unread_mail_count>0){
		        	m_s3_CTV1.setVisibility(View.VISIBLE);
		        }else{
		        	m_s3_CTV1.setVisibility(View.GONE);
		        }
		        
		        //新着表示
		        if(!new_mail_msg.equals("")){
					// ポップアップ用のビューを取得
					LayoutInflater inflater = getLayoutInflater();
					LinearLayout popLayout = (LinearLayout) inflater.inflate(R.layout.popup_window_new_mail, null);
				    // ポップアップ用のビューにデータを設定
		        	TextView popupTextView1 = (TextView) popLayout.findViewById(R.id.popup_window_login_TV1);
		            popupTextView1.setText(new_mail_name);
		        	TextView popupTextView2 = (TextView) popLayout.findViewById(R.id.popup_window_login_TV2);
		            popupTextView2.setText(new_mail_msg);
				    // ポップアップウィンドウを表示
				    popupWin = new PopupWindow(m_s3_LV1);
				    // 幅・高さを画面いっぱいに設定
				    popupWin.setWindowLayoutMode(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				    popupWin.setContentView(popLayout);
				    popupWin.setBackgroundDrawable(null);
				    popupWin.setOutsideTouchable(false);
				    popupWin.setFocusable(true);
				    popupWin.showAtLocation(m_s3_LV1, Gravity.CENTER, 0, 0);
		        }
		        
		        messageDL.hide();
		    }
		    
		},
		new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
				messageDL.hide();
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
		    	String post_param = "\"" + regist_c_data[0][0] + "\",\"" + String.valueOf(user_view_no) + "\",\"" + search_sort + "\",\"" + search_sex + "\",\"" + search_name + "\",\"" + search_age + "\",\"" + search_area + "\",\"" + search_city + "\"";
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
    //共通ボタン ⇒ Activity_Main_Mail1へ飛ぶ
    public void common_footer_click_2(View v) {
    	Intent intent = new Intent(this, Activity_Main_Mail1.class);
		// CLEAR_TOP brings an existing instance of the target to the front and removes the screens
		// above it rather than stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	//リストビューを表示させる
		intent.putExtra("list_view_flg", "1");
		startActivity(intent);
    }
    //共通ボタン ⇒ Activity_Main_Search1へ飛ぶ
    public void common_footer_click_3(View v) {
    	Intent intent = new Intent(this, Activity_Main_Search1.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    }
    //共通ボタン ⇒ Activity_Main_Other1へ飛ぶ
    public void common_footer_click_4(View v) {
    	Intent intent = new Intent(this, Activity_Main_Other1.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    }
    //共通ボタン ⇒ Activity_Main_LoginTopへ飛ぶ
    public void common_footer_click_5(View v) {
    	Intent intent = new Intent(this, Activity_Main_LoginTop.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    }
    //ボタン ⇒ ポップアップ削除
    public void popupClose(View v) {
    	// Dismisses the new-mail popup; popupWin is only assigned once a popup has been shown.
    	popupWin.dismiss();
    }

}
