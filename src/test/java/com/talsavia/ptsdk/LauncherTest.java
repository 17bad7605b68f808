package com.talsavia.ptsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.FileObserver;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talsavia.ptsdk.activity.PTMainActivity;
import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.device.InputDeviceManager;
import com.talsavia.ptsdk.model.AppModel;
import com.talsavia.ptsdk.stubs.ExampleGameActivity;
import com.talsavia.ptsdk.view.CheckerView;
import com.talsavia.ptsdk.view.ProcessCircle;
import com.talsavia.ptsdk.view.ProgressView;
import com.talsavia.ptsdk.view.StoreDownloadView;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * PTMainActivity against the stand-in store and portal: its start, the game and layout updates, the
 * help screen and more games.
 */
public class LauncherTest extends HostTest {
    /**
     * Used both in the store paths and for the package info and /data/data path the tests read, so
     * it has to match the package of the app under test.
     */
    private static final String PKG = "com.talsavia.ptsdk.sample";

    private PTMainActivity start() {
        // setup() takes the activity through create, start and resume, so whatever the launcher
        // starts in onCreate is already under way when this returns.
        return Robolectric.buildActivity(PTMainActivity.class).setup().get();
    }

    private static ViewGroup root(PTMainActivity activity) {
        // The tests pick children by position, such as the logo at 0 and the selection marks at 2
        // and 3, so changing the order of the layout's children breaks them.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Intent nextStarted() {
        // Peeking leaves the intent queued, so a waitFor condition and the assertions after it all
        // see the same intent, and the result is null while nothing has been started.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    private File data(String name) {
        // This is the folder Robolectric gives the app, the same one the launcher unpacks ptsdk/
        // and files/ into.
        return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, name);
    }

    /**
     * The help screen, after the update steps found nothing to do.
     */
    private ViewGroup helpScreen(PTMainActivity activity) {
        ViewGroup root = root(activity);
        // Five children and no ProcessCircle marks the help screen, because the startup screen
        // shows a ProcessCircle. If the help layout gains or loses a child, this check and
        // helpShown in PhoneTest both need the new count.
        waitFor(() -> root.getChildCount() == 5 && find(root, ProcessCircle.class) == null);
        return root;
    }

    private static byte[] randomBytes(int size, long seed) {
        byte[] bytes = new byte[size];
        // A fixed seed gives the same bytes on every run, and different seeds (1 and 2) give
        // different contents, which the MD5 test relies on.
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void startShowsTheLogoReadsTheConfigAndUnpacksTheExtData() throws Exception {
        PTMainActivity activity = start();

        ViewGroup root = root(activity);
        ImageView logo = (ImageView) root.getChildAt(0);
        // The logo is the root's first child, and a width of 400 shows that its bitmap was
        // actually decoded.
        assertEquals(400, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        assertNotNull(find(root, ProcessCircle.class));
        // These static fields are filled in during start from the sample app's manifest and
        // config.
        assertEquals("示例游戏", AppConfig.mGameName);
        assertEquals(3, AppConfig.mPtSDKMetaVersion);
        assertEquals(1, AppConfig.mPtSDKVersion);
        // A non-empty m.z and a files/extracted folder together show that the ext data was
        // unpacked during start.
        assertTrue(data("ptsdk/m.z").length() > 0);
        assertTrue(data("files/extracted").isDirectory());
    }

    @Test
    public void aManifestWithoutMetaDataGivesSdkVersionZero() {
        // Removing metaData from the package info before start leaves the launcher with no meta
        // version to read, so it falls back to 0.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(PKG).applicationInfo.metaData = null;
        start();
        assertEquals(0, AppConfig.mPtSDKMetaVersion);
    }

    @Test
    public void aNewerBuildIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        byte[] apk = randomBytes(300000, 1);
        // Placed before start so that the update check run at start finds a newer build for PKG.
        storeFile("upgrade/" + PKG + "!/2-3.apk", apk);
        PTMainActivity activity = start();
        // The CheckerView only appears once the launcher offers the update.
        waitFor(() -> find(root(activity), CheckerView.class) != null);

        // Centre accepts the selected choice, and the ProgressView is there at once, before the
        // download finishes.
        press(find(root(activity), CheckerView.class), KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(find(root(activity), ProgressView.class));
        waitFor(() -> nextStarted() != null);

        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File file = new File(install.getData().getPath());
        // The installed file is named after PKG plus "=", holds exactly the store's bytes, and has
        // no "_tmp" file left next to it; after handing it over, the launcher finishes.
        assertTrue(file.getName().startsWith(PKG + "="));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertFalse(new File(file.getPath() + "_tmp").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDownloadWhoseMd5DiffersIsRefused() throws Exception {
        String apk = "upgrade/" + PKG + "!/2-3.apk";
        storeFile(apk, randomBytes(300000, 1));
        PTMainActivity activity = start();
        waitFor(() -> find(root(activity), CheckerView.class) != null);
        // the file changes after the store named its MD5
        storeFile(apk, randomBytes(300000, 2));

        // The download now brings the seed-2 bytes while the expected MD5 was taken from the
        // seed-1 bytes, so the error text shows and no installer intent is ever started.
        press(find(root(activity), CheckerView.class), KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> texts(root(activity)).contains("文件校验错误"));
        assertNull(nextStarted());
    }

    @Test
    public void declinedUpdateGoesOnToTheLayoutUpdate() throws Exception {
        storeFile("upgrade/" + PKG + "!/2-3.apk", randomBytes(1000, 1));
        storeFile("layouting/" + PKG + "!/s1.zip", layoutZip("s1"));
        PTMainActivity activity = start();
        waitFor(() -> find(root(activity), CheckerView.class) != null);

        CheckerView checker = find(root(activity), CheckerView.class);
        // Right moves the checker's selection to decline and centre confirms it. The launcher then
        // goes on to the layout package, and writing ptsdk/sign is the sign that it was applied.
        press(checker, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(checker, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> data("ptsdk/sign").exists());
        helpScreen(activity);
    }

    /**
     * Builds a plain layout package with three entries: a sign file holding the given text, a
     * ten-byte k.b mapping file, and an image copied from the app's assets. The test below checks
     * that each entry lands in ptsdk/.
     */
    private static byte[] layoutZip(String sign) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("sign"));
        zip.write(sign.getBytes());
        zip.putNextEntry(new ZipEntry("k.b"));
        zip.write(new byte[] { 0, 4, 0, 96, 0, 3, 0, 10, 0, 20 });
        zip.putNextEntry(new ZipEntry("i/g0.p"));
        zip.write(Files.readAllBytes(new File("src/main/assets/ptsdk/i/a.p").toPath()));
        zip.close();
        return out.toByteArray();
    }

    @Test
    public void plainAndPtgLayoutPackagesAreUnpackedIntoTheDataFolderAndTakeEffect() throws Exception {
        storeFile("layouting/" + PKG + "!/s1.zip", layoutZip("s1"));
        PTMainActivity activity = start();
        helpScreen(activity);
        assertEquals("s1", new String(Files.readAllBytes(data("ptsdk/sign").toPath())));
        // Read through the device path /data/data/PKG, which the Device stub links to the data
        // folder, so this also checks that both paths reach the same k.b.
        assertEquals(10, new File("/data/data/" + PKG + "/ptsdk/k.b").length());
        // A k.b.tmp left behind would mean the temporary copy was never moved into place.
        assertFalse(data("ptsdk/k.b.tmp").exists());
        assertEquals(new File("src/main/assets/ptsdk/i/a.p").length(), data("ptsdk/i/g0.p").length());

        // the game started from the help screen maps by the package's k.b: A taps (10, 20)
        press(activity.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_CENTER);
        // Builds the game from the intent the help screen started, so the game runs with the
        // mapping the layout package just installed.
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class, nextStarted()).setup().get();
        press(game.getWindow().getDecorView(), KeyEvent.KEYCODE_BUTTON_A);
        assertTouch(game.mTouches.get(0), android.view.MotionEvent.ACTION_DOWN, 10, 20);

        // a ptg package: "ptg", a count, then a zip whose password is the package and vary turned by the count
        File zip = new File(mStore, "s2.zip");
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        // The password comes from AppModel.getPackageNameVX with the count 5, the same count
        // written as the fourth header byte below, so the launcher can rebuild the password from
        // the header.
        parameters.setPassword(AppModel.getPackageNameVX(PKG, "", 5));
        parameters.setSourceExternalStream(true);
        parameters.setFileNameInZip("sign");
        // zip4j writes the sign entry, holding "s2", encrypted with standard zip encryption
        // straight from the stream.
        new ZipFile(zip).addStream(new ByteArrayInputStream("s2".getBytes()), parameters);
        ByteArrayOutputStream ptg = new ByteArrayOutputStream();
        ptg.write(new byte[] { 'p', 't', 'g', 5 });
        ptg.write(Files.readAllBytes(zip.toPath()));
        // Deleting the temporary zip and s1.zip leaves s2.ptg as the only layout package in the
        // store, and a fresh launcher start then picks it up.
        zip.delete();
        new File(mStore, "layouting/" + PKG + "!/s1.zip").delete();
        storeFile("layouting/" + PKG + "!/s2.ptg", ptg.toByteArray());

        helpScreen(start());
        assertEquals("s2", new String(Files.readAllBytes(data("ptsdk/sign").toPath())));
    }

    @Test
    public void helpScreenMovesWithTheDpadAndStartShowsEachAdThenStartsTheGame() throws Exception {
        PTMainActivity activity = start();
        ViewGroup root = helpScreen(activity);
        // Children 2 and 3 are the selection marks for start and more games, and only the selected
        // one is visible.
        View startSelected = root.getChildAt(2);
        View moreSelected = root.getChildAt(3);
        assertEquals(View.VISIBLE, startSelected.getVisibility());

        press(activity.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.GONE, startSelected.getVisibility());
        assertEquals(View.VISIBLE, moreSelected.getVisibility());
        press(activity.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.VISIBLE, startSelected.getVisibility());

        for (String ad : new String[] { "2.p", "3.p", "4.p" }) {
            // Puts three ad images, copies of the asset a.p, into ptsdk/ so that pressing start
            // has ads to show.
            Files.write(data("ptsdk/" + ad).toPath(), Files.readAllBytes(new File("src/main/assets/ptsdk/i/a.p").toPath()));
        }
        // Each of the first three presses shows one ad as the root's background, whose width of 24
        // matches the decoded a.p, and starts nothing. The fourth press starts the game.
        for (int i = 0; i < 3; i++) {
            press(activity.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(24, ((BitmapDrawable) root.getBackground()).getBitmap().getWidth());
            assertNull(nextStarted());
        }

        press(activity.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_CENTER);
        Intent game = nextStarted();
        // The game is started through its own ORIGINAL_MAIN action, aimed at PKG, and the launcher
        // finishes.
        assertEquals("ptsdk.action.ORIGINAL_MAIN", game.getAction());
        assertEquals(PKG, game.getPackage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theGamepadBadgeFollowsPlugs() throws Exception {
        PTMainActivity activity = start();
        ImageView badge = (ImageView) helpScreen(activity).getChildAt(0);
        // The badge pixel at (20, 50) has the grey value while no gamepad is plugged in, and after
        // the plug it turns to the green value.
        assertEquals(0xFF6B7280, ((BitmapDrawable) badge.getBackground()).getBitmap().getPixel(20, 50));

        plugGamepad(7);
        // Calls the manager directly, as a FileObserver would when a new event node is created, so
        // the test doesn't depend on the observer firing.
        InputDeviceManager.getInstance().onEvent(FileObserver.CREATE, "event7");
        waitFor(() -> ((BitmapDrawable) badge.getBackground()).getBitmap().getPixel(20, 50) == 0xFF16A34A);
    }

    @Test
    public void moreGamesDownloadsTheStoreAppOrStopsOnBack() throws Exception {
        byte[] store = randomBytes(200000, 3);
        storeFile("ptsdk/store.apk", store);
        PTMainActivity activity = start();
        View window = helpScreen(activity).getRootView();

        // Down selects more games and centre opens the StoreDownloadView, which back removes
        // again.
        press(window, KeyEvent.KEYCODE_DPAD_DOWN);
        press(window, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(find(root(activity), StoreDownloadView.class));
        press(window, KeyEvent.KEYCODE_BACK);
        assertNull(find(root(activity), StoreDownloadView.class));

        // The selection is still on more games, so centre opens the download again. This time it
        // runs to the installer intent with the store's bytes, and the view goes away afterwards.
        press(window, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> nextStarted() != null);
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(store, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        waitFor(() -> find(root(activity), StoreDownloadView.class) == null);
    }

    @Test
    public void moreGamesShowsAToastWhenTheStoreHasNoEntry() {
        PTMainActivity activity = start();
        View window = helpScreen(activity).getRootView();
        press(window, KeyEvent.KEYCODE_DPAD_DOWN);
        press(window, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> "下载失败，检查网络后请重试！".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(find(root(activity), StoreDownloadView.class));
    }
}
