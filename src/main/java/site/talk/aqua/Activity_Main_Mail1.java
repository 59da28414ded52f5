/*
 * Shows one screen with three tabs over a single ListView: a user list, a mailbox and an info
 * list. All three are filled from one encrypted POST to 5.php. The decrypted lines are split into
 * ten-column rows, written to DB_MailBox, read back, and sorted by their first column into three
 * Item_MailBox lists, each with its own Adapter_MailBox. The same fetch-and-rebuild sequence runs
 * on create, on restart, on each tab change and on the refresh button. The user tab also pages
 * through 28.php when scrolled to the bottom, guarded by user_get_flg and driven by user_view_no
 * and last_regist_date. list_view_flg decides which adapter is shown and which activity a tapped
 * row opens.
 */
package site.talk.aqua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
 * Implements the scroll listener itself so that onScroll can watch the list position and start the
 * next-page request; onCreate registers this activity as the list's scroll listener as its last
 * step.
 */
public class Activity_Main_Mail1 extends Activity implements AbsListView.OnScrollListener  {

    TextView m_m1_CTV1;                         //メール未読数

    LinearLayout m_m1_LL2;                      //タブ
    LinearLayout m_m1_LL1;                      //ユーザタブ
    TextView m_m1_TV1;
    RelativeLayout m_m1_RL1;                    //メールボックスタブ
    TextView m_m1_TV5;
    /**
     * Mailbox unread badge: shows mailbox_unread when it is above zero, otherwise it is reset to
     * "0" and hidden.
     */
    TextView m_m1_TV2;
    /**
     * Info unread badge: shows info_unread when it is above zero, otherwise it is reset to "0" and
     * hidden.
     */
    TextView m_m1_TV4;
    RelativeLayout m_m1_RL2;                    //インフォタブ
    TextView m_m1_TV3;

    /**
     * The one list shared by all three tabs; switching tabs swaps its adapter rather than editing
     * its rows.
     */
    ListView m_m1_LV1;

    /**
     * Shown by the ListView in place of rows whenever the current adapter holds no items.
     */
    LinearLayout m_m1_EmLL1;

    //変数
    SharedPreferences SettingData;              //ローカルデータ取得
    AppController CommonData;                   //共通グローバル変数

    String api_access_url;                      //API用URL
    String photo_url;                           //画像用URL

    /**
     * Sum of mailbox and info unread rows from the last full load; it only decides whether CTV1 is
     * visible.
     */
    int unread_mail_count = 0;

    /**
     * Rows whose column 0 is "3"; the only list that paging appends to.
     */
    List<Item_MailBox> user_list;
    /**
     * Rows whose column 0 is "1", shown on the mailbox tab.
     */
    List<Item_MailBox> mailbox_list;
    /**
     * Rows whose column 0 is "2", shown on the info tab.
     */
    List<Item_MailBox> info_list;
    /**
     * After every full load the three adapters are recreated over the current lists; onScroll
     * relies on adapter_user wrapping the same user_list object it appends to.
     */
    Adapter_MailBox adapter_user;
    Adapter_MailBox adapter_mailbox;
    Adapter_MailBox adapter_info;

    /**
     * Current tab: "1" users, "2" mailbox, "3" info. It is set from the launching intent and by
     * the tab handlers, and read by the click listener, onScroll and every response handler.
     */
    private String list_view_flg = "1";
    /**
     * Page number sent to 28.php. Every full load resets it to 2, so the first scroll asks for
     * page 2; each page reply adds one.
     */
    private int user_view_no = 1;
    /**
     * While true, onScroll starts no page request. It starts true, is set during each page
     * request, and stays set after a short page. It is cleared by the loads from onCreate,
     * onRestart, the user tab and the refresh button, and by a page of at least 15 rows.
     */
    private boolean user_get_flg = true;
    /**
     * Column 2 of the last user row seen. It is sent to 28.php together with user_view_no as the
     * paging cursor.
     */
    private String last_regist_date = "";

    /**
     * Mailbox unread count from the last full load, shown on TV2.
     */
    int mailbox_unread = 0;
    /**
     * Info unread count from the last full load, shown on TV4.
     */
    int info_unread = 0;

    //終了フラグ
    public static FinishFlg mFlag;

    //ダイアログ
    ProgressDialog messageDL;

    //DB
    DB_MailBox mailbox_database;

