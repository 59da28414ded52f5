/*
 * Drives the app's mail screens under Robolectric against the in-process server, starting each
 * test with a fresh sign-up and then the home screen's footer 2. Helpers open screens from the
 * intents the app starts and wait on each screen's messageDL dialog until a load finishes. Replies
 * are overridden one call at a time with replyOnce to exercise failures. Points are read from the
 * server by the device's key to check what each action costs. A second device acts only through
 * raw encrypted calls.
 */
package site.talk.aqua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.toolbox.ImageLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.imageio.ImageIO;

/** Mail jobs, run from the app's start (registration, then the home screen's footer 2). */
@RunWith(RobolectricTestRunner.class)
public class MailJobsTest {

    /**
     * Key of the second device, used in every raw call that device makes to the server.
     */
    static final String OTHER_KEY = "b2c3d4e5f60718293a4b";

    /**
     * A new AppRun for each test, on a free port, so server state and points start fresh.
     */
    @Rule
    public final AppRun run = new AppRun();
    /**
     * Controller of the latest mail top, set by mailTop, so tests can take that screen through
     * pause and resume.
     */
    ActivityController<Activity_Main_Mail1> top;

    // ------------------------------------------------------------------ mail top

    @Test
    public void mailTopShowsTheTabsWithUnreadCountsAndPagesTheUsers() {
        // The users tab opens first, holding the server's first page of 15 rows.
        Activity_Main_Mail1 mail1 = mailTop(run.signUp("はなこ"));
        ListView list = mail1.m_m1_LV1;
        assertEquals(15, list.getCount());
        assertEquals("♀さくら", item(list, 0).mail_list_name);
        // Both unread badges are expected to read 2 and be visible.
        assertShown("2", mail1.m_m1_TV2);
        assertShown("2", mail1.m_m1_TV4);
        assertEquals(View.VISIBLE, mail1.m_m1_CTV1.getVisibility());
        // Selecting the last row loads the next page, growing the list to 22.
        scrollToEnd(list, 22);

        // The mailbox tab lists the two conversations, the first one still unread.
        run.click(mail1, R.id.m_m1_RL1);
        loaded(mail1);
        assertEquals(2, list.getCount());
        assertEquals("未読", item(list, 0).mail_list_read);
        // A conversation opened from the list carries push_flg off, not on as from a notification.
        Intent chat = tap(list, row(list, "♀さくら"));
        assertEquals(Activity_Main_Mail2.class.getName(), chat.getComponent().getClassName());
        assertEquals("1", chat.getStringExtra("user_seq"));
        assertEquals("off", chat.getStringExtra("push_flg"));

        // The notices tab opens a notice screen for the tapped row, with its info_seq and seq_type
        // as extras.
        run.click(mail1, R.id.m_m1_RL2);
        loaded(mail1);
        assertEquals("ポイント追加のご案内", item(list, 0).mail_list_title);
        Intent notice = tap(list, 0);
        assertEquals(Activity_Main_Mail5.class.getName(), notice.getComponent().getClassName());
        assertEquals("2", notice.getStringExtra("info_seq"));
        assertEquals("3", notice.getStringExtra("seq_type"));

        // back on the users tab the list starts again at page 1 and pages on again
        run.click(mail1, R.id.m_m1_LL1);
        // Switching back must reset the users tab to the 15-row first page rather than keep the 22
        // loaded earlier.
        loaded(mail1);
        assertEquals(15, list.getCount());
        scrollToEnd(list, 22);
        // A users-tab row opens the partner profile screen rather than a conversation.
        Intent profile = tap(list, row(list, "♂たかし"));
        assertEquals(Activity_Main_Mail3.class.getName(), profile.getComponent().getClassName());
        assertEquals("2", profile.getStringExtra("user_seq"));
        // and so on coming back to the screen
        top.pause().stop().restart().start().resume();
        // The restart reloads the list, so it must settle at page 1 again and page on to 22.
        loaded(mail1);
        assertEquals(15, list.getCount());
        scrollToEnd(list, 22);
    }

