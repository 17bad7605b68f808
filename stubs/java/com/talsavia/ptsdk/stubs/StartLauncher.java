package com.talsavia.ptsdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsavia.ptsdk.activity.PTMainActivity;
import com.talsavia.ptsdk.remote.RCManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * The start of the app on the Robolectric device, with the stand-ins of stubs/ running: the store,
 * portal and Countly server serving stubs/store, the device, and the example game. It prints what
 * the launcher shows, presses Start on the help screen, starts the game the intent names, then for
 * -Dptsdk.seconds (30) seconds takes phones on port 18899 and prints what the game receives.
 * Run: mvn -q test -Dtest=StartLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp(app);
        File store = new File("target/start-store");
        for (Path from : (Iterable<Path>) Files.walk(new File("stubs/store").toPath())::iterator) {
            Path to = store.toPath().resolve(new File("stubs/store").toPath().relativize(from).toString());
            if (Files.isDirectory(from)) {
                Files.createDirectories(to);
            } else {
                Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        StoreServer.start(store);

        PTMainActivity launcher = Robolectric.buildActivity(PTMainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        say("launcher: " + describe(root));
        while (root.getChildCount() != 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        say("layout package unpacked, sign " + new String(Files.readAllBytes(
                new File(app.getApplicationInfo().dataDir, "ptsdk/sign").toPath())));
        say("help screen: " + describe(root));

        launcher.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        Intent intent = shadowOf(app).getNextStartedActivity();
        String gameClass = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        say("Start pressed: " + intent.getAction() + " -> " + gameClass);
        ExampleGameActivity game = (ExampleGameActivity) Robolectric.buildActivity(
                Class.forName(gameClass).asSubclass(ExampleGameActivity.class), intent).setup().get();

        long end = System.currentTimeMillis() + Long.getLong("ptsdk.seconds", 30) * 1000;
        say("game running; phones may connect to port 18899 until " + new java.util.Date(end));
        int phones = 0;
        int touches = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (RCManager.getInstance().getRCCount() != phones) {
                phones = RCManager.getInstance().getRCCount();
                say("phones connected: " + phones);
            }
            while (touches < game.mTouches.size()) {
                say("game touched: " + game.mTouches.get(touches++));
            }
            Thread.sleep(20);
        }
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }

    private static String describe(View view) {
        if (view instanceof TextView) {
            return "\"" + ((TextView) view).getText() + "\"";
        }
        StringBuilder sb = new StringBuilder(view.getClass().getSimpleName());
        if (view instanceof ViewGroup) {
            sb.append(" [");
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    sb.append(i == 0 ? "" : ", ").append(describe(child));
                }
            }
            sb.append("]");
        }
        return sb.toString();
    }
}
