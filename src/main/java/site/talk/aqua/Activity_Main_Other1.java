/*
 * Lists the people stored in the local favorites table, with details fetched from a remote
 * endpoint, and opens a detail screen when a row is tapped. There are three loads: onCreate,
 * onRestart and the retry footer button. Each runs the same pipeline: an AsyncTask reads
 * DB_Favorite off the UI thread and joins its IDs into favorite_list. Then onPostExecute posts an
 * encrypted Volley request built from DB_Regist and that list, decrypts the reply and turns its
 * lines into Item_MailBox rows in user_list. The fields favorite_datas, favorite_list, user_list,
 * adapter_user and the unread and new-message fields carry state from the background step to the
 * response handler. The reply also drives an unread-count label and a new-message popup, while the
 * header and footer handlers switch screens.
 */
package site.talk.aqua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The three loads differ in how they reset state and refresh the list: onCreate installs a fresh
 * adapter, onRestart notifies the existing adapter and scrolls to the top, and the retry button
 * notifies without scrolling or, when there are no favorites, installs a fresh adapter.
 */
public class Activity_Main_Other1 extends Activity {

    //アプリコントローラー
    AppController CommonData;
    //SharedPreferences
    SharedPreferences SettingData;
    //finish flag//
    public static FinishFlg mFlag;
    //DB
    DB_Favorite favorite_database;
    //API用
    String api_access_url;
    /**
     * Host part of profile image URLs, read from the "photo_url" preference in onCreate; it is
     * empty when that preference was never written.
     */
    String photo_url;
    //お気に入りデータ
    String[][] favorite_datas;
    /**
     * Favorite IDs joined with Common_Separate_Value. It is sent to the server and also acts as
     * the guard in each onPostExecute: while it is empty no request is made. onCreate relies on
     * this initial value, while onRestart and the retry button reset it before rebuilding.
     */
    String favorite_list = "";
    //データ所得通信中メッセージ
    ProgressDialog messageDL;
    //ListView//
    ListView m_o1_LV1;
    //LinearLayout
    LinearLayout m_o1_EmLL1;
    //TextView
    TextView m_o1_CTV1;
    //PopupWindow
    PopupWindow popupWin;
    //未読メッセージ数,新着メッセージ相手名,新着メッセージ内容
    int unread_mail_count = 0;
    /**
     * These fields are written only by a non-empty reply, so an empty or undecryptable reply
     * leaves the values from the previous load in place.
     */
    String new_mail_name = "";
    /**
     * A non-empty value here is what makes the response handlers open the new-message popup.
     */
    String new_mail_msg = "";
    //Adapter//
    Adapter_MailBox adapter_user;
    //Arraylist
    List<Item_MailBox> user_list;

