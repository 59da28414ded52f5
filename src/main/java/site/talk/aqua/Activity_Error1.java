/*
 * Shows an error screen with a single button, which opens Activity_Other_Money and closes this
 * screen. Both header click handlers are left empty, so the header does nothing here.
 */
package site.talk.aqua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

//----------------------------------------------------------
// エラー画面
//----------------------------------------------------------
public class Activity_Error1 extends Activity {
    // ボタン
    Button err1_B1;

    /**
     * The button listener can only be attached after setContentView, because findViewById needs
     * the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画面表示の設定
        setContentView(R.layout.activity_error1);

        // ボタンオブジェクト
        err1_B1 = (Button) findViewById(R.id.err1_B1);


        //---------------------------------------------------------------
        // ボタン。Activity_Other_Moneyへ飛ぶ
        //---------------------------------------------------------------
        err1_B1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 画面遷移していく
                Intent intent = new Intent(getApplicationContext(), Activity_Other_Money.class);
                // NEW_TASK and CLEAR_TOP, together with finish(), keep this error screen out of
                // the back stack after the move.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                // 画面遷移
                finish();
            }
        });
    }

    //----------------------------------------------------------------------------------------
    // ヘッダーの設定1。処理なし
    //----------------------------------------------------------------------------------------
    public void common_header_click_1(View view) {
    }

    //----------------------------------------------------------------------------------------
    // ヘッダーの設定2。処理なし
    //----------------------------------------------------------------------------------------
    public void common_header_click_2(View view) {
    }
}
