package site.talk.aqua;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    private NotificationManager notificationManager;
    public static final int NOTIFICATION_ID = 1;
    private NotificationCompat.Builder builder;       
 
    public GcmIntentService(String name) {
        super(name);
    }
 
    /**
     * No-argument constructor the platform uses to create the service.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
         Bundle extras = intent.getExtras();
         GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
         // The getMessageType() intent parameter must be the intent you received
         // in your BroadcastReceiver.         
         String messageType = gcm.getMessageType(intent);
         if (!extras.isEmpty()) { // has effect of unparcelling Bundle               
             /*
              * Filter messages based on message type. Just ignore any message
              * types you're not interested in, or that you don't recognize.
              */
             if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                 // 送信エラーは無視
             } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                 // サーバ上で削除されたメッセージは無視

          } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                 // Post notification of received message.
                 String message = extras.getString("message");
                 // type picks the tap target: "1" opens the mail screen and "2" the action screen.
                 // Any other value, or none, opens StartActivity with no extras.
                 String type = extras.getString("type");
                 String add_param = extras.getString("add_param");
                 String add_param2 = extras.getString("add_param2");
                 sendNotification(message,type,add_param,add_param2);
             }
         }
         // Reached on every path, including empty bundles and ignored message types, so the
         // wakeful start is always completed.
         GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
 

    private void sendNotification(String msg,String type, String add_param,String add_param2) {
        //スクリーン上に表示
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        //ステータスバーに表示される時間
        builder.setWhen(System.currentTimeMillis());
        //ステータスバー上のタイトル
        builder.setContentTitle("aqua talk");
        //プッシュメッセージの表示内容
        builder.setContentText(msg);
        //クリックしたら、バーから消す
        builder.setAutoCancel(true);
        //アプリのアイコン
        builder.setSmallIcon(R.drawable.appli_icon_2);

        //タップ時のアクションを設定
        Intent intent = new Intent(getApplicationContext(), StartActivity.class);
        if("1".equals(type)){
            //メールが来た場合
            intent = new Intent(getApplicationContext(), Activity_Main_Mail2.class);
            intent.putExtra("user_seq",add_param);
            intent.putExtra("read_flg","未読");
            intent.putExtra("push_flg","on");
        }else if("2".equals(type)){
            //アクションが来た場合
            intent = new Intent(getApplicationContext(), Activity_Main_Mail5.class);
            intent.putExtra("info_seq",add_param);
            intent.putExtra("read_flg","未読");
            intent.putExtra("push_flg","on");
            intent.putExtra("seq_type", add_param2);
        }
        // Needed because the activity is started from a service context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));
        //マネージャに通知を登録
        Application app = getApplication();
        Context ctx = getApplication();
        NotificationManager mNotifyManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 0, so each push replaces the previous one and only the latest message stays
        // visible.
        mNotifyManager.cancel(0);
        mNotifyManager.notify(0, builder.getNotification());
    }
}
