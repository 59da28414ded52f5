/*
 * Shows one conversation with the partner named by the user_seq extra, and lets the user send text
 * or an image to that partner. The screen first loads the partner profile and stored messages from
 * SQLite. It then refreshes them with an encrypted POST to 6.php and renders them in m_m2_LV1
 * through Adapter_MailExchange. To send with an image, HttpPostTask uploads the bitmap first, and
 * postCompletion hands the returned folder name to mail_send, which posts to 9.php and on success
 * writes DB_Mail and DB_MailBox before rebuilding the list. The same refresh code runs in
 * onCreate, onRestart and common_footer_click_1, and every request sends a quoted, comma-joined
 * value list encrypted by MCrypt and hex-encoded under the key "param".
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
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

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements HttpPostListener so that the image upload started from the send button reports back
 * through postCompletion or postFialure, which continue or abort the send.
 */
public class Activity_Main_Mail2 extends Activity implements HttpPostListener {
    AppController CommonData;
    Adapter_MailExchange adapter_mailExchange;
    DB_Favorite favorite_database;
    DB_Mail mail_database;
    DB_MailBox mailbox_database;
    EditText m_m2_ET1;
    ImageButton m_m2_IB1;
    ImageButton m_m2_IB2;
    LinearLayout m_m2_EmLL1;
    ListView m_m2_LV1;
    TextView m_m2_CTV1;
    TextView m_m2_TV1;
    TextView m_m2_TV2;
    ProgressDialog messageDL;
    ProgressDialog messageDL2;
    /**
     * Created only when a refresh response carries a new-mail notice and the activity is not
     * finishing; popupClose dismisses it.
     */
    PopupWindow popupWin;
    SharedPreferences SettingData;
    String api_access_url;
    String photo_url;
    /**
     * Rows read from DB_Mail for this partner; the code reads column 0 as the message type, 1 as
     * the sequence, 2 as the body, 3 as the date and 4 as the photo value.
     */
    String[][] mail_datas;
    /**
     * Partner row from DB_MailBox. Only indices 5 to 8 are read: 5 is a photo file name or "no", 6
     * is compared with "1" and "2" to pick a default avatar, 7 is the display name, and 8 is
     * carried into the mailbox update.
     */
    String[] user_datas;
    String read_flg;
    String user_seq;
    List<Item_MailExchange> mail_exchange;
    /**
     * unread_mail_count and limit_unlock_point come from the first line of each refresh response;
     * the first drives the badge visibility, the second is shown in the unlock confirmation title.
     */
    int unread_mail_count=0,limit_unlock_point=0;
    /**
     * Attached image waiting to be sent; it is cleared only after a successful send or when the
     * attach button is tapped again.
     */
    private Bitmap bmp;
    /**
     * Mirrors whether an image is attached, and decides whether a tap on m_m2_IB1 clears the
     * attachment or opens the picker.
     */
    private boolean image_flg = false;
    /**
     * filename is generated when an upload starts, and foldername is taken from the upload
     * response; mail_send puts both into the 9.php parameters only when bmp is set.
     */
    String filename = "", foldername = "";
    private boolean favarite_flg = false;
    /**
     * Public and static so the finish flag can be reached without an instance of this activity; it
     * is recreated on every onCreate and checked in onRestart.
     */
    public static FinishFlg mFlag;
    boolean push_flg=false;
    /**
     * Request code passed to startActivityForResult by the attach button and matched again in
     * onActivityResult.
     */
    private static final int RESULT_PICK_IMAGEFILE = 1001;
    /**
     * Local row for the sent message, prepared by mail_send before the request goes out so that
     * the success listener can insert it into DB_Mail.
     */
    String[] db_data = new String[6];
    /**
     * Field, not a local, because the 9.php request reads it inside getParams, which Volley calls
     * after mail_send has already returned; the refresh requests use their own local variable of
     * the same name.
     */
    String post_param = "";
    //リミッター解除済みかのフラグ
    boolean limiter_flg=false;
    //未読のメール通知
    String new_mail_name="",new_mail_msg="";
    //アイテムに渡す画面幅
    int Measuredwidth=0;


