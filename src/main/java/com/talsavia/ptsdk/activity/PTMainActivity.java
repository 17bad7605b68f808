/*
 * Runs a launcher screen that shows a logo, asks a server whether a newer APK exists, then runs a
 * resource check. It then shows a start screen with start-game and more-game buttons before
 * handing off to the activity for action ORIGINAL_MAIN in the configured package. onCreate builds
 * the root layout, prepares global state and the unpacked data, then starts UpdateCheckThread.
 * Results come back as messages to PTHandler on the main thread, which either offers an APK
 * download through CheckerView and ProgressView or moves on to CheckResource. showHelpImage builds
 * the start screen once, reached from the update flow or from a 15-second fallback, after which
 * key, click and device-listener events drive it. mUpdateView holds the one dialog shown at a time
 * and receives key events while it is set.
 */
package com.talsavia.ptsdk.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.talsavia.ptsdk.analyser.StatisticsAnalysis;
import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.GrapeManager;
import com.talsavia.ptsdk.core.UIHandler;
import com.talsavia.ptsdk.core.common.GlobalData;
import com.talsavia.ptsdk.core.device.InputDeviceManager;
import com.talsavia.ptsdk.remote.RCManager;
import com.talsavia.ptsdk.service.CheckResource;
import com.talsavia.ptsdk.upgrade.DownloadThread;
import com.talsavia.ptsdk.upgrade.FileInfo;
import com.talsavia.ptsdk.utils.LogUtils;
import com.talsavia.ptsdk.utils.MD5checksum;
import com.talsavia.ptsdk.utils.ResourceUtils;
import com.talsavia.ptsdk.utils.UpgradeHelper;
import com.talsavia.ptsdk.utils.Utils;
import com.talsavia.ptsdk.view.CheckerView;
import com.talsavia.ptsdk.view.ProcessCircle;
import com.talsavia.ptsdk.view.ProgressView;
import com.talsavia.ptsdk.view.StoreDownloadView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class PTMainActivity extends Activity {

    private static String TAG = PTMainActivity.class.getSimpleName();
    /**
     * Marker directory under the app data dir; while it exists the bundled archive counts as
     * unpacked, and it is deleted on an extraction error so the next start tries again.
     */
    private static final String EXTRACTED_STAT_FILE = "/files/extracted";
    private static final String URL_PREFIX = "http://front.gamestore.example/resource/";
    /**
     * Template whose four angle-bracket placeholders are replaced in checkApkUpdate with the
     * package name, package variant, SDK version and SDK meta version.
     */
    private static final String UPGRADE_URL = "http://front.gamestore.example/resource/upgrade/<pkg_name>!<vary>/?version=<version_code>&sdk=<meta_version>";
    /**
     * Queried through UpgradeHelper for the store APK when the store package is not installed.
     */
    private static final String PTSTORE_URL = "http://front.gamestore.example/resource/ptsdk/?channel=putaogame";

    private InputDeviceManager mInputDeviceManager;

    private GrapeManager mGrapeManager;

    private long mStartTime;

    private RelativeLayout mRootLayout;

    private ProcessCircle mProcessCircle;

    /**
     * Set once the start screen is built, or once the app is launched for lack of any background
     * image, so showHelpImage does its work at most once and key events go to viewSelect.
     */
    private boolean mHelpViewShow = false;
    
    /**
     * Which of the two buttons keypad input acts on, ID_START_GAME or ID_MORE_GAME; the visible
     * image pair is switched to match it.
     */
    private int mHelpViewSelected = ID_START_GAME;

    /**
     * The dialog view currently over the layout, or null; while set, key-up events are passed to
     * it and the 15-second fallback does not build the start screen.
     */
    private View mUpdateView;

    private boolean mCanEnterApp = false;

    private ImageView mGamepadStatView;
    private ImageView mMoreGame;
    private ImageView mMoreGameShdaw;
    private ImageView mStartGameBtn;
    private ImageView mStartGameShadow;

    private PTHandler mPTHandler;

    // about upgrade
    private String mVersion = "0";
    /**
     * Server-reported version and SDK meta version; both start at "0", so a failed check compares
     * as not newer than the local build.
     */
    private String mMetaVersion = "0";
    private String mDownloadUrl = null;
    private String mMd5 = "0";
    /**
     * Static, so the chosen download directory outlives a single instance; onPositive reports a
     * storage error when it is still null.
     */
    private static String mLatestApkPath;
    /**
     * Final APK file name, built as package name, '=', the server's sign value and '.apk';
     * downloads are first written under this name with a '_tmp' suffix.
     */
    private static String mLatestApkFile;
    /**
     * Size of the APK from the Content-Length header, filled in by UpdateCheckThread; -1 when the
     * header is absent and -2 when the server answers with status 400 or more.
     */
    private long mTotalSize = 0L;
    private DownloadThread mDownloadThread;

    /**
     * Store app that the more-game buttons launch directly when it is installed.
     */
    private static final String STORE_PACKAGE_NAME = "com.talsavia.ptgame";
    private static final String STORE_CLASS_NAME = "com.talsavia.ptgame.MainActivity";
    private static final int ID_START_GAME = 0x01;
    private static final int ID_MORE_GAME = 0x02;

    private StoreDownloadView mStoreDownloadView;

    /**
     * Non-null while a store APK lookup or download is running; the more-game handlers do not
     * start another, and it is cleared on success, failure or BACK.
     */
    private UpgradeHelper mUHelper;

    private UpgradeHelper.UpdateInfo mUpdateInfo;
    /**
     * Number of the next advertisement image for showAdvertisementImage, counting 2, 3, 4; above 4
     * the game starts.
     */
    private int mAdsCount = 2;
    /**
     * Scale from the 1920x1080 design size to the screen, set by adaptationWidthHeight and used to
     * size the start-screen buttons.
     */
    private float RATIO_WIDTH;
    private float RATIO_HEIGHT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // hide title and status bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        // generateRootLayout creates mRootLayout and mProcessCircle, which showLogo then places,
        // so the two calls keep this order.
        setContentView(generateRootLayout());

        showLogo();

        // Runs before adaptationWidthHeight, which reads GlobalData.mResX and mResY to compute the
        // ratios.
        GlobalData.init(this);
        GlobalData.mCurActivity = this;
        GlobalData.mUIHandler = new UIHandler(this);
        adaptationWidthHeight();
        // init log
        LogUtils.initLogStat();

        // config must be init before extract data
        AppConfig.obtainConfig(this, "config");


        // extract e.b
        mGrapeManager = GrapeManager.getInstance();
        extractExtData();

        StatisticsAnalysis.initAnalysis(this);

        mInputDeviceManager = InputDeviceManager.getInstance();

        // start report event
        boolean isFromGame = false;
        // A launch whose extras hold int "ptgame" equal to 1 is reported with source "ptgame"; any
        // other launch, including one with no extras, is reported as "launcher".
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getInt("ptgame") == 1) {
                isFromGame = true;
                StatisticsAnalysis.reportStart(this, "ptgame", mInputDeviceManager.getGamepadCount());
            }
        }
        if (isFromGame == false) {
            StatisticsAnalysis.reportStart(this, "launcher", mInputDeviceManager.getGamepadCount());
        }

        // initHandler
        mPTHandler = new PTHandler();


        // mTotalSize is still 0 here, so external storage is chosen when it has more than 20000000
        // bytes free, else the parent of the files dir under the same limit; with neither,
        // mLatestApkPath keeps its earlier value, null in a fresh process.
        if (Utils.getSDCardFreeSize() > mTotalSize + 20000000) {
            mLatestApkPath = Environment.getExternalStorageDirectory()
                    + "/ptgame/upgrade/";
        } else if (Utils.getDataFreeSize() > mTotalSize + 20000000) {
            mLatestApkPath = getFilesDir().getParent() + "/";
        }

        // Needs mPTHandler and mProcessCircle, both created above; its result arrives later as
        // MSG_DOWNLOAD_URL.
        checkApkUpdate();

        // Fallback: 15000 ms after creation, builds the start screen unless a dialog is open or it
        // already exists, so a stalled check without a dialog does not leave the logo up.
        mPTHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mUpdateView == null && !mHelpViewShow) {
                    showHelpImage();
                }
            }
        }, 15000);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new listener is registered on each resume; onPause removes it by
        // DeviceNotifyListener.MAGIC_KEY rather than by instance.
        mInputDeviceManager.registerInputDeviceListener(new DeviceNotifyListener());
    }

    @Override
    public void onPause() {
        super.onPause();

        mInputDeviceManager.unregisterInputDeviceListener(DeviceNotifyListener.MAGIC_KEY);
    }

    /**
     * Shows view as an 850x500 pixel dialog centred in mRootLayout, gives it focus and records it
     * as mUpdateView; only one is tracked, and callers remove the previous one first, as
     * DownloadCheckerCallBack does.
     */
    private void showDialog(View view) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(850, 500);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        mRootLayout.addView(view, layoutParams);
        view.requestFocus();
        mUpdateView = view;
    }
    /**
     * Example: a 1280x720 screen gives both ratios about 0.6667, so a 493x120 design button
     * becomes 328x80 pixels.
     */
    private void adaptationWidthHeight(){
        RATIO_WIDTH = (float) (GlobalData.mResX / 1920.0);
        RATIO_HEIGHT = (float) (GlobalData.mResY / 1080.0);
    }

    /**
     * Clears mUpdateView whatever view is passed, so key routing falls back to the start screen.
     */
    private void removeDialog(View view) {
        mRootLayout.removeView(view);
        mUpdateView = null;
    }

    /**
     * Second update stage after the APK check: records mStartTime for the minimum logo time in
     * MSG_HASNEXT and hands mPTHandler to CheckResource for its reply; when updates are disabled
     * it goes straight to the start screen.
     */
    private void upgradeResource() {
        // detect resource upgrade
        LogUtils.printSimpleLog(TAG, "---Upgrade Resource---");
        mStartTime = System.currentTimeMillis();
        // about update
        if (updateDisabled()) {
            LogUtils.printSimpleLog(TAG, "Update disabled");

            showHelpImage();
        } else {
            LogUtils.printSimpleLog(TAG, "Update enabled");

            mProcessCircle.startRotate();

            CheckResource update = new CheckResource();
            update.detectResurce(getPackageName(), AppConfig.mPackageVary, mPTHandler);
        }

    }

    /**
     * First update stage: unless the disable marker file exists, spins the progress circle and
     * starts UpdateCheckThread with the filled-in UPGRADE_URL.
     */
    private void checkApkUpdate() {
        // check update
        LogUtils.printSimpleLog(TAG, "---Check APK Update---");
        if (updateDisabled()) {
            showHelpImage();
        } else {

            mProcessCircle.startRotate();

            String updateCheckUrl = UPGRADE_URL.replace("<pkg_name>",
                    AppConfig.mPackageName);
            updateCheckUrl = updateCheckUrl.replace("<vary>",
                    AppConfig.mPackageVary);
            updateCheckUrl = updateCheckUrl.replace("<version_code>",
                    String.valueOf(AppConfig.mPtSDKVersion));
            updateCheckUrl = updateCheckUrl.replace("<meta_version>",
                    String.valueOf(AppConfig.mPtSDKMetaVersion));

            UpdateCheckThread uct = new UpdateCheckThread(mPTHandler,
                    updateCheckUrl);
            uct.start();
        }

    }

    /**
     * Downloads into mLatestApkPath under the final name plus '_tmp', checked against mMd5;
     * MSG_INSTALL_APK later renames the file to its final name before installing.
     */
    private void downloadApk() {
        mDownloadThread = new DownloadThread(mDownloadUrl, mLatestApkPath,
                mLatestApkFile + "_tmp", mMd5, mPTHandler);
        mDownloadThread.start();
    }

    /**
     * Casts mUpdateView to ProgressView, so it is only called after
     * DownloadCheckerCallBack.onPositive has shown the progress dialog; the button label changes
     * so the user can continue into the game.
     */
    private void onDownloadError(String errMsg) {
        ((ProgressView) mUpdateView).setLargeText("下载更新失败! " + errMsg
                + "! 下次游戏启动时自动重试");
        ((ProgressView) mUpdateView).setButtonInfo("进入游戏");
    }

    /**
     * Decodes the two images of the spinning progress circle from bundled resources and creates
     * the black root layout that every later view is added to.
     */
    private RelativeLayout generateRootLayout() {
        mProcessCircle = new ProcessCircle(this, BitmapFactory
                .decodeStream(ResourceUtils.getResourceStream(this, "o/lo1.p")),
                BitmapFactory.decodeStream(ResourceUtils.getResourceStream(
                        this, "o/lo2.p")));
        mRootLayout = new RelativeLayout(this);
        mRootLayout.setBackgroundColor(Color.parseColor("#000000"));
        return mRootLayout;
    }

    /**
     * Centres the logo and puts the 100x100 progress circle 50 pixels in from the bottom-right
     * corner; if the logo cannot be decoded, neither view is added.
     */
    private void showLogo() {
        Bitmap bitmap = BitmapFactory.decodeStream(ResourceUtils
                .getResourceStream(this, "o/l.p"));

        if (bitmap != null) {
            ImageView view = new ImageView(this);
            view.setImageBitmap(bitmap);

            LayoutParams layoutPms = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutPms.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutPms.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

            mRootLayout.addView(view, layoutPms);

            layoutPms = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutPms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutPms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutPms.setMargins(0, 0, 50, 50);
            layoutPms.width = 100;
            layoutPms.height = 100;

            mRootLayout.addView(mProcessCircle, layoutPms);
        }
    }

    /**
     * removeAllViews clears the logo, the circle and anything else added so far, which is why
     * showHelpImage calls it before building the start screen.
     */
    private void removeLogo() {
        mProcessCircle.stopRotate();
        mRootLayout.removeAllViews();
    }

    /**
     * Drops both input listeners before leaving, then starts the activity for action ORIGINAL_MAIN
     * in the configured package and finishes this one.
     */
    private void startApp() {
        RCManager.getInstance().unregisterControllerListener();
        mInputDeviceManager.unregisterInputDeviceListener(DeviceNotifyListener.MAGIC_KEY);

        Intent intent = new Intent();
        intent.setPackage(AppConfig.mPackageName);
        intent.setAction("ptsdk.action.ORIGINAL_MAIN");
        this.startActivity(intent);
        finish();
    }
    
    /**
     * Opens the given activity explicitly in a new task; unlike startApp it leaves this activity
     * running.
     */
    private void startApk(String packageName,String classname){
        Intent intent = new Intent();  
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName comp = new ComponentName(packageName, classname);  
        intent.setComponent(comp);  
        intent.setAction("android.intent.action.VIEW");  
        startActivity(intent);   
    }

    /**
     * extract required data from asset repository including ptdata zip file
     * etc.
     */
    private void extractExtData() {
        // Runs its body only on the first start, or after a failed extraction deleted the marker
        // directory.
        File f = new File(getApplicationInfo().dataDir + EXTRACTED_STAT_FILE);
        // test the first file of extracted data existence
        if (!f.exists()) {
            // create extracted dir and extract
            f.mkdirs();
            String pathToData = getApplicationInfo().dataDir;

            // open e.b and get the input stream
            InputStream in = null;
            try {
                in = getAssets().open("ptsdk/e/e.b");
                if (in == null)
                    return;
            } catch (IOException e) {
                return;
            }

            // Entry names are appended to this base, so the trailing slash is needed to place them
            // inside the data directory.
            if (!pathToData.endsWith("/"))
                pathToData = pathToData + "/";
            // extract files
            ZipEntry ze = null;
            ZipInputStream zin = null;
            FileOutputStream fout = null;
            // Each file entry is copied in chunks of up to 4096 bytes until read stops returning
            // data for the current entry.
            byte[] buffer = new byte[4096];
            int readedBytes = 0;

            try {
                zin = new ZipInputStream(new BufferedInputStream(in));
                // Directory entries only create the directory; file entries overwrite any existing
                // file at that path.
                while ((ze = zin.getNextEntry()) != null) {
                    f = new File(pathToData + ze.getName());

                    if (!ze.isDirectory()) {
                        // create new dir forcefully if necessary
                        File parentDir = f.getParentFile();
                        // An entry can arrive without an earlier entry for its directory, so
                        // missing parents are created before the output file is opened.
                        if (!parentDir.exists())
                            parentDir.mkdirs();
                        // extract to file
                        fout = new FileOutputStream(f);
                        while ((readedBytes = zin.read(buffer)) > 0) {
                            fout.write(buffer, 0, readedBytes);
                        }
                        fout.close();
                    } else
                        f.mkdirs();

                    zin.closeEntry();
                }
                zin.close();
            } catch (IOException e) {
                e.printStackTrace();
                // extract again at the next start
                new File(getApplicationInfo().dataDir + EXTRACTED_STAT_FILE).delete();
            }
        }
    }

    /**
     * Picks the status image for 0 to 4 gamepads; any higher count uses the image for 4.
     */
    private void setGamepadStat() {
        String imgName = null;

        switch (mInputDeviceManager.getGamepadCount()) {
        case 0:
            imgName = "i/g0.p";
            break;
        case 1:
            imgName = "i/g1.p";
            break;
        case 2:
            imgName = "i/g2.p";
            break;
        case 3:
            imgName = "i/g3.p";
            break;
        case 4:
            imgName = "i/g4.p";
            break;
        default:
            imgName = "i/g4.p";
            break;
        }

        Bitmap bitmap = ResourceUtils.getResourceBitmap(this, imgName);

        // reuse the existing status view once the help screen is shown
        if (mHelpViewShow && mGamepadStatView != null) {
            mGamepadStatView.setBackgroundDrawable(new BitmapDrawable(bitmap));
        } else {
            // Otherwise adds a new 280x100 view at the top-left with margins of 30 and 40 pixels;
            // views added this way before the start screen exists sit over the logo until
            // removeLogo clears them.
            ImageView view = new ImageView(this);
            view.setBackgroundDrawable(new BitmapDrawable(bitmap));

            LayoutParams layoutPms = new LayoutParams(280, 100);
            layoutPms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            layoutPms.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutPms.setMargins(30, 40, 0, 0);

            mRootLayout.addView(view, layoutPms);

            mGamepadStatView = view;
        }
    }

    /**
     * Builds the start screen once: background from resource "1.p", or "dft.p" if that cannot be
     * decoded, then the gamepad status, the two buttons as plain and shadow images, click handlers
     * and listeners; a visible shadow image marks the selected button.
     */
    private void showHelpImage() {
        if (mHelpViewShow == false) {
            mGrapeManager.onActivityResume(this);
        
            removeLogo();

            Bitmap bitmap = BitmapFactory.decodeStream(ResourceUtils
                    .getResourceStream(this, "1.p"));
            if (bitmap != null) {
                mRootLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
            } else {
                // default window
                bitmap = BitmapFactory.decodeStream(ResourceUtils
                        .getResourceStream(this, "dft.p"));

                if (bitmap != null) {
                    mRootLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
                } else {
                    startApp();
                    // no help screen, and no listener for the finished launcher
                    mHelpViewShow = true;
                    return;
                }
            }
            // Called after removeLogo and before mHelpViewShow is set, so it adds a fresh status
            // view instead of reusing an old one.
            this.setGamepadStat();
            
            
            
            // Each of the four images is 493x120 at the design size, anchored bottom-right; the
            // start-game pair sits 200 and the more-game pair 85 design pixels above the bottom,
            // with the plain and shadow image of a button overlapping.
            mStartGameBtn = new ImageView(this);
            mStartGameBtn.setScaleType(ScaleType.FIT_END);
            mStartGameBtn.setImageBitmap(ResourceUtils.getResourceBitmap(this, "o/new_startgame.p"));
            LayoutParams lp = new LayoutParams((int)(493*RATIO_WIDTH), (int)(120*RATIO_HEIGHT));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lp.setMargins(0, 0, (int)(5 * RATIO_WIDTH), (int)(200 * RATIO_HEIGHT));
            mRootLayout.addView(mStartGameBtn, lp);
            
            mStartGameShadow = new ImageView(this);
            mStartGameShadow.setScaleType(ScaleType.FIT_END);
            mStartGameShadow.setImageBitmap(ResourceUtils.getResourceBitmap(this, "o/new_startgame_shadow.p"));
            LayoutParams lpStartShadows = new LayoutParams((int)(493*RATIO_WIDTH), (int)(120*RATIO_HEIGHT));
            lpStartShadows.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            lpStartShadows.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lpStartShadows.setMargins(0, 0, (int)(0 * RATIO_WIDTH), (int)(200 * RATIO_HEIGHT));
            mRootLayout.addView(mStartGameShadow, lpStartShadows);
            
            mMoreGameShdaw = new ImageView(this);
            mMoreGameShdaw.setScaleType(ScaleType.FIT_END);
            mMoreGameShdaw.setImageBitmap(ResourceUtils.getResourceBitmap(this, "o/new_moregame_shadow.p"));
            LayoutParams lpMoregameshdaw = new LayoutParams((int)(493*RATIO_WIDTH), (int)(120*RATIO_HEIGHT));
            lpMoregameshdaw.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            lpMoregameshdaw.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lpMoregameshdaw.setMargins(0, 0, (int)(0 * RATIO_WIDTH), (int)(85 * RATIO_HEIGHT));
            mRootLayout.addView(mMoreGameShdaw, lpMoregameshdaw);

            mMoreGame = new ImageView(this);
            mMoreGame.setScaleType(ScaleType.FIT_END);
            mMoreGame.setImageBitmap(ResourceUtils.getResourceBitmap(this, "o/new_moregame.p"));
            LayoutParams lpMoregame = new LayoutParams((int)(493*RATIO_WIDTH), (int)(120*RATIO_HEIGHT));
            lpMoregame.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            lpMoregame.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lpMoregame.setMargins(0, 0, (int)(0 * RATIO_WIDTH), (int)(85 * RATIO_HEIGHT));
            mRootLayout.addView(mMoreGame, lpMoregame);

            // Start game begins selected: its shadow image and the plain more-game image are
            // visible, the other two hidden.
            mMoreGameShdaw.setVisibility(View.GONE);
            mStartGameShadow.setVisibility(View.VISIBLE);
            mStartGameBtn.setVisibility(View.GONE);
            mMoreGame.setVisibility(View.VISIBLE);
            
            mHelpViewShow = true;

            // Clicking either start-game image re-selects start game, then shows the next
            // advertisement, and launches the app only once showAdvertisementImage reports none
            // left.
            mStartGameShadow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mMoreGameShdaw.setVisibility(View.GONE);
                    mStartGameShadow.setVisibility(View.VISIBLE);
                    mMoreGame.setVisibility(View.VISIBLE);
                    mStartGameBtn.setVisibility(View.GONE);
                    if(showAdvertisementImage()){
                        startApp();
                    }
                }
            });

            mStartGameBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mMoreGameShdaw.setVisibility(View.GONE);
                    mStartGameShadow.setVisibility(View.VISIBLE);
                    mMoreGame.setVisibility(View.VISIBLE);
                    mStartGameBtn.setVisibility(View.GONE);
                    if(showAdvertisementImage()){
                        startApp();
                    }
                }
            });
            
            // Clicking either more-game image selects it and opens the store app if installed;
            // otherwise, unless a store download is running, it deletes any earlier pt.apk, shows
            // the download dialog and asks UpgradeHelper for the store APK info.
            mMoreGameShdaw.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mStartGameShadow.setVisibility(View.GONE);
                    mStartGameBtn.setVisibility(View.VISIBLE);
                    mMoreGame.setVisibility(View.GONE);

                    if (mUHelper == null) {
                        if (Utils.exisitGameApp(PTMainActivity.this, STORE_PACKAGE_NAME)) {
                            startApk(STORE_PACKAGE_NAME,STORE_CLASS_NAME);
                        } else {
                            mStoreDownloadView = new StoreDownloadView(PTMainActivity.this,
                                    mPTHandler, null);
                            DownloadMoreGameCallBack downloadMoreGameCallBack = new DownloadMoreGameCallBack();
                            mUHelper = new UpgradeHelper(PTMainActivity.this,
                                    downloadMoreGameCallBack);
                            mUHelper.delApk(getFilesDir().getParent() + "/pt.apk");
                            mUHelper.obtainUpdateInfo(PTSTORE_URL);
                            showDialog(mStoreDownloadView);
                        }
                    }
    
                }
            });

            mMoreGame.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mMoreGameShdaw.setVisibility(View.VISIBLE);
                    mStartGameShadow.setVisibility(View.GONE);
                    mStartGameBtn.setVisibility(View.VISIBLE);
                    mMoreGame.setVisibility(View.GONE);
                    if (mUHelper == null) {
                        if (Utils.exisitGameApp(PTMainActivity.this, STORE_PACKAGE_NAME)) {
                            Log.e(TAG, "start apk");
                            startApk(STORE_PACKAGE_NAME,STORE_CLASS_NAME);
                        } else {
                            mStoreDownloadView = new StoreDownloadView(PTMainActivity.this,
                                    mPTHandler, null);
                            DownloadMoreGameCallBack downloadMoreGameCallBack = new DownloadMoreGameCallBack();
                            mUHelper = new UpgradeHelper(PTMainActivity.this,
                                    downloadMoreGameCallBack);
                            mUHelper.delApk(getFilesDir().getParent() + "/pt.apk");
                            mUHelper.obtainUpdateInfo(PTSTORE_URL);
                            showDialog(mStoreDownloadView);
                        }
                    }
                }
            });
            
            // A controller being added launches the app at once; the device listener keeps the
            // gamepad image current.
            RCManager.getInstance().registerControllerListener(new RCNotifyListener());
            // register input device listener
            mInputDeviceManager.registerInputDeviceListener(new DeviceNotifyListener());
        }
    }

    /**
     * Builds the start screen after elapseTime milliseconds, on PTHandler's thread.
     */
    private void showHelpImageDelay(long elapseTime) {
        mPTHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showHelpImage();
            }
        }, elapseTime);
    }

    /**
     * The start screen handles key-up first through viewSelect, then an open dialog receives the
     * same event; every key-up is reported as handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(mHelpViewShow) {
            viewSelect(keyCode);
        }
        if (mUpdateView != null) {
            mUpdateView.dispatchKeyEvent(event);
        } else if (mCanEnterApp){
            startApp();
        }
        return true;
    }

    /**
     * Touch only acts when mCanEnterApp is set, launching the app on finger-down; every touch
     * event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCanEnterApp && event.getAction() == MotionEvent.ACTION_DOWN)
            startApp();
        return true;
    }

    /**
     * When the store package is installed, hides and disables both more-game images and moves the
     * selection back to start game.
     */
    public void isShowButton(){
        if (Utils.exisitGameApp(this, STORE_PACKAGE_NAME)){
            mMoreGame.setClickable(false);
            mMoreGameShdaw.setClickable(false);
            mMoreGame.setVisibility(View.GONE);
            mMoreGameShdaw.setVisibility(View.GONE);
            
            mStartGameShadow.setVisibility(View.VISIBLE);
            mStartGameBtn.setVisibility(View.GONE);
            mHelpViewSelected = ID_START_GAME;
        }
    }
    /**
     * Up or right selects start game and down or left selects more game, each switching only from
     * the other button; BACK cancels a running store download and closes its dialog; any other key
     * activates the selected button.
     */
    private void viewSelect(int keyCode){
        if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_BACK){
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if(mHelpViewSelected == ID_MORE_GAME){
                    mHelpViewSelected = ID_START_GAME;
                    mMoreGameShdaw.setVisibility(View.GONE);
                    mStartGameShadow.setVisibility(View.VISIBLE);
                    mStartGameBtn.setVisibility(View.GONE);
                    mMoreGame.setVisibility(View.VISIBLE);
                    
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(mHelpViewSelected == ID_MORE_GAME){
                    mHelpViewSelected = ID_START_GAME;
                    mMoreGameShdaw.setVisibility(View.GONE);
                    mStartGameShadow.setVisibility(View.VISIBLE);
                    mStartGameBtn.setVisibility(View.GONE);
                    mMoreGame.setVisibility(View.VISIBLE);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if(mHelpViewSelected == ID_START_GAME){
                    mHelpViewSelected = ID_MORE_GAME;
                    mMoreGameShdaw.setVisibility(View.VISIBLE);
                    mStartGameShadow.setVisibility(View.GONE);
                    mMoreGame.setVisibility(View.GONE);
                    mStartGameBtn.setVisibility(View.VISIBLE);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(mHelpViewSelected == ID_START_GAME){
                    mHelpViewSelected = ID_MORE_GAME;
                    mMoreGameShdaw.setVisibility(View.VISIBLE);
                    mStartGameShadow.setVisibility(View.GONE);
                    mMoreGame.setVisibility(View.GONE);
                    mStartGameBtn.setVisibility(View.VISIBLE);
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                if (mUHelper != null) {
                    removeDialog(mStoreDownloadView);
                    mUHelper.stopDownload();
                    mUHelper = null;
                } 
                break;
            default:
                break;
            }
        } else if (mHelpViewSelected == ID_START_GAME) {
            if(showAdvertisementImage()){
                startApp();
            }
        } else {
            if (mUHelper == null) {
                if (Utils.exisitGameApp(PTMainActivity.this, STORE_PACKAGE_NAME)) {
                    startApk(STORE_PACKAGE_NAME,STORE_CLASS_NAME);
                } else {
                    mStoreDownloadView = new StoreDownloadView(PTMainActivity.this,
                            mPTHandler, null);
                    DownloadMoreGameCallBack downloadMoreGameCallBack = new DownloadMoreGameCallBack();
                    mUHelper = new UpgradeHelper(PTMainActivity.this,
                            downloadMoreGameCallBack);
                    mUHelper.delApk(getFilesDir().getParent() + "/pt.apk");
                    mUHelper.obtainUpdateInfo(PTSTORE_URL);
                    showDialog(mStoreDownloadView);
                }
            }
        }
    }
    /**
     * Returns true when the game should start. Starting at 2, the calls show "2.p", "3.p" and
     * "4.p" as the background and return false; the fourth call sees mAdsCount 5 and returns true.
     * A missing image returns true at once without advancing the count.
     */
    private boolean showAdvertisementImage(){
        InputStream imaInputStream ;
        Bitmap adsBitmap;
        // after the last ad the game starts
        if(mAdsCount > 4){
            return true;
        }
        if(mAdsCount == 2){
            imaInputStream = ResourceUtils.getResourceStream(this, "2.p");
            if(imaInputStream == null){
                return true;
            }
            adsBitmap = BitmapFactory.decodeStream(imaInputStream);
            mRootLayout.setBackgroundDrawable(new BitmapDrawable(adsBitmap));
        } 
        if(mAdsCount == 3){
            imaInputStream = ResourceUtils.getResourceStream(this, "3.p");
            if(imaInputStream == null){
                return true;
            }
            adsBitmap = BitmapFactory.decodeStream(imaInputStream);
            mRootLayout.setBackgroundDrawable(new BitmapDrawable(adsBitmap));
        } 
        if(mAdsCount == 4){
            imaInputStream = ResourceUtils.getResourceStream(this, "4.p");
            if(imaInputStream == null){
                return true;
            }
            adsBitmap = BitmapFactory.decodeStream(imaInputStream);
            mRootLayout.setBackgroundDrawable(new BitmapDrawable(adsBitmap));
        } 
        mAdsCount++;
        return false;
    }
    /**
     * Created in onCreate, so it runs on the main thread; background threads and callbacks send
     * messages here to update views.
     */
    private class PTHandler extends Handler {

        private static final String TAG = "PTHandler";

        /**
         * Codes 2001 to 2004 drive the APK update, 2005 to 2007 the store download, and 1688 marks
         * the end of the resource check.
         */
        private static final int MSG_DOWNLOAD_URL = 2001;
        public static final int MSG_DOWNLOAD_PROGRESS = 2002;
        public static final int MSG_DOWNLOAD_START = 2003;
        public static final int MSG_INSTALL_APK = 2004;

        public static final int MSG_DOWNLOAD_PT_PROGRESS = 2005;
        public static final int MSG_DOWNLOAD_OK_REMOVE = 2006;
        public static final int MSG_DOWNLOAD_FAIL = 2007;

        private static final int MSG_HASNEXT = 1688;

        @Override
        public void handleMessage(Message msg) {
            int msgType = msg.what;

            LogUtils.printSimpleLog(TAG, "handleMessage, msg=" + msg.what);
            switch (msgType) {
            // After UpdateCheckThread finishes, a non-null URL means a newer APK, so the user is
            // asked through CheckerView; otherwise the flow moves on to the resource check.
            case MSG_DOWNLOAD_URL:
                LogUtils.printSimpleLog(TAG, "DownloadUrl: " + mDownloadUrl
                        + ", Size: " + mTotalSize);
                if (mDownloadUrl != null) {
                    showDialog(new CheckerView(PTMainActivity.this, mPTHandler,
                            new DownloadCheckerCallBack()));
                } else {
                    upgradeResource();
                }
                break;
            // Keeps the logo up for at least 4000 ms from mStartTime: 1500 ms elapsed schedules
            // the start screen 2500 ms later, while 5000 ms elapsed shows it now.
            case MSG_HASNEXT:
                LogUtils.printSimpleLog(TAG, "Update finished!!");
                
                long elapseTime = System.currentTimeMillis() - mStartTime;
                if (elapseTime > 4000) {
                    showHelpImage();
                } else {
                    showHelpImageDelay(4000 - elapseTime);
                }
                break;
            // A total of 0 is shown as 1 of 100 instead of the raw pair; updates are dropped when
            // no dialog is open.
            case MSG_DOWNLOAD_PROGRESS:
                LogUtils.printSimpleLog(TAG, "Progress: " + msg.arg1 + "/"
                        + msg.arg2);
                if (mUpdateView != null) {
                    if (msg.arg2 == 0) {
                        ((ProgressView) mUpdateView).setDownloadedSize(1L, 100L);
                    } else {
                        ((ProgressView) mUpdateView).setDownloadedSize(
                                msg.arg1, msg.arg2);
                    }
                }
                break;
            case MSG_DOWNLOAD_START:
                LogUtils.printSimpleLog(TAG, "Download Start: " + msg.arg1);
                break;
            // Renames the finished '_tmp' download to the final name, installs it and closes this
            // activity.
            case MSG_INSTALL_APK:
                LogUtils.printSimpleLog(TAG, "Install APK: " + msg.arg1);

                File tmpFile = new File(mLatestApkPath + mLatestApkFile
                        + "_tmp");
                if (tmpFile != null && tmpFile.exists()) {
                    // rename
                    tmpFile.renameTo(new File(mLatestApkPath + mLatestApkFile));
                }
                Utils.installApk(mLatestApkPath + mLatestApkFile);
                finish();
                break;
            // msg.obj holds the boxed float percent from DownloadMoreGameCallBack.onDownloading.
            case MSG_DOWNLOAD_PT_PROGRESS:
                if (msg.obj != null) {
                    mStoreDownloadView.setDownloadedSize((Float) msg.obj);
                }
                break;
            case MSG_DOWNLOAD_OK_REMOVE:
                removeDialog(mStoreDownloadView);
                mUHelper = null;
                break;
            // Closes the store dialog, clears mUHelper so a new attempt can start, and shows a
            // failure toast.
            case MSG_DOWNLOAD_FAIL:
                removeDialog(mStoreDownloadView);
                mUHelper = null;
                ShowMessage();
                break;
            // Turns the download error code into a message in the progress dialog; any code not
            // listed gets the network message.
            case FileInfo.MSG_ERROR:
                // download error reported by DownloadThread
                LogUtils.printSimpleLog(TAG, "Download Err: " + msg.arg1);
                if (msg.arg1 == FileInfo.ERROR_MD5) {
                    onDownloadError("文件校验错误");
                } else if (msg.arg1 == FileInfo.ERROR_NETWORK) {
                    onDownloadError("网络错误");
                } else if (msg.arg1 == FileInfo.ERROR_DISK) {
                    onDownloadError("文件读写错误");
                } else {
                    onDownloadError("网络错误");
                }
                break;
            }
        }
    };

    /**
     * Background thread that asks the server for update info and the APK size, then posts
     * MSG_DOWNLOAD_URL so the main thread decides the next step from mDownloadUrl and mTotalSize.
     */
    private class UpdateCheckThread extends Thread {

        private String mUpdateCheckUrl;

        public UpdateCheckThread(PTHandler ph, String updateUrl) {
            mPTHandler = ph;
            mUpdateCheckUrl = updateUrl;
        }

        @Override
        public void run() {
            mDownloadUrl = getDownloadURL(mUpdateCheckUrl);
            if (mDownloadUrl != null)
                mTotalSize = getFileSize();

            Message mesg = Message.obtain();
            mesg.what = PTHandler.MSG_DOWNLOAD_URL;
            mPTHandler.sendMessage(mesg);
        }

        /**
         * Reads the whole response byte by byte, parses it as JSON and stores version, sdk, url
         * and sign in the outer fields; a missing key leaves that field's earlier value.
         */
        private String getDownloadURL(String apiUrl) {

            String myString = null;
            JSONObject jObject = null;
            try {

                URL url = new URL(apiUrl);

                // Open a connection to that URL.
                HttpURLConnection ucon = (HttpURLConnection) url
                        .openConnection();
                ucon.setRequestProperty("Connection", "close");
                // Connecting may take up to 4000 ms and reading up to 7000 ms; a timeout lands in
                // the IOException branch and yields no update.
                ucon.setConnectTimeout(4000);
                ucon.setReadTimeout(7000);
                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                ByteArrayBuffer baf = new ByteArrayBuffer(128);
                int current = 0;
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }

                bis.close();
                is.close();
                if (ucon != null) {
                    ucon.disconnect();
                }

                myString = new String(baf.toByteArray());
                LogUtils.printSimpleLog(TAG, myString);
      
                try {
                    jObject = new JSONObject(myString);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                // A body that is not JSON leaves jObject null, and null is returned without
                // touching the versions.
                if (jObject == null) {
                    return null;
                }

                try {
                    mVersion = jObject.getString("version");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                try {
                    mMetaVersion = jObject.getString("sdk");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    mDownloadUrl = jObject.getString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The sign value serves both as the expected MD5 and as part of the APK file name,
                // so each build from the server gets its own file.
                try {
                    mMd5 = jObject.getString("sign");
                    mLatestApkFile = AppConfig.mPackageName + "=" + mMd5
                            + ".apk";
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Returns the URL only when the server reports a newer version or meta version and the
            // JSON parsed. With local 5 and 3 and server 5 and 3, the package's old APK files are
            // deleted and null is returned; server version 6 returns the url. On a network failure
            // both stay "0", giving the first outcome.
            if (mVersion != null || mMetaVersion != null) {
                if (Integer.valueOf(mVersion) <= AppConfig.mPtSDKVersion
                        && Integer.valueOf(mMetaVersion) <= AppConfig.mPtSDKMetaVersion) {
                    Utils.deleteAllFile(mLatestApkPath, AppConfig.mPackageName);
                } else if(jObject == null) {
                    return null;
                }else {
                    return mDownloadUrl;
                }
            }
            return null;
        }

        /**
         * Returns the Content-Length value of the download URL, -2 when the status is 400 or more,
         * or -1 when the header is missing or any exception occurs.
         */
        private long getFileSize() {
            int nFileLength = -1;
            HttpURLConnection httpConnection = null;
            try {
                URL url = new URL(mDownloadUrl);
                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestProperty("Connection", "close");
                httpConnection.setConnectTimeout(4000);
                httpConnection.setReadTimeout(5000);
                httpConnection.setRequestProperty("User-Agent", "Liter");
                if (httpConnection.getResponseCode() >= 400) {
                    return -2;
                }

                // Header keys are read from index 1 until a null key ends the list; the name must
                // match 'Content-Length' exactly.
                for (int i = 1;; i++) {
                    String sHeader = httpConnection.getHeaderFieldKey(i);
                    if (sHeader != null) {
                        if (sHeader.equals("Content-Length")) {
                            nFileLength = Integer.parseInt(httpConnection
                                    .getHeaderField(sHeader));
                            break;
                        }
                    } else
                        break;
                }
                if (httpConnection != null)
                    httpConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                if (httpConnection != null)
                    httpConnection.disconnect();
            }

            return nFileLength;
        }
    }

    /**
     * Registered when the start screen is built; any controller being added launches the app
     * straight away.
     */
    public class RCNotifyListener implements RCManager.ControllerListener {

        @Override
        public void onControllerAdded() {
            startApp();
        }

        @Override
        public void onControllerRemoved() {
            // nothing
        }

    }

    /**
     * Identified by MAGIC_KEY so onPause and startApp can unregister it without holding the
     * instance; each device change posts a gamepad image refresh to PTHandler.
     */
    public class DeviceNotifyListener implements InputDeviceManager.InputDeviceListener {

        public static final int MAGIC_KEY = 2998;

        @Override
        public int magicKey() {
            return MAGIC_KEY;
        }

        @Override
        public void onInputDeviceAdded() {
            mPTHandler.post(new Runnable() {
                @Override
                public void run() {
                    PTMainActivity.this.setGamepadStat();
                }
            });
        }

        @Override
        public void onInputDeviceRemoved() {
            mPTHandler.post(new Runnable() {
                @Override
                public void run() {
                    PTMainActivity.this.setGamepadStat();
                }
            });
        }

    }

    /**
     * Handles the APK update prompt: accepting starts a download or reuses an earlier file,
     * declining skips to the resource check.
     */
    private class DownloadCheckerCallBack implements CheckerView.CallBack {

        @Override
        public void onPositive() {
            removeDialog(mUpdateView);
            // show download progress
            showDialog(new ProgressView(PTMainActivity.this, mPTHandler,
                    new DownloadProgressViewCallBack()));

            // A null path means neither storage location passed the free-space check in onCreate.
            if (mLatestApkPath == null) {
                onDownloadError("存储空间不足");
            } else {
                LogUtils.printSimpleLog(TAG, "FileSize:" + mTotalSize
                        + ", Download Path:" + mLatestApkPath);
                // if APK already downloaded
                File apkFile = new File(mLatestApkPath + mLatestApkFile);
                // An APK left from an earlier run is installed directly if its MD5 matches mMd5;
                // on a mismatch the package's files in that directory are deleted and the download
                // starts again.
                if (apkFile != null && apkFile.exists()) {
                    if (MD5checksum.checkMD5(mMd5, mLatestApkPath
                            + mLatestApkFile)) {
                        Utils.installApk(mLatestApkPath + mLatestApkFile);
                        finish();
                        return;
                    } else {
                        Utils.deleteAllFile(mLatestApkPath,
                                AppConfig.mPackageName);
                    }
                }

                downloadApk();
            }
        }

        @Override
        public void onNegative() {
            removeDialog(mUpdateView);
            upgradeResource();
        }
    }

    private class DownloadProgressViewCallBack implements ProgressView.CallBack {

        /**
         * Stops the running download, closes the dialog and continues with the resource check, as
         * if the update had been declined.
         */
        @Override
        public void onCancel() {
            if (mDownloadThread != null) {
                mDownloadThread.stopDownload();
            }
            removeDialog(mUpdateView);
            upgradeResource();
        }

    }

    /**
     * Updates are skipped while a file named ptsdkdisableupdate exists at the root of external
     * storage; both the APK check and the resource check read it.
     */
    private boolean updateDisabled() {
        File f = new File(Environment.getExternalStorageDirectory()
                + "/ptsdkdisableupdate");
        return f.exists();
    }

    private void ShowMessage() {
        Toast.makeText(this, "下载失败，检查网络后请重试！", Toast.LENGTH_LONG).show();
    }

    /**
     * Turns UpgradeHelper callbacks for the store download into PTHandler messages, so the dialog
     * is updated on PTHandler's thread.
     */
    private class DownloadMoreGameCallBack implements UpgradeHelper.Callback {
        @Override
        public void onDownloading(float percent) {
            Message mesg = Message.obtain();
            mesg.what = PTHandler.MSG_DOWNLOAD_PT_PROGRESS;
            mesg.obj = percent;
            mPTHandler.sendMessage(mesg);
        }

        @Override
        public void onFailed(int reason) {
            Message mesg = Message.obtain();
            mesg.what = PTHandler.MSG_DOWNLOAD_FAIL;
            mPTHandler.sendMessage(mesg);

        }

        /**
         * Starts installation first, then asks the handler to close the dialog and clear mUHelper.
         */
        @Override
        public void onDownloadFinished(String apkFileName) {
            Utils.installApk(apkFileName);
            Message mesg = Message.obtain();
            mesg.what = PTHandler.MSG_DOWNLOAD_OK_REMOVE;
            mPTHandler.sendMessage(mesg);

        }

        /**
         * Once the store APK info arrives, downloads it to pt.apk in the parent of the files dir,
         * the same file deleted before each lookup, checked against the reported MD5.
         */
        @Override
        public void onObtainUpdateInfoFinished(UpgradeHelper.UpdateInfo updateInfo) {
            mUpdateInfo = updateInfo;
            mUHelper.startDownload(mUpdateInfo.mDownloadUrl, getFilesDir()
                    .getParent() + "/pt.apk",
                    mUpdateInfo.mMd5);
        }

    }

}
