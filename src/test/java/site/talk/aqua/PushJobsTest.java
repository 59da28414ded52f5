/*
 * Checks that a push broadcast reaches GcmIntentService, which posts a notification whose tap
 * opens a screen chosen by the push type. Each test registers first through AppRun.signUp. push()
 * then sends the broadcast, runs the started service by hand and reads the posted notification,
 * and tappedIntent fires its content intent and takes the next started screen from AppRun. Type
 * "1" leads to Activity_Main_Mail2; type "2" leads to Activity_Main_Mail5; any other type, or
 * none, leads to StartActivity.
 */
package site.talk.aqua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @Rule
    public final AppRun run = new AppRun();

    /** Sends the push as the push service does and runs the service the receiver starts. */
    private Notification push(String type, String param, String param2) {
        // The extras carry the text shown in the notification, the type that picks the screen, and
        // two parameters that become that screen's extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "新着メールがあります").putExtra("type", type)
                .putExtra("add_param", param).putExtra("add_param2", param2);
        run.app.sendBroadcast(push);
        run.settle();
        // Robolectric only queues the service start, so the queued intent is taken here, and the
        // assertion shows the receiver targeted GcmIntentService.
        Intent started = shadowOf(run.app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so the notification exists once
        // this returns.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        NotificationManager manager = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0; both pushes in eachPushOpensItsOwnSender are
        // read from this same id.
        return shadowOf(manager).getNotification(0);
    }

    /** Taps the notification: the screen it opens. */
    private Activity tap(Notification notification) throws Exception {
        return run.open(tappedIntent(notification));
    }

    @Test
    public void mailPushOpensTheConversation() throws Exception {
        run.signUp("はなこ");
        // Type "1" with add_param "1" must open the conversation with user_seq "1" and push_flg
        // "on".
        Notification notification = push("1", "1", "");
        assertEquals("aqua talk", shadowOf(notification).getContentTitle());
        assertEquals("新着メールがあります", shadowOf(notification).getContentText());
        assertEquals(R.drawable.appli_icon_2, notification.getSmallIcon().getResId());
        Activity screen = tap(notification);
        assertTrue(screen instanceof Activity_Main_Mail2);
        assertEquals("1", screen.getIntent().getStringExtra("user_seq"));
        assertEquals("on", screen.getIntent().getStringExtra("push_flg"));
    }

    @Test
    public void noticePushOpensTheNoticeAndAnyOtherTypeTheStart() throws Exception {
        run.signUp("はなこ");
        Activity notice = tap(push("2", "2", "2"));
        assertTrue(notice instanceof Activity_Main_Mail5);
        assertEquals("2", notice.getIntent().getStringExtra("info_seq"));
        assertEquals("2", notice.getIntent().getStringExtra("seq_type"));

        // Type "9" matches no case, so the tap starts StartActivity and carries no user_seq.
        Intent other = tappedIntent(push("9", "", ""));
        assertEquals(StartActivity.class.getName(), other.getComponent().getClassName());
        assertFalse(other.hasExtra("user_seq"));

        // typeのないプッシュも同じ
        assertEquals(StartActivity.class.getName(), tappedIntent(push(null, "", "")).getComponent().getClassName());
    }

    /** Taps the notification: the intent of the screen it starts. */
    private Intent tappedIntent(Notification notification) throws Exception {
        // Sending the PendingIntent makes Robolectric record a started activity, which nextIntent
        // polls for.
        notification.contentIntent.send();
        return run.nextIntent();
    }

    @Test
    public void eachPushOpensItsOwnSender() throws Exception {
        run.signUp("はなこ");
        push("1", "1", "");
        Notification second = push("1", "2", "");
        assertEquals("2", tappedIntent(second).getStringExtra("user_seq"));
    }
}