    /**
     * Builds the screen and starts the first 5.php load. Preferences must be read before the URLs
     * are built, and setContentView must come before findViewById. The listeners are attached
     * while the request is still pending, so the response handler runs after onCreate returns and
     * fills whichever tab list_view_flg names.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //終了フラグ
        mFlag = new FinishFlg();

        //ローカルデータ取得
        SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);

        //共通変数取得
        CommonData = (AppController) this.getApplication();
        // GlobalsAllInit runs before anything here reads CommonData; the line and value separators
        // and changeDateFormat used by the response handlers all come from this object.
        CommonData.GlobalsAllInit();

        //アクセスURL
        api_access_url = SettingData.getString("access_url","");

        //画像URL
        photo_url = SettingData.getString("photo_url","");

        //遷移元判定フラグ取得
        Intent i = getIntent();
        // Sets the starting tab and the click target; the launching intent has to carry this
        // extra, since the value is compared with equals in every handler.
        list_view_flg = i.getStringExtra("list_view_flg");


        //messageDialog
        messageDL = new ProgressDialog(this);
        messageDL.setTitle("データ取得");
        messageDL.setMessage("取得中...");
        messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the spinner covers the screen until a listener hides it; every
        // success and error listener in this class ends by calling hide().
        messageDL.setCancelable(false);

        // Must come before the findViewById calls below, which look the views up in this layout.
        setContentView(R.layout.activity_main_mail1);

        //Initialize components
        m_m1_LL2 = (LinearLayout) findViewById(R.id.m_m1_LL2);
        m_m1_LL1 = (LinearLayout) findViewById(R.id.m_m1_LL1);
        m_m1_TV1 = (TextView) findViewById(R.id.m_m1_TV1);
        m_m1_RL1 = (RelativeLayout) findViewById(R.id.m_m1_RL1);
        m_m1_TV5 = (TextView) findViewById(R.id.m_m1_TV5);
        m_m1_TV2 = (TextView) findViewById(R.id.m_m1_TV2);
        m_m1_RL2 = (RelativeLayout) findViewById(R.id.m_m1_RL2);
        m_m1_TV3 = (TextView) findViewById(R.id.m_m1_TV3);
        m_m1_TV4 = (TextView) findViewById(R.id.m_m1_TV4);
        m_m1_LV1 = (ListView) findViewById(R.id.m_m1_LV1);
        m_m1_EmLL1 = (LinearLayout) findViewById(R.id.m_m1_EmLL1);
        // An empty adapter, such as the one attached before the first reply arrives, makes the
        // list show EmLL1 instead of rows.
        m_m1_LV1.setEmptyView(m_m1_EmLL1);
        m_m1_CTV1 = (TextView) findViewById(R.id.m_m1_CTV1);

        // Both tab badges start at "0" and hidden; the response handler shows a badge only when
        // its count is above zero.
        m_m1_TV2.setText("0");
        m_m1_TV2.setVisibility(View.GONE);

        m_m1_TV4.setText("0");
        m_m1_TV4.setVisibility(View.GONE);

        //Definition of Arrays to store the Data
        user_list = new ArrayList<Item_MailBox>();
        mailbox_list = new ArrayList<Item_MailBox>();
        info_list = new ArrayList<Item_MailBox>();

        // Shown before the request is queued; the listeners close it.
        messageDL.show();

        //API Access and get data
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // Full-load endpoint; onRestart, all three tab handlers and the refresh button post the
        // same parameter to the same URL.
        String url = "https://"+api_access_url+"/5.php";
        // The POST body comes from getParams below. The success listener decrypts, parses, stores
        // and displays the reply; the error listener only reports the failure.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){
            @Override
            public void onResponse(String response){

                // Stays empty if decryption throws. The handler then skips all parsing and goes
                // straight to the adapter and badge code with the lists it already had.
                String back_em = "";

                MCrypt mCrypt = new MCrypt();
                try{
                    // The decrypted bytes are decoded as UTF-8 before splitting, so multi-byte
                    // text in names and titles survives.
                    back_em = new String(mCrypt.decrypt(response),"UTF-8");
                }catch(Exception e){
                    e.printStackTrace();
                }

                // Lines are split on CommonData.Common_Separate_Line here, and each line is split
                // on Common_Separate_Value below.
                String[] back_data = back_em.split(CommonData.Common_Separate_Line);
                String[][] api_datas = new String[back_data.length-1][10];

                //ERROR
                if (back_em.equals("")) {
                } else {
                    // Visits every line, including the header, but only lines from index 1 on are
                    // copied, each shifted down by one row.
                    for (int i = 0; i < back_data.length; i++) {
                        String[] back_data2 = back_data[i].split(CommonData.Common_Separate_Value);

                        if (i!=0) {
                            // A line with ten or more fields fills all ten columns; any fields
                            // after the tenth are dropped.
                            if (back_data2.length >= 10) {
                                api_datas[i-1][0] = back_data2[0];
                                api_datas[i-1][1] = back_data2[1];
                                api_datas[i-1][2] = back_data2[2];
                                api_datas[i-1][3] = back_data2[3];
                                api_datas[i-1][4] = back_data2[4];
                                api_datas[i-1][5] = back_data2[5];
                                api_datas[i-1][6] = back_data2[6];
                                api_datas[i-1][7] = back_data2[7];
                                api_datas[i-1][8] = back_data2[8];
                                api_datas[i-1][9] = back_data2[9];
                            } else if (back_data2.length == 6) {
                                api_datas[i-1][0] = back_data2[0];
                                api_datas[i-1][1] = back_data2[1];
                                api_datas[i-1][2] = back_data2[2];
                                api_datas[i-1][3] = back_data2[3];
                                api_datas[i-1][4] = back_data2[4];
                                api_datas[i-1][5] = back_data2[5];
                                api_datas[i-1][6] = "";
                                api_datas[i-1][7] = "";
                                api_datas[i-1][8] = "";
                                api_datas[i-1][9] = "";
                            }
                        }
                    }


                    // The parsed rows replace the table's contents: deleteDB, then updateDB with
                    // the new rows, then AllreadDB. Its result replaces api_datas, so the lists
                    // are built from what the database returns, not from the parsed array.
                    mailbox_database = new DB_MailBox(getApplicationContext());
                    mailbox_database.deleteDB();
                    mailbox_database.updateDB(api_datas);
                    api_datas = mailbox_database.AllreadDB();
                    // Closed before the lists are built; from here on, only the in-memory array is
                    // read.
                    mailbox_database.closeDB();

                    // The counters restart at zero on every full load, so a refresh never adds to
                    // the previous totals.
                    mailbox_unread = 0;
                    info_unread = 0;
                    unread_mail_count = 0;

                    // These are new list objects rather than cleared ones, which is why the three
                    // adapters are recreated further down.
                    user_list = new ArrayList<Item_MailBox>();
                    mailbox_list = new ArrayList<Item_MailBox>();
                    info_list = new ArrayList<Item_MailBox>();

                    // Column 0 picks the destination: "1" goes to the mailbox list, "2" to the
                    // info list and "3" to the user list. A row with any other value is dropped.
                    for (int i = 0; i < api_datas.length; i++) {
                        Item_MailBox mail_box = new Item_MailBox();

                        // Mailbox row. Column 1 is the sequence, 2 a date, 3 the read state, 4 the
                        // title, 5 the photo file, 6 the gender flag, 7 the name, 8 the area and 9
                        // the send type.
                        if (api_datas[i][0].equals("1")) {
                            mail_box.mail_seq = api_datas[i][1];
                            if (api_datas[i][5].equals("no")) {
                                if (api_datas[i][6].equals("1")) {
                                    mail_box.mail_list_image = "man_no";
                                } else if (api_datas[i][6].equals("2")) {
                                    mail_box.mail_list_image = "woman_no";
                                } else {
                                    mail_box.mail_list_image = api_datas[i][5];
                                }

                            } else {
                                mail_box.mail_list_image = "https://"+photo_url+"/profile/"+api_datas[i][5];
                            }
                            // Gender flag "1" adds a ♂ prefix; every other value, the blank of a
                            // six-field row included, adds ♀.
                            if(api_datas[i][6].equals("1")){
                                mail_box.mail_list_name = "♂"+api_datas[i][7];
                            }else{
                                mail_box.mail_list_name = "♀"+api_datas[i][7];
                            }
                            mail_box.mail_list_area = api_datas[i][8];
                            mail_box.mail_list_title = api_datas[i][4];
                            try {
                                // Column 2 is reformatted by changeDateFormat and shown in the age
                                // slot. A ParseException leaves that slot empty instead of
                                // dropping the row.
                                mail_box.mail_list_age = CommonData.changeDateFormat(api_datas[i][2]);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                mail_box.mail_list_age = "";
                            }
                            // Read state "2" labels the row 未読 and adds one to both this tab's
                            // count and the overall count; any other value shows no label.
                            if (api_datas[i][3].equals("2")) {
                                mail_box.mail_list_read = "未読";
                                mailbox_unread += 1;
                                unread_mail_count += 1;
                            } else {
                                mail_box.mail_list_read = "";
                            }
                            mail_box.mail_list_send_type = api_datas[i][9];
                            mailbox_list.add(mail_box);
                        } else if (api_datas[i][0].equals("2")) {
                            mail_box.mail_seq = api_datas[i][1];
                            mail_box.mail_list_image = api_datas[i][5];
                            mail_box.mail_list_name = "";
                            mail_box.mail_list_area = "";
                            mail_box.mail_list_title = api_datas[i][4];
                            try {
                                mail_box.mail_list_age = CommonData.changeDateFormat(api_datas[i][2]);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                mail_box.mail_list_age = "";
                            }
                            if (api_datas[i][3].equals("2")) {
                                mail_box.mail_list_read = "未読";
                                info_unread += 1;
                                unread_mail_count += 1;
                            } else {
                                mail_box.mail_list_read = "";
                            }
                            mail_box.mail_list_send_type = api_datas[i][9];
                            info_list.add(mail_box);
                        } else if (api_datas[i][0].equals("3")) {
                            mail_box.mail_seq = api_datas[i][1];
                            if (api_datas[i][5].equals("no")) {
                                if (api_datas[i][6].equals("1")) {
                                    mail_box.mail_list_image = "man_no";
                                } else if (api_datas[i][6].equals("2")) {
                                    mail_box.mail_list_image = "woman_no";
                                } else {
                                    mail_box.mail_list_image = api_datas[i][5];
                                }

                            } else {
                                mail_box.mail_list_image = "https://"+photo_url+"/profile/"+api_datas[i][5];
                            }
                            if(api_datas[i][6].equals("1")){
                                mail_box.mail_list_name = "♂"+api_datas[i][7];
                            }else{
                                mail_box.mail_list_name = "♀"+api_datas[i][7];
                            }
                            mail_box.mail_list_area = api_datas[i][8];
                            mail_box.mail_list_title = api_datas[i][4];
                            mail_box.mail_list_age = api_datas[i][9];
                            mail_box.mail_list_read = "";
                            mail_box.mail_list_send_type = "";

                            // Overwritten for each user row, so the cursor ends as the date of the
                            // last user row in the order AllreadDB returned them.
                            last_regist_date = api_datas[i][2];

                            user_list.add(mail_box);
                        }
                    }
                }

                // Reset after every reply, empty or not, so the first scroll after this load asks
                // 28.php for page 2.
                user_view_no = 2;

                // Adapters are recreated over whatever lists exist now; after an empty or
                // undecryptable reply, these are the previous lists.
                adapter_user = new Adapter_MailBox(getApplicationContext(), 0, user_list);
                adapter_mailbox = new Adapter_MailBox(getApplicationContext(), 0, mailbox_list);
                adapter_info = new Adapter_MailBox(getApplicationContext(), 0, info_list);

                // The selected tab is painted with action_tabmenu_color2 and the others with
                // action_tabmenu_color.
                m_m1_LL1.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color2));
                m_m1_RL1.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color));
                m_m1_TV4.setVisibility(View.GONE);
                m_m1_LV1.setAdapter(adapter_user);

                // In this handler, any flag other than "1" or "2" selects the info tab. The other
                // response handlers instead fall back to the user list for unknown values.
                if(list_view_flg.equals("1")){
                    //ユーザ一覧
                    m_m1_LV1.setAdapter(adapter_user);
                    m_m1_LL1.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color2));
                    m_m1_RL1.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color));
                    m_m1_RL2.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color));
                }else if(list_view_flg.equals("2")){
                    //メールボックス
                    m_m1_LV1.setAdapter(adapter_mailbox);
                    m_m1_LL1.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color));
                    m_m1_RL1.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color2));
                    m_m1_RL2.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color));
                }else{
                    //インフォ
                    m_m1_LV1.setAdapter(adapter_info);
                    m_m1_LL1.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color));
                    m_m1_RL1.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color));
                    m_m1_RL2.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color2));
                }

                // The badge shows the number only when there are unread mailbox rows; zero hides
                // it and writes "0" back.
                if(mailbox_unread>0){
                    m_m1_TV2.setText(String.valueOf(mailbox_unread));
                    m_m1_TV2.setVisibility(View.VISIBLE);
                }else{
                    m_m1_TV2.setText("0");
                    m_m1_TV2.setVisibility(View.GONE);
                }
                // Same rule for the info badge, driven by info_unread.
                if(info_unread>0){
                    m_m1_TV4.setText(String.valueOf(info_unread));
                    m_m1_TV4.setVisibility(View.VISIBLE);
                }else{
                    m_m1_TV4.setText("0");
                    m_m1_TV4.setVisibility(View.GONE);
                }

                // CTV1 only has its visibility switched: it appears when either tab has at least
                // one unread row.
                if(unread_mail_count > 0){
                    m_m1_CTV1.setVisibility(View.VISIBLE);
                }else{
                    m_m1_CTV1.setVisibility(View.GONE);
                }

                // Paging becomes possible only here, after user_list and adapter_user exist,
                // because onScroll appends to that list and notifies that adapter.
                user_get_flg = false;

                // Last step, so the spinner stays up until every list, adapter and badge has been
                // rebuilt.
                messageDL.hide();


            }
        },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        // On failure only the dialog closes and a long toast shows 通信失敗. Lists,
                        // adapters, badges and user_get_flg stay as they were, so after a failed
                        // first load paging remains blocked.
                        messageDL.hide();
                        Toast toast = Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG);
                        toast.show();

                    }
                }
        ){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String,String>();

                DB_Regist regist_database = new DB_Regist(getApplicationContext());
                String[][] regist_c_data = regist_database.AllreadDB();
                // The registration table is opened, read in full and closed before the value is
                // used.
                regist_database.closeDB();

                // DB_Regist must hold at least one row for this index to exist.
                String post_param = "\""+regist_c_data[0][0]+"\"";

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

        // Only queues the request; the listeners run later, after onCreate has returned.
        queue.add(postRequest);

        // Attached now over the still-empty user list so the empty view shows while the spinner
        // runs; the response handler replaces this adapter.
        adapter_user = new Adapter_MailBox(this, 0, user_list);

        m_m1_LV1.setAdapter(adapter_user);

        //List selection
        m_m1_LV1.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                ListView lv = (ListView) parent;
                Item_MailBox item = (Item_MailBox) lv.getItemAtPosition(pos);

                if(list_view_flg.equals("1")){

                    //ユーザ一覧

                    Intent intent = new Intent(parent.getContext(), Activity_Main_Mail3.class);
                    // User row: Activity_Main_Mail3 receives the row's sequence as user_seq.
                    intent.putExtra("user_seq", item.mail_seq);
                    startActivity(intent);
                }else if(list_view_flg.equals("2")){

                    //メールボックス

                    Intent intent = new Intent(parent.getContext(), Activity_Main_Mail2.class);
                    // Mailbox row: Activity_Main_Mail2 receives the sequence, the read label (未読
                    // or empty) as read_flg, and push_flg "off".
                    intent.putExtra("user_seq",item.mail_seq);
                    intent.putExtra("read_flg",item.mail_list_read);
                    intent.putExtra("push_flg","off");
                    startActivity(intent);

                }else if(list_view_flg.equals("3")){

                    //お知らせ一覧

                    Intent intent = new Intent(parent.getContext(), Activity_Main_Mail5.class);
                    // Info row: Activity_Main_Mail5 receives the sequence as info_seq, the read
                    // label, push_flg "off" and seq_type "3". With a flag outside 1 to 3, a tap
                    // opens nothing.
                    intent.putExtra("info_seq",item.mail_seq);
                    intent.putExtra("read_flg",item.mail_list_read);
                    intent.putExtra("push_flg","off");
                    intent.putExtra("seq_type","3");
                    startActivity(intent);

                }

            }
        });

        //Listview スクロールイベント
        m_m1_LV1.setOnScrollListener(this);

    }
    /**
     * Runs when the screen comes back from another activity. It first checks the shared finish
     * flag, then repeats the full 5.php load, so the lists and counts reflect the server's reply
     * at that moment.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        //終了処理
        if (mFlag.getFinishFlg()) {
            // Ends this activity when the shared flag has been set.
            finish();
        }

        // The spinner goes up again for the reload and comes down in either listener.
        messageDL.show();

        //API Access and get data
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // Same endpoint and parameter as the first load.
        String url = "https://"+api_access_url+"/5.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){
            @Override
            public void onResponse(String response){

                String back_em = "";

                MCrypt mCrypt = new MCrypt();
                try{
                    back_em = new String(mCrypt.decrypt(response),"UTF-8");
                }catch(Exception e){
                    e.printStackTrace();
                }

                String[] back_data = back_em.split(CommonData.Common_Separate_Line);
                // Same header-skipping layout as the first load: line i of the reply is stored in
                // row i-1.
                String[][] api_datas = new String[back_data.length-1][10];

                //ERROR
                if (back_em.equals("")) {
                } else {
                    for (int i = 0; i < back_data.length; i++) {
                        String[] back_data2 = back_data[i].split(CommonData.Common_Separate_Value);

                        if (i!=0) {
                            // Ten or more fields fill all columns; exactly six fill the first six
                            // and blank the rest; any other count leaves the row null.
                            if (back_data2.length >= 10) {
                                api_datas[i - 1][0] = back_data2[0];
                                api_datas[i - 1][1] = back_data2[1];
                                api_datas[i - 1][2] = back_data2[2];
                                api_datas[i - 1][3] = back_data2[3];
                                api_datas[i - 1][4] = back_data2[4];
                                api_datas[i - 1][5] = back_data2[5];
                                api_datas[i - 1][6] = back_data2[6];
                                api_datas[i - 1][7] = back_data2[7];
                                api_datas[i - 1][8] = back_data2[8];
                                api_datas[i - 1][9] = back_data2[9];
                            } else if (back_data2.length == 6) {
                                api_datas[i - 1][0] = back_data2[0];
                                api_datas[i - 1][1] = back_data2[1];
                                api_datas[i - 1][2] = back_data2[2];
                                api_datas[i - 1][3] = back_data2[3];
                                api_datas[i - 1][4] = back_data2[4];
                                api_datas[i - 1][5] = back_data2[5];
                                api_datas[i - 1][6] = "";
                                api_datas[i - 1][7] = "";
                                api_datas[i - 1][8] = "";
                                api_datas[i - 1][9] = "";
                            }
                        }

                    }


                    // Same replace-then-read cycle on DB_MailBox, so the table always holds only
                    // the latest reply.
                    mailbox_database = new DB_MailBox(getApplicationContext());
                    mailbox_database.deleteDB();
                    mailbox_database.updateDB(api_datas);
                    api_datas = mailbox_database.AllreadDB();
                    mailbox_database.closeDB();

                    // Counts and lists restart from nothing so repeated restarts do not accumulate
                    // totals.
                    mailbox_unread = 0;
                    info_unread = 0;
                    unread_mail_count = 0;

                    user_list = new ArrayList<Item_MailBox>();
                    mailbox_list = new ArrayList<Item_MailBox>();
                    info_list = new ArrayList<Item_MailBox>();

                    // Rows are sorted into the three lists by column 0 exactly as in the first
                    // load.
                    for (int i = 0; i < api_datas.length; i++) {
                        Item_MailBox mail_box = new Item_MailBox();

                        if (api_datas[i][0].equals("1")) {
                            mail_box.mail_seq = api_datas[i][1];
                            if (api_datas[i][5].equals("no")) {
                                if (api_datas[i][6].equals("1")) {
                                    mail_box.mail_list_image = "man_no";
                                } else if (api_datas[i][6].equals("2")) {
                                    mail_box.mail_list_image = "woman_no";
                                } else {
                                    mail_box.mail_list_image = api_datas[i][5];
                                }

                            } else {
                                mail_box.mail_list_image = "https://"+photo_url+"/profile/"+api_datas[i][5];
                            }
                            if(api_datas[i][6].equals("1")){
                                mail_box.mail_list_name = "♂"+api_datas[i][7];
                            }else{
                                mail_box.mail_list_name = "♀"+api_datas[i][7];
                            }
                            mail_box.mail_list_area = api_datas[i][8];
                            mail_box.mail_list_title = api_datas[i][4];
                            try {
                                mail_box.mail_list_age = CommonData.changeDateFormat(api_datas[i][2]);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                mail_box.mail_list_age = "";
                            }
                            if (api_datas[i][3].equals("2")) {
                                mail_box.mail_list_read = "未読";
                                mailbox_unread += 1;
                                unread_mail_count += 1;
                            } else {
                                mail_box.mail_list_read = "";
                            }
                            mail_box.mail_list_send_type = api_datas[i][9];
                            mailbox_list.add(mail_box);
                        } else if (api_datas[i][0].equals("2")) {
                            mail_box.mail_seq = api_datas[i][1];
                            mail_box.mail_list_image = api_datas[i][5];
                            mail_box.mail_list_name = "";
                            mail_box.mail_list_area = "";
                            mail_box.mail_list_title = api_datas[i][4];
                            try {
                                mail_box.mail_list_age = CommonData.changeDateFormat(api_datas[i][2]);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                mail_box.mail_list_age = "";
                            }
                            if (api_datas[i][3].equals("2")) {
                                mail_box.mail_list_read = "未読";
                                info_unread += 1;
                                unread_mail_count += 1;
                            } else {
                                mail_box.mail_list_read = "";
                            }
                            mail_box.mail_list_send_type = api_datas[i][9];
                            info_list.add(mail_box);
                        } else if (api_datas[i][0].equals("3")) {
                            mail_box.mail_seq = api_datas[i][1];
                            if (api_datas[i][5].equals("no")) {
                                if (api_datas[i][6].equals("1")) {
                                    mail_box.mail_list_image = "man_no";
                                } else if (api_datas[i][6].equals("2")) {
                                    mail_box.mail_list_image = "woman_no";
                                } else {
                                    mail_box.mail_list_image = api_datas[i][5];
                                }

                            } else {
                                mail_box.mail_list_image = "https://"+photo_url+"/profile/"+api_datas[i][5];
                            }
                            if(api_datas[i][6].equals("1")){
                                mail_box.mail_list_name = "♂"+api_datas[i][7];
                            }else{
                                mail_box.mail_list_name = "♀"+api_datas[i][7];
                            }
                            mail_box.mail_list_area = api_datas[i][8];
                            mail_box.mail_list_title = api_datas[i][4];
                            mail_box.mail_list_age = api_datas[i][9];
                            mail_box.mail_list_read = "";
                            mail_box.mail_list_send_type = "";

                            // The paging cursor again follows the last user row of the reloaded
                            // data.
                            last_regist_date = api_datas[i][2];

                            user_list.add(mail_box);
                        }
                    }
                }

                // Both fields are reset before the adapters are rebuilt. This is safe because
                // onScroll also runs on the main thread and cannot run in between.
                user_view_no = 2;
                user_get_flg = false;

                // Fresh adapters over the rebuilt lists; the old ones no longer receive the paging
                // appends.
                adapter_user = new Adapter_MailBox(getApplicationContext(), 0, user_list);
                adapter_mailbox = new Adapter_MailBox(getApplicationContext(), 0, mailbox_list);
                adapter_info = new Adapter_MailBox(getApplicationContext(), 0, info_list);

                // Only the adapter is swapped here and the tab colours are left as they are; an
                // unknown flag falls back to the user list.
                if(list_view_flg.equals("1")){
                    //ユーザ一覧
                    m_m1_LV1.setAdapter(adapter_user);
                }else if(list_view_flg.equals("2")){
                    //メールボックス
                    m_m1_LV1.setAdapter(adapter_mailbox);
                }else if(list_view_flg.equals("3")){
                    //インフォ
                    m_m1_LV1.setAdapter(adapter_info);
                }else{
                    m_m1_LV1.setAdapter(adapter_user);
                }

                // Same badge rule as the first load: the count is shown only when it is above
                // zero.
                if(mailbox_unread>0){
                    m_m1_TV2.setText(String.valueOf(mailbox_unread));
                    m_m1_TV2.setVisibility(View.VISIBLE);
                }else{
                    m_m1_TV2.setText("0");
                    m_m1_TV2.setVisibility(View.GONE);
                }
                if(info_unread>0){
                    m_m1_TV4.setText(String.valueOf(info_unread));
                    m_m1_TV4.setVisibility(View.VISIBLE);
                }else{
                    m_m1_TV4.setText("0");
                    m_m1_TV4.setVisibility(View.GONE);
                }

                // The overall indicator follows the combined unread count.
                if(unread_mail_count > 0){
                    m_m1_CTV1.setVisibility(View.VISIBLE);
                }else{
                    m_m1_CTV1.setVisibility(View.GONE);
                }


                // Hidden only after the views are updated.
                messageDL.hide();

            }
        },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        // A failed reload keeps the lists and adapters from before the restart and
                        // just reports the failure.
                        messageDL.hide();
                        Toast toast = Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG);
                        toast.show();

                    }
                }
        ){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String,String>();

                DB_Regist regist_database = new DB_Regist(getApplicationContext());
                String[][] regist_c_data = regist_database.AllreadDB();
                regist_database.closeDB();

                String post_param = "\""+regist_c_data[0][0]+"\"";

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

    /**
     * The ListView calls this on every scroll step, so the guards decide whether a page request
     * starts. The list must be non-empty, its last item must be on screen, the user tab must be
     * showing and user_get_flg must be false. With 20 items, first visible index 12 and 8 visible,
     * 12 + 8 = 20, so a request starts.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        //ユーザ一覧の末尾までスクロールしたら次のページを取得
        if(totalItemCount!=0)
        {
            // True only when the last item is at least partly visible.
            if(totalItemCount == firstVisibleItem + visibleItemCount)
            {
                if(list_view_flg.equals("1")){
                    if(!user_get_flg){
                        // Set before the request is queued so that later scroll events during the
                        // request start nothing.
                        user_get_flg = true;

                        // The spinner also covers paging, and both page listeners hide it.
                        messageDL.show();

                        //API Access and get data
                        RequestQueue queue = AppController.getInstance().getRequestQueue();
                        // Page endpoint, which returns further user rows for the requested page
                        // and cursor.
                        String url = "https://"+api_access_url+"/28.php";
                        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){
                            @Override
                            public void onResponse(String response){

                                String back_em = "";

                                MCrypt mCrypt = new MCrypt();
                                try{
                                    back_em = new String(mCrypt.decrypt(response),"UTF-8");
                                }catch(Exception e){
                                    e.printStackTrace();
                                }

                                String[] back_data = back_em.split(CommonData.Common_Separate_Line);
                                // Unlike a 5.php reply there is no header line here: every line
                                // becomes a row, with line i stored in row i.
                                String[][] api_datas = new String[back_data.length][10];

                                //ERROR
                                if (back_em.equals("")) {
                                } else {
                                    for (int i = 0; i < back_data.length; i++) {
                                        String[] back_data2 = back_data[i].split(CommonData.Common_Separate_Value);

                                        // Only lines with ten or more fields are copied; any
                                        // shorter line leaves its row's columns null.
                                        if (back_data2.length >= 10) {
                                            api_datas[i][0] = back_data2[0];
                                            api_datas[i][1] = back_data2[1];
                                            api_datas[i][2] = back_data2[2];
                                            api_datas[i][3] = back_data2[3];
                                            api_datas[i][4] = back_data2[4];
                                            api_datas[i][5] = back_data2[5];
                                            api_datas[i][6] = back_data2[6];
                                            api_datas[i][7] = back_data2[7];
                                            api_datas[i][8] = back_data2[8];
                                            api_datas[i][9] = back_data2[9];
                                        }
                                    }

                                    // Every row is treated as a user row without checking column
                                    // 0, using the same photo, gender and age rules as user rows
                                    // of a full load.
                                    for (int i = 0; i < api_datas.length; i++) {
                                        Item_MailBox mail_box = new Item_MailBox();

                                        mail_box.mail_seq = api_datas[i][1];
                                        if (api_datas[i][5].equals("no")) {
                                            if (api_datas[i][6].equals("1")) {
                                                mail_box.mail_list_image = "man_no";
                                            } else if (api_datas[i][6].equals("2")) {
                                                mail_box.mail_list_image = "woman_no";
                                            } else {
                                                mail_box.mail_list_image = api_datas[i][5];
                                            }

                                        } else {
                                            // A photo file is joined to the photo host, as in the
                                            // full load.
                                            mail_box.mail_list_image = "https://"+photo_url+"/profile/"+api_datas[i][5];
                                        }
                                        if(api_datas[i][6].equals("1")){
                                            mail_box.mail_list_name = "♂"+api_datas[i][7];
                                        }else{
                                            mail_box.mail_list_name = "♀"+api_datas[i][7];
                                        }
                                        mail_box.mail_list_area = api_datas[i][8];
                                        mail_box.mail_list_title = api_datas[i][4];
                                        mail_box.mail_list_age = api_datas[i][9];
                                        mail_box.mail_list_read = "";
                                        mail_box.mail_list_send_type = "";

                                        // The cursor moves to each row's column 2, so the next
                                        // request starts after the last row of this page.
                                        last_regist_date = api_datas[i][2];

                                        // Appended to the existing user_list, which adapter_user
                                        // wraps, so notifying that adapter is enough and no new
                                        // adapter is needed.
                                        user_list.add(mail_box);
                                    }
                                }

                                // Advanced after every page reply, including an empty one.
                                user_view_no = user_view_no + 1;

                                // A page of 15 or more rows re-enables paging. A shorter page
                                // leaves user_get_flg true, so scrolling stops requesting until a
                                // full load clears it. With 15 rows the next bottom scroll asks
                                // for another page; with 9 rows it does nothing.
                                if(api_datas.length >= 15){
                                    user_get_flg = false;
                                }

                                // Tells the list that user_list grew, so the new rows are drawn.
                                adapter_user.notifyDataSetChanged();

                                // Called right after the notify so the rows on screen stay where
                                // they were.
                                restoreListPosition();

                                messageDL.hide();


                            }
                        },
                                new Response.ErrorListener(){
                                    @Override
                                    public void onErrorResponse(VolleyError error){
                                        // A failed page leaves user_get_flg true, so no further
                                        // page is requested until a full load clears it.
                                        messageDL.hide();
                                        Toast toast = Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG);
                                        toast.show();

                                    }
                                }
                        ){
                            @Override
                            protected Map<String,String> getParams(){
                                Map<String,String> params = new HashMap<String,String>();

                                DB_Regist regist_database = new DB_Regist(getApplicationContext());
                                String[][] regist_c_data = regist_database.AllreadDB();
                                regist_database.closeDB();

                                // user_view_no and last_regist_date are read when Volley builds
                                // the body, so they hold the values from the last completed reply.
                                String post_param = "\""+regist_c_data[0][0]+"\""+",\""+user_view_no+"\",\""+last_regist_date+"\"";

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

                        // Queued only once per guard pass, since user_get_flg is already true.
                        queue.add(postRequest);
                    }
                }

            }

        }
    }

    /**
     * Reads the index of the first visible row and the pixel offset of its view's top edge, then
     * reapplies both with setSelectionFromTop, so the same rows stay on screen after
     * notifyDataSetChanged. It needs at least one child view; its only caller is the page
     * response, which runs after a scroll over a non-empty list.
     */
    private void restoreListPosition() {
        int position=m_m1_LV1.getFirstVisiblePosition();  //listviewの1番目に表示されている要素のidxを取得
        // The offset can be negative when the first row is partly scrolled off the top.
        int top=m_m1_LV1.getChildAt(0).getTop(); // 要素の上端の位置を取得
        m_m1_LV1.setSelectionFromTop(position,top); //取得した値を設定
    }

