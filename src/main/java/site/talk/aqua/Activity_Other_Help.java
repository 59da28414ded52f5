/*
 * Builds a list of help topics fetched from the server, followed by two fixed rows for inquiry and
 * withdrawal, and sends each tap to the matching screen. onCreate sets up a spinner dialog, queues
 * a Volley POST to 24.php with an empty param field, and installs the list click listener. The
 * reply is decoded with MCrypt, split into lines and each line into fields; each line becomes a
 * type 99 row carrying a sequence number. Rows of type 11 and 15 are then appended. A tap on a 99
 * row opens Activity_Other_Description with that number, 11 opens Activity_Other_CRM and 15 opens
 * Activity_Other_Withdrawal.
 */
package site.talk.aqua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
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

public class Activity_Other_Help extends Activity {

    //終了フラグ
    public static FinishFlg mFlag;

    //グローバル変数
    AppController CommonData;

    //共通設定
    SharedPreferences SettingData;
    String api_access_url;

    //メッセージダイアログ
    ProgressDialog messageDL;

    //UI
    ListView o_h_LV1;

    //リストデータ
    List<Item_Setting> list_setting;

    //アダプタ
    Adapter_Setting adapter_setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //終了フラグ
        mFlag = new FinishFlg();

        //共通設定
        SettingData = getSharedPreferences("LIKE_DATA", MODE_PRIVATE);

        //グローバル変数
        CommonData = (AppController)getApplication();
        CommonData.GlobalsAllInit();

        //共通設定
        api_access_url = SettingData.getString("access_url","");

        messageDL = new ProgressDialog(this);
        messageDL.setTitle("データ取得");
        messageDL.setMessage("取得中...");
        messageDL.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        messageDL.setCancelable(false);

        setContentView(R.layout.activity_other_help);

        //UIパーツ取得
        o_h_LV1 = (ListView) findViewById(R.id.o_h_LV1);

        //リストデータ
        list_setting = new ArrayList<Item_Setting>();

        // Shown before the request is queued; the success handler dismisses it and the error
        // handler hides it.
        messageDL.show();

        //Volleyインスタンス生成
        RequestQueue queue = AppController.getInstance().getRequestQueue();

        //リクエスト
        String urlString = "https://"+api_access_url+"/24.php";

        StringRequest postRequest = new StringRequest(Request.Method.POST, urlString,

                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        //暗号解除
                        MCrypt mCrypt = new MCrypt();
                        String res = "";
                        try {
                            res = new String(mCrypt.decrypt(response), "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Shows a toast only: processing goes on with an empty res, which
                            // gives no topic rows but still adds the two fixed rows and sets the
                            // adapter.
                            Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                        }

                        String[][] api_datas;

                        //データ処理
                        String[] back_data = res.split(CommonData.Common_Separate_Line);

                        // One row per line with two columns; a row stays null where its line has
                        // fewer than two fields.
                        api_datas = new String[back_data.length][2];

                        for (int back_i = 0; back_i < back_data.length; back_i++) {

                            String[] back_data2 = back_data[back_i].split(CommonData.Common_Separate_Value);

                            if(back_data2.length >= 2) {
                                api_datas[back_i][0] = back_data2[0];
                                api_datas[back_i][1] = back_data2[1];
                            }
                        }

                        for (int he_i = 0; he_i < api_datas.length; he_i++) {

                            Item_Setting item_menu = new Item_Setting();

                            item_menu.setting_list_type = "99";
                            item_menu.setting_list_icon = "99";

                            item_menu.setting_list_string = api_datas[he_i][1];
                            item_menu.setting_list_seq = api_datas[he_i][0];

                            // Skips the null rows left above, so an empty reply, which splits into
                            // one empty line, adds no topic rows.
                            if(item_menu.setting_list_string != null) {
                                list_setting.add(item_menu);
                            }
                        }

                        // The fixed rows come after the server topics and carry no seq, since
                        // their screens take no number.
                        Item_Setting item_menu;

                        item_menu = new Item_Setting();
                        item_menu.setting_list_type = "11";
                        item_menu.setting_list_icon = "99";
                        item_menu.setting_list_string = "お問い合わせ";
                        list_setting.add(item_menu);

                        item_menu = new Item_Setting();
                        item_menu.setting_list_type = "15";
                        item_menu.setting_list_icon = "99";
                        item_menu.setting_list_string = "退会";
                        list_setting.add(item_menu);

                        // The adapter is set only here; after a network error it is never set and
                        // the list stays blank.
                        adapter_setting = new Adapter_Setting(getApplicationContext(), 0, list_setting);
                        o_h_LV1.setAdapter(adapter_setting);

                        messageDL.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        messageDL.hide();
                        Toast.makeText(getApplicationContext(), "通信失敗", Toast.LENGTH_LONG).show();
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                try {
                    // No registration value is read here; the request carries only an empty param
                    // field, with no encryption.
                    params.put("param", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return params;
            }
        };

        queue.add(postRequest);


        // Installed right after the request is queued, but taps can only reach it once the
        // response handler has set the adapter.
        o_h_LV1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                InputMethodManager imm = (InputMethodManager)getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                ListView listView = (ListView) parent;   //クリックした項目を取得
                Item_Setting item = (Item_Setting) listView.getItemAtPosition(pos);

                // Type 1 rows do nothing, and no row of that type is created in this class.
                if(item.setting_list_type == "1") {//項目

                }else if(item.setting_list_type == "99"){//Web(番号別)
                    Intent intent = new Intent(getApplicationContext(), Activity_Other_Description.class);
                    // With CLEAR_TOP, an instance of the target already in the task, and every
                    // screen above it, is closed before the new one starts.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The seq taken from field 0 of the server line becomes the number that the
                    // description screen sends to 25.php.
                    intent.putExtra("SelectNo", item.setting_list_seq);
                    startActivity(intent);
                }else if(item.setting_list_type == "11"){//CRM
                    Intent intent = new Intent(getApplicationContext(), Activity_Other_CRM.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }else if(item.setting_list_type == "15"){//退会
                    Intent intent = new Intent(getApplicationContext(), Activity_Other_Withdrawal.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // When the flag reports finish on return to this screen, the screen closes itself instead
        // of showing again.
        if(mFlag.getFinishFlg()){
            //終了（画面削除）
            finish();
        }
    }

    /**
     * Public, with a single View parameter, the shape Android requires for a method named in a
     * layout's onClick attribute.
     */
    public void common_header_click_1(View view) {
        //画面削除
        finish();
    }

    /**
     * Second header handler; it does nothing on this screen.
     */
    public void common_header_click_2(View view) {
    }
}
