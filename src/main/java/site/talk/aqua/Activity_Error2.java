/*
 * Shows an error screen driven by the "ErrorNo" and "ErrorMsg" intent extras. When ErrorNo is "2",
 * the button leads back to StartActivity. For any other number, the message is shown and the
 * button is hidden. The back key must be pressed twice within one second: the first press starts a
 * CountDownTimer that clears the shared pressed flag when it finishes.
 */
package site.talk.aqua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

//----------------------------------------------------------
// エラー画面
//----------------------------------------------------------
public class Activity_Error2 extends Activity {
    // ボタン
    Button err2_B1;

    // テキスト
    TextView err2_TV1;

    // キーイベント
    private CountDownTimer keyEventTimer;
    /**
     * Stays true from the first back press until keyEventTimer finishes one second later.
     */
    private boolean pressed = false;

    // フィールド
    String error_no = "";
    String error_msg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // キーイベントの制御
        keyEventTimer = new CountDownTimer(1000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                pressed = false;
            }
        };

        // インテントでエラー文字を受け取り表示する
        Intent intent = getIntent();
        // getStringExtra returns null when an extra is absent. error_no has equals called on it
        // below, so callers must supply "ErrorNo".
        error_no  = intent.getStringExtra("ErrorNo");
        error_msg = intent.getStringExtra("ErrorMsg");

        // 画面表示の設定
        setContentView(R.layout.activity_error2);

        // テキストオブジェクト
        err2_TV1 = (TextView) findViewById(R.id.err2_TV1);

        // ボタンオブジェクト
        err2_B1 = (Button) findViewById(R.id.err2_B1);

        // エラーNo=2の時にボタンの処理を設定する
        if(error_no.equals("2")){
            // スタートボタン。StartActivityへ飛ぶ
            err2_B1.setOnClickListener(new View.OnClickListener() {
                // Only attached when ErrorNo is "2". In every other case the button is GONE, so it
                // cannot be clicked.
                public void onClick(View v) {
                    // 画面遷移していく
                    Intent intent = new Intent(getApplicationContext(), StartActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    // 画面遷移
                    finish();
                }
            });

        }else{
            // エラー時のメッセージを表示
            err2_TV1.setText(error_msg);

            // ボタンを非表示に設定
            err2_B1.setVisibility(View.GONE);

        }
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

    //----------------------------------------------------------------------------------------
    // 連続してバックキーを押すと、アプリを終了させるようにする
    //----------------------------------------------------------------------------------------
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Stays false when the first back press is handled here, which reports the event as not
        // handled and keeps it from reaching the default back handling.
        boolean ret = false;

        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (!pressed) {
                // Cancelling before starting restarts the full one-second window each time a first
                // press is seen.
                keyEventTimer.cancel();
                keyEventTimer.start();
                Toast.makeText(this, "もう一度、押すと、終了します。", Toast.LENGTH_SHORT).show();
                pressed = true;

            } else {
                // A second press within the window goes to the default handling, where the back
                // key ends this activity.
                ret = super.dispatchKeyEvent(event);

            }

        } else {
            ret = super.dispatchKeyEvent(event);

        }
        return ret;
    }
}