    // ------------------------------------------------------------------ mail top replies

    @Test
    public void mailTopTakesRepliesThatFailToDecryptAsEmpty() {
        Activity_Main_LoginTop home = run.signUp("はなこ");
        // Only the next 5.php reply is the error page; the mail top must show an empty list
        // instead of failing.
        run.server.replyOnce("/5.php", AppRun.ERROR_PAGE);
        Activity_Main_Mail1 mail1 = mailTop(home);
        assertEquals(0, mail1.m_m1_LV1.getCount());
        // Footer 1 reloads with a normal reply, refilling the first page.
        mail1.common_footer_click_1(null);
        loaded(mail1);
        assertEquals(15, mail1.m_m1_LV1.getCount());
        // Selecting row 14, the last of 15, asks for the next page, whose 28.php reply is
        // undecryptable.
        run.server.replyOnce("/28.php", AppRun.ERROR_PAGE);
        mail1.m_m1_LV1.setSelection(14);
        // Waits for the dialog to appear before waiting for it to hide; otherwise loaded could
        // return before the request even starts.
        run.until(() -> mail1.messageDL.isShowing());
        loaded(mail1);
        // A failed page leaves the rows already shown and appends nothing.
        assertEquals(15, mail1.m_m1_LV1.getCount());
    }

    @Test
    public void reopeningTheMailScreensStartsNoFurtherNetworkThreads() throws Exception {
        // The photo mail gives the conversation a received photo, so the viewer has something to
        // load.
        Activity_Main_LoginTop home = run.signUp("はなこ");
        otherMemberSendsAPhoto("はなこ");
        // The baseline is taken after setup, so queues started during sign-up and the upload are
        // not counted.
        long before = dispatchers();
        Intent viewer = photoViewer(chatWith(mailTop(home), "♂じろう"));
        // Each pass recreates both the mail top and the viewer, the screens that load over Volley.
        for (int i = 0; i < 3; i++) {
            mailTop(home);
            shown((Activity_Main_Mail4) run.open(viewer));
        }
        // one queue: Volley's 4 network dispatchers
        long started = dispatchers() - before;
        // At most 4 new threads means at most one Volley queue was started across all three
        // passes; a queue per screen would add 4 each time.
        assertTrue("network dispatchers started: " + started, started <= 4);
    }

    // ------------------------------------------------------------------ conversation

