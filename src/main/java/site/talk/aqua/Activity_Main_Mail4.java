/*
 * Shows one mail from API 7, identified by the "mail_seq" intent extra and the device ID from the
 * registration database. The reply fields are read by position: unread count, new-mail flag,
 * sender name, message text, status, and image file name. Only a reply with six or more fields and
 * status "OK" keeps the screen open. It loads the image from the photo host, toggles the unread
 * badge, and may pop up the newest unread message. Every other outcome finishes the activity; a
 * five-field reply with status "ERR2" opens the error screen first. The header and footer handlers
 * navigate to other screens, and onRestart closes this one when the static finish flag is set.
 */
package site.talk.aqua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class Activity_Main_Mail4 extends Activity {
    SharedPreferences SettingData;		 //固有データ保存用
    /**
     * Static, so every instance shares it; it is recreated in each onCreate and checked in
     * onRestart.
     */
    public static FinishFlg mFlag;
    AppController CommonData;
    String api_access_url;
    String photo_url;

    ProgressDialog messageDL;

    /**
     * Created only when a new-message popup is shown; popupClose dismisses it.
     */
    PopupWindow popupWin;

    /**
     * Initialised at construction, before onCreate, so the application-wide controller must
     * already exist when this activity is created.
     */
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    ImageView m_m4_IV1;
    TextView m_m4_CTV1;

    /**
     * Taken from field 0 of the reply; a value above zero shows the badge view.
     */
    int unread_mail_count = 0;
    //未読メッセージ送信者名
    String new_mail_name = "";
    //未読メッセージ本文
    String new_mail_msg = "";
    //メールのシークエンス
    String mail_seq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFlag = new FinishFlg();


        //Preferences登録されている情報呼び出し
        SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);
        //CommonApplicationの呼び出し
        CommonData = (AppController)getApplication();
        //各種グローバル変数の初期化
        CommonData.GlobalsAllInit();

        api_access_url = SettingData.getString("access_url", "");
        photo_url = SettingData.getString("photo_url", "");

        //前画面から送られてきたデータを受け取る
        mail_seq = getIntent().getStringExtra("mail_seq");

        //処理時メッセージ初期化
        messageDL = new ProgressDialog(this);
        messageDL.setTitle("データ取得");
        messageDL.setMessage("取得中...");
        messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancellable; every listener path hides it.
        messageDL.setCancelable(false);


        setContentView(R.layout.activity_main_mail4);
        m_m4_IV1 = (ImageView)findViewById(R.id.m_m4_IV1);
        m_m4_CTV1 = (TextView)findViewById(R.id.m_m4_CTV1);

        //API7呼び出し---------------------------------------------------------------------------------------------
        //リクエストキュー作成
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        //アクセスURL
        String url = "https://"+api_access_url+"/7.php";

        //通信のリクエスト生成
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    //通信成功時
                    @Override
                    public void onResponse(String response) {
                        MCrypt mCrypt = new MCrypt();
                        String decrypted_msg = "";
                        //通信データのデコード
                        try {
                            byte[] decrypted_bytes = mCrypt.decrypt(response);
                            decrypted_msg = new String(decrypted_bytes,"UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                        }

                        if(!decrypted_msg.equals("")) {
                            // The separator is used as a regular expression, and trailing empty
                            // fields are dropped, which changes the field count checked below.
                            String[] api_datas = decrypted_msg.split(CommonData.Common_Separate_Value);
                            if (api_datas.length >= 6) {
                                unread_mail_count = Integer.parseInt(api_datas[0]);
                                // A flag of "0" leaves the name and message empty, so no popup is
                                // shown.
                                if(!api_datas[1].equals("0")){
                                    new_mail_name = api_datas[2];
                                    new_mail_msg = api_datas[3];
                                }
                                //4番に戻り値が設定
                                if (api_datas[4].equals("OK")) {

                                    String imageUrl = "https://"+photo_url+"/mail/"+api_datas[5];

                                    //同じURLの画像を取得済みならそのまま表示
                                    ImageLoader.ImageContainer mContainer = (ImageLoader.ImageContainer) m_m4_IV1.getTag();
                                    // The ImageView tag holds the last loader container; a cached
                                    // bitmap for the same URL is reused, otherwise a new load
                                    // starts and its container replaces the tag.
                                    if (mContainer != null && mContainer.getBitmap() != null && mContainer.getRequestUrl().equals(imageUrl)) {
                                        m_m4_IV1.setImageBitmap(mContainer.getBitmap());
                                    } else {
                                        // 表示するImageViewとデフォルトイメージをセットしてImageListener作成
                                        ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(m_m4_IV1,0,0);
                                        // 画像取得
                                        ImageLoader.ImageContainer mContainer1 = imageLoader.get(imageUrl,imageListener);
                                        //大元のImageViewにセット
                                        m_m4_IV1.setTag(mContainer1);
                                    }

                                    //未読メールの数の表記
                                    if(unread_mail_count > 0){
                                        m_m4_CTV1.setVisibility(View.VISIBLE);
                                    }else{
                                        m_m4_CTV1.setVisibility(View.GONE);
                                    }

                                    // Guarding with isFinishing avoids attaching a window to an
                                    // activity that is already closing.
                                    if(!new_mail_msg.equals("") && !isFinishing()){
                                        //ポップアップの作成・設定
                                        LinearLayout popLayout =(LinearLayout)getLayoutInflater().inflate(R.layout.popup_window_new_mail, null);
                                        TextView popupTextView1 = (TextView)popLayout.findViewById(R.id.popup_window_login_TV1);
                                        popupTextView1.setText(new_mail_name);
                                        TextView popupTextView2 = (TextView)popLayout.findViewById(R.id.popup_window_login_TV2);
                                        popupTextView2.setText(new_mail_msg);

                                        // The popup fills the parent, is anchored to the image
                                        // view, and is focusable, so it takes input until
                                        // popupClose dismisses it.
                                        popupWin = new PopupWindow(m_m4_IV1);
                                        popupWin.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT);
                                        popupWin.setContentView(popLayout);
                                        popupWin.setBackgroundDrawable(null);
                                        popupWin.setOutsideTouchable(false);
                                        popupWin.setFocusable(true);
                                        popupWin.showAtLocation(m_m4_IV1, Gravity.CENTER, 0, 0);
                                    }

                                    // Returning here is the only path that skips finish(); every
                                    // other reply keeps falling through to it.
                                    messageDL.hide();
                                    return;

                                }
                            } else if(api_datas.length == 5){
                                //サーバーからERR2が返された場合
                                unread_mail_count = Integer.parseInt(api_datas[0]);
                                // On "ERR2" the error screen is started with clear-top and
                                // new-task flags; finish() below still closes this screen.
                                if (api_datas[4].equals("ERR2")){
                                    //処理時メッセージ終了
                                    messageDL.hide();
                                    //エラー画面に遷移
                                    Intent intent = new Intent(getApplicationContext(), Activity_Error1.class);
                                    //flagの設定
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    //新画面を表示
                                    startActivity(intent);
                                }
                            }
                        }
                        // Reached on an empty reply, a short reply, a non-"OK" status, or after
                        // the "ERR2" redirect.
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    //通信エラー時
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //処理時メッセージ終了
                        messageDL.hide();
                        // On a network error the screen closes and a toast is left to inform the
                        // user.
                        finish();
                        Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                    }
                }
        )
        {
            //POSTリクエストの体を作成
            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<String,String>();

                //端末固有IDの取得
                DB_Regist regist_database = new DB_Regist(getApplicationContext());
                String[][] regist_c_data = regist_database.AllreadDB();
                //データベースを閉じる
                regist_database.closeDB();

                // Both values are quoted and comma-joined, e.g. ID abc and seq 12 give "abc","12".
                String post_param = "\""+regist_c_data[0][0]+"\",\""+mail_seq+"\"";

                MCrypt crypt = new MCrypt();
                /* パラメータをリクエストに付加 */
                try {
                    // Hex-encoded ciphertext goes in the form field "param"; if encryption throws,
                    // the map is sent without it.
                    params.put("param", MCrypt.bytesToHex(crypt.encrypt(post_param)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        //通信の実行
        queue.add(postRequest);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // When this activity comes back to the front, it closes itself if the shared flag reports
        // finish.
        if(mFlag.getFinishFlg()){
            finish();
        }
    }

    //ヘッダー左側ボタンが押された時の処理
    public void common_header_click_1 (View view) {
        // The left header button only closes this screen, returning to whatever is below it in the
        // stack.
        finish();
    }

    //ヘッダー右側ボタンが押された時の処理
    public void common_header_click_2(View view) {
        // 次の画面に遷移
        Intent intent = new Intent(Activity_Main_Mail4.this , Activity_Other_Menu.class);				//Intent作成
        // Opens the menu screen without flags, so it stacks on top of this one.
        startActivity(intent);
    }

    //フッター1ボタンが押された時の処理
    public void common_footer_click_1 (View view) {
    }

    //フッター2ボタンが押された時の処理
    public void common_footer_click_2 (View view) {
        //Mail1ページに遷移
        Intent intent = new Intent(this, Activity_Main_Mail1.class);
        //flagの設定（既ページが開いていれば移動）
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        //パラメータ付加（リストの参照先）
        intent.putExtra("list_view_flg","1");
        //次のページを表示
        startActivity(intent);
    }

    //フッター3ボタンが押された時の処理
    public void common_footer_click_3 (View view) {
        //サーチTOPページに遷移
        Intent intent = new Intent(this, Activity_Main_Search1.class);
        //flagの設定（既ページが開いていれば移動）
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        //次のページを表示
        startActivity(intent);
    }

    //フッター4ボタンが押された時の処理
    public void common_footer_click_4 (View view) {
        //その他ページに遷移
        Intent intent = new Intent(this, Activity_Main_Other1.class);
        //flagの設定（既ページが開いていれば移動）
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        //次のページを表示
        startActivity(intent);
    }

    //フッター5ボタンが押された時の処理
    public void common_footer_click_5 (View view) {
        //TOPページに遷移
        Intent intent = new Intent(this, Activity_Main_LoginTop.class);
        //flagの設定（既ページが開いていれば移動）
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        //次のページを表示
        startActivity(intent);
    }

    //ポップアップ内のボタン動作
    public void popupClose (View view) {
        // popupWin is only assigned when the popup was shown, so this handler relies on being
        // triggered from the popup layout.
        popupWin.dismiss();
    }
}
