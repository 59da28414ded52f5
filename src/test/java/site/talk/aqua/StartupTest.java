package site.talk.aqua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void freshInstallReachesProfileRegistration() {
        run.start();
        assertTrue(run.next() instanceof Activity_ProfileRegist);
        assertEquals(1, new DB_Regist(run.app).getCount());
    }

    @Test
    public void noNetworkShowsTheErrorScreen() {
        ConnectivityManager cm = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        run.start();
        assertTrue(run.next() instanceof Activity_Error2);
    }
}