    @Test
    public void conversationShowsTheReceivedMailAndSendsTextAndAPhoto() throws Exception {
        // The conversation with さくら starts with one received mail of type 2, her welcome message.
        Activity_Main_Mail2 chat = chatWith(mailTop(run.signUp("はなこ")), "♀さくら");
        ListView list = chat.m_m2_LV1;
        assertEquals(1, list.getCount());
        Item_MailExchange welcome = (Item_MailExchange) list.getItemAtPosition(0);
        assertEquals("2", welcome.mail_type);
        assertEquals("さくら", welcome.mail_name);
        assertTrue(welcome.mail_body.startsWith("登録ありがとう"));

        // Tapping send with nothing typed only shows a toast and sends nothing.
        assertEquals("内容を入力して下さい。", toastAfterTap(chat, R.id.m_m2_IB2));
        // A sent text adds a row, clears the input and costs 10 points, taking the starting 100 to
        // 90.
        assertEquals("送信が完了しました。", send(chat, R.id.m_m2_ET1, R.id.m_m2_IB2, "はじめまして"));
        assertEquals(2, list.getCount());
        assertEquals("", chat.m_m2_ET1.getText().toString());
        assertEquals(90, points());

        // After a photo is picked, the attach button shows the delete image. Sending with empty
        // text then sends the photo, adds a placeholder row, restores the picture image and costs
        // another 10 points.
        run.pickPhoto(chat, R.id.m_m2_IB1);
        assertEquals(R.drawable.delete_button, shadowOf(chat.m_m2_IB1.getDrawable()).getCreatedFromResId());
        assertEquals("送信が完了しました。", toastAfterTap(chat, R.id.m_m2_IB2));
        assertEquals(3, list.getCount());
        View sent = list.getAdapter().getView(2, null, list);
        assertEquals("(画像を送信しました。)", ((TextView) sent.findViewById(R.id.list_mailex_TV2)).getText().toString());
        assertEquals(R.drawable.picture_button, shadowOf(chat.m_m2_IB1.getDrawable()).getCreatedFromResId());
        assertEquals(80, points());

        // A message with an NG word is rejected before anything is added or charged.
        assertEquals("NGワードが含まれています。", send(chat, R.id.m_m2_ET1, R.id.m_m2_IB2, "LINE交換しよう"));
        assertEquals(3, list.getCount());
        assertEquals(80, points());

        // TV2 toggles a DB_Favorite row for user seq 1 and recolors itself; a second tap removes
        // the row.
        run.click(chat, R.id.m_m2_TV2);
        assertNotNull(favorite("1"));
        assertEquals(Color.parseColor("#a1c4ea"), chat.m_m2_TV2.getCurrentTextColor());
        run.click(chat, R.id.m_m2_TV2);
        assertNull(favorite("1"));

        // The handler is called directly with a null view and must still start the profile of user
        // 1.
        chat.profile_view(null);
        Intent profile = run.nextIntent();
        assertEquals(Activity_Main_Mail3.class.getName(), profile.getComponent().getClassName());
        assertEquals("1", profile.getStringExtra("user_seq"));

        // The limiter unlock asks for confirmation, relabels TV1 and costs 30 points, taking 80 to
        // 50.
        run.click(chat, R.id.m_m2_TV1);
        assertEquals("解除が完了しました。", confirm());
        assertEquals("解除済", chat.m_m2_TV1.getText().toString());
        assertEquals(50, points());
    }

    @Test
    public void conversationTakesEmptyRepliesAndRepliesThatFailToDecryptAsFailures() {
        // The conversation intent is taken from the mailbox tab so the screen can be built here
        // with an overridden first reply.
        Activity_Main_Mail1 mail1 = mailTop(run.signUp("はなこ"));
        run.click(mail1, R.id.m_m1_RL1);
        loaded(mail1);
        Intent intent = tap(mail1.m_m1_LV1, row(mail1.m_m1_LV1, "♀さくら"));
        run.server.replyOnce("/6.php", AppRun.ERROR_PAGE);
        // Clearing the latest toast makes waitToast wait for this failure's toast rather than
        // return an older one.
        ShadowToast.reset();
        ActivityController<Activity_Main_Mail2> screen = Robolectric.buildActivity(Activity_Main_Mail2.class, intent).setup();
        Activity_Main_Mail2 chat = screen.get();
        assertEquals("通信失敗", run.waitToast());
        // The failed load must not leave the loading dialog on screen.
        assertFalse(chat.messageDL.isShowing());

        // An empty reply counts as a failure too; the restart reloads the conversation.
        run.server.replyOnce("/6.php", "");
        ShadowToast.reset();
        screen.pause().stop().restart().start().resume();
        assertEquals("通信失敗", run.waitToast());

        run.server.replyOnce("/6.php", "");
        ShadowToast.reset();
        // Footer 1 reloads as well, and fails the same way on an empty reply.
        chat.common_footer_click_1(null);
        assertEquals("通信失敗", run.waitToast());

        // An undecryptable send reply gives 通信失敗 and closes the sending dialog messageDL2.
        run.server.replyOnce("/9.php", AppRun.ERROR_PAGE);
        assertEquals("通信失敗", send(chat, R.id.m_m2_ET1, R.id.m_m2_IB2, "こんにちは"));
        assertFalse(chat.messageDL2.isShowing());
        // An undecryptable unlock reply gives the unlock failure toast after confirmation.
        run.server.replyOnce("/35.php", AppRun.ERROR_PAGE);
        run.click(chat, R.id.m_m2_TV1);
        assertEquals("解除に失敗しました。", confirm());
    }