    /**
     * Sets up dialogs, views and button handlers, then loads local data on a background thread
     * and, once that finishes, refreshes the conversation from the server.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFlag = new FinishFlg();
        SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);

        CommonData = (AppController) this.getApplication();
        CommonData.GlobalsAllInit();
        api_access_url = SettingData.getString("access_url", "");
        photo_url = SettingData.getString("photo_url", "");
        Intent intent = getIntent();
        user_seq = intent.getStringExtra("user_seq");
        read_flg=intent.getStringExtra("read_flg");

        // The push_flg extra must be present: getStringExtra returns null when it is missing, and
        // calling equals on that null throws before the screen is built.
        if(intent.getStringExtra("push_flg").equals("on")){
            push_flg=true;
        }


        // messageDL covers loading, refresh and unlock requests, while messageDL2 covers sending;
        // both are non-cancelable, so they stay up until a response handler hides them.
        messageDL=new ProgressDialog(this);
        messageDL.setTitle("データ取得");
        messageDL.setMessage("取得中...");
        messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        messageDL.setCancelable(false);

        messageDL2 = new ProgressDialog(this);
        messageDL2.setTitle("メール送信");
        messageDL2.setMessage("送信中...");
        messageDL2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        messageDL2.setCancelable(false);



        // The layout must be set before the findViewById calls below, otherwise every lookup
        // returns null.
        setContentView(R.layout.activity_main_mail2);

        //各ビューの取得
        m_m2_TV1 = (TextView) findViewById(R.id.m_m2_TV1);
        m_m2_TV2 = (TextView) findViewById(R.id.m_m2_TV2);
        m_m2_IB1 = (ImageButton)findViewById(R.id.m_m2_IB1);
        m_m2_IB2 = (ImageButton)findViewById(R.id.m_m2_IB2);
        m_m2_ET1 = (EditText)findViewById(R.id.m_m2_ET1);
        m_m2_LV1 = (ListView)findViewById(R.id.m_m2_LV1);
        m_m2_EmLL1=(LinearLayout)findViewById(R.id.m_m2_EmLL1);
        // When the adapter has no rows, the ListView shows m_m2_EmLL1 in place of the list.
        m_m2_LV1.setEmptyView(m_m2_EmLL1);
        m_m2_CTV1 = (TextView) findViewById(R.id.m_m2_CTV1);


        //お気にいり機能の登録済みチェック
        favorite_check();

        //ソフトキーボードを常時しまった状態にしておく
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        //添付画像処理
        m_m2_IB1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (image_flg == true) {
                    bmp = null;
                    image_flg = false;
                    m_m2_IB1.setImageResource(R.drawable.picture_button);
                } else {

                    // KitKat and later use the document picker restricted to openable images;
                    // older versions fall back to a content chooser.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);

                        intent.setType("image/*");

                        startActivityForResult(intent, RESULT_PICK_IMAGEFILE);

                    }else{
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        // setAction replaces the ACTION_PICK given to the constructor, so the
                        // intent actually sent is ACTION_GET_CONTENT.
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, RESULT_PICK_IMAGEFILE);

                    }
                }

            }
        });

        //送信ボタン
        m_m2_IB2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A send needs text, an image, or both. An image with empty text is accepted, and
                // mail_send then substitutes a placeholder body.
                if( m_m2_ET1.getText().toString().equals("") && bmp==null ){
                    Toast.makeText(getApplicationContext(),"内容を入力して下さい。",Toast.LENGTH_LONG).show();
                }else {
                    messageDL2.show();

                    // With an image, the upload to upload_mail.php runs first and mail_send is
                    // called from postCompletion only after the upload reports OK; without an
                    // image, the message is sent directly.
                    if (bmp != null) {
                        HttpPostTask task = new HttpPostTask("https://" + api_access_url + "/upload_mail.php");
                        try {
                            // A 10-character random name plus ".jpg" is stored in the field so
                            // that mail_send can send the same name alongside the folder the
                            // server returns.
                            filename = AppController.getRandomString(10) + ".jpg";
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // Compressed at JPEG quality 100 into memory, and the whole byte array
                            // is handed to the upload task.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            task.addImage(filename, bos.toByteArray());
                        } catch (Exception e) {
                        }
                        task.setListener(Activity_Main_Mail2.this);
                        task.execute();

                    } else {
                        mail_send();
                    }
                }
            }
        });

        //MailExchange用準備
        mail_exchange = new ArrayList<Item_MailExchange>();


        //アカウント情報を取得
        messageDL.show();
        // doInBackground reads both tables off the main thread, and onPostExecute runs on the main
        // thread after it, so the fields it fills are ready when the Volley request is queued.
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                //ユーザーのアカウント情報使用するのでDB_MailBoxから必要な情報を取得
                mailbox_database = new DB_MailBox(getApplicationContext());
                // May come back null when no mailbox row exists yet for this partner; the response
                // handler below then builds a 9-element array from the first received message row.
                user_datas=mailbox_database.readDB("1", user_seq);
                mailbox_database.closeDB();

                //DB_Mailから送受信データを取得
                mail_database = new DB_Mail(getApplicationContext());
                // This first read is replaced by a fresh read after the server response has been
                // written.
                mail_datas = mail_database.AllreadDB(user_seq);
                mail_database.closeDB();

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // The refresh request is queued only after the local read has finished, so its
                // listener can rely on user_datas having been loaded.
                RequestQueue queue = AppController.getInstance().getRequestQueue();

                String url = "https://"+api_access_url+"/6.php";
                StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                        new  Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                //***レスポンス処理***
                                MCrypt mCrypt = new MCrypt();
                                /* Decrypt */
                                String res="";
                                try {
                                    // If decryption throws, res stays "", and the handler then
                                    // shows the communication-failure toast while still
                                    // redisplaying the cached rows.
                                    res=new String(mCrypt.decrypt(s),"UTF-8");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The first two response lines are header data, so only the
                                // remaining lines become rows. For example, 5 lines give 3 rows;
                                // an empty res splits into one element, giving max(-1, 0) = 0
                                // rows.
                                String[][] api_datas=new String[Math.max(res.split(CommonData.Common_Separate_Line).length - 2, 0)][6];
                                //***レスポンス処理***


                                if (res.equals("")){
                                    Toast.makeText(getApplicationContext(),"通信失敗",Toast.LENGTH_LONG).show();
                                }else{
                                    String[] back_data=res.split(CommonData.Common_Separate_Line);
                                    for(int lc1=0;lc1 < back_data.length;lc1++){
                                        String[]  back_data2 = back_data[lc1].split(CommonData.Common_Separate_Value);
                                        if(lc1==0){
                                            unread_mail_count=Integer.parseInt(back_data2[0]);
                                            if(back_data2[1].equals("on")){
                                                limiter_flg=true;
                                            }else{
                                                limiter_flg=false;
                                            }
                                            limit_unlock_point=Integer.parseInt(back_data2[2]);

                                        }else{
                                            if (lc1==1){
                                                // Any flag other than "0" fills the name and message
                                                // that trigger the popup below; "0" clears both, so
                                                // an earlier notice is not shown again.
                                                if(!back_data2[0].equals("0")){
                                                    new_mail_name=back_data2[1];
                                                    new_mail_msg=back_data2[2];
                                                }else{
                                                    new_mail_name="";
                                                    new_mail_msg="";
                                                }
                                            }else{//受信データ
                                                // 要素数が８件の場合のみデータを取得
                                                if (back_data2.length == 8) {
                                                    // Row layout is type "2", sequence, body, date,
                                                    // photo, partner id. Sent rows inserted by mail_send
                                                    // use type "1" in the same position.
                                                    api_datas[lc1 - 2][0] = "2";
                                                    api_datas[lc1 - 2][1] = back_data2[0];
                                                    api_datas[lc1 - 2][2] = back_data2[1];
                                                    api_datas[lc1 - 2][3] = back_data2[2];
                                                    api_datas[lc1 - 2][4] = back_data2[3];
                                                    api_datas[lc1 - 2][5] = user_seq;
                                                    // When the local mailbox had no row, the first
                                                    // 8-value line supplies the profile: its values 4 to
                                                    // 7 go into user_datas indices 5 to 8, and the empty
                                                    // strings fill the unused slots.
                                                    if(user_datas==null){
                                                        user_datas=new String[9];
                                                        user_datas[0]="";
                                                        user_datas[1]="";
                                                        user_datas[2]="";
                                                        user_datas[3]="";
                                                        user_datas[4]="";
                                                        user_datas[5]=back_data2[4];
                                                        user_datas[6]=back_data2[5];
                                                        user_datas[7]=back_data2[6];
                                                        user_datas[8]=back_data2[7];
                                                    }

                                                }


                                            }
                                        }
                                    }
                                    // deleteRecvDB runs before updateDB, so whatever it removes
                                    // for this partner is replaced by the rows from this response.
                                    mail_database = new DB_Mail(getApplicationContext());
                                    mail_database.deleteRecvDB(user_seq);
                                    mail_database.updateDB(api_datas);
                                    mail_database.closeDB();
                                }


                                //一度mailDBを取得しなおす
                                mail_database = new DB_Mail(getApplicationContext());
                                mail_datas = mail_database.AllreadDB(user_seq);
                                mail_database.closeDB();

                                // Each loop pass overwrites the same array, so after the loop it
                                // holds values taken from the last row of mail_datas; with no rows
                                // it stays all null when handed to updateDB.
                                String[] mailbox_DB_Data = new String[10];

                                mail_exchange = new ArrayList<Item_MailExchange>();

                                for(int lc1=0;lc1 < mail_datas.length;lc1++) {

                                    Item_MailExchange item_mail = new Item_MailExchange();
                                    item_mail.mail_type=mail_datas[lc1][0];
                                    if(user_datas[5].equals("no")){
                                        if(user_datas[6].equals("1")){
                                            item_mail.mail_image="man_no";
                                        }else if(user_datas[6].equals("2")){
                                            item_mail.mail_image="woman_no";
                                        }else{
                                            item_mail.mail_image=user_datas[5];
                                        }

                                    }else{
                                        item_mail.mail_image="https://"+photo_url+"/profile/"+user_datas[5];
                                    }
                                    item_mail.mail_name=user_datas[7];
                                    item_mail.mail_body=mail_datas[lc1][2];
                                    item_mail.mail_date=mail_datas[lc1][3];
                                    item_mail.mail_photo=mail_datas[lc1][4];
                                    // Photo dimensions start at 0 and the screen width is taken
                                    // from Measuredwidth; the adapter receives these values
                                    // unchanged.
                                    item_mail.mail_photo_w=0;
                                    item_mail.mail_photo_y=0;
                                    item_mail.screen_w=Measuredwidth;
                                    item_mail.mail_seq=mail_datas[lc1][1];

                                    mail_exchange.add(item_mail);

                                    //MailBox更新用データ作成
                                    mailbox_DB_Data[0]="1";
                                    mailbox_DB_Data[1]=user_seq;
                                    mailbox_DB_Data[2]=mail_datas[lc1][3];
                                    mailbox_DB_Data[3]="1";
                                    mailbox_DB_Data[4]=mail_datas[lc1][2];
                                    mailbox_DB_Data[5]=user_datas[5];
                                    mailbox_DB_Data[6]=user_datas[6];
                                    mailbox_DB_Data[7]=user_datas[7];
                                    mailbox_DB_Data[8]=user_datas[8];
                                    mailbox_DB_Data[9]=mail_datas[lc1][0];

                                }

                                mailbox_database = new DB_MailBox(getApplicationContext());
                                mailbox_database.updateDB(mailbox_DB_Data);
                                mailbox_database.closeDB();


                                // A new adapter replaces the previous one, so adapter_mailExchange
                                // always wraps the current mail_exchange list, which mail_send
                                // relies on when it calls notifyDataSetChanged.
                                adapter_mailExchange = new Adapter_MailExchange(getApplicationContext(), 0, mail_exchange);
                                m_m2_LV1.setAdapter(adapter_mailExchange);
                                m_m2_LV1.setSelection(0);
                                // Selecting the last index scrolls to the bottom of the
                                // conversation; with 12 rows that is position 11.
                                int last = m_m2_LV1.getCount() - 1;
                                m_m2_LV1.setSelection(last);

                                // Shows the unread badge only when the server count is positive.
                                if(unread_mail_count > 0){
                                    m_m2_CTV1.setVisibility(View.VISIBLE);
                                }else{
                                    m_m2_CTV1.setVisibility(View.GONE);
                                }

                                // The label is set only when the limiter is unlocked; it is not
                                // reset when the flag comes back off.
                                if(limiter_flg){
                                    m_m2_TV1.setText("解除済");
                                }

                                // The isFinishing check stops the popup from being attached to a
                                // window that is going away, which Android rejects with a
                                // BadTokenException.
                                if(!new_mail_msg.equals("") && !isFinishing()){
                                    //ポップアップ表示内容作成（汎用ポップアップ）
                                    LayoutInflater layoutInflater
                                            = getLayoutInflater();
                                    LinearLayout popupView = (LinearLayout) layoutInflater.inflate(R.layout.popup_window_new_mail, null);

                                    TextView popupTextView_N = (TextView)popupView.findViewById(R.id.popup_window_login_TV1);
                                    popupTextView_N.setText(new_mail_name);

                                    TextView popupTextView_M = (TextView)popupView.findViewById(R.id.popup_window_login_TV2);
                                    popupTextView_M.setText(new_mail_msg);


                                    //PopupWindowオブジェクト作成
                                    popupWin = new PopupWindow(m_m2_LV1);

                                    //ポップアップウィンドウの大きさの定義
                                    popupWin.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                                    //ポップアップに表示する内容を作成
                                    popupWin.setContentView(popupView);

                                    //ポップアップの背景
                                    popupWin.setBackgroundDrawable(null);

                                    //ポップアップ外タッチしたときにポップアップ消すかどうか
                                    popupWin.setOutsideTouchable(false);

                                    //ポップアップのフォーカス設定
                                    popupWin.setFocusable(true);

                                    // Full-screen, focusable and not closed by outside touches, so
                                    // the popup stays until popupClose dismisses it.
                                    popupWin.showAtLocation(m_m2_LV1, Gravity.CENTER,  0, 0);
                                }


                                //ダイヤログ表示を消す
                                messageDL.hide();



                            }
                        },
                        new  Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On a network error, the loading dialog is closed and the cached
                                // list stays as it was.
                                messageDL.hide();
                                Toast.makeText(getApplicationContext(),"通信失敗",Toast.LENGTH_LONG).show();
                            }
                        }
                ) {
                    @Override
                    protected Map<String,String> getParams(){
                        Map<String,String> params = new HashMap<String,String>();

                        //暗号化
                        MCrypt mcrypt = new MCrypt();


                        //自分のレジスト情報はsqliteから取得
                        DB_Regist regist_database = new DB_Regist(getApplicationContext());
                        String[][] regist_c_data = regist_database.AllreadDB();
                        regist_database.closeDB();


                        //POST内に記述する情報
                        //ユーザーシークレットＩＤ、相手先ユーザーシークレットＩＤ、"0"
                        String post_param = "\"" + regist_c_data[0][0] + "\",\"" + user_seq+"\",\"0\"";

                        try {
                            params.put("param", MCrypt.bytesToHex(mcrypt.encrypt(post_param)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return params;
                    }
                };
                queue.add(postRequest);
            }
        };
        task.execute();




        // Attaches an adapter over the empty list right away, so the empty view shows until the
        // response handler swaps in a filled adapter.
        adapter_mailExchange = new Adapter_MailExchange(this, 0, mail_exchange);
        m_m2_LV1.setAdapter(adapter_mailExchange);

        //リストタップ時イベントリスナ
        m_m2_LV1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A tap on a row only hides the soft keyboard.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //ソフトキーボードをしまう
                InputMethodManager inputMethodManager = (InputMethodManager) Activity_Main_Mail2.this.getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                ListView listView = (ListView) parent;
                Item_MailExchange select_item = (Item_MailExchange) listView.getItemAtPosition(position);

            }
            });



    }

    /**
     * Runs when the user returns to this screen: it finishes if the shared flag is set, and
     * otherwise refreshes in the same way as onCreate, without the loading dialog or the
     * null-profile fallback.
     */
    @Override
    public void onRestart(){
        super.onRestart();


        if (mFlag.getFinishFlg()){
            finish();

        }

        // Reuses the user_datas loaded during onCreate; the avatar and name logic below reads
        // indices 5 to 8 from it.
        RequestQueue queue = AppController.getInstance().getRequestQueue();

        String url = "https://"+api_access_url+"/6.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new  Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        //***レスポンス処理***
                        MCrypt mCrypt = new MCrypt();
                        /* Decrypt */
                        String res="";
                        try {
                            res=new String(mCrypt.decrypt(s),"UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Same sizing rule as in onCreate: the response line count minus the two
                        // header lines, never below zero.
                        String[][] api_datas=new String[Math.max(res.split(CommonData.Common_Separate_Line).length - 2, 0)][6];
                        //***レスポンス処理***


                        if (res.equals("")){
                            Toast.makeText(getApplicationContext(),"通信失敗",Toast.LENGTH_LONG).show();
                        }else{
                            String[] back_data=res.split(CommonData.Common_Separate_Line);
                            for(int lc1=0;lc1 < back_data.length;lc1++){
                                String[]  back_data2 = back_data[lc1].split(CommonData.Common_Separate_Value);
                                if(lc1==0){
                                    unread_mail_count=Integer.parseInt(back_data2[0]);
                                    if(back_data2[1].equals("on")){
                                        limiter_flg=true;
                                    }else{
                                        limiter_flg=false;
                                    }
                                    limit_unlock_point=Integer.parseInt(back_data2[2]);

                                }else{
                                    if (lc1==1){
                                        // A non-"0" flag sets the popup text; "0" clears it, so
                                        // the popup appears only when this response carries a
                                        // notice.
                                        if(!back_data2[0].equals("0")){
                                            new_mail_name=back_data2[1];
                                            new_mail_msg=back_data2[2];
                                        }else{
                                            new_mail_name="";
                                            new_mail_msg="";
                                        }
                                    }else{//受信データ
                                        // 要素数が８件の場合のみデータを取得
                                        if (back_data2.length == 8) {
                                            api_datas[lc1 - 2][0] = "2";
                                            api_datas[lc1 - 2][1] = back_data2[0];
                                            api_datas[lc1 - 2][2] = back_data2[1];
                                            api_datas[lc1 - 2][3] = back_data2[2];
                                            api_datas[lc1 - 2][4] = back_data2[3];
                                            api_datas[lc1 - 2][5] = user_seq;

                                        }


                                    }
                                }
                            }
                            // The server rows replace the stored ones for this partner before the
                            // table is read back below.
                            mail_database = new DB_Mail(getApplicationContext());
                            mail_database.deleteRecvDB(user_seq);
                            mail_database.updateDB(api_datas);
                            mail_database.closeDB();
                        }


                        //一度mailDBを取得しなおす
                        mail_database = new DB_Mail(getApplicationContext());
                        mail_datas = mail_database.AllreadDB(user_seq);
                        mail_database.closeDB();

                        String[] mailbox_DB_Data = new String[10];

                        mail_exchange = new ArrayList<Item_MailExchange>();

                        for(int lc1=0;lc1 < mail_datas.length;lc1++) {

                            Item_MailExchange item_mail = new Item_MailExchange();
                            item_mail.mail_type=mail_datas[lc1][0];
                            // Same avatar rule as in onCreate: "no" falls back to a gender-based
                            // default name, and anything else becomes a URL under /profile/.
                            if(user_datas[5].equals("no")){
                                if(user_datas[6].equals("1")){
                                    item_mail.mail_image="man_no";
                                }else if(user_datas[6].equals("2")){
                                    item_mail.mail_image="woman_no";
                                }else{
                                    item_mail.mail_image=user_datas[5];
                                }

                            }else{
                                item_mail.mail_image="https://"+photo_url+"/profile/"+user_datas[5];
                            }
                            item_mail.mail_name=user_datas[7];
                            item_mail.mail_body=mail_datas[lc1][2];
                            item_mail.mail_date=mail_datas[lc1][3];
                            item_mail.mail_photo=mail_datas[lc1][4];
                            item_mail.mail_photo_w=0;
                            item_mail.mail_photo_y=0;
                            item_mail.screen_w=Measuredwidth;
                            item_mail.mail_seq=mail_datas[lc1][1];

                            mail_exchange.add(item_mail);

                            //MailBox更新用データ作成
                            mailbox_DB_Data[0]="1";
                            mailbox_DB_Data[1]=user_seq;
                            mailbox_DB_Data[2]=mail_datas[lc1][3];
                            mailbox_DB_Data[3]="1";
                            mailbox_DB_Data[4]=mail_datas[lc1][2];
                            mailbox_DB_Data[5]=user_datas[5];
                            mailbox_DB_Data[6]=user_datas[6];
                            mailbox_DB_Data[7]=user_datas[7];
                            mailbox_DB_Data[8]=user_datas[8];
                            mailbox_DB_Data[9]=mail_datas[lc1][0];

                        }

                        // Only the values from the last row read are written, as in onCreate.
                        mailbox_database = new DB_MailBox(getApplicationContext());
                        mailbox_database.updateDB(mailbox_DB_Data);
                        mailbox_database.closeDB();


                        // The new adapter replaces the old one, and the two setSelection calls
                        // scroll to the newest entry.
                        adapter_mailExchange = new Adapter_MailExchange(getApplicationContext(), 0, mail_exchange);
                        m_m2_LV1.setAdapter(adapter_mailExchange);
                        m_m2_LV1.setSelection(0);
                        int last = m_m2_LV1.getCount() - 1;
                        m_m2_LV1.setSelection(last);

                        if(unread_mail_count > 0){
                            m_m2_CTV1.setVisibility(View.VISIBLE);
                        }else{
                            m_m2_CTV1.setVisibility(View.GONE);
                        }

                        if(limiter_flg){
                            m_m2_TV1.setText("解除済");
                        }

                        // The popup appears only with a non-empty notice message while the
                        // activity is still running.
                        if(!new_mail_msg.equals("") && !isFinishing()){
                            //ポップアップ表示内容作成（汎用ポップアップ）
                            LayoutInflater layoutInflater
                                    = getLayoutInflater();
                            LinearLayout popupView = (LinearLayout) layoutInflater.inflate(R.layout.popup_window_new_mail, null);

                            TextView popupTextView_N = (TextView)popupView.findViewById(R.id.popup_window_login_TV1);
                            popupTextView_N.setText(new_mail_name);

                            TextView popupTextView_M = (TextView)popupView.findViewById(R.id.popup_window_login_TV2);
                            popupTextView_M.setText(new_mail_msg);


                            //PopupWindowオブジェクト作成
                            popupWin = new PopupWindow(m_m2_LV1);

                            //ポップアップウィンドウの大きさの定義
                            popupWin.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                            //ポップアップに表示する内容を作成
                            popupWin.setContentView(popupView);

                            //ポップアップの背景
                            popupWin.setBackgroundDrawable(null);

                            //ポップアップ外タッチしたときにポップアップ消すかどうか
                            popupWin.setOutsideTouchable(false);

                            //ポップアップのフォーカス設定
                            popupWin.setFocusable(true);

                            popupWin.showAtLocation(m_m2_LV1, Gravity.CENTER,  0, 0);
                        }



                        //ダイヤログ表示を消す
                        messageDL.hide();



                    }
                },
                new  Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        messageDL2.hide();
                        Toast.makeText(getApplicationContext(),"通信失敗",Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            // Builds the same three-value parameter as the onCreate refresh, reading the own id
            // from DB_Regist when the request is sent.
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String,String>();

                //暗号化
                MCrypt mcrypt = new MCrypt();


                //自分のレジスト情報はsqliteから取得
                DB_Regist regist_database = new DB_Regist(getApplicationContext());
                String[][] regist_c_data = regist_database.AllreadDB();
                regist_database.closeDB();


                //POST内に記述する情報
                //ユーザーシークレットＩＤ、相手先ユーザーシークレットＩＤ、"0"
                String post_param = "\"" + regist_c_data[0][0] + "\",\"" + user_seq+"\",\"0\"";

                try {
                    params.put("param", MCrypt.bytesToHex(mcrypt.encrypt(post_param)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        queue.add(postRequest);




    }


    /**
     * Opens Activity_Main_Mail3 for the same partner by passing user_seq through unchanged.
     */
    public void profile_view(View view){
        Intent intent = new Intent(this, Activity_Main_Mail3.class);
        intent.putExtra("user_seq",user_seq);
        startActivity(intent);


    }


    /**
     * Accepts only a successful result for the image pick request. The decoded bitmap becomes the
     * attachment and the button switches to the delete icon, so the next tap clears it; an
     * OutOfMemoryError shows a toast and leaves the previous attachment state unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        if(requestCode == RESULT_PICK_IMAGEFILE && resultCode == RESULT_OK) {
            if(resultData != null) {
                Uri uri = resultData.getData();

                try {
                    bmp = getBitmapFromUri(uri);
                    image_flg = true;

                    m_m2_IB1.setImageResource(R.drawable.delete_button);


                } catch(OutOfMemoryError e) {
                    Toast.makeText(this, "画像が大きすぎます。", Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the content URI read-only and decodes the full-size image from its file descriptor,
     * then closes the descriptor once decoding returns.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();


        return image;
    }

    @Override
    public void postCompletion(byte[] response) {
        String res_data = new String(response);
        String[] back_data = res_data.split(CommonData.Common_Separate_Value);
        if(back_data.length >=3){
            if(back_data[1].equals("OK")){
                foldername = back_data[2];
                mail_send();
            }else{
                messageDL2.hide();
                Toast.makeText(getApplicationContext(),"写真登録失敗",Toast.LENGTH_LONG).show();
            }
        }else{
            messageDL2.hide();
            Toast.makeText(getApplicationContext(),"写真登録失敗",Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void postFialure() {
        messageDL2.hide();
        Toast.makeText(getApplicationContext(),"写真登録失敗",Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the send parameters and the local row before queuing the 9.php request; the local row
     * is written only if the server accepts the message.
     */
    void mail_send(){
        String send_msg=m_m2_ET1.getText().toString();
        // An image-only message is sent and stored with the placeholder body in place of empty
        // text.
        if(send_msg.equals("")){
            send_msg="_-_-_-PHOTO_-_-_-";
        }


        //自分のレジスト情報はsqliteから取得
        DB_Regist regist_database = new DB_Regist(getApplicationContext());
        String[][] regist_c_data = regist_database.AllreadDB();
        regist_database.closeDB();

        // The local timestamp uses device time in the format yyyy-MM-dd HH:mm:ss and is stored
        // only in the local row.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now_date = sdf.format(new Date());
        db_data=new String[6];

        post_param = "";

        //POST内に記述する情報
        //ユーザーシークレットＩＤ、相手先ユーザーシークレットＩＤ、本文、画像有無、フォルダ名、ファイル名
        if(bmp!=null){
            // Six values in this order: own id, partner id, body, "on", folder name and file name.
            // Double quotes in the body become single quotes so the quoted list keeps its shape;
            // for example, say "hi" is sent as say 'hi'. The local row keeps the original text.
            post_param = "\""+ regist_c_data[0][0] +"\",\""+ user_seq +"\",\""+send_msg.replaceAll("\"", "\'")+"\",\"" + "on" + "\",\""+foldername+"\",\""+filename+"\"";
            db_data= new String[]{"1","0",send_msg,now_date,"on",user_seq};
        }else{
            // Without an image, the photo flag is "off" and "-" takes the place of both folder and
            // file name.
            post_param = "\""+regist_c_data[0][0]+"\",\""+user_seq+"\",\""+send_msg.replaceAll("\"", "\'")+"\",\""+"off"+"\",\"-\",\"-\"";
            db_data= new String[]{"1","0",send_msg,now_date,"off",user_seq};
        }

        RequestQueue queue = AppController.getInstance().getRequestQueue();

        String url = "https://"+api_access_url+"/9.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new  Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {

                        //***レスポンス処理***
                        MCrypt mCrypt = new MCrypt();
                        /* Decrypt */
                        String res="";
                        try {
                            res=new String(mCrypt.decrypt(s),"UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //***レスポンス処理***

                        //まず、returnデータに項目分すべて入っているかチェック（１０個）
                        String[] back_data = res.split(CommonData.Common_Separate_Value);
                        if(back_data.length >=1){
                            if (back_data[0].equals("OK") && back_data.length == 10) {
                                //ちゃんと入っていたら　MailBoxとMailにデータを追加
                                String[] mailbox_Data=new String[]{"1",back_data[1],back_data[2],back_data[3],back_data[4],back_data[5],back_data[6],back_data[7],back_data[8],back_data[9]};

                                //まずMailDBに追加する
                                mail_database = new DB_Mail(getApplicationContext());
                                // The message is inserted only after the server accepts it, so a
                                // rejected send leaves no local row.
                                mail_database.insertDB(db_data);
                                mail_database.closeDB();

                                //次にメールBOXにも追加

                                mailbox_database = new DB_MailBox(getApplicationContext());
                                mailbox_database.updateDB(mailbox_Data);
                                mailbox_database.closeDB();

                                //更新完了したらmail_exchangeを再作成
                                //mail_exchangeの中身をクリア

                                mail_database = new DB_Mail(getApplicationContext());
                                mail_datas = mail_database.AllreadDB(user_seq);
                                mail_database.closeDB();

                                // The existing list is cleared and refilled in place, because
                                // adapter_mailExchange wraps this same instance and only needs
                                // notifyDataSetChanged.
                                mail_exchange.clear();
                                for(int lc1=0;lc1 < mail_datas.length;lc1++) {

                                        Item_MailExchange item_mail = new Item_MailExchange();
                                    item_mail.mail_type=mail_datas[lc1][0];
                                    if(user_datas[5].equals("no")){
                                        if(user_datas[6].equals("1")){
                                            item_mail.mail_image="man_no";
                                        }else if(user_datas[6].equals("2")){
                                            item_mail.mail_image="woman_no";
                                        }else{
                                            item_mail.mail_image=user_datas[5];
                                        }

                                    }else{
                                        item_mail.mail_image="https://"+photo_url+"/profile/"+user_datas[5];
                                    }
                                    item_mail.mail_name=user_datas[7];
                                    item_mail.mail_body=mail_datas[lc1][2];
                                    item_mail.mail_date=mail_datas[lc1][3];
                                    item_mail.mail_photo=mail_datas[lc1][4];
                                    item_mail.mail_photo_w=0;
                                    item_mail.mail_photo_y=0;
                                    item_mail.screen_w=Measuredwidth;
                                    item_mail.mail_seq=mail_datas[lc1][1];


                                    mail_exchange.add(item_mail);

                                }



                                //bmpの中身を破棄する
                                bmp=null;
                                image_flg=false;
                                m_m2_IB1.setImageResource(R.drawable.picture_button);
                                m_m2_ET1.setText("");

                                adapter_mailExchange.notifyDataSetChanged();
                                //ダイヤログ表示を消す
                                messageDL2.hide();
                                Toast.makeText(getApplicationContext(),"送信が完了しました。",Toast.LENGTH_LONG).show();



                            } else if (back_data[0].equals("ERR1")) {
                                //ダイヤログ表示を消す
                                messageDL2.hide();
                                Toast.makeText(getApplicationContext(),"NGワードが含まれています。",Toast.LENGTH_LONG).show();
                            } else if (back_data[0].equals("ERR2")) {
                                //エラーページに遷移
                                //ダイヤログ表示を消す
                                messageDL2.hide();
                                Intent intent = new Intent(getApplicationContext(), Activity_Error1.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            } else if (back_data[0].equals("ERR3")) {
                                //ダイヤログ表示を消す
                                messageDL2.hide();
                                Toast.makeText(getApplicationContext(),"送信失敗",Toast.LENGTH_LONG).show();

                            } else {
                                //ダイヤログ表示を消す
                                messageDL2.hide();
                                Toast.makeText(getApplicationContext(),"通信失敗",Toast.LENGTH_LONG).show();
                            }
                        }else{
                            //ダイヤログ表示を消す
                            messageDL2.hide();
                            Toast.makeText(getApplicationContext(),"通信失敗",Toast.LENGTH_LONG).show();
                        }






                    }
                },
                new  Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        messageDL2.hide();
                        Toast.makeText(getApplicationContext(),"通信失敗",Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String,String>();

                //暗号化
                MCrypt mcrypt = new MCrypt();

                try {
                    params.put("param", MCrypt.bytesToHex(mcrypt.encrypt(post_param)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        queue.add(postRequest);
    }

    /**
     * Only acts while the limiter is locked. After confirmation of the point cost, it posts own id
     * and partner id to 35.php; a single "OK" marks the limiter unlocked, so later taps do
     * nothing.
     */
    public void limiter_change(View view){
        if(!limiter_flg) {
            new AlertDialog.Builder(this)
                    .setTitle("所持Pt" + limit_unlock_point + "Ptを差し引きしてリミッター解除を行いますか？")
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            messageDL.show();
                            RequestQueue queue = AppController.getInstance().getRequestQueue();

                            String url = "https://" + api_access_url + "/35.php";
                            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String s) {

                                            //***レスポンス処理***
                                            MCrypt mCrypt = new MCrypt();
                                            /* Decrypt */
                                            String res = "";
                                            try {
                                                res = new String(mCrypt.decrypt(s), "UTF-8");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            //***レスポンス処理***

                                            String[] back_data = res.split(CommonData.Common_Separate_Value);
                                            // Success requires exactly one value; ERR1 opens the
                                            // error screen, and anything else shows the
                                            // unlock-failed toast.
                                            if (back_data.length == 1) {
                                                if (back_data[0].equals("OK")) {
                                                    //ダイヤログ表示を消す
                                                    messageDL.hide();

                                                    m_m2_TV1.setText("解除済");

                                                    limiter_flg=true;
                                                    Toast.makeText(getApplicationContext(), "解除が完了しました。",Toast.LENGTH_LONG).show();

                                                } else if (back_data[0].equals("ERR1")) {
                                                    //エラーページに遷移
                                                    //ダイヤログ表示を消す
                                                    messageDL.hide();
                                                    Intent intent = new Intent(getApplicationContext(), Activity_Error1.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                } else {
                                                    //ダイヤログ表示を消す
                                                    messageDL.hide();
                                                    Toast.makeText(getApplicationContext(), "解除に失敗しました。", Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                //ダイヤログ表示を消す
                                                messageDL.hide();
                                                Toast.makeText(getApplicationContext(), "解除に失敗しました。", Toast.LENGTH_LONG).show();
                                            }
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
                                    //自分のレジスト情報はsqliteから取得
                                    DB_Regist regist_database = new DB_Regist(getApplicationContext());
                                    String[][] regist_c_data = regist_database.AllreadDB();
                                    regist_database.closeDB();


                                    //POST内に記述する情報
                                    //自分のシークレットID、相手先ユーザーシークレットID
                                    String post_param = "\"" + regist_c_data[0][0] + "\",\"" + user_seq + "\"";

                                    //暗号化
                                    MCrypt crypt = new MCrypt();
                                    try {
                                        params.put("param", MCrypt.bytesToHex(crypt.encrypt(post_param)));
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
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }

    }

    /**
     * Toggles the favorite state and the label color: light blue means favorite, white means not.
     * When adding, any existing row for user_seq is deleted before updateDB writes one.
     */
    public void favorite_change(View view){
        if(favarite_flg){
            favorite_database = new DB_Favorite(this);
            favorite_database.deleteDB(user_seq);
            favorite_database.closeDB();
            favarite_flg=false;

            m_m2_TV2.setTextColor(Color.parseColor("#ffffff"));

        }else{
            favorite_database = new DB_Favorite(this);
            favorite_database.deleteDB(user_seq);
            favorite_database.updateDB(user_seq);
            favorite_database.closeDB();
            favarite_flg=true;

            m_m2_TV2.setTextColor(Color.parseColor("#a1c4ea"));

        }
    }

    /**
     * Treats a null result or an empty first column as not a favorite, and colors m_m2_TV2 to
     * match.
     */
    void favorite_check(){
        favorite_database = new DB_Favorite(this);
        String[] favorite_datas=favorite_database.readDB(user_seq);
        favorite_database.closeDB();
        if(favorite_datas!=null){
            if(favorite_datas[0].equals("")){favarite_flg=false;
            }else{favarite_flg=true;}
        }else{
            favarite_flg=false;
        }

        if(favarite_flg){
            m_m2_TV2.setTextColor(Color.parseColor("#a1c4ea"));
        }else{
            m_m2_TV2.setTextColor(Color.parseColor("#ffffff"));
        }

    }

    /**
     * When opened from a push, the login top screen is started with a cleared stack so that
     * closing this screen leaves somewhere to land; the activity then always finishes.
     */
    public void common_header_click_1(View view){
        if(push_flg)        {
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

    /**
     * Runs the same refresh as onCreate but ignores the notice line, so no popup appears, and it
     * never shows the loading dialog.
     */
    public void common_footer_click_1(View view) {
        RequestQueue queue = AppController.getInstance().getRequestQueue();

        String url = "https://"+api_access_url+"/6.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new  Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        //***レスポンス処理***
                        MCrypt mCrypt = new MCrypt();
                        /* Decrypt */
                        String res="";
                        try {
                            res=new String(mCrypt.decrypt(s),"UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Rows are sized with the same rule as the other refreshes: response lines
                        // minus the two header lines.
                        String[][] api_datas=new String[Math.max(res.split(CommonData.Common_Separate_Line).length - 2, 0)][6];
                        //***レスポンス処理***


                        if (res.equals("")){
                            Toast.makeText(getApplicationContext(),"通信失敗",Toast.LENGTH_LONG).show();
                        }else{
                            String[] back_data=res.split(CommonData.Common_Separate_Line);
                            for(int lc1=0;lc1 < back_data.length;lc1++){
                                String[]  back_data2 = back_data[lc1].split(CommonData.Common_Separate_Value);
                                if(lc1==0){
                                    unread_mail_count=Integer.parseInt(back_data2[0]);
                                    if(back_data2[1].equals("on")){
                                        limiter_flg=true;
                                    }else{
                                        limiter_flg=false;
                                    }
                                    limit_unlock_point=Integer.parseInt(back_data2[2]);

                                }else{
                                    if (lc1==1){
                                        //skip
                                    }else{//受信データ
                                        // 要素数が８件の場合のみデータを取得
                                        if (back_data2.length == 8) {
                                            api_datas[lc1 - 2][0] = "2";
                                            api_datas[lc1 - 2][1] = back_data2[0];
                                            api_datas[lc1 - 2][2] = back_data2[1];
                                            api_datas[lc1 - 2][3] = back_data2[2];
                                            api_datas[lc1 - 2][4] = back_data2[3];
                                            api_datas[lc1 - 2][5] = user_seq;

                                        }


                                    }
                                }
                            }
                            // The server rows are written before the re-read below, so the list
                            // reflects this response.
                            mail_database = new DB_Mail(getApplicationContext());
                            mail_database.deleteRecvDB(user_seq);
                            mail_database.updateDB(api_datas);
                            mail_database.closeDB();
                        }


                        //一度mailDBを取得しなおす
                        mail_database = new DB_Mail(getApplicationContext());
                        mail_datas = mail_database.AllreadDB(user_seq);
                        mail_database.closeDB();

                        String[] mailbox_DB_Data = new String[10];

                        mail_exchange = new ArrayList<Item_MailExchange>();

                        for(int lc1=0;lc1 < mail_datas.length;lc1++) {

                            Item_MailExchange item_mail = new Item_MailExchange();
                            item_mail.mail_type=mail_datas[lc1][0];
                            if(user_datas[5].equals("no")){
                                if(user_datas[6].equals("1")){
                                    item_mail.mail_image="man_no";
                                }else if(user_datas[6].equals("2")){
                                    item_mail.mail_image="woman_no";
                                }else{
                                    item_mail.mail_image=user_datas[5];
                                }

                            }else{
                                item_mail.mail_image="https://"+photo_url+"/profile/"+user_datas[5];
                            }
                            item_mail.mail_name=user_datas[7];
                            item_mail.mail_body=mail_datas[lc1][2];
                            item_mail.mail_date=mail_datas[lc1][3];
                            item_mail.mail_photo=mail_datas[lc1][4];
                            item_mail.mail_photo_w=0;
                            item_mail.mail_photo_y=0;
                            item_mail.screen_w=Measuredwidth;
                            item_mail.mail_seq=mail_datas[lc1][1];

                            mail_exchange.add(item_mail);

                            //MailBox更新用データ作成
                            mailbox_DB_Data[0]="1";
                            mailbox_DB_Data[1]=user_seq;
                            mailbox_DB_Data[2]=mail_datas[lc1][3];
                            mailbox_DB_Data[3]="1";
                            mailbox_DB_Data[4]=mail_datas[lc1][2];
                            mailbox_DB_Data[5]=user_datas[5];
                            mailbox_DB_Data[6]=user_datas[6];
                            mailbox_DB_Data[7]=user_datas[7];
                            mailbox_DB_Data[8]=user_datas[8];
                            mailbox_DB_Data[9]=mail_datas[lc1][0];

                        }

                        mailbox_database = new DB_MailBox(getApplicationContext());
                        mailbox_database.updateDB(mailbox_DB_Data);
                        mailbox_database.closeDB();


                        // A new adapter over the rebuilt list, scrolled to the last row.
                        adapter_mailExchange = new Adapter_MailExchange(getApplicationContext(), 0, mail_exchange);
                        m_m2_LV1.setAdapter(adapter_mailExchange);
                        m_m2_LV1.setSelection(0);
                        int last = m_m2_LV1.getCount() - 1;
                        m_m2_LV1.setSelection(last);

                        if(unread_mail_count > 0){
                            m_m2_CTV1.setVisibility(View.VISIBLE);
                        }else{
                            m_m2_CTV1.setVisibility(View.GONE);
                        }

                        if(limiter_flg){
                            m_m2_TV1.setText("解除済");
                        }



                        //ダイヤログ表示を消す
                        messageDL.hide();



                    }
                },
                new  Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        messageDL2.hide();
                        Toast.makeText(getApplicationContext(),"通信失敗",Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String,String>();

                //暗号化
                MCrypt mcrypt = new MCrypt();


                //自分のレジスト情報はsqliteから取得
                DB_Regist regist_database = new DB_Regist(getApplicationContext());
                String[][] regist_c_data = regist_database.AllreadDB();
                regist_database.closeDB();


                //POST内に記述する情報
                //ユーザーシークレットＩＤ、相手先ユーザーシークレットＩＤ、"0"
                String post_param = "\"" + regist_c_data[0][0] + "\",\"" + user_seq+"\",\"0\"";

                try {
                    params.put("param", MCrypt.bytesToHex(mcrypt.encrypt(post_param)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        queue.add(postRequest);
    }
    /**
     * Opens the mail list with list_view_flg "1"; after a push, the login top is started first.
     * This screen is not finished.
     */
    public void common_footer_click_2(View view){
        if(push_flg){
            Intent intent = new Intent(getApplicationContext(), Activity_Main_LoginTop.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        Intent intent = new Intent(this, Activity_Main_Mail1.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("list_view_flg","1");
        startActivity(intent);
    }
    /**
     * Opens the search screen on a cleared stack, starting the login top first when opened from a
     * push.
     */
    public void common_footer_click_3(View view){
        if(push_flg)          {
            Intent intent = new Intent(getApplicationContext(), Activity_Main_LoginTop.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        Intent intent = new Intent(this, Activity_Main_Search1.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    /**
     * Opens the other-menu screen on a cleared stack, with the same push handling as the other
     * footer buttons.
     */
    public void common_footer_click_4(View view){
        if(push_flg)        {
            Intent intent = new Intent(getApplicationContext(), Activity_Main_LoginTop.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        Intent intent = new Intent(this, Activity_Main_Other1.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Starts the login top screen directly, whether or not the screen came from a push.
     */
    public void common_footer_click_5(View view){
        Intent intent = new Intent(this, Activity_Main_LoginTop.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Closes the new-mail popup created by a refresh response.
     */
    public void popupClose(View v){
        popupWin.dismiss();
    }

}