    /**
     * Order matters here: preferences and globals are read before the task starts because the
     * request URL and the image URLs are built from them. The dialog is shown before the task and
     * hidden again in each completion path: success, network error, or no favorites. The adapter
     * set at the end runs before onPostExecute, because onPostExecute is posted to the main
     * thread, which is still busy in this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //finish flag//
        Activity_Main_Other1.mFlag = new FinishFlg();

        //shared_prefarenceの設定//
        this.SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);

        //GlobalClassを呼び出してフィールドに格納//
        this.CommonData = (AppController) this.getApplication();
        // CommonData also supplies the line and value separators and the date formatter that the
        // response handlers use.
        this.CommonData.GlobalsAllInit();

        // Host for the API request; it is empty when the preference is missing.
        this.api_access_url = SettingData.getString("access_url","");
        this.photo_url = SettingData.getString("photo_url","");

        //データ所得通信中メッセージ
        this.messageDL = new ProgressDialog(this);
        this.messageDL.setTitle("データ取得");
        this.messageDL.setMessage("取得中...");
        this.messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the spinner stays until one of the completion paths calls hide().
        this.messageDL.setCancelable(false);

        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.activity_main_other1);

        //ListView//
        m_o1_LV1 = (ListView)findViewById(R.id.m_o1_LV1);

        //Emptylayout
        m_o1_EmLL1 = (LinearLayout)findViewById(R.id.m_o1_EmLL1);
        // The empty layout appears whenever the adapter reports no rows, for example with no
        // favorites or when every reply row was skipped.
        m_o1_LV1.setEmptyView(m_o1_EmLL1);

        //TextView
        this.m_o1_CTV1 = (TextView)findViewById(R.id.m_o1_CTV1);

        // This single list object is handed to every Adapter_MailBox built in this class and is
        // cleared and refilled by each load.
        this.user_list = new ArrayList<Item_MailBox>();

        // Shown before the background read starts; each completion path of the task hides it.
        this.messageDL.show();

        //AsyncTask
        AsyncTask task = new AsyncTask() {

            // Runs off the UI thread. Column 1 of each favorite row is the ID that is joined here
            // and later matched against the server's seq values; column 0 is the value later shown
            // as the row's time.
            @Override
            protected Object doInBackground(Object[] params) {

                //お気にデータを取得//
                Activity_Main_Other1.this.favorite_database = new DB_Favorite(Activity_Main_Other1.this.getApplicationContext());
                // The whole table is kept in favorite_datas because the response handler searches
                // it again to find each row's time.
                Activity_Main_Other1.this.favorite_datas = Activity_Main_Other1.this.favorite_database.AllreadDB();
                // The database is closed straight after the read; the returned array stays usable
                // afterwards.
                Activity_Main_Other1.this.favorite_database.closeDB();

                //取得できた場合 登録//
                if(!(Activity_Main_Other1.this.favorite_datas.length <= 0)){
                    // Example: favorite rows whose column 1 holds "12" and "34" produce "12", then
                    // the separator, then "34".
                    for(int fav_i=0; fav_i < Activity_Main_Other1.this.favorite_datas.length; fav_i++){
                        //区切り文字して１番目から２番目以降に変更//
                        if(Activity_Main_Other1.this.favorite_list != ""){
                            // A separator is added only once the list already holds an entry, so
                            // there is none before the first ID.
                            Activity_Main_Other1.this.favorite_list += Activity_Main_Other1.this.CommonData.Common_Separate_Value;
                        }
                        // Only column 1 (the ID) goes into the request; column 0 is used later for
                        // display.
                        Activity_Main_Other1.this.favorite_list += Activity_Main_Other1.this.favorite_datas[fav_i][1];
                    }
                }

                // The result is not used; onPostExecute reads the instance fields that this method
                // filled.
                return null;
            }

            // Runs on the UI thread after doInBackground has finished, so favorite_list and
            // favorite_datas are complete here.
            @Override
            protected void onPostExecute(Object result) {

                // Clearing first keeps a reload from appending to rows from an earlier load.
                Activity_Main_Other1.this.user_list.clear();


                // With no favorite rows nothing is sent, and the else branch shows the empty list
                // instead.
                if(Activity_Main_Other1.this.favorite_list != "") {

                    // RequestQueue
                    RequestQueue queue = AppController.getInstance().getRequestQueue();

                    // 送信先URL
                    String url = "https://" + Activity_Main_Other1.this.api_access_url + "/17.php";

                    // リクエストクエリ文字列
                    final StringRequest postRequest = new StringRequest(Request.Method.POST, url,

                            new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response_param) {

                                    // Replies arrive encrypted, and MCrypt.decrypt returns bytes
                                    // that are read as UTF-8 text.
                                    MCrypt mCrypt = new MCrypt();
                                    //復号化
                                    String response = "";
                                    // If decryption or decoding throws, response stays "" and is
                                    // handled like an empty reply: the list is rebuilt from the
                                    // cleared user_list.
                                    try {
                                        response = new String(mCrypt.decrypt(response_param),"UTF-8");

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // String.split treats Common_Separate_Line as a regular
                                    // expression, so any regex metacharacters in that separator
                                    // change how lines are cut.
                                    String[] back_data = response.split(Activity_Main_Other1.this.CommonData.Common_Separate_Line);
                                    // Rows exclude the two header lines: a reply of 5 lines gives
                                    // 3 rows, and Math.max keeps the size at 0 for replies with
                                    // fewer than two lines. Ten columns are allocated, but only
                                    // columns 0 to 6 are ever filled.
                                    String[][] api_datas = new String[Math.max(back_data.length-2, 0)][10];

                                    if (!response.equals("")) {//取得していた場合

                                        // The loop index selects the meaning of each line: 0 and 1
                                        // are headers, and 2 onward are list rows.
                                        for (int back_i = 0; back_i < back_data.length; back_i++) {

                                            // Fields within a line are split by
                                            // Common_Separate_Value, also as a regular expression.
                                            String[] back_data2 = back_data[back_i].split(Activity_Main_Other1.this.CommonData.Common_Separate_Value);

                                            if (back_i == 0) {//未読件数

                                                // A non-numeric first field makes parseInt throw
                                                // NumberFormatException, which is not caught in this
                                                // handler.
                                                Activity_Main_Other1.this.unread_mail_count = Integer.parseInt(back_data2[0]);

                                            } else if(back_i == 1){//新着メッセージ

                                                // A first field of "0" means there is no new
                                                // message; otherwise fields 1 and 2 hold the
                                                // sender's name and the message text.
                                                if (!back_data2[0].equals("0")) {
                                                //名前
                                                    Activity_Main_Other1.this.new_mail_name = back_data2[1];
                                                //メッセージ
                                                    Activity_Main_Other1.this.new_mail_msg = back_data2[2];
                                                } else {
                                                    // Clearing the text here is what stops the popup
                                                    // from opening below.
                                                    Activity_Main_Other1.this.new_mail_name = "";
                                                    Activity_Main_Other1.this.new_mail_msg = "";
                                                }

                                            } else {

                                                if (back_data2.length >= 7) {//メッセージを送っている場合

                                                    // Fields beyond index 6 are ignored.
                                                    api_datas[back_i - 2][0] = back_data2[0];
                                                    api_datas[back_i - 2][1] = back_data2[1];
                                                    api_datas[back_i - 2][2] = back_data2[2];
                                                    api_datas[back_i - 2][3] = back_data2[3];
                                                    api_datas[back_i - 2][4] = back_data2[4];
                                                    api_datas[back_i - 2][5] = back_data2[5];
                                                    api_datas[back_i - 2][6] = back_data2[6];

                                                } else if (back_data2.length >= 6) {//メッセージを受け取っている場合

                                                    // Six-field lines have no title, so column 6 is set
                                                    // to "" and the later title assignment never reads
                                                    // null.
                                                    api_datas[back_i - 2][0] = back_data2[0];
                                                    api_datas[back_i - 2][1] = back_data2[1];
                                                    api_datas[back_i - 2][2] = back_data2[2];
                                                    api_datas[back_i - 2][3] = back_data2[3];
                                                    api_datas[back_i - 2][4] = back_data2[4];
                                                    api_datas[back_i - 2][5] = back_data2[5];
                                                    api_datas[back_i - 2][6] = "";

                                                }
                                            }


                                        }


                                        // Builds one Item_MailBox per filled row, in reply order.
                                        for (int i = 0; i < api_datas.length; i++) {

                                            // Lines with fewer than six fields were never copied,
                                            // so their column 0 is still null and the row is
                                            // skipped.
                                            if (api_datas[i][0] == null) continue;//空行
                                            // Column meanings used below: 0 seq, 1 photo file or
                                            // "no", 2 gender code, 3 name, 4 area, 6 title. Column
                                            // 5 is copied but never read.
                                            Item_MailBox mail_box = new Item_MailBox();

                                            //seq//
                                            mail_box.mail_seq = api_datas[i][0];

                                            //image//
                                            if (api_datas[i][1].equals("no")) {

                                                //挨拶メッセージ
                                                if (api_datas[i][2].equals("1")) {
                                                    // With no photo, gender code "1" selects the
                                                    // "man_no" image name and "2" selects "woman_no".
                                                    mail_box.mail_list_image = "man_no";
                                                } else if (api_datas[i][2].equals("2")) {
                                                    mail_box.mail_list_image = "woman_no";
                                                } else {
                                                    mail_box.mail_list_image = api_datas[i][1];
                                                }

                                            } else {
                                                //登録プロフィール
                                                mail_box.mail_list_image = "https://" + Activity_Main_Other1.this.photo_url + "/profile/" + api_datas[i][1];

                                            }

                                            //name//
                                            if (api_datas[i][2].equals("1")) {
                                                // Gender code "1" prefixes the name with ♂; every
                                                // other value, including "2" and unknown codes, gets
                                                // ♀.
                                                mail_box.mail_list_name = "♂" + api_datas[i][3];
                                            } else {
                                                mail_box.mail_list_name = "♀" + api_datas[i][3];
                                            }

                                            //area//
                                            mail_box.mail_list_area = api_datas[i][4];

                                            //mail_list_title
                                            mail_box.mail_list_title = api_datas[i][6];

                                            //時間//
                                            String view_time = "";
                                            // Linear search for the favorite whose ID equals this
                                            // row's seq; the first match's column 0 becomes the
                                            // time. With no match, view_time stays "" and is still
                                            // passed to the formatter.
                                            for (int fav_i = 0; fav_i < Activity_Main_Other1.this.favorite_datas.length; fav_i++) {
                                                if (api_datas[i][0].equals(Activity_Main_Other1.this.favorite_datas[fav_i][1])) {
                                                    view_time = Activity_Main_Other1.this.favorite_datas[fav_i][0];
                                                    break;
                                                }
                                            }

                                            try {

                                                // changeDateFormat2 formats the stored favorite time
                                                // for display in the age slot.
                                                mail_box.mail_list_age = Activity_Main_Other1.this.CommonData.changeDateFormat2(view_time);

                                            } catch (ParseException e) {
                                                // A time that fails to parse shows as blank;
                                                // exceptions other than ParseException are not
                                                // caught here.
                                                mail_box.mail_list_age = "";
                                                e.printStackTrace();
                                            }

                                            //メール枠の背景色の切り替え//
                                            mail_box.mail_list_read = "";

                                            //メールの送信状況でアイコンの表示を変化させる//
                                            mail_box.mail_list_send_type = "";

                                            // Rows are added to the shared list that the adapter
                                            // below wraps.
                                            Activity_Main_Other1.this.user_list.add(mail_box);
                                        }

                                    }

                                    // This path builds a new adapter on every reply, using the
                                    // application context, and replaces the one set at the end of
                                    // onCreate.
                                    Activity_Main_Other1.this.adapter_user = new Adapter_MailBox(Activity_Main_Other1.this.getApplicationContext(), 0, Activity_Main_Other1.this.user_list);

                                    //ListView//
                                    m_o1_LV1.setAdapter(Activity_Main_Other1.this.adapter_user);

                                    // The unread label is shown only for a count above zero, so
                                    // zero and negative counts hide it.
                                    if (Activity_Main_Other1.this.unread_mail_count > 0) {
                                        Activity_Main_Other1.this.m_o1_CTV1.setVisibility(View.VISIBLE);
                                    } else {
                                        Activity_Main_Other1.this.m_o1_CTV1.setVisibility(View.GONE);
                                    }

                                    // The popup opens only when the reply's header line carried a
                                    // new message.
                                    if (!Activity_Main_Other1.this.new_mail_msg.equals("")) {
                                        // Inflated with a null parent because the popup window,
                                        // not a view group, hosts it.
                                        LinearLayout popupLinearLayout = (LinearLayout) Activity_Main_Other1.this.getLayoutInflater().inflate(R.layout.popup_window_new_mail, null);
                                        //名前
                                        TextView popupTextView1 = (TextView) popupLinearLayout.findViewById(R.id.popup_window_login_TV1);
                                        popupTextView1.setText(Activity_Main_Other1.this.new_mail_name);

                                        //メッセージ
                                        TextView popupTextView2 = (TextView) popupLinearLayout.findViewById(R.id.popup_window_login_TV2);
                                        popupTextView2.setText(Activity_Main_Other1.this.new_mail_msg);

                                        //PopupWindow
                                        Activity_Main_Other1.this.popupWin = new PopupWindow(Activity_Main_Other1.this.m_o1_LV1);
                                        // MATCH_PARENT for both sizes makes the popup cover the
                                        // whole window.
                                        Activity_Main_Other1.this.popupWin.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                        Activity_Main_Other1.this.popupWin.setContentView(popupLinearLayout);
                                        // A null background together with non-outside-touchable
                                        // means touches outside do not dismiss it; it is closed
                                        // through popupClose.
                                        Activity_Main_Other1.this.popupWin.setBackgroundDrawable(null);
                                        Activity_Main_Other1.this.popupWin.setOutsideTouchable(false);
                                        // Focusable, so the popup takes key events such as Back
                                        // while it is open.
                                        Activity_Main_Other1.this.popupWin.setFocusable(true);
                                        // The list view supplies the window token for the popup,
                                        // which is centred with no offset.
                                        Activity_Main_Other1.this.popupWin.showAtLocation(Activity_Main_Other1.this.m_o1_LV1, Gravity.CENTER, 0, 0);
                                    }
                                    // Hidden last, so the spinner stays up until the list and the
                                    // popup have both been updated.
                                    Activity_Main_Other1.this.messageDL.hide();
                                }
                            },
                            new Response.ErrorListener() {

                                // On a network error, user_list stays as it was cleared at the
                                // start of onPostExecute; only the spinner and a toast change.
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    //エラーの際//
                                    Activity_Main_Other1.this.messageDL.hide();
                                    // The application context is used so the toast does not depend
                                    // on this activity.
                                    Toast.makeText(Activity_Main_Other1.this.getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                                }
                            }
                    ) {

                        // Volley calls this while building the POST body, so it reads
                        // favorite_list as it stands at that moment.
                        @Override
                        protected Map<String, String> getParams() {

                            // The map has a single key, "param"; if encryption throws, it is
                            // returned without that key.
                            Map<String, String> params = new HashMap<String, String>();

                            //api通信に関する設定情報を取得//
                            DB_Regist regist_database = new DB_Regist(Activity_Main_Other1.this.getApplicationContext());
                            // Reading regist_c_data[0][0] requires at least one registration row
                            // with one column.
                            String[][] regist_c_data = regist_database.AllreadDB();
                            // The connection is closed before the payload is built; the array
                            // remains in use.
                            regist_database.closeDB();

                            //パラメータを漬け込み//
                            String post_param = "\""+ regist_c_data[0][0] + "\",\"" + Activity_Main_Other1.this.favorite_list + "\"";

                            MCrypt crypt = new MCrypt();
                            //暗号化//
                            try {
                                // Example: a registration value R and the list "12" plus separator
                                // plus "34" give the plaintext "R","12<sep>34", with both values
                                // double-quoted and joined by a comma, which is then encrypted and
                                // hex-encoded.
                                params.put("param", MCrypt.bytesToHex(crypt.encrypt(post_param)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Returned even if encryption failed, in which case the request goes
                            // out with no parameters.
                            return params;
                        }
                    };
                    // The request runs asynchronously, and Volley delivers the listeners on the
                    // main thread, so the view updates above are made on the UI thread.
                    queue.add(postRequest);
                }else{
                    // No favorites: a fresh adapter over the cleared list makes the empty view
                    // appear.
                    Activity_Main_Other1.this.adapter_user = new Adapter_MailBox(Activity_Main_Other1.this.getApplicationContext(), 0, Activity_Main_Other1.this.user_list);

                    //ListView//
                    m_o1_LV1.setAdapter(Activity_Main_Other1.this.adapter_user);
                    Activity_Main_Other1.this.messageDL.hide();
                }

            }
        };
        // Only starts the task; the adapter set just below is in place until a completion path
        // replaces it.
        task.execute();

        //Adapter//
        this.adapter_user = new Adapter_MailBox(this,0,this.user_list);

        //ListView//
        m_o1_LV1.setAdapter(this.adapter_user);

        //listviewのクリック
        m_o1_LV1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The row is looked up through the parent so it matches whichever adapter is currently
            // attached; the click listener stays on the list view across adapter swaps.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //メール管理

                ListView listView = (ListView)parent;
                Item_MailBox item = (Item_MailBox) listView.getItemAtPosition(position);

                // Opens the detail screen for the tapped row's seq, which is passed as the
                // "user_seq" extra.
                Intent intent = new Intent(parent.getContext(), Activity_Main_Other2.class);
                intent.putExtra("user_seq", item.mail_seq);
                startActivity(intent);

            }
        });

    }

    /**
     * Runs when this stopped activity comes back to the front, for example after
     * Activity_Main_Other2 or the menu screen. Unlike onCreate, it clears state before starting
     * the task and keeps the existing adapter, refreshing it with notifyDataSetChanged.
     */
    @Override
    public void onRestart(){

        // The finish flag is checked before anything else, so no reload starts for a screen that
        // is about to close.
        super.onRestart();

        //finish flag//
        if(Activity_Main_Other1.mFlag.getFinishFlg()) {
            // The flag is read from the static FinishFlg created in onCreate; when it reports true
            // the screen closes instead of reloading.
            this.finish();
            // Returning here skips the dialog and the request entirely.
            return;
        }

        // The clear happens on the UI thread before the task, so the adapter's list is empty until
        // the reply refills it.
        this.user_list.clear();
        // Without this reset, the join below would append the IDs to the previous load's list and
        // send every ID twice.
        this.favorite_list = "";

        this.messageDL.show();

        //AsyncTask
        AsyncTask task = new AsyncTask() {

            // Same favorites read and join as in onCreate, building on the favorite_list that was
            // just reset.
            @Override
            protected Object doInBackground(Object[] params) {

                //お気にデータを取得//
                Activity_Main_Other1.this.favorite_database = new DB_Favorite(Activity_Main_Other1.this.getApplicationContext());
                // favorite_datas is replaced wholesale, so the time lookup in this load sees the
                // current table.
                Activity_Main_Other1.this.favorite_datas = Activity_Main_Other1.this.favorite_database.AllreadDB();
                // The favorites database is closed as soon as its rows are read.
                Activity_Main_Other1.this.favorite_database.closeDB();

                //取得できた場合 登録//
                if(!(Activity_Main_Other1.this.favorite_datas.length <= 0)){
                    // The favorite IDs are joined in table order.
                    for(int fav_i=0; fav_i < Activity_Main_Other1.this.favorite_datas.length; fav_i++){
                        //区切り文字して１番目から２番目以降に変更//
                        if(Activity_Main_Other1.this.favorite_list != ""){
                            // A separator goes only between entries.
                            Activity_Main_Other1.this.favorite_list += Activity_Main_Other1.this.CommonData.Common_Separate_Value;
                        }
                        // Only the ID column is joined.
                        Activity_Main_Other1.this.favorite_list += Activity_Main_Other1.this.favorite_datas[fav_i][1];
                    }
                }

                // Unused result; the fields carry the data to onPostExecute.
                return null;
            }

            // user_list was already cleared in onRestart, so no clear is needed here.
            @Override
            protected void onPostExecute(Object result) {

                // An empty table skips the request and only refreshes the emptied list.
                if(Activity_Main_Other1.this.favorite_list != "") {

                    // RequestQueue
                    RequestQueue queue = AppController.getInstance().getRequestQueue();

                    // 送信先URL
                    String url = "https://" + Activity_Main_Other1.this.api_access_url + "/17.php";

                    // リクエストクエリ文字列
                    final StringRequest postRequest = new StringRequest(Request.Method.POST, url,

                            new Response.Listener<String>() {

                                // Reply format and parsing are the same as in the onCreate
                                // handler.
                                @Override
                                public void onResponse(String response_param) {

                                    //復号化
                                    MCrypt mCrypt = new MCrypt();
                                    // Stays "" if decryption throws, which skips all parsing
                                    // below.
                                    String response = "";
                                    try {
                                        // The decrypted bytes are decoded as UTF-8.
                                        response = new String(mCrypt.decrypt(response_param),"UTF-8");

                                    } catch (Exception e) {
                                        // The error is only printed; the empty response then flows
                                        // through as an empty reply.
                                        e.printStackTrace();
                                    }

                                    // The line separator is applied as a regular expression.
                                    String[] back_data = response.split(Activity_Main_Other1.this.CommonData.Common_Separate_Line);
                                    // Two header lines are excluded from the row count, with a
                                    // floor of zero.
                                    String[][] api_datas = new String[Math.max(back_data.length-2, 0)][10];

                                    // Guards the header parsing against the single empty element
                                    // that "".split returns.
                                    if (!response.equals("")) {//取得していた場合

                                        // Indices 0 and 1 are header lines, and 2 onward are rows.
                                        for (int back_i = 0; back_i < back_data.length; back_i++) {

                                            // Each line's fields are separated by the value
                                            // separator.
                                            String[] back_data2 = back_data[back_i].split(Activity_Main_Other1.this.CommonData.Common_Separate_Value);

                                            if (back_i == 0) {

                                                // NumberFormatException from a malformed count is
                                                // not caught in this handler.
                                                Activity_Main_Other1.this.unread_mail_count = Integer.parseInt(back_data2[0]);

                                            } else if(back_i == 1){
                                                // A first field of "0" means no new message and
                                                // clears both fields.
                                                if (!back_data2[0].equals("0")) {
                                                    //名前
                                                    Activity_Main_Other1.this.new_mail_name = back_data2[1];
                                                    //メッセージ
                                                    Activity_Main_Other1.this.new_mail_msg = back_data2[2];
                                                } else {
                                                    // An empty name and text keep the popup closed.
                                                    Activity_Main_Other1.this.new_mail_name = "";
                                                    // This clears the text checked by the popup
                                                    // condition below.
                                                    Activity_Main_Other1.this.new_mail_msg = "";
                                                }
                                            } else {

                                                // Seven fields include a title at index 6.
                                                if (back_data2.length >= 7) {

                                                    // Reply line index minus two gives the row, skipping
                                                    // the header lines.
                                                    api_datas[back_i - 2][0] = back_data2[0];
                                                    api_datas[back_i - 2][1] = back_data2[1];
                                                    api_datas[back_i - 2][2] = back_data2[2];
                                                    api_datas[back_i - 2][3] = back_data2[3];
                                                    api_datas[back_i - 2][4] = back_data2[4];
                                                    api_datas[back_i - 2][5] = back_data2[5];
                                                    api_datas[back_i - 2][6] = back_data2[6];

                                                } else if (back_data2.length >= 6) {

                                                    // Six-field lines get an empty title instead of
                                                    // null.
                                                    api_datas[back_i - 2][0] = back_data2[0];
                                                    api_datas[back_i - 2][1] = back_data2[1];
                                                    api_datas[back_i - 2][2] = back_data2[2];
                                                    api_datas[back_i - 2][3] = back_data2[3];
                                                    api_datas[back_i - 2][4] = back_data2[4];
                                                    api_datas[back_i - 2][5] = back_data2[5];
                                                    // Column 6 is set explicitly for six-field lines.
                                                    api_datas[back_i - 2][6] = "";

                                                }
                                            }
                                        }

                                        // Rows are converted to items in reply order.
                                        for (int i = 0; i < api_datas.length; i++) {

                                            // Skips rows that were never filled because their line
                                            // had fewer than six fields.
                                            if (api_datas[i][0] == null) continue;//空行
                                            // Same column mapping as in the onCreate handler.
                                            Item_MailBox mail_box = new Item_MailBox();

                                            //seq//
                                            mail_box.mail_seq = api_datas[i][0];

                                            //image//
                                            if (api_datas[i][1].equals("no")) {

                                                //挨拶メッセージ
                                                if (api_datas[i][2].equals("1")) {
                                                    // "man_no" is used for gender code "1" when there is
                                                    // no photo.
                                                    mail_box.mail_list_image = "man_no";
                                                } else if (api_datas[i][2].equals("2")) {
                                                    // "woman_no" is used for gender code "2" when there
                                                    // is no photo.
                                                    mail_box.mail_list_image = "woman_no";
                                                } else {
                                                    // Other gender codes keep the raw "no" value as the
                                                    // image.
                                                    mail_box.mail_list_image = api_datas[i][1];
                                                }

                                            } else {
                                                //登録プロフィール
                                                mail_box.mail_list_image = "https://" + Activity_Main_Other1.this.photo_url + "/profile/" + api_datas[i][1];

                                            }

                                            //name//
                                            if (api_datas[i][2].equals("1")) {
                                                // ♂ only for gender code "1".
                                                mail_box.mail_list_name = "♂" + api_datas[i][3];
                                            } else {
                                                // ♀ for every other gender code.
                                                mail_box.mail_list_name = "♀" + api_datas[i][3];
                                            }

                                            //area//
                                            mail_box.mail_list_area = api_datas[i][4];

                                            //mail_list_title
                                            mail_box.mail_list_title = api_datas[i][6];

                                            //time//
                                            String view_time = "";
                                            // Finds the first favorite row with this seq; with no
                                            // match the time stays "".
                                            for (int fav_i = 0; fav_i < Activity_Main_Other1.this.favorite_datas.length; fav_i++) {
                                                if (api_datas[i][0].equals(Activity_Main_Other1.this.favorite_datas[fav_i][1])) {
                                                    // Column 0 of the favorite row supplies the time.
                                                    view_time = Activity_Main_Other1.this.favorite_datas[fav_i][0];
                                                    break;
                                                }
                                            }

                                            try {

                                                // Formats the favorite's stored time for the age
                                                // slot.
                                                mail_box.mail_list_age = Activity_Main_Other1.this.CommonData.changeDateFormat2(view_time);

                                            } catch (ParseException e) {
                                                // A time that fails to parse is shown as blank.
                                                mail_box.mail_list_age = "";
                                                e.printStackTrace();
                                            }

                                            //メール枠の背景色の切り替え//
                                            mail_box.mail_list_read = "";

                                            //メールの送信状況でアイコンの表示を変化させる//
                                            mail_box.mail_list_send_type = "";

                                            // Appended to the same list object the existing
                                            // adapter wraps.
                                            Activity_Main_Other1.this.user_list.add(mail_box);
                                        }

                                    }

                                    // Refreshes the adapter that was attached in onCreate instead
                                    // of creating a new one.
                                    Activity_Main_Other1.this.adapter_user.notifyDataSetChanged();
                                    // Scrolls back to the first row after the refresh.
                                    Activity_Main_Other1.this.m_o1_LV1.setSelection(0);

                                    // The label is visible only for positive unread counts.
                                    if (Activity_Main_Other1.this.unread_mail_count > 0) {
                                        Activity_Main_Other1.this.m_o1_CTV1.setVisibility(View.VISIBLE);
                                    } else {
                                        Activity_Main_Other1.this.m_o1_CTV1.setVisibility(View.GONE);
                                    }

                                    // A popup is created only when the reply carried new-message
                                    // text.
                                    if (!Activity_Main_Other1.this.new_mail_msg.equals("")) {
                                        // Inflated with a null parent because the popup window
                                        // hosts it.
                                        LinearLayout popupLinearLayout = (LinearLayout) Activity_Main_Other1.this.getLayoutInflater().inflate(R.layout.popup_window_new_mail, null);
                                        //名前
                                        TextView popupTextView1 = (TextView) popupLinearLayout.findViewById(R.id.popup_window_login_TV1);
                                        popupTextView1.setText(Activity_Main_Other1.this.new_mail_name);

                                        //メッセージ
                                        TextView popupTextView2 = (TextView) popupLinearLayout.findViewById(R.id.popup_window_login_TV2);
                                        popupTextView2.setText(Activity_Main_Other1.this.new_mail_msg);

                                        //PopupWindow
                                        Activity_Main_Other1.this.popupWin = new PopupWindow(Activity_Main_Other1.this.m_o1_LV1);
                                        // The popup fills the window.
                                        Activity_Main_Other1.this.popupWin.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                        Activity_Main_Other1.this.popupWin.setContentView(popupLinearLayout);
                                        Activity_Main_Other1.this.popupWin.setBackgroundDrawable(null);
                                        // Touches outside do not dismiss it; popupClose does.
                                        Activity_Main_Other1.this.popupWin.setOutsideTouchable(false);
                                        Activity_Main_Other1.this.popupWin.setFocusable(true);
                                        // The popup is centred over the list's window.
                                        Activity_Main_Other1.this.popupWin.showAtLocation(Activity_Main_Other1.this.m_o1_LV1, Gravity.CENTER, 0, 0);
                                    }

                                    // Hidden after all view updates for this reply.
                                    Activity_Main_Other1.this.messageDL.hide();
                                }
                            },
                            new Response.ErrorListener() {

                                // On failure the list stays empty, because onRestart cleared it
                                // before the task.
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    //エラーの際//
                                    Activity_Main_Other1.this.messageDL.hide();
                                    // Shows a long toast on failure.
                                    Toast.makeText(Activity_Main_Other1.this.getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                                }
                            }
                    ) {

                        // Builds the same encrypted single-field payload as in onCreate.
                        @Override
                        protected Map<String, String> getParams() {

                            // Ends up holding the single "param" entry, or nothing if encryption
                            // fails.
                            Map<String, String> params = new HashMap<String, String>();

                            //api通信に関する設定情報を取得//
                            DB_Regist regist_database = new DB_Regist(Activity_Main_Other1.this.getApplicationContext());
                            // The first registration row is required.
                            String[][] regist_c_data = regist_database.AllreadDB();
                            // Closed before the payload is encrypted.
                            regist_database.closeDB();

                            //パラメータを漬け込み//
                            String post_param = "\""+ regist_c_data[0][0] + "\",\"" + Activity_Main_Other1.this.favorite_list + "\"";

                            MCrypt crypt = new MCrypt();
                            //暗号化//
                            try {
                                // The plaintext is the quoted registration value and the quoted
                                // favorite list, joined by a comma, encrypted and then
                                // hex-encoded.
                                params.put("param", MCrypt.bytesToHex(crypt.encrypt(post_param)));
                            } catch (Exception e) {
                                // On failure the request is still sent, without "param".
                                e.printStackTrace();
                            }

                            // The map is returned whether or not encryption succeeded.
                            return params;
                        }
                    };
                    // Queued on the shared application RequestQueue.
                    queue.add(postRequest);
                }else{
                    // With no favorites, notifying the existing adapter shows the list that
                    // onRestart cleared, and the empty view appears.
                    Activity_Main_Other1.this.adapter_user.notifyDataSetChanged();
                    // Scrolls back to the top, as in the success path.
                    Activity_Main_Other1.this.m_o1_LV1.setSelection(0);
                    // Closes the spinner that onRestart opened.
                    Activity_Main_Other1.this.messageDL.hide();
                }

            }
        };
        // Starts the reload; the existing adapter keeps showing the cleared list until the task
        // completes.
        task.execute();
    }