    // ------------------------------------------------------------------ too few points (ERR2), then the points screen

    @Test
    public void tooFewPointsOpenTheErrorScreenWhoseButtonOpensThePointsScreen() {
        Activity_Main_Mail2 chat = chatWith(mailTop(run.signUp("はなこ")), "♀さくら");
        // 5 points is below the 10 a text costs, so the send opens the error screen instead.
        run.server.setPoints(run.key(), 5);
        run.type(chat, R.id.m_m2_ET1, "こんにちは");
        run.click(chat, R.id.m_m2_IB2);
        assertEquals(Activity_Error1.class.getName(), run.nextIntent().getComponent().getClassName());
        // The refused message is not added to the conversation.
        assertEquals(1, chat.m_m2_LV1.getCount());

        // The unlock is refused as well, through the error screen, and TV1 keeps its locked label.
        run.click(chat, R.id.m_m2_TV1);
        ((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity error = run.open(run.nextIntent());
        assertTrue(error instanceof Activity_Error1);
        assertEquals("リミッター解除", chat.m_m2_TV1.getText().toString());

        // The error screen's button closes it and opens the points screen.
        run.click(error, R.id.err1_B1);
        assertTrue(error.isFinishing());
        assertTrue(run.next() instanceof Activity_Other_Money);
    }

    // ------------------------------------------------------------------ partner profile

    @Test
    public void partnerProfileSendsUpToTheLimiterUnlocksItReportsAndBlocks() throws Exception {
        // けんじ has a users-tab row, so the tap opens his profile screen, which loads its data under
        // messageDL.
        Activity_Main_Mail1 mail1 = mailTop(run.signUp("はなこ"));
        ListView users = mail1.m_m1_LV1;
        Activity_Main_Mail3 profile = (Activity_Main_Mail3) run.open(tap(users, row(users, "♂けんじ")));
        run.until(() -> !profile.messageDL.isShowing());
        assertEquals("♂けんじ", profile.m_m3_TV2.getText().toString());
        assertEquals("大阪で働いています。", profile.m_m3_TV5.getText().toString());

        // Three sends pass and the fourth hits the limiter until it is unlocked.
        for (int i = 1; i <= 3; i++) {
            assertEquals("送信が完了しました。", send(profile, R.id.m_m3_ET1, R.id.m_m3_IB2, "こんにちは" + i));
        }
        assertEquals("送信失敗", send(profile, R.id.m_m3_ET1, R.id.m_m3_IB2, "こんにちは4"));
        run.click(profile, R.id.m_m3_B3);
        assertEquals("解除が完了しました。", confirm());
        assertEquals("リミッター解除済み", profile.m_m3_B3.getText().toString());
        assertEquals("送信が完了しました。", send(profile, R.id.m_m3_ET1, R.id.m_m3_IB2, "こんにちは4"));
        // Four sends at 10 points plus the 30-point unlock: 100 - 40 - 30 = 30.
        assertEquals(100 - 4 * 10 - 30, points());
        // 写真(upload_mail.php)
        run.pickPhoto(profile, R.id.m_m3_IB1);
        // Empty text with a picked photo still sends, because the photo goes up through
        // upload_mail.php.
        assertEquals("送信が完了しました。", send(profile, R.id.m_m3_ET1, R.id.m_m3_IB2, ""));

        // TV1 on this screen is the favorite toggle, storing the partner's seq 4.
        run.click(profile, R.id.m_m3_TV1);
        assertNotNull(favorite("4"));

        // Report and block are called directly; after the block, sending to him fails.
        profile.request_exec(null);
        assertEquals("通報が完了しました。", confirm());
        profile.block_exec(null);
        assertEquals("ブロックが完了しました。", confirm());
        assertEquals("送信失敗", send(profile, R.id.m_m3_ET1, R.id.m_m3_IB2, "こんにちは5"));
    }

    @Test
    public void partnerProfileClosesOnAShortOrUndecryptableReplyAndReportsFailedActions() throws Exception {
        Activity_Main_Mail1 mail1 = mailTop(run.signUp("はなこ"));
        Intent intent = tap(mail1.m_m1_LV1, row(mail1.m_m1_LV1, "♂けんじ"));
        // An eight-field profile reply must close the screen, and so must an undecryptable one.
        run.server.replyOnce("/10.php", encrypted("けんじ<>1<>30代<>大阪府 大阪市<>大阪で働いています。<>no<>off<>30"));
        Activity_Main_Mail3 shortReply = (Activity_Main_Mail3) run.open(intent);
        run.until(shortReply::isFinishing);
        run.server.replyOnce("/10.php", AppRun.ERROR_PAGE);
        Activity_Main_Mail3 undecryptable = (Activity_Main_Mail3) run.open(intent);
        run.until(undecryptable::isFinishing);

        // The third open gets a normal reply, so every action below reaches its own overridden
        // call.
        Activity_Main_Mail3 profile = (Activity_Main_Mail3) run.open(intent);
        run.until(() -> !profile.messageDL.isShowing());
        // Each action's failed reply gives that action's own failure toast: send, unlock, report
        // and block in turn.
        run.server.replyOnce("/9.php", AppRun.ERROR_PAGE);
        assertEquals("通信失敗", send(profile, R.id.m_m3_ET1, R.id.m_m3_IB2, "こんにちは"));
        run.server.replyOnce("/35.php", AppRun.ERROR_PAGE);
        run.click(profile, R.id.m_m3_B3);
        assertEquals("解除に失敗しました。", confirm());
        run.server.replyOnce("/30.php", AppRun.ERROR_PAGE);
        profile.request_exec(null);
        assertEquals("通報に失敗しました。", confirm());
        run.server.replyOnce("/31.php", AppRun.ERROR_PAGE);
        profile.block_exec(null);
        assertEquals("ブロックに失敗しました。", confirm());
    }

    // ------------------------------------------------------------------ a received mail's photo

    @Test
    public void receivedPhotoOpensInTheViewerAndTooFewPointsOpenTheErrorScreen() throws Exception {
        Activity_Main_LoginTop home = run.signUp("はなこ");
        otherMemberSendsAPhoto("はなこ");
        Activity_Main_Mail2 chat = chatWith(mailTop(home), "♂じろう");
        // Row 0 is the received photo mail; building its view exposes the photo icon to tap.
        View received = chat.m_m2_LV1.getAdapter().getView(0, null, chat.m_m2_LV1);
        View photo = received.findViewById(R.id.list_mailex_IV2);
        assertEquals(View.VISIBLE, photo.getVisibility());
        photo.performClick();
        Intent viewer = run.nextIntent();
        assertEquals(Activity_Main_Mail4.class.getName(), viewer.getComponent().getClassName());

        // 4 points is below what viewing costs, so the viewer opens the error screen and finishes
        // itself.
        run.server.setPoints(run.key(), 4);
        Activity_Main_Mail4 refused = (Activity_Main_Mail4) run.open(viewer);
        assertEquals(Activity_Error1.class.getName(), run.nextIntent().getComponent().getClassName());
        assertTrue(refused.isFinishing());

        run.server.setPoints(run.key(), 100);
        // With 100 points the picture loads from the server's mail folder over the test's https
        // address.
        Activity_Main_Mail4 shown = (Activity_Main_Mail4) run.open(viewer);
        shown(shown);
        String url = ((ImageLoader.ImageContainer) shown.m_m4_IV1.getTag()).getRequestUrl();
        assertTrue(url, url.matches("https://127\\.0\\.0\\.1:\\d+/mail/\\w+/p\\.jpg"));
        // The first view costs 5 points; opening it again must not charge a second time.
        assertEquals(95, points());
        Activity_Main_Mail4 again = (Activity_Main_Mail4) run.open(viewer);
        shown(again);
        assertEquals(95, points());
    }

    @Test
    public void unlockFailureSaysTheUnlockFailed() throws Exception {
        Activity_Main_LoginTop home = run.signUp("はなこ");
        otherMemberSendsAPhoto("はなこ");
        Activity_Main_Mail2 chat = chatWith(mailTop(home), "♂じろう");
        // The second device's 27.php call must succeed before the unlock is tried.
        assertEquals("OK", run.api("27", OTHER_KEY));
        run.click(chat, R.id.m_m2_TV1);
        // The unlock then fails and leaves the starting 100 points untouched.
        assertEquals("解除に失敗しました。", confirm());
        assertEquals(100, points());
    }

    @Test
    public void photoViewerLeftBeforeItsReplyShowsNoNewMailPopup() throws Exception {
        Activity_Main_LoginTop home = run.signUp("はなこ");
        otherMemberSendsAPhoto("はなこ");
        // The viewer's intent comes from the received photo in the conversation.
        Intent viewer = photoViewer(chatWith(mailTop(home), "♂じろう"));
        // A valid reply is queued so that, if it were handled after the user leaves, it would show
        // a new-mail popup.
        run.server.replyOnce("/7.php", encrypted("0<>1<>じろう<>もう一枚<>OK<>x/p.jpg"));
        // the user leaves before the reply comes
        ActivityController<Activity_Main_Mail4> screen = Robolectric.buildActivity(Activity_Main_Mail4.class, viewer).create();
        assertNull(screen.get().m_m4_IV1.getTag());
        screen.get().common_header_click_1(null);
        screen.destroy();
        // Settling lets the queued reply arrive after the screen is gone; no popup may be made.
        run.settle();
        assertNull(screen.get().popupWin);
    }

    // ------------------------------------------------------------------ notice

    @Test
    public void noticesShowAsTextOrHtmlAndAreMarkedRead() {
        Activity_Main_Mail1 mail1 = mailTop(run.signUp("はなこ"));
        ListView list = mail1.m_m1_LV1;
        run.click(mail1, R.id.m_m1_RL2);
        loaded(mail1);
        // The plain notice shows in the list view with the web view hidden.
        Activity_Main_Mail5 text = (Activity_Main_Mail5) run.open(tap(list, row(list, "ようこそ")));
        run.until(() -> !text.messageDL.isShowing());
        assertEquals(View.VISIBLE, text.m_m5_LV1.getVisibility());
        assertEquals(View.GONE, text.m_m5_WV1.getVisibility());
        assertTrue(((Item_MailExchange) text.m_m5_LV1.getItemAtPosition(0)).mail_body.startsWith("ご登録ありがとう"));
        // Opening it sets field 3 of its DB_MailBox row (type 2, seq 1) to "1", marking it read.
        assertEquals("1", mailbox("2", "1")[3]);

        // After the restart reload, the notices badge drops from 2 to 1.
        top.pause().stop().restart().start().resume();
        loaded(mail1);
        assertShown("1", mail1.m_m1_TV4);

        // The HTML notice loads into the web view, with a link calling the page's android
        // interface.
        Activity_Main_Mail5 html = (Activity_Main_Mail5) run.open(tap(list, row(list, "ポイント追加のご案内")));
        run.until(() -> !html.messageDL.isShowing());
        assertEquals(View.VISIBLE, html.m_m5_WV1.getVisibility());
        assertTrue(shadowOf(html.m_m5_WV1).getLastLoadDataWithBaseURL().data.contains("android.js_function1()"));
        ((Activity_Main_Mail5) shadowOf(html.m_m5_WV1).getJavascriptInterface("android")).js_function1();
        assertEquals(Activity_Other_Money.class.getName(), run.nextIntent().getComponent().getClassName());
    }

    @Test
    public void noticeOpenedFromAPushClosesOnceOnBackAndNotOnOtherKeys() {
        Activity_Main_Mail1 mail1 = mailTop(run.signUp("はなこ"));
        run.click(mail1, R.id.m_m1_RL2);
        loaded(mail1);
        // push_flg on makes the notice behave as when it is opened from a notification.
        Intent intent = tap(mail1.m_m1_LV1, row(mail1.m_m1_LV1, "ようこそ")).putExtra("push_flg", "on");
        Activity_Main_Mail5 notice = (Activity_Main_Mail5) run.open(intent);
        run.until(() -> !notice.messageDL.isShowing());
        // A key down never closes the screen; a full volume press passes, and only the back key's
        // release closes it.
        for (int key : new int[]{KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_BACK}) {
            notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            assertFalse(notice.isFinishing());
            notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertTrue(notice.isFinishing());
        // Closing opens the home screen exactly once, with no second start queued after it.
        assertEquals(Activity_Main_LoginTop.class.getName(), run.nextIntent().getComponent().getClassName());
        assertNull(shadowOf(run.app).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ screens

    /** Footer 2 of the home screen: the mail top, loaded (the home screen's own notice screen is left aside). */
    Activity_Main_Mail1 mailTop(Activity_Main_LoginTop home) {
        // Footer 2 can start other screens first, such as the home screen's own notice screen, so
        // intents are skipped until the mail top's.
        home.common_footer_click_2(null);
        Intent intent;
        do {
            intent = run.nextIntent();
        } while (!intent.getComponent().getClassName().equals(Activity_Main_Mail1.class.getName()));
        // Clearing leftovers keeps later nextIntent calls from returning a screen started here.
        shadowOf(run.app).clearNextStartedActivities();
        top = Robolectric.buildActivity(Activity_Main_Mail1.class, intent).setup();
        // setup runs the screen through resume, which starts its load; the method returns once
        // that load ends.
        return loaded(top.get());
    }

    Activity_Main_Mail1 loaded(Activity_Main_Mail1 mail1) {
        // Returns at once if the dialog is not showing yet, so callers that trigger a load later
        // must first wait for it to appear.
        run.until(() -> !mail1.messageDL.isShowing());
        return mail1;
    }

    /** The mailbox tab's row of this member, opened. */
    Activity_Main_Mail2 chatWith(Activity_Main_Mail1 mail1, String name) {
        // Conversations are listed on the mailbox tab, so it is opened before the row is looked
        // up.
        run.click(mail1, R.id.m_m1_RL1);
        loaded(mail1);
        Activity_Main_Mail2 chat = (Activity_Main_Mail2) run.open(tap(mail1.m_m1_LV1, row(mail1.m_m1_LV1, name)));
        run.until(() -> !chat.messageDL.isShowing());
        return chat;
    }

    /** The photo icon of the conversation's first (received) mail, tapped: the viewer's intent. */
    Intent photoViewer(Activity_Main_Mail2 chat) {
        // getView builds the row fresh, with the click listener the adapter sets on the photo
        // icon.
        View received = chat.m_m2_LV1.getAdapter().getView(0, null, chat.m_m2_LV1);
        received.findViewById(R.id.list_mailex_IV2).performClick();
        return run.nextIntent();
    }

    /** Volley's ImageLoader hands the picture over 100 ms later on the main thread. */
    void shown(Activity_Main_Mail4 viewer) {
        // Each poll moves the main looper clock 100 ms so the ImageLoader's delayed delivery runs.
        run.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return viewer.m_m4_IV1.getDrawable() != null;
        });
    }

    void scrollToEnd(ListView list, int rows) {
        // Selecting the last row triggers the next page. The wait needs the exact count, so a list
        // that overshoots or stops short times out.
        list.setSelection(list.getCount() - 1);
        run.until(() -> list.getCount() == rows);
    }

    Item_MailBox item(ListView list, int position) {
        return (Item_MailBox) list.getItemAtPosition(position);
    }

    /**
     * The first row whose name or title matches wins; no match fails with the searched text as the
     * message.
     */
    int row(ListView list, String nameOrTitle) {
        for (int i = 0; i < list.getCount(); i++) {
            if (nameOrTitle.equals(item(list, i).mail_list_name) || nameOrTitle.equals(item(list, i).mail_list_title)) {
                return i;
            }
        }
        throw new AssertionError(nameOrTitle);
    }

    Intent tap(ListView list, int position) {
        // The shadow runs the list's item click listener; the screen that click starts is returned
        // as an intent.
        shadowOf(list).performItemClick(position);
        return run.nextIntent();
    }

    void assertShown(String count, TextView badge) {
        assertEquals(count, badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    String toastAfterTap(Activity screen, int id) {
        // Clears the old toast first so the one returned belongs to this tap.
        ShadowToast.reset();
        run.click(screen, id);
        return run.waitToast();
    }

    String send(Activity screen, int text, int button, String message) {
        run.type(screen, text, message);
        return toastAfterTap(screen, button);
    }

    /** "はい" on the confirmation dialog, then the toast of the server's answer. */
    String confirm() {
        // Presses the positive button of the latest dialog, then waits for the answer's toast.
        ShadowToast.reset();
        ((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return run.waitToast();
    }

    // ------------------------------------------------------------------ replies and threads

    /** A reply as the server encrypts it. */
    static String encrypted(String plain) throws Exception {
        // Hex of the AES ciphertext of the UTF-8 text, in the same form the app decrypts.
        return MCrypt.bytesToHex(new MCrypt().encrypt(plain));
    }

    /** Live Volley network dispatcher threads. */
    static long dispatchers() {
        // Counts across every thread in the JVM, so queues left alive by earlier screens also add
        // up.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    // ------------------------------------------------------------------ stores

    int points() {
        // The server's balance for this device's key, as read back from its local registration
        // row.
        return run.server.getPoints(run.key());
    }

    /**
     * Opens and closes its own DB_Favorite each time, so each check sees what the screens wrote;
     * the tests expect null after an unfavorite.
     */
    String[] favorite(String seq) {
        DB_Favorite db = new DB_Favorite(run.app);
        String[] row = db.readDB(seq);
        db.closeDB();
        return row;
    }

    String[] mailbox(String type, String seq) {
        DB_MailBox db = new DB_MailBox(run.app);
        String[] row = db.readDB(type, seq);
        db.closeDB();
        return row;
    }

    // ------------------------------------------------------------------ another device

    /** Another device registers through the server's own calls and sends this member a photo mail. */
    void otherMemberSendsAPhoto(String nickname) throws Exception {
        // 2.php is called by GET with the encrypted key as param, and must reply an encrypted OK.
        assertEquals("OK", new String(new MCrypt().decrypt(run.http("2.php?param=" + MCrypt.bytesToHex(new MCrypt().encrypt(OTHER_KEY)), null, null)), StandardCharsets.UTF_8));
        assertEquals("OK", run.api("4", OTHER_KEY, "じろう", "13", "1301", "1", "3", "よろしく", "off", "no", "no", "c3d4e5f607182930", "-"));
        String seq = null;
        // The 5.php reply has rows split by <n> and fields by <>. A row of type 3 whose field 7 is
        // the nickname gives the partner's seq in field 1; the last match wins.
        for (String line : run.api("5", OTHER_KEY).split("<n>")) {
            String[] f = line.split("<>");
            if (f[0].equals("3") && f[7].equals(nickname)) {
                seq = f[1];
            }
        }
        // ImageIO writes a real 16x12 JPEG on the JVM side, with no Android bitmap needed.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The multipart body is built by hand around boundary B0, with the file in the form field
        // "image".
        body.write(("--B0\r\nContent-Disposition: form-data; name=\"image\"; filename=\"p.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(jpeg.toByteArray());
        body.write("\r\n--B0--\r\n".getBytes(StandardCharsets.UTF_8));
        // The upload reply is split on <> and field 2 taken as the folder, e.g. "x<>OK<>folder"
        // gives "folder".
        String folder = run.http("upload_mail.php", "multipart/form-data; boundary=B0", body.toByteArray()).split("<>")[2];
        // 9.php sends the mail to the found seq with the photo's folder and file name; the reply
        // must start with OK<>.
        assertTrue(run.api("9", OTHER_KEY, seq, "写真です", "on", folder, "p.jpg").startsWith("OK<>"));
    }
}