    /**
     * Required by the scroll listener interface; scroll state changes are not used.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //No implementation
    }

    /**
     * User tab handler, taking a View as layout onClick handlers do. Nothing happens when the tab
     * is already current. Otherwise the tab is highlighted, the cached adapter_user is shown at
     * once, and a full 5.php load later replaces all three lists and adapters.
     */
    public void listview_type_change1(View view) {

        if(!list_view_flg.equals("1")){
            // Changed before the request so that taps and the response handler both see the new
            // tab.
            list_view_flg = "1";
            m_m1_LL1.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color2));
            m_m1_RL1.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color));
            m_m1_RL2.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color));
            // The previous user data shows immediately while the spinner runs.
            m_m1_LV1.setAdapter(adapter_user);

            messageDL.show();

            //API Access and get data
            RequestQueue queue = AppController.getInstance().getRequestQueue();
            // Same full-load endpoint; switching tabs always refetches every list, not only the
            // chosen one.
            String url = "https://"+api_access_url+"/5.php";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){
                @Override
                public void onResponse(String response){

                    String back_em = "";

                    MCrypt mCrypt = new MCrypt();
                    try{
                        back_em = new String(mCrypt.decrypt(response),"UTF-8");
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    String[] back_data = back_em.split(CommonData.Common_Separate_Line);
                    // Header line skipped again: a reply of n lines gives n-1 rows.
                    String[][] api_datas = new String[back_data.length-1][10];

                    //ERROR
                    if (back_em.equals("")) {
                    } else {
                        for (int i = 0; i < back_data.length; i++) {
                            String[] back_data2 = back_data[i].split(CommonData.Common_Separate_Value);

                            if (i!=0) {
                                if (back_data2.length >= 10) {
                                    api_datas[i-1][0] = back_data2[0];
                                    api_datas[i-1][1] = back_data2[1];
                                    api_datas[i-1][2] = back_data2[2];
                                    api_datas[i-1][3] = back_data2[3];
                                    api_datas[i-1][4] = back_data2[4];
                                    api_datas[i-1][5] = back_data2[5];
                                    api_datas[i-1][6] = back_data2[6];
                                    api_datas[i-1][7] = back_data2[7];
                                    api_datas[i-1][8] = back_data2[8];
                                    api_datas[i-1][9] = back_data2[9];
                                } else if (back_data2.length == 6) {
                                    api_datas[i-1][0] = back_data2[0];
                                    api_datas[i-1][1] = back_data2[1];
                                    api_datas[i-1][2] = back_data2[2];
                                    api_datas[i-1][3] = back_data2[3];
                                    api_datas[i-1][4] = back_data2[4];
                                    api_datas[i-1][5] = back_data2[5];
                                    api_datas[i-1][6] = "";
                                    api_datas[i-1][7] = "";
                                    api_datas[i-1][8] = "";
                                    api_datas[i-1][9] = "";
                                }
                            }
                        }


                        // The mailbox table is cleared and refilled from this reply, and the lists
                        // are built from its read-back.
                        mailbox_database = new DB_MailBox(getApplicationContext());
                        mailbox_database.deleteDB();
                        mailbox_database.updateDB(api_datas);
                        api_datas = mailbox_database.AllreadDB();
                        mailbox_database.closeDB();

                        mailbox_unread = 0;
                        info_unread = 0;
                        unread_mail_count = 0;

                        user_list = new ArrayList<Item_MailBox>();
                        mailbox_list = new ArrayList<Item_MailBox>();
                        info_list = new ArrayList<Item_MailBox>();

                        // Rows are sorted by column 0 into the mailbox, info and user lists, as in
                        // every full load.
                        for (int i = 0; i < api_datas.length; i++) {
                            Item_MailBox mail_box = new Item_MailBox();

                            if (api_datas[i][0].equals("1")) {
                                mail_box.mail_seq = api_datas[i][1];
                                if (api_datas[i][5].equals("no")) {
                                    if (api_datas[i][6].equals("1")) {
                                        mail_box.mail_list_image = "man_no";
                                    } else if (api_datas[i][6].equals("2")) {
                                        mail_box.mail_list_image = "woman_no";
                                    } else {
                                        mail_box.mail_list_image = api_datas[i][5];
                                    }

                                } else {
                                    mail_box.mail_list_image = "https://"+photo_url+"/profile/"+api_datas[i][5];
                                }
                                if(api_datas[i][6].equals("1")){
                                    mail_box.mail_list_name = "♂"+api_datas[i][7];
                                }else{
                                    mail_box.mail_list_name = "♀"+api_datas[i][7];
                                }
                                mail_box.mail_list_area = api_datas[i][8];
                                mail_box.mail_list_title = api_datas[i][4];
                                try {
                                    mail_box.mail_list_age = CommonData.changeDateFormat(api_datas[i][2]);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    mail_box.mail_list_age = "";
                                }
                                if (api_datas[i][3].equals("2")) {
                                    mail_box.mail_list_read = "未読";
                                    mailbox_unread += 1;
                                    unread_mail_count += 1;
                                } else {
                                    mail_box.mail_list_read = "";
                                }
                                mail_box.mail_list_send_type = api_datas[i][9];
                                mailbox_list.add(mail_box);
                            } else if (api_datas[i][0].equals("2")) {
                                mail_box.mail_seq = api_datas[i][1];
                                mail_box.mail_list_image = api_datas[i][5];
                                mail_box.mail_list_name = "";
                                mail_box.mail_list_area = "";
                                mail_box.mail_list_title = api_datas[i][4];
                                try {
                                    mail_box.mail_list_age = CommonData.changeDateFormat(api_datas[i][2]);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    mail_box.mail_list_age = "";
                                }
                                if (api_datas[i][3].equals("2")) {
                                    mail_box.mail_list_read = "未読";
                                    info_unread += 1;
                                    unread_mail_count += 1;
                                } else {
                                    mail_box.mail_list_read = "";
                                }
                                mail_box.mail_list_send_type = api_datas[i][9];
                                info_list.add(mail_box);
                            } else if (api_datas[i][0].equals("3")) {
                                mail_box.mail_seq = api_datas[i][1];
                                if (api_datas[i][5].equals("no")) {
                                    if (api_datas[i][6].equals("1")) {
                                        mail_box.mail_list_image = "man_no";
                                    } else if (api_datas[i][6].equals("2")) {
                                        mail_box.mail_list_image = "woman_no";
                                    } else {
                                        mail_box.mail_list_image = api_datas[i][5];
                                    }

                                } else {
                                    mail_box.mail_list_image = "https://"+photo_url+"/profile/"+api_datas[i][5];
                                }
                                if(api_datas[i][6].equals("1")){
                                    mail_box.mail_list_name = "♂"+api_datas[i][7];
                                }else{
                                    mail_box.mail_list_name = "♀"+api_datas[i][7];
                                }
                                mail_box.mail_list_area = api_datas[i][8];
                                mail_box.mail_list_title = api_datas[i][4];
                                mail_box.mail_list_age = api_datas[i][9];
                                mail_box.mail_list_read = "";
                                mail_box.mail_list_send_type = "";

                                // The cursor for the next page is the last user row of this
                                // reload.
                                last_regist_date = api_datas[i][2];

                                user_list.add(mail_box);
                            }
                        }
                    }

                    // This handler re-enables paging along with resetting the page number, so
                    // scrolling the user tab after the reload asks for page 2.
                    user_view_no = 2;
                    user_get_flg = false;

                    adapter_user = new Adapter_MailBox(getApplicationContext(), 0, user_list);
                    adapter_mailbox = new Adapter_MailBox(getApplicationContext(), 0, mailbox_list);
                    adapter_info = new Adapter_MailBox(getApplicationContext(), 0, info_list);

                    // The flag is read again when the reply arrives, so a tab switched during the
                    // request decides which new adapter is shown.
                    if(list_view_flg.equals("1")){
                        //ユーザ一覧
                        m_m1_LV1.setAdapter(adapter_user);
                    }else if(list_view_flg.equals("2")){
                        //メールボックス
                        m_m1_LV1.setAdapter(adapter_mailbox);
                    }else if(list_view_flg.equals("3")){
                        //インフォ
                        m_m1_LV1.setAdapter(adapter_info);
                    }else{
                        m_m1_LV1.setAdapter(adapter_user);
                    }

                    // Badges are recomputed from this reply's counts.
                    if(mailbox_unread>0){
                        m_m1_TV2.setText(String.valueOf(mailbox_unread));
                        m_m1_TV2.setVisibility(View.VISIBLE);
                    }else{
                        m_m1_TV2.setText("0");
                        m_m1_TV2.setVisibility(View.GONE);
                    }
                    if(info_unread>0){
                        m_m1_TV4.setText(String.valueOf(info_unread));
                        m_m1_TV4.setVisibility(View.VISIBLE);
                    }else{
                        m_m1_TV4.setText("0");
                        m_m1_TV4.setVisibility(View.GONE);
                    }

                    if(unread_mail_count > 0){
                        m_m1_CTV1.setVisibility(View.VISIBLE);
                    }else{
                        m_m1_CTV1.setVisibility(View.GONE);
                    }

                    // The dialog closes once the view reflects the reply.
                    messageDL.hide();

                }
            },
                    new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error){
                            // A failed switch keeps the adapter shown before the request and the
                            // old badges.
                            messageDL.hide();
                            Toast toast = Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG);
                            toast.show();

                        }
                    }
            ){
                @Override
                protected Map<String,String> getParams(){
                    Map<String,String> params = new HashMap<String,String>();

                    DB_Regist regist_database = new DB_Regist(getApplicationContext());
                    String[][] regist_c_data = regist_database.AllreadDB();
                    regist_database.closeDB();

                    String post_param = "\""+regist_c_data[0][0]+"\"";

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
    }

    /**
     * Mailbox tab handler, shaped like the user tab handler: it ignores taps on the current tab,
     * highlights the mailbox tab, shows the cached adapter_mailbox, then reloads everything from
     * 5.php.
     */
    public void listview_type_change2(View view) {

        if(!list_view_flg.equals("2")){
            list_view_flg = "2";
            m_m1_RL1.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color2));
            m_m1_LL1.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color));
            m_m1_RL2.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color));
            // The list shows the previous mailbox rows until the reply arrives.
            m_m1_LV1.setAdapter(adapter_mailbox);

            messageDL.show();

            //API Access and get data
            RequestQueue queue = AppController.getInstance().getRequestQueue();
            // The full load refetches all three lists, so the user and info tabs are refreshed
            // too.
            String url = "https://"+api_access_url+"/5.php";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){
                @Override
                public void onResponse(String response){

                    String back_em = "";

                    MCrypt mCrypt = new MCrypt();
                    try{
                        back_em = new String(mCrypt.decrypt(response),"UTF-8");
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    String[] back_data = back_em.split(CommonData.Common_Separate_Line);
                    // Rows start from the second line of the reply, as in the other full loads.
                    String[][] api_datas = new String[back_data.length-1][10];

                    //ERROR
                    if (back_em.equals("")) {
                    } else {
                        for (int i = 0; i < back_data.length; i++) {
                            String[] back_data2 = back_data[i].split(CommonData.Common_Separate_Value);

                            if (i!=0) {
                                if (back_data2.length >= 10) {
                                    api_datas[i-1][0] = back_data2[0];
                                    api_datas[i-1][1] = back_data2[1];
                                    api_datas[i-1][2] = back_data2[2];
                                    api_datas[i-1][3] = back_data2[3];
                                    api_datas[i-1][4] = back_data2[4];
                                    api_datas[i-1][5] = back_data2[5];
                                    api_datas[i-1][6] = back_data2[6];
                                    api_datas[i-1][7] = back_data2[7];
                                    api_datas[i-1][8] = back_data2[8];
                                    api_datas[i-1][9] = back_data2[9];
                                } else if (back_data2.length == 6) {
                                    api_datas[i-1][0] = back_data2[0];
                                    api_datas[i-1][1] = back_data2[1];
                                    api_datas[i-1][2] = back_data2[2];
                                    api_datas[i-1][3] = back_data2[3];
                                    api_datas[i-1][4] = back_data2[4];
                                    api_datas[i-1][5] = back_data2[5];
                                    api_datas[i-1][6] = "";
                                    api_datas[i-1][7] = "";
                                    api_datas[i-1][8] = "";
                                    api_datas[i-1][9] = "";
                                }
                            }
                        }


                        // The replace-then-read cycle runs on every tab switch, not only on the
                        // mailbox tab.
                        mailbox_database = new DB_MailBox(getApplicationContext());
                        mailbox_database.deleteDB();
                        mailbox_database.updateDB(api_datas);
                        api_datas = mailbox_database.AllreadDB();
                        mailbox_database.closeDB();

                        mailbox_unread = 0;
                        info_unread = 0;
                        unread_mail_count = 0;

                        user_list = new ArrayList<Item_MailBox>();
                        mailbox_list = new ArrayList<Item_MailBox>();
                        info_list = new ArrayList<Item_MailBox>();

                        // Rows are sorted into the three lists by column 0.
                        for (int i = 0; i < api_datas.length; i++) {
                            Item_MailBox mail_box = new Item_MailBox();

                            if (api_datas[i][0].equals("1")) {
                                mail_box.mail_seq = api_datas[i][1];
                                if (api_datas[i][5].equals("no")) {
                                    if (api_datas[i][6].equals("1")) {
                                        mail_box.mail_list_image = "man_no";
                                    } else if (api_datas[i][6].equals("2")) {
                                        mail_box.mail_list_image = "woman_no";
                                    } else {
                                        mail_box.mail_list_image = api_datas[i][5];
                                    }

                                } else {
                                    mail_box.mail_list_image = "https://"+photo_url+"/profile/"+api_datas[i][5];
                                }
                                if(api_datas[i][6].equals("1")){
                                    mail_box.mail_list_name = "♂"+api_datas[i][7];
                                }else{
                                    mail_box.mail_list_name = "♀"+api_datas[i][7];
                                }
                                mail_box.mail_list_area = api_datas[i][8];
                                mail_box.mail_list_title = api_datas[i][4];
                                try {
                                    mail_box.mail_list_age = CommonData.changeDateFormat(api_datas[i][2]);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    mail_box.mail_list_age = "";
                                }
                                if (api_datas[i][3].equals("2")) {
                                    mail_box.mail_list_read = "未読";
                                    mailbox_unread += 1;
                                    unread_mail_count += 1;
                                } else {
                                    mail_box.mail_list_read = "";
                                }
                                mail_box.mail_list_send_type = api_datas[i][9];
                                mailbox_list.add(mail_box);
                            } else if (api_datas[i][0].equals("2")) {
                                mail_box.mail_seq = api_datas[i][1];
                                mail_box.mail_list_image = api_datas[i][5];
                                mail_box.mail_list_name = "";
                                mail_box.mail_list_area = "";
                                mail_box.mail_list_title = api_datas[i][4];
                                try {
                                    mail_box.mail_list_age = CommonData.changeDateFormat(api_datas[i][2]);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    mail_box.mail_list_age = "";
                                }
                                if (api_datas[i][3].equals("2")) {
                                    mail_box.mail_list_read = "未読";
                                    info_unread += 1;
                                    unread_mail_count += 1;
                                } else {
                                    mail_box.mail_list_read = "";
                                }
                                mail_box.mail_list_send_type = api_datas[i][9];
                                info_list.add(mail_box);
                            } else if (api_datas[i][0].equals("3")) {
                                mail_box.mail_seq = api_datas[i][1];
                                if (api_datas[i][5].equals("no")) {
                                    if (api_datas[i][6].equals("1")) {
                                        mail_box.mail_list_image = "man_no";
                                    } else if (api_datas[i][6].equals("2")) {
                                        mail_box.mail_list_image = "woman_no";
                                    } else {
                                        mail_box.mail_list_image = api_datas[i][5];
                                    }

                                } else {
                                    mail_box.mail_list_image = "https://"+photo_url+"/profile/"+api_datas[i][5];
                                }
                                if(api_datas[i][6].equals("1")){
                                    mail_box.mail_list_name = "♂"+api_datas[i][7];
                                }else{
                                    mail_box.mail_list_name = "♀"+api_datas[i][7];
                                }
                                mail_box.mail_list_area = api_datas[i][8];
                                mail_box.mail_list_title = api_datas[i][4];
                                mail_box.mail_list_age = api_datas[i][9];
                                mail_box.mail_list_read = "";
                                mail_box.mail_list_send_type = "";

                                // The user cursor is updated here even though the mailbox tab is
                                // showing.
                                last_regist_date = api_datas[i][2];

                                user_list.add(mail_box);
                            }
                        }
                    }

                    // The page number is reset here, while user_get_flg is left as it was before
                    // the switch.
                    user_view_no = 2;

                    adapter_user = new Adapter_MailBox(getApplicationContext(), 0, user_list);
                    adapter_mailbox = new Adapter_MailBox(getApplicationContext(), 0, mailbox_list);
                    adapter_info = new Adapter_MailBox(getApplicationContext(), 0, info_list);

                    // The flag read at reply time picks the adapter; an unknown value shows the
                    // user list.
                    if(list_view_flg.equals("1")){
                        //ユーザ一覧
                        m_m1_LV1.setAdapter(adapter_user);
                    }else if(list_view_flg.equals("2")){
                        //メールボックス
                        m_m1_LV1.setAdapter(adapter_mailbox);
                    }else if(list_view_flg.equals("3")){
                        //インフォ
                        m_m1_LV1.setAdapter(adapter_info);
                    }else{
                        m_m1_LV1.setAdapter(adapter_user);
                    }

                    // The mailbox badge reflects the fresh count even while that tab is open.
                    if(mailbox_unread>0){
                        m_m1_TV2.setText(String.valueOf(mailbox_unread));
                        m_m1_TV2.setVisibility(View.VISIBLE);
                    }else{
                        m_m1_TV2.setText("0");
                        m_m1_TV2.setVisibility(View.GONE);
                    }
                    if(info_unread>0){
                        m_m1_TV4.setText(String.valueOf(info_unread));
                        m_m1_TV4.setVisibility(View.VISIBLE);
                    }else{
                        m_m1_TV4.setText("0");
                        m_m1_TV4.setVisibility(View.GONE);
                    }

                    if(unread_mail_count > 0){
                        m_m1_CTV1.setVisibility(View.VISIBLE);
                    }else{
                        m_m1_CTV1.setVisibility(View.GONE);
                    }

                    messageDL.hide();

                }
            },
                    new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error){
                            // On failure the cached mailbox rows stay on screen.
                            messageDL.hide();
                            Toast toast = Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG);
                            toast.show();

                        }
                    }
            ){
                @Override
                protected Map<String,String> getParams(){
                    Map<String,String> params = new HashMap<String,String>();

                    DB_Regist regist_database = new DB_Regist(getApplicationContext());
                    String[][] regist_c_data = regist_database.AllreadDB();
                    regist_database.closeDB();

                    String post_param = "\""+regist_c_data[0][0]+"\"";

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

    }

    /**
     * Info tab handler: it ignores taps on the current tab, highlights the info tab, shows the
     * cached adapter_info, then reloads all lists from 5.php.
     */
    public void listview_type_change3(View view) {


        if(!list_view_flg.equals("3")){
            list_view_flg = "3";
            m_m1_RL2.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color2));
            m_m1_LL1.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color));
            m_m1_RL1.setBackgroundColor(getResources().getColor(R.color.action_tabmenu_color));

            // The cached info rows appear at once; the rebuilt adapter replaces them when the
            // reply arrives.
            m_m1_LV1.setAdapter(adapter_info);

            messageDL.show();

            //API Access and get data
            RequestQueue queue = AppController.getInstance().getRequestQueue();
            // Same endpoint and parameter as every full load.
            String url = "https://"+api_access_url+"/5.php";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){
                @Override
                public void onResponse(String response){

                    String back_em = "";

                    MCrypt mCrypt = new MCrypt();
                    try{
                        back_em = new String(mCrypt.decrypt(response),"UTF-8");
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    String[] back_data = back_em.split(CommonData.Common_Separate_Line);
                    // One row for each reply line after the header.
                    String[][] api_datas = new String[back_data.length-1][10];

                    //ERROR
                    if (back_em.equals("")) {
                    } else {
                        for (int i = 0; i < back_data.length; i++) {
                            String[] back_data2 = back_data[i].split(CommonData.Common_Separate_Value);

                            if (i!=0) {
                                if (back_data2.length >= 10) {
                                    api_datas[i-1][0] = back_data2[0];
                                    api_datas[i-1][1] = back_data2[1];
                                    api_datas[i-1][2] = back_data2[2];
                                    api_datas[i-1][3] = back_data2[3];
                                    api_datas[i-1][4] = back_data2[4];
                                    api_datas[i-1][5] = back_data2[5];
                                    api_datas[i-1][6] = back_data2[6];
                                    api_datas[i-1][7] = back_data2[7];
                                    api_datas[i-1][8] = back_data2[8];
                                    api_datas[i-1][9] = back_data2[9];
                                } else if (back_data2.length == 6) {
                                    api_datas[i-1][0] = back_data2[0];
                                    api_datas[i-1][1] = back_data2[1];
                                    api_datas[i-1][2] = back_data2[2];
                                    api_datas[i-1][3] = back_data2[3];
                                    api_datas[i-1][4] = back_data2[4];
                                    api_datas[i-1][5] = back_data2[5];
                                    api_datas[i-1][6] = "";
                                    api_datas[i-1][7] = "";
                                    api_datas[i-1][8] = "";
                                    api_datas[i-1][9] = "";
                                }
                            }
                        }


                        // The mailbox table is replaced by this reply's rows and read back before
                        // the lists are built.
                        mailbox_database = new DB_MailBox(getApplicationContext());
                        mailbox_database.deleteDB();
                        mailbox_database.updateDB(api_datas);
                        api_datas = mailbox_database.AllreadDB();
                        mailbox_database.closeDB();

                        mailbox_unread = 0;
                        info_unread = 0;
                        unread_mail_count = 0;

                        user_list = new ArrayList<Item_MailBox>();
                        mailbox_list = new ArrayList<Item_MailBox>();
                        info_list = new ArrayList<Item_MailBox>();

                        // Rows are sorted into the three lists by column 0.
                        for (int i = 0; i < api_datas.length; i++) {
                            Item_MailBox mail_box = new Item_MailBox();

                            if (api_datas[i][0].equals("1")) {
                                mail_box.mail_seq = api_datas[i][1];
                                if (api_datas[i][5].equals("no")) {
                                    if (api_datas[i][6].equals("1")) {
                                        mail_box.mail_list_image = "man_no";
                                    } else if (api_datas[i][6].equals("2")) {
                                        mail_box.mail_list_image = "woman_no";
                                    } else {
                                        mail_box.mail_list_image = api_datas[i][5];
                                    }

                                } else {
                                    mail_box.mail_list_image = "https://"+photo_url+"/profile/"+api_datas[i][5];
                                }
                                if(api_datas[i][6].equals("1")){
                                    mail_box.mail_list_name = "♂"+api_datas[i][7];
                                }else{
                                    mail_box.mail_list_name = "♀"+api_datas[i][7];
                                }
                                mail_box.mail_list_area = api_datas[i][8];
                                mail_box.mail_list_title = api_datas[i][4];
                                try {
                                    mail_box.mail_list_age = CommonData.changeDateFormat(api_datas[i][2]);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    mail_box.mail_list_age = "";
                                }
                                if (api_datas[i][3].equals("2")) {
                                    mail_box.mail_list_read = "未読";
                                    mailbox_unread += 1;
                                    unread_mail_count += 1;
                                } else {
                                    mail_box.mail_list_read = "";
                                }
                                mail_box.mail_list_send_type = api_datas[i][9];
                                mailbox_list.add(mail_box);
                            } else if (api_datas[i][0].equals("2")) {
                                mail_box.mail_seq = api_datas[i][1];
                                mail_box.mail_list_image = api_datas[i][5];
                                mail_box.mail_list_name = "";
                                mail_box.mail_list_area = "";
                                mail_box.mail_list_title = api_datas[i][4];
                                try {
                                    mail_box.mail_list_age = CommonData.changeDateFormat(api_datas[i][2]);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    mail_box.mail_list_age = "";
                                }
                                if (api_datas[i][3].equals("2")) {
                                    mail_box.mail_list_read = "未読";
                                    info_unread += 1;
                                    unread_mail_count += 1;
                                } else {
                                    mail_box.mail_list_read = "";
                                }
                                mail_box.mail_list_send_type = api_datas[i][9];
                                info_list.add(mail_box);
                            } else if (api_datas[i][0].equals("3")) {
                                mail_box.mail_seq = api_datas[i][1];
                                if (api_datas[i][5].equals("no")) {
                                    if (api_datas[i][6].equals("1")) {
                                        mail_box.mail_list_image = "man_no";
                                    } else if (api_datas[i][6].equals("2")) {
                                        mail_box.mail_list_image = "woman_no";
                                    } else {
                                        mail_box.mail_list_image = api_datas[i][5];
                                    }

                                } else {
                                    mail_box.mail_list_image = "https://"+photo_url+"/profile/"+api_datas[i][5];
                                }
                                if(api_datas[i][6].equals("1")){
                                    mail_box.mail_list_name = "♂"+api_datas[i][7];
                                }else{
                                    mail_box.mail_list_name = "♀"+api_datas[i][7];
                                }
                                mail_box.mail_list_area = api_datas[i][8];
                                mail_box.mail_list_title = api_datas[i][4];
                                mail_box.mail_list_age = api_datas[i][9];
                                mail_box.mail_list_read = "";
                                mail_box.mail_list_send_type = "";

                                // The user cursor still tracks the last user row.
                                last_regist_date = api_datas[i][2];

                                user_list.add(mail_box);
                            }
                        }
                    }

                    // As in the mailbox handler, only the page number is reset; user_get_flg keeps
                    // its previous value.
                    user_view_no = 2;

                    adapter_user = new Adapter_MailBox(getApplicationContext(), 0, user_list);
                    adapter_mailbox = new Adapter_MailBox(getApplicationContext(), 0, mailbox_list);
                    adapter_info = new Adapter_MailBox(getApplicationContext(), 0, info_list);

                    // The adapter matching the tab current at reply time is attached.
                    if(list_view_flg.equals("1")){
                        //ユーザ一覧
                        m_m1_LV1.setAdapter(adapter_user);
                    }else if(list_view_flg.equals("2")){
                        //メールボックス
                        m_m1_LV1.setAdapter(adapter_mailbox);
                    }else if(list_view_flg.equals("3")){
                        //インフォ
                        m_m1_LV1.setAdapter(adapter_info);
                    }else{
                        m_m1_LV1.setAdapter(adapter_user);
                    }

                    if(mailbox_unread>0){
                        m_m1_TV2.setText(String.valueOf(mailbox_unread));
                        m_m1_TV2.setVisibility(View.VISIBLE);
                    }else{
                        m_m1_TV2.setText("0");
                        m_m1_TV2.setVisibility(View.GONE);
                    }
                    // The info badge shows the new info unread count, or hides at zero.
                    if(info_unread>0){
                        m_m1_TV4.setText(String.valueOf(info_unread));
                        m_m1_TV4.setVisibility(View.VISIBLE);
                    }else{
                        m_m1_TV4.setText("0");
                        m_m1_TV4.setVisibility(View.GONE);
                    }

                    if(unread_mail_count > 0){
                        m_m1_CTV1.setVisibility(View.VISIBLE);
                    }else{
                        m_m1_CTV1.setVisibility(View.GONE);
                    }

                    messageDL.hide();

                }
            },
                    new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error){
                            // On failure the cached info rows stay visible and a toast reports
                            // 通信失敗.
                            messageDL.hide();
                            Toast toast = Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG);
                            toast.show();

                        }
                    }
            ){
                @Override
                protected Map<String,String> getParams(){
                    Map<String,String> params = new HashMap<String,String>();

                    DB_Regist regist_database = new DB_Regist(getApplicationContext());
                    String[][] regist_c_data = regist_database.AllreadDB();
                    regist_database.closeDB();

                    String post_param = "\""+regist_c_data[0][0]+"\"";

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

    }

    /**
     * Closes this screen, returning to whatever activity is below it.
     */
    public void common_header_click_1(View view) {
        finish();
    }

    /**
     * Opens Activity_Other_Menu on top of this screen without any flags, so back returns here and
     * onRestart reloads.
     */
    public void common_header_click_2(View view) {
        //その他ページに遷移
        Intent intent = new Intent(this,Activity_Other_Menu.class);
        startActivity(intent);
    }

    /**
     * Refresh button: repeats the full 5.php load without changing the tab or its colours; the
     * current tab's adapter is swapped when the reply arrives.
     */
    public void common_footer_click_1(View view) {

        //ユーザリスト最新データに更新
        messageDL.show();

        //API Access and get data
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // Same endpoint and parameter as the first load.
        String url = "https://"+api_access_url+"/5.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){
            @Override
            public void onResponse(String response){

                String back_em = "";

                MCrypt mCrypt = new MCrypt();
                try{
                    back_em = new String(mCrypt.decrypt(response),"UTF-8");
                }catch(Exception e){
                    e.printStackTrace();
                }

                String[] back_data = back_em.split(CommonData.Common_Separate_Line);
                // A reply of n lines gives n-1 rows because the header line is skipped.
                String[][] api_datas = new String[back_data.length-1][10];

                //ERROR
                if (back_em.equals("")) {
                } else {
                    for (int i = 0; i < back_data.length; i++) {
                        String[] back_data2 = back_data[i].split(CommonData.Common_Separate_Value);

                        if (i!=0) {
                            if (back_data2.length >= 10) {
                                api_datas[i-1][0] = back_data2[0];
                                api_datas[i-1][1] = back_data2[1];
                                api_datas[i-1][2] = back_data2[2];
                                api_datas[i-1][3] = back_data2[3];
                                api_datas[i-1][4] = back_data2[4];
                                api_datas[i-1][5] = back_data2[5];
                                api_datas[i-1][6] = back_data2[6];
                                api_datas[i-1][7] = back_data2[7];
                                api_datas[i-1][8] = back_data2[8];
                                api_datas[i-1][9] = back_data2[9];
                            } else if (back_data2.length == 6) {
                                api_datas[i-1][0] = back_data2[0];
                                api_datas[i-1][1] = back_data2[1];
                                api_datas[i-1][2] = back_data2[2];
                                api_datas[i-1][3] = back_data2[3];
                                api_datas[i-1][4] = back_data2[4];
                                api_datas[i-1][5] = back_data2[5];
                                api_datas[i-1][6] = "";
                                api_datas[i-1][7] = "";
                                api_datas[i-1][8] = "";
                                api_datas[i-1][9] = "";
                            }
                        }
                    }


                    // Clears and refills the mailbox table from the refreshed rows, then reads
                    // them back.
                    mailbox_database = new DB_MailBox(getApplicationContext());
                    mailbox_database.deleteDB();
                    mailbox_database.updateDB(api_datas);
                    api_datas = mailbox_database.AllreadDB();
                    mailbox_database.closeDB();

                    mailbox_unread = 0;
                    info_unread = 0;
                    unread_mail_count = 0;

                    user_list = new ArrayList<Item_MailBox>();
                    mailbox_list = new ArrayList<Item_MailBox>();
                    info_list = new ArrayList<Item_MailBox>();

                    // Rows are sorted into the three lists by column 0.
                    for (int i = 0; i < api_datas.length; i++) {
                        Item_MailBox mail_box = new Item_MailBox();

                        if (api_datas[i][0].equals("1")) {
                            mail_box.mail_seq = api_datas[i][1];
                            if (api_datas[i][5].equals("no")) {
                                if (api_datas[i][6].equals("1")) {
                                    mail_box.mail_list_image = "man_no";
                                } else if (api_datas[i][6].equals("2")) {
                                    mail_box.mail_list_image = "woman_no";
                                } else {
                                    mail_box.mail_list_image = api_datas[i][5];
                                }

                            } else {
                                mail_box.mail_list_image = "https://"+photo_url+"/profile/"+api_datas[i][5];
                            }
                            if(api_datas[i][6].equals("1")){
                                mail_box.mail_list_name = "♂"+api_datas[i][7];
                            }else{
                                mail_box.mail_list_name = "♀"+api_datas[i][7];
                            }
                            mail_box.mail_list_area = api_datas[i][8];
                            mail_box.mail_list_title = api_datas[i][4];
                            try {
                                mail_box.mail_list_age = CommonData.changeDateFormat(api_datas[i][2]);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                mail_box.mail_list_age = "";
                            }
                            if (api_datas[i][3].equals("2")) {
                                mail_box.mail_list_read = "未読";
                                mailbox_unread += 1;
                                unread_mail_count += 1;
                            } else {
                                mail_box.mail_list_read = "";
                            }
                            mail_box.mail_list_send_type = api_datas[i][9];
                            mailbox_list.add(mail_box);
                        } else if (api_datas[i][0].equals("2")) {
                            mail_box.mail_seq = api_datas[i][1];
                            mail_box.mail_list_image = api_datas[i][5];
                            mail_box.mail_list_name = "";
                            mail_box.mail_list_area = "";
                            mail_box.mail_list_title = api_datas[i][4];
                            try {
                                mail_box.mail_list_age = CommonData.changeDateFormat(api_datas[i][2]);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                mail_box.mail_list_age = "";
                            }
                            if (api_datas[i][3].equals("2")) {
                                mail_box.mail_list_read = "未読";
                                info_unread += 1;
                                unread_mail_count += 1;
                            } else {
                                mail_box.mail_list_read = "";
                            }
                            mail_box.mail_list_send_type = api_datas[i][9];
                            info_list.add(mail_box);
                        } else if (api_datas[i][0].equals("3")) {
                            mail_box.mail_seq = api_datas[i][1];
                            if (api_datas[i][5].equals("no")) {
                                if (api_datas[i][6].equals("1")) {
                                    mail_box.mail_list_image = "man_no";
                                } else if (api_datas[i][6].equals("2")) {
                                    mail_box.mail_list_image = "woman_no";
                                } else {
                                    mail_box.mail_list_image = api_datas[i][5];
                                }

                            } else {
                                mail_box.mail_list_image = "https://"+photo_url+"/profile/"+api_datas[i][5];
                            }
                            if(api_datas[i][6].equals("1")){
                                mail_box.mail_list_name = "♂"+api_datas[i][7];
                            }else{
                                mail_box.mail_list_name = "♀"+api_datas[i][7];
                            }
                            mail_box.mail_list_area = api_datas[i][8];
                            mail_box.mail_list_title = api_datas[i][4];
                            mail_box.mail_list_age = api_datas[i][9];
                            mail_box.mail_list_read = "";
                            mail_box.mail_list_send_type = "";

                            // The paging cursor follows the refreshed user rows.
                            last_regist_date = api_datas[i][2];

                            user_list.add(mail_box);
                        }
                    }
                }

                // A refresh starts paging over: the next bottom scroll requests page 2 and is
                // allowed to fire.
                user_view_no = 2;
                user_get_flg = false;

                adapter_user = new Adapter_MailBox(getApplicationContext(), 0, user_list);
                adapter_mailbox = new Adapter_MailBox(getApplicationContext(), 0, mailbox_list);
                adapter_info = new Adapter_MailBox(getApplicationContext(), 0, info_list);

                // The current tab's new adapter is attached; an unknown flag shows the user list.
                if(list_view_flg.equals("1")){
                    //ユーザ一覧
                    m_m1_LV1.setAdapter(adapter_user);
                }else if(list_view_flg.equals("2")){
                    //メールボックス
                    m_m1_LV1.setAdapter(adapter_mailbox);
                }else if(list_view_flg.equals("3")){
                    //インフォ
                    m_m1_LV1.setAdapter(adapter_info);
                }else{
                    m_m1_LV1.setAdapter(adapter_user);
                }

                if(mailbox_unread>0){
                    m_m1_TV2.setText(String.valueOf(mailbox_unread));
                    m_m1_TV2.setVisibility(View.VISIBLE);
                }else{
                    m_m1_TV2.setText("0");
                    m_m1_TV2.setVisibility(View.GONE);
                }
                if(info_unread>0){
                    m_m1_TV4.setText(String.valueOf(info_unread));
                    m_m1_TV4.setVisibility(View.VISIBLE);
                }else{
                    m_m1_TV4.setText("0");
                    m_m1_TV4.setVisibility(View.GONE);
                }

                // The overall indicator tracks the combined unread count of the refreshed data.
                if(unread_mail_count > 0){
                    m_m1_CTV1.setVisibility(View.VISIBLE);
                }else{
                    m_m1_CTV1.setVisibility(View.GONE);
                }

                messageDL.hide();

            }
        },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        // A failed refresh leaves everything as it was and only shows the toast.
                        messageDL.hide();
                        Toast toast = Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG);
                        toast.show();

                    }
                }
        ){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String,String>();

                DB_Regist regist_database = new DB_Regist(getApplicationContext());
                String[][] regist_c_data = regist_database.AllreadDB();
                regist_database.closeDB();

                String post_param = "\""+regist_c_data[0][0]+"\"";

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

    /**
     * Starts this activity with list_view_flg "1", so the started instance's onCreate opens on the
     * user tab; CLEAR_TOP removes activities above an existing instance in the task.
     */
    public void common_footer_click_2(View view) {
        //ユーザリストに遷移
        Intent intent = new Intent(this,Activity_Main_Mail1.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("list_view_flg","1");
        startActivity(intent);
    }
    /**
     * Opens Activity_Main_Search1, clearing the activities above an existing instance in the task.
     */
    public void common_footer_click_3(View view) {
        //検索ページに遷移
        Intent intent = new Intent(this,Activity_Main_Search1.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    /**
     * Opens Activity_Main_Other1 with the same task flags as the other footer buttons.
     */
    public void common_footer_click_4(View view) {
        //その他ページに遷移
        Intent intent = new Intent(this,Activity_Main_Other1.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Opens Activity_Main_LoginTop with NEW_TASK and CLEAR_TOP, like the other footer navigation
     * buttons.
     */
    public void common_footer_click_5(View view) {
        //ログイントップに遷移
        Intent intent = new Intent(this,Activity_Main_LoginTop.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
