package site.talk.aqua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): the server replacement on port 18080, where the app's
 * first_access_url setting points, and StartActivity launched under Robolectric; it prints each
 * screen the app reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Rule
    public final AppRun run = new AppRun(18080);

    @Test
    public void start() {
        run.start();
        System.out.println("Screen: StartActivity");
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            run.settle();
            if (shadowOf(run.app).peekNextStartedActivity() != null) {
                Activity screen = run.next();
                System.out.println("Screen: " + screen.getClass().getSimpleName());
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
