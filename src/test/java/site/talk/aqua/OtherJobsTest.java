/*
 * Robolectric tests drive the app's other screens: the menu, web and description pages, point
 * purchase, profile edit, help, contact and withdrawal. They run through an AppRun rule that
 * supplies the app, a local server, a store and helpers to open screens, type, click and wait.
 * Most tests start from menu(), tap list rows and take the next started activity from run.next.
 * Background work is awaited with run.until on a toast text, a closed progress dialog or a
 * finishing screen. Failures are injected by giving one server path AppRun.ERROR_PAGE through
 * replyOnce.
 */
package site.talk.aqua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StoreStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own AppRun.
     */
    @Rule
    public final AppRun run = new AppRun();

    // The menu with the server's items; its pages and the one-time-key web pages (https; :8080 links open outside)
    @Test
    public void menuShowsTheServersItemsAndOpensTheirPages() throws Exception {
        // list() waits until the adapter has rows, because the menu is filled from the server's
        // items and starts empty.
        ListView menu = list(menu(), R.id.o_me_LV1);
        assertEquals(Arrays.asList("利用規約", "安全に使うために", "キャンペーン", "お知らせ一覧", "ポイント購入",
                "プロフィール変更", "ヘルプ"), rows(menu));

        // Row 2 opens Activity_Other_WebView on a URL that carries the user key and a second key,
        // key2.
        tap(menu, 2);
        String b = webPage();
        assertTrue(b, b.startsWith("https://") && b.contains("/b.asp?key=" + run.key() + "&key2="));
        // The order of these fetches matters: a wrong key2 serves nothing, the real URL serves
        // once, and a repeat then serves nothing.
        assertFalse(fetch(b.replaceAll("key2=.*", "key2=WRONG")).contains("キャンペーン"));
        assertTrue(fetch(b).contains("キャンペーン"));
        assertFalse("the key serves once", fetch(b).contains("キャンペーン"));
        // Row 3 also opens a web page; only its content is checked.
        tap(menu, 3);
        assertTrue(fetch(webPage()).contains("お知らせ一覧"));

        // Rows 1 and 0 open Activity_Other_Description, which loads its page as data rather than
        // from a URL.
        tap(menu, 1);
        assertTrue(page().contains("安全に使うために"));
        tap(menu, 0);
        assertTrue(page().contains("利用規約"));
        // :8080 を含むリンクは外部で開き、WebViewでは読み込まない
        WebView web = run.open(new Intent(run.app, Activity_Other_WebView.class)).findViewById(R.id.o_wb_WV1);
        String link = "https://127.0.0.1:8080/campaign";
        // Returning true keeps the WebView from loading the link; the app starts an intent for it
        // instead, which nextIntent reads back.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(Uri.parse(link), run.nextIntent().getData());
        // 未知のページ番号は画面を閉じる
        Activity unknown = run.open(new Intent(run.app, Activity_Other_Description.class).putExtra("SelectNo", "77"));
        // SelectNo 77 has no page, so the screen must finish by itself.
        run.until(unknown::isFinishing);
    }

    // Points and the store's products; unpaid adds nothing, a paid purchase stops at the signature check
    @Test
    public void pointsListTheStoresProductsAndAPaidPurchaseStopsAtTheSignatureCheck() {
        ListView menu = list(menu(), R.id.o_me_LV1);
        tap(menu, 4);
        // Row 4 opens the points screen.
        Activity_Other_Money money = run.next(Activity_Other_Money.class);
        ListView products = list(money, R.id.o_mo1_LV1);
        // run.store offers 11 products, and the signed-up user starts at 100PT.
        assertEquals(11, products.getAdapter().getCount());
        assertEquals("100PT", ((TextView) money.findViewById(R.id.o_mo1_TV1)).getText().toString());

        // With nothing marked paid, the store answers RESULT_CANCELED, and deliver feeds that back
        // to the screen.
        buy(products, 0, run.store);
        assertEquals(Activity.RESULT_CANCELED, run.store.getLastBuyResultCode());
        deliver(money, run.store);

        // setPaid makes the store answer RESULT_OK for the next buy.
        run.store.setPaid("ptadd_1200");
        buy(products, 0, run.store);
        assertEquals(Activity.RESULT_OK, run.store.getLastBuyResultCode());
        deliver(money, run.store);
        // settle lets pending work finish, so the unchanged 100 points and label are read after
        // the purchase has run its course.
        run.settle();
        assertEquals(100, run.server.getPoints(run.key()));
        assertEquals("100PT", ((TextView) money.findViewById(R.id.o_mo1_TV1)).getText().toString());
        assertNotEquals("決済が完了しました。", ShadowToast.getTextOfLatestToast());
    }

    // A product the store does not sell is not listed; a tap buys the product of the tapped row
    @Test
    public void aTapBuysTheTappedRowsProductWhenTheStoreLacksOne() {
        // LinkedHashMap keeps ptadd_2400 first. With only it paid, RESULT_OK on row 0 and an
        // EXEC_PRODUCT_MONEY of 2400 show that row 0 bought that product.
        Map<String, String> catalogue = new LinkedHashMap<>();
        catalogue.put("ptadd_2400", "¥2,400");
        catalogue.put("ptadd_3600", "¥3,600");
        StoreStandIn store = new StoreStandIn(run.app, catalogue);
        // The billing bind action is pointed at this store before sign-up and opening, so the
        // money screen binds to it rather than run.store.
        shadowOf(run.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        run.signUp("みなと");
        Activity_Other_Money money = (Activity_Other_Money) run.open(new Intent(run.app, Activity_Other_Money.class));
        ListView products = list(money, R.id.o_mo1_LV1);
        // This catalogue holds two products, so the list has 2 rows where run.store gave 11.
        assertEquals(2, products.getAdapter().getCount());

        store.setPaid("ptadd_2400");
        buy(products, 0, store);
        assertEquals(Activity.RESULT_OK, store.getLastBuyResultCode());
        assertEquals(2400, money.EXEC_PRODUCT_MONEY);
    }

    // Replies that fail to decrypt say 通信失敗 or buy nothing; a store that can't be bound still shows the points
    @Test
    public void pointsSurviveRepliesThatFailToDecryptAndAStoreThatCannotBeBound() {
        run.signUp("みなと");
        // Clears earlier toasts so an old one cannot satisfy the wait below.
        ShadowToast.reset();
        // /19.php fails on this open; the screen must toast and close its progress dialog.
        run.server.replyOnce("/19.php", AppRun.ERROR_PAGE);
        Activity_Other_Money failed = (Activity_Other_Money) run.open(new Intent(run.app, Activity_Other_Money.class));
        run.until(() -> "通信失敗".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(failed.messageDL.isShowing());

        Activity_Other_Money money = (Activity_Other_Money) run.open(new Intent(run.app, Activity_Other_Money.class));
        ListView products = list(money, R.id.o_mo1_LV1);
        // /20.php fails on the product tap. The last buy result must stay the same object, which
        // shows no purchase screen was started.
        run.server.replyOnce("/20.php", AppRun.ERROR_PAGE);
        Intent before = run.store.getLastBuyResult();
        products.getAdapter().getView(0, null, products).findViewById(R.id.list_money_IB1).performClick();
        run.until(() -> !money.messageDL.isShowing());
        assertSame(before, run.store.getLastBuyResult());

        // Binding the billing action now fails; the screen must still close its dialog and show
        // the points.
        shadowOf(run.app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        Activity_Other_Money unbound = (Activity_Other_Money) run.open(new Intent(run.app, Activity_Other_Money.class));
        run.until(() -> !unbound.messageDL.isShowing());
        assertEquals("100PT", text(unbound, R.id.o_mo1_TV1));
    }

    // Age and push dialogs; a save with the comment unchanged stores the profile and asks no approval
    @Test
    public void profileEditSavesAgeAndPushAndStoresTheProfile() {
        ListView menu = list(menu(), R.id.o_me_LV1);
        tap(menu, 5);
        // profileEdit() waits until the loaded profile is in user_datas.
        Activity_Other_ProfileEdit edit = profileEdit(run.next(Activity_Other_ProfileEdit.class));
        assertEquals("みなと", text(edit, R.id.o_p_e_ET1));

        // TV4 opens the age choices; choose(2) picks the third entry, which must match
        // GlobalsGetAge(false)[2].
        run.click(edit, R.id.o_p_e_TV4);
        choose(2);
        String age = ((AppController) run.app).GlobalsGetAge(false)[2];
        assertEquals(age, text(edit, R.id.o_p_e_TV4));
        run.click(edit, R.id.o_p_e_TV6);
        choose(0);
        assertEquals("受信しない", text(edit, R.id.o_p_e_TV6));
        // save() sets popupWin to null first, so null here means this save opened no popup.
        save(edit, "更新が完了しました。");
        assertNull("no approval popup for an unchanged comment", edit.popupWin);
        // Columns 4 and 6 of the first stored profile row are checked.
        String[] stored = new DB_Profile(run.app).AllreadDB()[0];
        assertEquals(((AppController) run.app).GlobalsGetAgeCode(false)[2], stored[4]);
        assertEquals("off", stored[6]);

        // Reopening shows that the age and push choices are read back from the saved profile.
        Activity_Other_ProfileEdit again = profileEdit(run.open(new Intent(run.app, Activity_Other_ProfileEdit.class)));
        assertEquals(age, text(again, R.id.o_p_e_TV4));
        assertEquals("受信しない", text(again, R.id.o_p_e_TV6));
    }

    // Empty fields, NG words, a picked photo and a changed comment
    @Test
    public void profileEditRefusesEmptyAndNgTextAndUploadsAPhoto() throws Exception {
        run.signUp("みなと");
        Activity_Other_ProfileEdit edit = profileEdit(run.open(new Intent(run.app, Activity_Other_ProfileEdit.class)));
        // Each refused save gives its own toast, and the stored comment stays よろしくお願いします.
        run.type(edit, R.id.o_p_e_ET1, "");
        save(edit, "ニックネームを入力して下さい");
        run.type(edit, R.id.o_p_e_ET1, "みなと");
        run.type(edit, R.id.o_p_e_ET2, "");
        save(edit, "コメントを入力して下さい");
        run.type(edit, R.id.o_p_e_ET2, "死ねばいいのに");
        save(edit, "NGワードが含まれています。");
        assertEquals("よろしくお願いします", new DB_Profile(run.app).AllreadDB()[0][5]);

        run.type(edit, R.id.o_p_e_ET2, "よろしくお願いします");
        // A picked photo makes the save open the 写真投稿 popup.
        run.pickPhoto(edit, R.id.o_p_e_IV1);
        save(edit, "更新が完了しました。");
        assertEquals("写真投稿", popupTitle(edit));
        assertEquals("on", new DB_Profile(run.app).AllreadDB()[0][6]);

        // A changed comment opens the コメント投稿 popup and is stored locally.
        run.type(edit, R.id.o_p_e_ET2, "映画が好きです");
        save(edit, "更新が完了しました。");
        assertEquals("コメント投稿", popupTitle(edit));
        assertEquals("映画が好きです", new DB_Profile(run.app).AllreadDB()[0][5]);

        // 写真のある人が写真を選ばずに保存しても、写真ありのまま
        Activity_Other_ProfileEdit again = profileEdit(run.open(new Intent(run.app, Activity_Other_ProfileEdit.class)));
        // A save without a picked photo still leaves column 6 at on.
        save(again, "更新が完了しました。");
        assertEquals("on", new DB_Profile(run.app).AllreadDB()[0][6]);
    }

    // Replies that fail to decrypt: the load closes the screen, the save says 通信失敗 and keeps the profile
    @Test
    public void profileEditSurvivesRepliesThatFailToDecrypt() {
        run.signUp("みなと");
        // A failed load on /22.php makes the screen finish.
        run.server.replyOnce("/22.php", AppRun.ERROR_PAGE);
        Activity failed = run.open(new Intent(run.app, Activity_Other_ProfileEdit.class));
        run.until(failed::isFinishing);

        Activity_Other_ProfileEdit edit = profileEdit(run.open(new Intent(run.app, Activity_Other_ProfileEdit.class)));
        run.type(edit, R.id.o_p_e_ET2, "映画が好きです");
        // A failed save on /21.php toasts 通信失敗 and leaves the stored comment unchanged.
        run.server.replyOnce("/21.php", AppRun.ERROR_PAGE);
        save(edit, "通信失敗");
        assertEquals("よろしくお願いします", new DB_Profile(run.app).AllreadDB()[0][5]);
    }

    // Help topics open their page; contact sends and clears; withdrawal opens
    @Test
    public void helpOpensTopicsContactAndWithdrawal() {
        ListView menu = list(menu(), R.id.o_me_LV1);
        tap(menu, 6);
        ListView help = list(run.next(Activity_Other_Help.class), R.id.o_h_LV1);
        assertEquals(Arrays.asList("使い方", "ポイントについて", "退会について", "お問い合わせ", "退会"), rows(help));

        // Row 1 opens a description page.
        tap(help, 1);
        assertTrue(page().contains("ポイントについて"));

        tap(help, 3);
        Activity_Other_CRM crm = run.next(Activity_Other_CRM.class);
        // Reset so the empty-send toast is not confused with an earlier one.
        ShadowToast.reset();
        run.click(crm, R.id.o_c_B1);
        assertEquals("内容を入力して下さい。", run.waitToast());
        run.type(crm, R.id.o_c_ET1, "ポイントが反映されません");
        run.click(crm, R.id.o_c_B1);
        run.until(() -> "問い合わせが完了しました。".equals(ShadowToast.getTextOfLatestToast()));
        // A successful send clears the input field.
        assertEquals("", text(crm, R.id.o_c_ET1));

        // The Help list object is still usable after the contact screen opened above it.
        tap(help, 4);
        assertNotNull(run.next(Activity_Other_Withdrawal.class));
    }

    // Withdrawal wipes the local stores, closes the app, and the next start offers the cancel
    @Test
    public void withdrawalWipesLocalDataClosesTheAppAndTheNextStartOffersCancel() {
        ListView menu = list(menu(), R.id.o_me_LV1);
        tap(menu, 6);
        ListView help = list(run.next(Activity_Other_Help.class), R.id.o_h_LV1);
        tap(help, 4);
        Activity_Other_Withdrawal withdrawal = run.next(Activity_Other_Withdrawal.class);
        // The button opens a confirmation AlertDialog; its positive button confirms the
        // withdrawal.
        run.click(withdrawal, R.id.o_wd_B1);
        ((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The app is sent back to Activity_Main_LoginTop, which is already finishing, so the app
        // closes.
        Activity closing = run.next(Activity_Main_LoginTop.class);
        assertTrue(closing.isFinishing());
        assertTrue(withdrawal.isFinishing());
        // The static mFlag finish flags of Menu and Help are set.
        assertTrue(Activity_Other_Menu.mFlag.getFinishFlg());
        assertTrue(Activity_Other_Help.mFlag.getFinishFlg());
        // Profile rows are gone while one DB_Regist row is left, and with it the next start opens
        // Activity_Withdrawal_Cancel.
        assertEquals(0, new DB_Profile(run.app).getCount());
        assertEquals(1, new DB_Regist(run.app).getCount());

        run.start();
        assertNotNull(run.next(Activity_Withdrawal_Cancel.class));
    }

    // ---------------------------------------------------------------- helpers

    // ホームのヘッダー「メニュー」
    private Activity_Other_Menu menu() {
        // signUp returns the home screen, whose second header click opens the menu.
        run.signUp("みなと").common_header_click_2(null);
        return run.next(Activity_Other_Menu.class);
    }

    private ListView list(Activity screen, int id) {
        ListView view = screen.findViewById(id);
        // Waits until the list is filled, since adapters may be set or filled after the screen
        // starts.
        run.until(() -> view.getAdapter() != null && !view.getAdapter().isEmpty());
        return view;
    }

    private List<String> rows(ListView view) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Only valid for lists whose adapter holds Item_Setting rows.
            rows.add(((Item_Setting) view.getAdapter().getItem(i)).setting_list_string);
        }
        return rows;
    }

    private void tap(ListView view, int position) {
        // The row position also serves as the id. idle() runs the work the click posted, such as
        // starting the next activity.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String fetch(String url) throws Exception {
        return run.http(url.replaceFirst("https://[^/]+/", ""), null, null);
    }

    private String webPage() {
        Activity_Other_WebView web = run.next(Activity_Other_WebView.class);
        // The web screen loads its page by URL, so the last loaded URL is the page address.
        return shadowOf((WebView) web.findViewById(R.id.o_wb_WV1)).getLastLoadedUrl();
    }

    private String page() {
        WebView view = run.next(Activity_Other_Description.class).findViewById(R.id.o_desc_WV1);
        // The description page arrives through loadDataWithBaseURL, possibly after a server reply,
        // so this waits for it.
        run.until(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    // 商品ボタンをタップして、ストアの購入画面が開くまで
    private void buy(ListView products, int row, StoreStandIn store) {
        Intent before = store.getLastBuyResult();
        products.getAdapter().getView(row, null, products).findViewById(R.id.list_money_IB1).performClick();
        // Compares by reference, so any new result object counts as the store's purchase screen
        // having answered.
        run.until(() -> store.getLastBuyResult() != before);
    }

    // ストアの購入画面の結果を渡す
    private void deliver(Activity_Other_Money money, StoreStandIn store) {
        // Passes the store's last code and intent back under request code 10001, then checks the
        // progress dialog has closed.
        shadowOf(money).callOnActivityResult(10001, store.getLastBuyResultCode(), store.getLastBuyResult());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(money.messageDL.isShowing());
    }

    private Activity_Other_ProfileEdit profileEdit(Activity screen) {
        Activity_Other_ProfileEdit edit = (Activity_Other_ProfileEdit) screen;
        // Waits for the loading dialog to close and the profile data to arrive before fields are
        // read.
        run.until(() -> !edit.messageDL.isShowing() && edit.user_datas != null);
        return edit;
    }

    private void choose(int position) {
        // Picks from the list of the dialog currently showing.
        ListView choices = ((AlertDialog) run.dialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void save(Activity_Other_ProfileEdit edit, String toast) {
        ShadowToast.reset();
        // Both resets make the later checks see only this save's toast and popup.
        edit.popupWin = null;
        run.click(edit, R.id.o_p_e_B1);
        run.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String popupTitle(Activity_Other_ProfileEdit edit) {
        // Fails unless the last save left a popup showing.
        assertTrue(edit.popupWin.isShowing());
        return ((TextView) edit.popupWin.getContentView().findViewById(R.id.popup_window_login_TV1)).getText().toString();
    }
}