    //ボタンクリックイベントなど---------------------------------------------------------------------
    //header_戻る
    public void common_header_click_1(View v){
        // Closes this screen and returns to whatever is below it in the task.
        this.finish();
    }

    //header_メニュー
    public void common_header_click_2(View v){
        // Opens the menu on top without flags; if this screen is stopped meanwhile, coming back
        // runs onRestart and reloads the list.
        Intent intent = new Intent(Activity_Main_Other1.this,Activity_Other_Menu.class);
        startActivity(intent);
    }

    //footer_やり直す
    public void common_footer_click_1(View v){

        //データ所得通信中メッセージ
        this.messageDL.show();

        //AsyncTask
        AsyncTask task = new AsyncTask() {

            // Retry handler, wired from the footer: it shows the spinner and reruns the load.
            // Unlike onRestart, it resets favorite_list here in the background step and clears
            // user_list in onPostExecute.
            @Override
            protected Object doInBackground(Object[] params) {

                //お気にリセット
                Activity_Main_Other1.this.favorite_list = "";

                //お気にデータを取得//
                Activity_Main_Other1.this.favorite_database = new DB_Favorite(Activity_Main_Other1.this.getApplicationContext());
                // The whole favorites table is read again, so changes made since the last load are
                // picked up.
                Activity_Main_Other1.this.favorite_datas = Activity_Main_Other1.this.favorite_database.AllreadDB();
                // The favorites database is closed right after reading.
                Activity_Main_Other1.this.favorite_database.closeDB();

                //取得できた場合 登録//
                if(!(Activity_Main_Other1.this.favorite_datas.length <= 0)){
                    // Rebuilds the joined ID list from scratch.
                    for(int fav_i=0; fav_i < Activity_Main_Other1.this.favorite_datas.length; fav_i++){
                        //区切り文字して１番目から２番目以降に変更//
                        if(Activity_Main_Other1.this.favorite_list != ""){
                            // A separator goes only between entries.
                            Activity_Main_Other1.this.favorite_list += Activity_Main_Other1.this.CommonData.Common_Separate_Value;
                        }
                        // Only the ID column is joined.
                        Activity_Main_Other1.this.favorite_list += Activity_Main_Other1.this.favorite_datas[fav_i][1];
                    }
                }

                // Unused result; the fields carry the data to onPostExecute.
                return null;
            }

            // Runs on the UI thread once the background join is complete.
            @Override
            protected void onPostExecute(Object result) {

                // Cleared here, after the background step, so the old rows remain visible while
                // the favorites are read.
                Activity_Main_Other1.this.user_list.clear();

                // With no favorites, no request is sent.
                if(Activity_Main_Other1.this.favorite_list != "") {

                    // RequestQueue
                    RequestQueue queue = AppController.getInstance().getRequestQueue();

                    // 送信先URL
                    String url = "https://" + Activity_Main_Other1.this.api_access_url + "/17.php";

                    // リクエストクエリ文字列
                    final StringRequest postRequest = new StringRequest(Request.Method.POST, url,

                            new Response.Listener<String>() {

                                // Reply parsing matches the other two handlers.
                                @Override
                                public void onResponse(String response_param) {

                                    //復号化
                                    MCrypt mCrypt = new MCrypt();
                                    // Remains "" when decryption throws.
                                    String response = "";
                                    try {
                                        // The decrypted bytes are decoded as UTF-8.
                                        response = new String(mCrypt.decrypt(response_param),"UTF-8");

                                    } catch (Exception e) {
                                        // Only printed; the empty response falls through to an
                                        // empty list.
                                        e.printStackTrace();
                                    }

                                    // The line separator is used as a regular expression.
                                    String[] back_data = response.split(Activity_Main_Other1.this.CommonData.Common_Separate_Line);
                                    // Two header lines are excluded from the row count, with a
                                    // floor of zero.
                                    String[][] api_datas = new String[Math.max(back_data.length-2, 0)][10];

                                    // Prevents parseInt from running on the empty element that
                                    // "".split returns.
                                    if (!response.equals("")) {//取得していた場合

                                        for (int back_i = 0; back_i < back_data.length; back_i++) {

                                            // Fields within each line are split with the value
                                            // separator.
                                            String[] back_data2 = back_data[back_i].split(Activity_Main_Other1.this.CommonData.Common_Separate_Value);

                                            if (back_i == 0) {

                                                // A non-numeric value throws NumberFormatException,
                                                // which this handler does not catch.
                                                Activity_Main_Other1.this.unread_mail_count = Integer.parseInt(back_data2[0]);

                                            }else if(back_i == 1){//新着メッセージ

                                                // "0" means no new message; otherwise fields 1 and 2
                                                // hold the name and text.
                                                if (!back_data2[0].equals("0")) {
                                                //名前
                                                    Activity_Main_Other1.this.new_mail_name = back_data2[1];
                                                //メッセージ
                                                    Activity_Main_Other1.this.new_mail_msg = back_data2[2];
                                                } else {
                                                    // Clearing both fields keeps the popup from opening.
                                                    Activity_Main_Other1.this.new_mail_name = "";
                                                    Activity_Main_Other1.this.new_mail_msg = "";
                                                }

                                            } else {

                                                // Lines with a title have seven fields.
                                                if (back_data2.length >= 7) {

                                                    // The row index is the line index minus two.
                                                    api_datas[back_i - 2][0] = back_data2[0];
                                                    api_datas[back_i - 2][1] = back_data2[1];
                                                    api_datas[back_i - 2][2] = back_data2[2];
                                                    api_datas[back_i - 2][3] = back_data2[3];
                                                    api_datas[back_i - 2][4] = back_data2[4];
                                                    api_datas[back_i - 2][5] = back_data2[5];
                                                    api_datas[back_i - 2][6] = back_data2[6];

                                                } else if (back_data2.length >= 6) {

                                                    // Six-field lines get a blank title.
                                                    api_datas[back_i - 2][0] = back_data2[0];
                                                    api_datas[back_i - 2][1] = back_data2[1];
                                                    api_datas[back_i - 2][2] = back_data2[2];
                                                    api_datas[back_i - 2][3] = back_data2[3];
                                                    api_datas[back_i - 2][4] = back_data2[4];
                                                    api_datas[back_i - 2][5] = back_data2[5];
                                                    // Column 6 is set explicitly so the title is never
                                                    // null.
                                                    api_datas[back_i - 2][6] = "";

                                                }
                                            }
                                        }

                                        // Items are built only from filled rows.
                                        for (int i = 0; i < api_datas.length; i++) {

                                            // A null seq marks a line that had fewer than six
                                            // fields.
                                            if (api_datas[i][0] == null) continue;//空行
                                            // Same column mapping as in the other two handlers.
                                            Item_MailBox mail_box = new Item_MailBox();

                                            //seq//
                                            mail_box.mail_seq = api_datas[i][0];

                                            //image//
                                            if (api_datas[i][1].equals("no")) {

                                                //挨拶メッセージ
                                                if (api_datas[i][2].equals("1")) {
                                                    // Placeholder image for gender code "1" when there
                                                    // is no photo.
                                                    mail_box.mail_list_image = "man_no";
                                                } else if (api_datas[i][2].equals("2")) {
                                                    // Placeholder image for gender code "2" when there
                                                    // is no photo.
                                                    mail_box.mail_list_image = "woman_no";
                                                } else {
                                                    // Unknown gender codes keep "no" as the image.
                                                    mail_box.mail_list_image = api_datas[i][1];
                                                }

                                            } else {
                                                //登録プロフィール
                                                mail_box.mail_list_image = "https://" + Activity_Main_Other1.this.photo_url + "/profile/" + api_datas[i][1];

                                            }

                                            //name//
                                            if (api_datas[i][2].equals("1")) {
                                                // ♂ only for gender code "1".
                                                mail_box.mail_list_name = "♂" + api_datas[i][3];
                                            } else {
                                                // Everything else is shown with ♀.
                                                mail_box.mail_list_name = "♀" + api_datas[i][3];
                                            }

                                            //area//
                                            mail_box.mail_list_area = api_datas[i][4];

                                            //mail_list_title
                                            mail_box.mail_list_title = api_datas[i][6];

                                            //time//
                                            String view_time = "";
                                            // Finds the time by matching seq against the favorite
                                            // IDs.
                                            for (int fav_i = 0; fav_i < Activity_Main_Other1.this.favorite_datas.length; fav_i++) {
                                                if (api_datas[i][0].equals(Activity_Main_Other1.this.favorite_datas[fav_i][1])) {
                                                    // The first match supplies column 0 as the time.
                                                    view_time = Activity_Main_Other1.this.favorite_datas[fav_i][0];
                                                    // Later duplicates of the same ID are ignored.
                                                    break;
                                                }
                                            }

                                            try {

                                                // Formats the time for display.
                                                mail_box.mail_list_age = Activity_Main_Other1.this.CommonData.changeDateFormat2(view_time);

                                            } catch (ParseException e) {
                                                // Parse failures show a blank age.
                                                mail_box.mail_list_age = "";
                                                e.printStackTrace();
                                            }

                                            //メール枠の背景色の切り替え//
                                            mail_box.mail_list_read = "";

                                            //メールの送信状況でアイコンの表示を変化させる//
                                            mail_box.mail_list_send_type = "";

                                            // Appended to the shared list.
                                            Activity_Main_Other1.this.user_list.add(mail_box);
                                        }

                                    }

                                    // Refreshes the current adapter in place; unlike onRestart,
                                    // the scroll position is not reset.
                                    Activity_Main_Other1.this.adapter_user.notifyDataSetChanged();

                                    // The label is shown only for positive counts.
                                    if (Activity_Main_Other1.this.unread_mail_count > 0) {
                                        Activity_Main_Other1.this.m_o1_CTV1.setVisibility(View.VISIBLE);
                                    } else {
                                        Activity_Main_Other1.this.m_o1_CTV1.setVisibility(View.GONE);
                                    }

                                    // The popup opens only when new-message text is present.
                                    if (!Activity_Main_Other1.this.new_mail_msg.equals("")) {
                                        // Inflated with a null parent because the popup window
                                        // hosts it.
                                        LinearLayout popupLinearLayout = (LinearLayout) Activity_Main_Other1.this.getLayoutInflater().inflate(R.layout.popup_window_new_mail, null);
                                        //名前
                                        TextView popupTextView1 = (TextView) popupLinearLayout.findViewById(R.id.popup_window_login_TV1);
                                        // The sender's name.
                                        popupTextView1.setText(Activity_Main_Other1.this.new_mail_name);

                                        //メッセージ
                                        TextView popupTextView2 = (TextView) popupLinearLayout.findViewById(R.id.popup_window_login_TV2);
                                        // The message text.
                                        popupTextView2.setText(Activity_Main_Other1.this.new_mail_msg);

                                        //PopupWindow
                                        Activity_Main_Other1.this.popupWin = new PopupWindow(Activity_Main_Other1.this.m_o1_LV1);
                                        // The popup covers the window.
                                        Activity_Main_Other1.this.popupWin.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                        Activity_Main_Other1.this.popupWin.setContentView(popupLinearLayout);
                                        Activity_Main_Other1.this.popupWin.setBackgroundDrawable(null);
                                        // Outside touches are ignored; popupClose dismisses it.
                                        Activity_Main_Other1.this.popupWin.setOutsideTouchable(false);
                                        Activity_Main_Other1.this.popupWin.setFocusable(true);
                                        // The popup is centred over the list.
                                        Activity_Main_Other1.this.popupWin.showAtLocation(Activity_Main_Other1.this.m_o1_LV1, Gravity.CENTER, 0, 0);
                                    }

                                    // Hidden once the list and the popup are updated.
                                    Activity_Main_Other1.this.messageDL.hide();
                                }
                            },
                            new Response.ErrorListener() {

                                // On failure user_list is already cleared, but the adapter is not
                                // notified here.
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    //エラーの際//
                                    Activity_Main_Other1.this.messageDL.hide();
                                    // Shows a long toast on failure.
                                    Toast.makeText(Activity_Main_Other1.this.getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                                }
                            }
                    ) {

                        // The payload is built as in the other two loads.
                        @Override
                        protected Map<String, String> getParams() {

                            // Holds "param" only if encryption succeeds.
                            Map<String, String> params = new HashMap<String, String>();

                            //api通信に関する設定情報を取得//
                            DB_Regist regist_database = new DB_Regist(Activity_Main_Other1.this.getApplicationContext());
                            // Expects at least one registration row.
                            String[][] regist_c_data = regist_database.AllreadDB();
                            // Closed before use of the array.
                            regist_database.closeDB();

                            //パラメータを漬け込み//
                            String post_param = "\""+ regist_c_data[0][0] + "\",\"" + Activity_Main_Other1.this.favorite_list + "\"";

                            MCrypt crypt = new MCrypt();
                            //暗号化//
                            try {
                                // Encrypted, then hex-encoded for the form field.
                                params.put("param", MCrypt.bytesToHex(crypt.encrypt(post_param)));
                            } catch (Exception e) {
                                // The request is still sent without "param" when encryption
                                // throws.
                                e.printStackTrace();
                            }

                            // The map is returned in every case.
                            return params;
                        }
                    };
                    // Queued for sending on the shared RequestQueue.
                    queue.add(postRequest);
                }else{
                    // Unlike the success path, the empty case installs a new adapter over the
                    // cleared list.
                    Activity_Main_Other1.this.adapter_user = new Adapter_MailBox(Activity_Main_Other1.this.getApplicationContext(), 0, Activity_Main_Other1.this.user_list);

                    //ListView//
                    m_o1_LV1.setAdapter(Activity_Main_Other1.this.adapter_user);
                    // Closes the spinner shown at the start of the retry.
                    Activity_Main_Other1.this.messageDL.hide();
                }
            }
        };
        // Starts the retry load.
        task.execute();
    }

