// Starts the app as a phone would, with Robolectric as the host: the backend replacement comes up on
// a free loopback port, the app is pointed at it, the Application is created from the manifest and
// the launcher activity is launched. The host's part is played here: each activity the app asks for
// is started, and the main looper and clock run until the app waits for the user. Then it prints
// which screen shows and writes a PNG of it to target/screen.png.
//   mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package backend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {

    /** How long the app may stay busy, in real time, before the run gives up waiting. */
    private static final long MAX_WAIT_MS = 60000;
    /** Real time without a new screen that counts as waiting for the user. */
    private static final long QUIET_MS = 3000;
    /** A timer due within this time is still part of the app's own work. */
    private static final long TIMER_HORIZON_MS = 10000;

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start();
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity shown = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            shown = runUntilWaiting(shown);
            System.out.println("Screen shown: " + shown.getClass().getSimpleName());
            writePng(shown, "target/screen.png");
            System.out.println("Picture: target/screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Plays the host: the app's clock follows real time, the main looper runs, and each activity
     * the app asks for is started, until no screen has changed for a while and no timer is due
     * soon.
     */
    static Activity runUntilWaiting(Activity shown) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long realStart = System.currentTimeMillis();
        long clockStart = SystemClock.uptimeMillis();
        long lastChange = realStart;
        while (System.currentTimeMillis() - realStart < MAX_WAIT_MS) {
            long behind = clockStart + (System.currentTimeMillis() - realStart) - SystemClock.uptimeMillis();
            if (behind > 0) {
                looper.idleFor(Duration.ofMillis(behind));
            } else {
                looper.idle();
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                // Not one of the app's screens (a permission request, a settings page): the
                // system would answer it, and nothing is granted here.
                System.out.println("The app asked the system for: " + next.getAction());
            } else if (next != null) {
                shown = start(next);
                lastChange = System.currentTimeMillis();
                continue;
            }
            long nextTimer = looper.getNextScheduledTaskTime().toMillis();
            boolean timerDueSoon = nextTimer > 0 && nextTimer - SystemClock.uptimeMillis() < TIMER_HORIZON_MS;
            if (!timerDueSoon && System.currentTimeMillis() - lastChange > QUIET_MS) {
                break;
            }
            Thread.sleep(20);
        }
        return shown;
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void writePng(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
