package site.talk.aqua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.close();
    }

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
