/*
 * Shows the signed-in member's own profile, read from the profile rows stored on the device, and
 * on every normal start also opens Activity_Main_LoginTopSpecial on top of it. When started with
 * the extra finish_flg set to "on", it instead raises the finish flag of each listed screen and
 * closes itself. Those screens then finish in their onRestart when they come back into view. Area,
 * city and age codes from the profile become labels through AppController's parallel label and
 * code arrays.
 */
package site.talk.aqua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

//ログイン後のTOP(自分のプロフィール)
public class Activity_Main_LoginTop extends Activity {
    /**
     * Static so other screens can reach this screen's flag; each onCreate replaces it with a
     * fresh, unset flag.
     */
    public static FinishFlg mFlag;
    AppController CommonData;

    ImageView m_lt_IV1;
    TextView m_lt_TV1;
    TextView m_lt_TV2;
    TextView m_lt_TV3;
    TextView m_lt_TV4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the withdrawal branch, so the list below includes this screen's own
        // non-null flag.
        mFlag = new FinishFlg();

        //退会後はすべての画面を終了してアプリを閉じる
        if ("on".equals(getIntent().getStringExtra("finish_flg"))) {
            // A screen that has not been created since the process started still holds null here
            // and is skipped by the null check.
            FinishFlg[] flags = {Activity_Main_LoginTopSpecial.mFlag, Activity_Main_Mail1.mFlag,
                    Activity_Main_Mail2.mFlag, Activity_Main_Mail3.mFlag, Activity_Main_Mail4.mFlag,
                    Activity_Main_Mail5.mFlag, Activity_Main_Other1.mFlag, Activity_Main_Other2.mFlag,
                    Activity_Main_Search1.mFlag, Activity_Main_Search3.mFlag, Activity_Main_Search4.mFlag,
                    Activity_Other_CRM.mFlag, Activity_Other_Description.mFlag, Activity_Other_Help.mFlag,
                    Activity_Other_Menu.mFlag, Activity_Other_Money.mFlag, Activity_Other_WebView.mFlag,
                    Activity_Other_Withdrawal.mFlag, mFlag};
            for (FinishFlg flag : flags) {
                if (flag != null) {
                    flag.setFinishFlg(true);
                }
            }
            // Returns before the layout and CommonData are set up, so profile_set must not be
            // reached on this path.
            finish();
            return;
        }

        //CommonApplicationの呼び出し
        CommonData = (AppController)getApplication();
        //各種グローバル変数の初期化
        CommonData.GlobalsAllInit();

        setContentView(R.layout.activity_main_logintop);
        m_lt_IV1 = (ImageView)findViewById(R.id.m_lt_IV1);
        m_lt_TV1 = (TextView)findViewById(R.id.m_lt_TV1);
        m_lt_TV2 = (TextView)findViewById(R.id.m_lt_TV2);
        m_lt_TV3 = (TextView)findViewById(R.id.m_lt_TV3);
        m_lt_TV4 = (TextView)findViewById(R.id.m_lt_TV4);

        profile_set();

        //お知らせ(API38)の表示
        startActivity(new Intent(this, Activity_Main_LoginTopSpecial.class));
    }

    //端末に保存した自分のプロフィールを表示
    void profile_set() {
        // Only the first row is shown; with no rows the views keep whatever the layout gives them.
        DB_Profile profile_database = new DB_Profile(this);
        String[][] profile = profile_database.AllreadDB();
        profile_database.closeDB();
        if (profile.length == 0) {
            return;
        }
        //name, area, city, sex, age, msg, photo_flg
        String[] p = profile[0];
        // Sex code "1" gets the male sign and any other code the female sign; e.g. sex "2" and
        // name "A" shows "♀A".
        m_lt_TV1.setText((p[3].equals("1") ? "♂" : "♀") + p[0]);
        // Area and city are looked up without a leading unspecified entry, so a code missing from
        // its array becomes an empty label. The city arrays are chosen by the area code in p[1].
        m_lt_TV2.setText(label(CommonData.GlobalsGetArea(false), CommonData.GlobalsGetAreaCode(false), p[1])
                + " " + label(CommonData.GlobalsGetCity(p[1], false), CommonData.GlobalsGetCityCode(p[1], false), p[2]));
        m_lt_TV3.setText(label(CommonData.GlobalsGetAge(false), CommonData.GlobalsGetAgeCode(false), p[4]));
        m_lt_TV4.setText(p[5]);
        // The placeholder image is picked by sex code: "1", "2" and anything else each get their
        // own drawable.
        m_lt_IV1.setImageResource(p[3].equals("1") ? R.drawable.no_man : p[3].equals("2") ? R.drawable.no_woman : R.drawable.no_other);
    }

    //コードに対応する表示名
    private String label(String[] labels, String[] codes, String code) {
        // Linear scan for the first matching code, returning the label at the same index. E.g.
        // codes {"10","20"} with labels {"X","Y"} and code "20" gives "Y". This relies on labels
        // being at least as long as codes.
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(code)) {
                return labels[i];
            }
        }
        return "";
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Set by the withdrawal path of a later instance, so this instance closes when the user
        // returns to it.
        if(mFlag.getFinishFlg()){
            finish();
        }
    }

    //ヘッダー左側ボタンが押された時の処理
    public void common_header_click_1 (View view) {
        finish();
    }

    //ヘッダー右側ボタンが押された時の処理
    public void common_header_click_2(View view) {
        startActivity(new Intent(this, Activity_Other_Menu.class));
    }

    //フッター1ボタンが押された時の処理(プロフィール再表示)
    public void common_footer_click_1 (View view) {
        // Rereads the rows stored on the device; nothing is sent to the server.
        profile_set();
    }

    //フッター2ボタンが押された時の処理
    public void common_footer_click_2 (View view) {
        Intent intent = new Intent(this, Activity_Main_Mail1.class);
        // CLEAR_TOP finishes the screens that sit above an existing instance of the target in the
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("list_view_flg","1");
        startActivity(intent);
    }

    //フッター3ボタンが押された時の処理
    public void common_footer_click_3 (View view) {
        Intent intent = new Intent(this, Activity_Main_Search1.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    //フッター4ボタンが押された時の処理
    public void common_footer_click_4 (View view) {
        Intent intent = new Intent(this, Activity_Main_Other1.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    //フッター5ボタンが押された時の処理
    public void common_footer_click_5 (View view) {
        Intent intent = new Intent(this, Activity_Main_LoginTop.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
