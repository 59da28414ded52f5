/*
 * Drives the search screens end to end against the in-process SiteServer. The helpers searchTop,
 * profile, search, send and yes give every test its path: sign up, open the search grid from
 * footer 3, then submit the form or open a cell's profile. Some tests use replyOnce to force one
 * reply. That reply is ERROR_PAGE, which the app can't decrypt, or null, or a real reply
 * re-encrypted with a blank member line. These replies test the failure paths, and the assertions
 * read the screens' adapters, toasts, the local databases and the server's point balance.
 */
package site.talk.aqua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


/** Search top, results, member profile, favourites and a favourite's profile. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @Rule
    public final AppRun run = new AppRun();

    // ---------------------------------------------------------------- search top

    @Test
    public void searchTopShowsMembersAndItsFormStartsTheResults() {
        // searchTop signs up and waits until the grid has an adapter, so the grid is filled before
        // it is read.
        Activity_Main_Search1 s1 = searchTop();
        // The first page holds 15 members, and cell 0 is member "1".
        assertEquals(15, s1.m_s1_GV1.getAdapter().getCount());
        Item_SearchGrid first = (Item_SearchGrid) s1.m_s1_GV1.getAdapter().getItem(0);
        assertEquals("1", first.search_grid_seq);
        assertEquals("woman_no", first.search_grid_image);
        assertEquals("man_no", ((Item_SearchGrid) s1.m_s1_GV1.getAdapter().getItem(1)).search_grid_image);
        // the welcome mail is announced as on the other main screens
        assertEquals("たかし", ((TextView) s1.popupWin.getContentView().findViewById(R.id.popup_window_login_TV1)).getText().toString());
        // Closes the popup before the grid is used.
        s1.popupClose(null);

        // Position 1 is member "2", following profile's rule that cell n is member n+1.
        s1.m_s1_GV1.performItemClick(null, 1, 1);
        Intent profile = run.nextIntent();
        assertEquals(Activity_Main_Search4.class.getName(), profile.getComponent().getClassName());
        assertEquals("2", profile.getStringExtra("user_seq"));

        // the city list follows the area
        s1.m_s1_SP1.setSelection(2);
        s1.m_s1_SP2.setSelection(2);
        s1.m_s1_SP3.setSelection(13);
        // The city list reloads after the area changes. Without this pause, SP4 would still hold
        // the previous list and index 1 would not be "1301".
        run.settle();
        assertEquals(4, s1.m_s1_SP4.getAdapter().getCount());
        assertEquals("新宿区", s1.m_s1_SP4.getAdapter().getItem(1));
        s1.m_s1_SP4.setSelection(1);
        run.type(s1, R.id.m_s1_ET1, "さく");
        run.click(s1, R.id.m_s1_B1);
        Intent results = run.nextIntent();
        assertEquals(Activity_Main_Search3.class.getName(), results.getComponent().getClassName());
        assertEquals("1", results.getStringExtra("search_sort"));
        assertEquals("2", results.getStringExtra("search_sex"));
        assertEquals("2", results.getStringExtra("search_age"));
        assertEquals("13", results.getStringExtra("search_area"));
        assertEquals("1301", results.getStringExtra("search_city"));
        assertEquals("さく", results.getStringExtra("search_name"));
    }

    // ---------------------------------------------------------------- results

    @Test
    public void resultsFollowTheConditionsPageBy15AndShowTheEmptyView() {
        Activity_Main_Search1 s1 = searchTop();
        // Sex index 2, area 13, city index 1 and no name narrow the results to a single member.
        Activity_Main_Search3 s3 = search(s1, 2, 13, 1, "");
        assertEquals(1, s3.m_s3_LV1.getAdapter().getCount());
        Item_MailBox row = (Item_MailBox) s3.m_s3_LV1.getAdapter().getItem(0);
        assertEquals("♀さくら", row.mail_list_name);
        assertEquals("20～24歳", row.mail_list_age);
        assertEquals("東京都", row.mail_list_area);
        assertEquals("はじめまして。よろしくね。", row.mail_list_title);

        // Index 0 everywhere and an empty name set no condition, so the first page shows 15 of the
        // 22 members.
        Activity_Main_Search3 all = search(s1, 0, 0, 0, "");
        ListView list = all.m_s3_LV1;
        assertEquals(15, list.getAdapter().getCount());
        // Selecting the last row makes the screen fetch the next page. 15 + 7 = 22 rows.
        list.setSelection(14);
        run.until(() -> list.getAdapter().getCount() == 22);
        // Position 21 is the 22nd row, so user_seq is "22".
        list.performItemClick(null, 21, 21);
        assertEquals("22", run.nextIntent().getStringExtra("user_seq"));

        // A name that matches nobody leaves the adapter empty and shows the empty view.
        Activity_Main_Search3 none = search(s1, 0, 0, 0, "該当なし");
        assertEquals(0, none.m_s3_LV1.getAdapter().getCount());
        assertEquals(View.VISIBLE, none.m_s3_EmLL1.getVisibility());
    }

    @Test
    public void resultsPassOverRepliesThatFailToDecryptAndBlankMemberLines() throws Exception {
        Activity_Main_Search1 s1 = searchTop();
        // run.api asks the server for page 1 as another device would and returns the decrypted
        // text. withBlankLine re-encrypts it with an extra empty line, and the page must still
        // give 15 rows.
        String page1 = withBlankLine(run.api("11", run.key(), "1", "1", "-", "-#-#-#-", "-", "-", "-"));
        run.server.replyOnce("/11.php", page1);
        assertEquals(15, search(s1, 0, 0, 0, "").m_s3_LV1.getAdapter().getCount());
        // The undecryptable reply leaves the new results screen with no rows and no crash.
        run.server.replyOnce("/11.php", AppRun.ERROR_PAGE);
        Activity_Main_Search3 s3 = search(s1, 0, 0, 0, "");
        assertEquals(0, s3.m_s3_LV1.getAdapter().getCount());

        run.server.replyOnce("/11.php", page1);
        // Footer 1 reloads, and the queued reply refills the 15 rows. The value after the key is
        // "2" in the next request, which gives the second page.
        s3.common_footer_click_1(null);
        run.until(() -> s3.m_s3_LV1.getAdapter().getCount() == 15);
        run.server.replyOnce("/11.php", withBlankLine(run.api("11", run.key(), "2", "1", "-", "-#-#-#-", "-", "-", "-")));
        s3.m_s3_LV1.setSelection(14);
        run.until(() -> s3.m_s3_LV1.getAdapter().getCount() == 22);

        // One failed reload and one failed page fetch each must close the dialog and keep the 22
        // rows already shown.
        run.server.replyOnce("/11.php", AppRun.ERROR_PAGE);
        s3.common_footer_click_1(null);
        run.until(() -> !s3.messageDL.isShowing());
        run.server.replyOnce("/11.php", AppRun.ERROR_PAGE);
        s3.m_s3_LV1.setSelection(21);
        run.until(() -> !s3.messageDL.isShowing());
        assertEquals(22, s3.m_s3_LV1.getAdapter().getCount());
    }

    // ---------------------------------------------------------------- member profile

    @Test
    public void profileFromSearchSendsMailWithAndWithoutAPhoto() throws Exception {
        // Cell 0 opens member "1".
        Activity_Main_Search4 s4 = profile(searchTop(), 0);
        assertEquals("♀さくら", s4.m_s4_TV2.getText().toString());
        assertEquals("20～24歳", s4.m_s4_TV3.getText().toString());
        assertEquals("東京都 新宿区", s4.m_s4_TV4.getText().toString());
        // An empty text with no photo is refused with a toast.
        assertEquals("内容を入力して下さい。", send(s4, R.id.m_s4_ET1, R.id.m_s4_IB2, ""));
        assertEquals("送信が完了しました。", send(s4, R.id.m_s4_ET1, R.id.m_s4_IB2, "はじめまして"));

        // After a photo is picked, an empty text is accepted and the photo is sent.
        run.pickPhoto(s4, R.id.m_s4_IB1);
        assertEquals("送信が完了しました。", send(s4, R.id.m_s4_ET1, R.id.m_s4_IB2, ""));
        // The server's balance for this device is 80 after the text mail and the photo mail.
        assertEquals(80, run.server.getPoints(run.key()));
        DB_Mail mails = new DB_Mail(run.app);
        String[][] sent = mails.AllreadDB("1");
        mails.closeDB();
        // Both mails are stored locally for member "1". Column 4 is "off" for the text mail and
        // "on" for the photo mail, and the photo mail's column 2 holds the photo marker text.
        assertEquals(2, sent.length);
        assertEquals("off", sent[0][4]);
        assertEquals("_-_-_-PHOTO_-_-_-", sent[1][2]);
        assertEquals("on", sent[1][4]);
    }

    @Test
    public void limiterStopsTheFourthMailUntilUnlockedAndAFailedUnlockSaysSo() throws Exception {
        Activity_Main_Search1 s1 = searchTop();
        Activity_Main_Search4 s4 = profile(s1, 0);
        // Three mails go through, and the fourth is refused until the limiter is unlocked.
        for (int i = 0; i < 3; i++) {
            assertEquals("送信が完了しました。", send(s4, R.id.m_s4_ET1, R.id.m_s4_IB2, "メール" + i));
        }
        assertEquals("送信失敗", send(s4, R.id.m_s4_ET1, R.id.m_s4_IB2, "4通目"));

        // With 10 points, the unlock opens Activity_Error1. With 100 points it succeeds and leaves
        // 70, so the unlock costs 30 here.
        run.server.setPoints(run.key(), 10);
        s4.limiter_change(null);
        yes();
        run.next(Activity_Error1.class);
        run.server.setPoints(run.key(), 100);
        // waitToast returns the latest toast, so the reset keeps the earlier "送信失敗" from
        // answering.
        ShadowToast.reset();
        s4.limiter_change(null);
        yes();
        assertEquals("解除が完了しました。", run.waitToast());
        assertEquals("リミッター解除済み", s4.m_s4_B3.getText().toString());
        assertEquals(70, run.server.getPoints(run.key()));
        assertEquals("送信が完了しました。", send(s4, R.id.m_s4_ET1, R.id.m_s4_IB2, "4通目"));

        // the partner withdraws while his profile is open (Search4 and Other2)
        Activity_Main_Search4 other = profile(s1, 1);
        // Other2 opens for member "2" while Search4 also shows that member. The wait lets its load
        // finish before the withdrawal.
        Activity_Main_Other2 o2 = (Activity_Main_Other2) run.open(
                new Intent(run.app, Activity_Main_Other2.class).putExtra("user_seq", "2"));
        run.until(() -> !o2.messageDL.isShowing());
        // After the partner withdraws, an unlock from either open screen reports failure.
        withdraw("TK1002");
        ShadowToast.reset();
        other.limiter_change(null);
        yes();
        assertEquals("解除に失敗しました。", run.waitToast());
        ShadowToast.reset();
        o2.limiter_change(null);
        yes();
        assertEquals("解除に失敗しました。", run.waitToast());
    }

    @Test
    public void reportAndBlockFromTheProfile() {
        Activity_Main_Search1 s1 = searchTop();
        Activity_Main_Search4 s4 = profile(s1, 0);
        // Report and block each need the confirmation dialog's positive button.
        s4.request_exec(null);
        yes();
        assertEquals("通報が完了しました。", run.waitToast());
        ShadowToast.reset();
        s4.block_exec(null);
        yes();
        assertEquals("ブロックが完了しました。", run.waitToast());
        // the blocked member leaves the search
        s1.common_footer_click_1(null);
        run.until(() -> "2".equals(((Item_SearchGrid) s1.m_s1_GV1.getAdapter().getItem(0)).search_grid_seq));
    }

    @Test
    public void profileFromSearchSaysSoWhenAReplyFailsToDecrypt() {
        Activity_Main_Search1 s1 = searchTop();
        Activity_Main_Search4 s4 = profile(s1, 0);
        // Each queued error page breaks only the next call to that endpoint: /9.php for the mail,
        // /35.php for the unlock, /30.php for the report and /31.php for the block. Each call gets
        // its own failure toast.
        run.server.replyOnce("/9.php", AppRun.ERROR_PAGE);
        assertEquals("通信失敗", send(s4, R.id.m_s4_ET1, R.id.m_s4_IB2, "はじめまして"));
        ShadowToast.reset();
        run.server.replyOnce("/35.php", AppRun.ERROR_PAGE);
        s4.limiter_change(null);
        yes();
        assertEquals("解除に失敗しました。", run.waitToast());
        ShadowToast.reset();
        run.server.replyOnce("/30.php", AppRun.ERROR_PAGE);
        s4.request_exec(null);
        yes();
        assertEquals("通報に失敗しました。", run.waitToast());
        ShadowToast.reset();
        run.server.replyOnce("/31.php", AppRun.ERROR_PAGE);
        s4.block_exec(null);
        yes();
        assertEquals("ブロックに失敗しました。", run.waitToast());

        // the profile itself: the screen closes
        run.server.replyOnce("/10.php", AppRun.ERROR_PAGE);
        s1.m_s1_GV1.performItemClick(null, 1, 1);
        Activity_Main_Search4 gone = run.next(Activity_Main_Search4.class);
        run.until(gone::isFinishing);
    }

    // ---------------------------------------------------------------- favourites

    @Test
    public void favouritesListTheMarkedMembersWithTheDateMarked() throws Exception {
        // A new account starts with no favourites, so the list is empty and the empty view shows.
        Activity_Main_LoginTop top = run.signUp("テスト");
        top.common_footer_click_4(null);
        Activity_Main_Other1 empty = run.next(Activity_Main_Other1.class);
        run.until(() -> !empty.messageDL.isShowing());
        assertEquals(0, empty.m_o1_LV1.getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.m_o1_EmLL1.getVisibility());

        empty.common_footer_click_3(null);
        Activity_Main_Search1 s1 = run.next(Activity_Main_Search1.class);
        run.until(() -> s1.m_s1_GV1.getAdapter() != null);
        // Cell 2 (member "3") and cell 7 (member "8") are marked, and a marked profile's TV1 turns
        // #a1c4ea.
        profile(s1, 2).favorite_change(null);
        Activity_Main_Search4 s4 = profile(s1, 7);
        s4.favorite_change(null);
        assertEquals(Color.parseColor("#a1c4ea"), s4.m_s4_TV1.getCurrentTextColor());
        s4.common_footer_click_4(null);
        Activity_Main_Other1 o1 = run.next(Activity_Main_Other1.class);
        run.until(() -> !o1.messageDL.isShowing());

        assertEquals(2, o1.m_o1_LV1.getAdapter().getCount());
        DB_Favorite favorites = new DB_Favorite(run.app);
        String[][] marked = favorites.AllreadDB();
        favorites.closeDB();
        for (int i = 0; i < 2; i++) {
            Item_MailBox row = (Item_MailBox) o1.m_o1_LV1.getAdapter().getItem(i);
            // Each row is matched to its local record by seq in column 1. Its age field shows
            // column 0, the marking date, after changeDateFormat2.
            String date = marked[0][1].equals(row.mail_seq) ? marked[0][0] : marked[1][0];
            assertEquals(((AppController) run.app).changeDateFormat2(date), row.mail_list_age);
            if (row.mail_seq.equals("3")) {
                assertEquals("♀ゆい", row.mail_list_name);
                assertEquals("神奈川県", row.mail_list_area);
                assertEquals("映画が好きです。", row.mail_list_title);
            } else {
                assertEquals("8", row.mail_seq);
                assertEquals("愛知県", row.mail_list_area);
                assertEquals("", row.mail_list_title);
            }
        }
        // Tapping row 0 opens Other2 for that row's member.
        o1.m_o1_LV1.performItemClick(null, 0, 0);
        Intent open = run.nextIntent();
        assertEquals(Activity_Main_Other2.class.getName(), open.getComponent().getClassName());
        assertEquals(((Item_MailBox) o1.m_o1_LV1.getAdapter().getItem(0)).mail_seq, open.getStringExtra("user_seq"));
    }

    @Test
    public void favouritesPassOverRepliesThatFailToDecryptAndBlankMemberLines() throws Exception {
        profile(searchTop(), 2).favorite_change(null);
        // The error page leaves the list empty. The blank-line reply for member "3" still gives
        // exactly one row.
        run.server.replyOnce("/17.php", AppRun.ERROR_PAGE);
        Activity_Main_Other1 first = favourites().get();
        run.until(() -> !first.messageDL.isShowing());
        assertEquals(0, first.m_o1_LV1.getAdapter().getCount());
        run.server.replyOnce("/17.php", withBlankLine(run.api("17", run.key(), "3")));
        Activity_Main_Other1 second = favourites().get();
        run.until(() -> !second.messageDL.isShowing());
        assertEquals(1, second.m_o1_LV1.getAdapter().getCount());

        // the first load fails (no page), a reload and a restart show the member
        ShadowToast.reset();
        // A null reply leaves the first load with no page, and the screen shows "通信失敗".
        run.server.replyOnce("/17.php", null);
        ActivityController<Activity_Main_Other1> list = favourites();
        Activity_Main_Other1 o1 = list.get();
        assertEquals("通信失敗", run.waitToast());
        run.server.replyOnce("/17.php", withBlankLine(run.api("17", run.key(), "3")));
        o1.common_footer_click_1(null);
        run.until(() -> !o1.messageDL.isShowing() && o1.m_o1_LV1.getAdapter().getCount() == 1);
        run.server.replyOnce("/17.php", withBlankLine(run.api("17", run.key(), "3")));
        // The restart cycle must fetch the list again, because only the newly queued reply can
        // give the one row awaited here.
        list.pause().stop().restart().resume();
        run.until(() -> !o1.messageDL.isShowing() && o1.m_o1_LV1.getAdapter().getCount() == 1);

        // Failed reloads and failed restarts must still close the dialog.
        run.server.replyOnce("/17.php", AppRun.ERROR_PAGE);
        o1.common_footer_click_1(null);
        run.until(() -> !o1.messageDL.isShowing());
        run.server.replyOnce("/17.php", AppRun.ERROR_PAGE);
        list.pause().stop().restart().resume();
        run.until(() -> !o1.messageDL.isShowing());
    }

    // ---------------------------------------------------------------- a favourite's profile

    @Test
    public void favouriteProfileSendsMailAndUnmarkingEmptiesTheList() throws Exception {
        Activity_Main_Search4 s4 = profile(searchTop(), 2);
        s4.favorite_change(null);
        s4.common_footer_click_4(null);
        ActivityController<Activity_Main_Other1> list =
                Robolectric.buildActivity(Activity_Main_Other1.class, run.nextIntent()).setup();
        Activity_Main_Other1 o1 = list.get();
        run.until(() -> !o1.messageDL.isShowing() && o1.m_o1_LV1.getAdapter().getCount() == 1);

        o1.m_o1_LV1.performItemClick(null, 0, 0);
        // Stops the list as Other2 covers it, so the later restart reloads it.
        list.pause().stop();
        Activity_Main_Other2 o2 = run.next(Activity_Main_Other2.class);
        run.until(() -> !o2.messageDL.isShowing());
        assertEquals("♀ゆい", o2.m_o2_TV2.getText().toString());
        assertEquals(Color.parseColor("#a1c4ea"), o2.m_o2_TV1.getCurrentTextColor());
        assertEquals("送信が完了しました。", send(o2, R.id.m_o2_ET1, R.id.m_o2_IB2, "こんにちは"));
        run.pickPhoto(o2, R.id.m_o2_IB1);
        assertEquals("送信が完了しました。", send(o2, R.id.m_o2_ET1, R.id.m_o2_IB2, "写真です"));
        assertEquals(80, run.server.getPoints(run.key()));

        // Unmarking turns TV1 white, and the restarted list then has no rows and shows its empty
        // view.
        o2.favorite_change(null);
        assertEquals(Color.parseColor("#ffffff"), o2.m_o2_TV1.getCurrentTextColor());
        o2.common_header_click_1(null);
        list.restart().resume();
        run.until(() -> !o1.messageDL.isShowing());
        assertEquals(0, o1.m_o1_LV1.getAdapter().getCount());
        assertEquals(View.VISIBLE, o1.m_o1_EmLL1.getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    /** The server's reply with a blank member line before its last line, encrypted as it sends it. */
    static String withBlankLine(String reply) throws Exception {
        // lastIndexOf finds the last line break, and a second one is inserted there. For example,
        // "a<n>b<n>c" becomes "a<n>b<n><n>c". A reply without "<n>" gives -1, and substring then
        // throws.
        int last = reply.lastIndexOf("<n>");
        return MCrypt.bytesToHex(new MCrypt().encrypt(reply.substring(0, last) + "<n>" + reply.substring(last)));
    }

    /** The favourites screen, opened as footer 4 opens it. */
    ActivityController<Activity_Main_Other1> favourites() {
        // Opened with its own intent rather than through a footer, and the controller is returned
        // so tests can cycle its lifecycle.
        return Robolectric.buildActivity(Activity_Main_Other1.class, new Intent(run.app, Activity_Main_Other1.class)).setup();
    }

    /** Registration, then footer 3 of the home screen. */
    Activity_Main_Search1 searchTop() {
        Activity_Main_LoginTop top = run.signUp("テスト");
        top.common_footer_click_3(null);
        Activity_Main_Search1 s1 = run.next(Activity_Main_Search1.class);
        // The grid is filled after a network reply, so a null adapter means the screen isn't
        // ready.
        run.until(() -> s1.m_s1_GV1.getAdapter() != null);
        return s1;
    }

    /** The grid cell's profile (cell n is member n+1: newest first). */
    Activity_Main_Search4 profile(Activity_Main_Search1 s1, int cell) {
        // Cell n is member n+1, so cell 0 is member "1" and cell 7 is member "8".
        s1.m_s1_GV1.performItemClick(null, cell, cell);
        Activity_Main_Search4 s4 = run.next(Activity_Main_Search4.class);
        // The tests take the dialog closing as the end of the profile load.
        run.until(() -> !s4.messageDL.isShowing());
        return s4;
    }

    /**
     * Sets sex, then area, and waits so the city list follows the area before the city index is
     * chosen. It then types the name, taps search and waits for the results load.
     */
    Activity_Main_Search3 search(Activity_Main_Search1 s1, int sex, int area, int city, String name) {
        s1.m_s1_SP1.setSelection(sex);
        s1.m_s1_SP3.setSelection(area);
        run.settle();
        s1.m_s1_SP4.setSelection(city);
        run.type(s1, R.id.m_s1_ET1, name);
        run.click(s1, R.id.m_s1_B1);
        Activity_Main_Search3 s3 = run.next(Activity_Main_Search3.class);
        run.until(() -> !s3.messageDL.isShowing());
        return s3;
    }

    /**
     * Resets toasts first, so the toast returned is the one this send raises.
     */
    String send(Activity screen, int text, int button, String message) {
        ShadowToast.reset();
        run.type(screen, text, message);
        run.click(screen, button);
        return run.waitToast();
    }

    /**
     * Confirms the latest dialog; the cast requires the support AlertDialog, and a missing dialog
     * fails the test.
     */
    void yes() {
        AlertDialog dialog = (AlertDialog) run.dialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The member with this takeover code withdraws from another device. */
    void withdraw(String code) throws Exception {
        String key = "device" + code;
        assertEquals("OK", run.api("32", key, code).split("<>")[0]);
        assertEquals("OK", run.api("27", key));
    }
}