    //footer_おまとめ
    public void common_footer_click_2(View v){
        // Opens the combined mail screen with list_view_flg set to "1".
        Intent intent = new Intent(Activity_Main_Other1.this,Activity_Main_Mail1.class);
        // CLEAR_TOP with NEW_TASK removes activities above an existing instance of the target in
        // its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("list_view_flg","1");
        startActivity(intent);
    }

    //footer_検索
    public void common_footer_click_3(View v){
        // The search screen is opened with the same task flags as the other footer buttons.
        Intent intent = new Intent(Activity_Main_Other1.this,Activity_Main_Search1.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    //footer_あなたへ
    public void common_footer_click_4(View v){
        // The target is this same class, so the footer entry for this screen relaunches it with
        // CLEAR_TOP.
        Intent intent = new Intent(Activity_Main_Other1.this,Activity_Main_Other1.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    //footer_マイページ
    public void common_footer_click_5(View v){
        // The my-page screen is opened with the same task flags.
        Intent intent = new Intent(Activity_Main_Other1.this,Activity_Main_LoginTop.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    //新着メッセージ閉じるボタン
    public void popupClose(View v) {
        // Precondition: a popup has been shown, because popupWin is assigned only where a
        // new-message popup is built and is null before then.
        Activity_Main_Other1.this.popupWin.dismiss();
    }

    //-----------------------------------------------------------------------------------------------

}
