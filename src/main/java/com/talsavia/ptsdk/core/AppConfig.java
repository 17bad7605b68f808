/*
 * Loads the SDK's settings into public static fields that the rest of the SDK reads directly.
 * obtainConfig reads the manifest meta version, picks the emulator type from the package-name
 * prefix, and takes versionCode and versionName from the package info. It then parses a line-based
 * config file of "key:value" entries. Finally, if the asset "ptsdk/tc" exists, its first line
 * overrides the touch type. Later sources override earlier ones, so the touch value from the
 * config file loses to "ptsdk/tc".
 */
package com.talsavia.ptsdk.core;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talsavia.ptsdk.utils.LogUtils;
import com.talsavia.ptsdk.utils.ResourceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppConfig {
    private static final String TAG = "AppConfig";
	
	/**
	 * Touch-mode values for mAppType, chosen by the "touch" config line or the "ptsdk/tc" asset.
	 */
	public static int APP_TYPE_NORMAL = 0;
    public static int APP_TYPE_MOUSE_INVALID = 1;	
	
	/**
	 * mPackageVary starts as an empty string; the other three stay null until obtainConfig assigns
	 * them.
	 */
	public static String mPackageName, 
						 mPackageVary = "",
						 mGameName,
						 mGameVersion;
	
	/**
	 * Set to false only when a "gamepad:" line ends in ":1"; GrapeManager.enableMouseController
	 * does nothing while this is false.
	 */
	public static boolean mMouseEnabled = true;	
	
    public static final String PTSDK_ACTION_ORIGINAL_MAIN = "ptsdk.action.ORIGINAL_MAIN";
    
    /**
     * Values for mRemoteControllerType, which GrapeManager.handleKeyEvent compares against to
     * route non-gamepad keys.
     */
    public static int RC_TYPE_NON_SUPPORT = 0;
	public static int RC_TYPE_ORIGINAL_SUPPORT = 1;
	public static int RC_TYPE_SIMULATE_SUPPORT = 2;
    
    /**
     * mPtSDKMetaVersion comes from manifest meta-data and mPtSDKVersion from the package
     * versionCode; both stay 0 if their lookup fails.
     */
    public static int mAppType = APP_TYPE_NORMAL,
                      mRemoteControllerType = RC_TYPE_NON_SUPPORT,
                      mPtSDKMetaVersion,
                      mPtSDKVersion;
	
	public static boolean mMobileSupport = false;
	
	public static int EMU_TYPE_NOEMU = 1;
	public static int EMU_TYPE_MAME = 2;
	public static int EMU_TYPE_RETROARCH = 3;
	public static int EMU_TYPE_XEMU = 4;
	
	public static int mEmuType = EMU_TYPE_NOEMU;

	/**
	 * Must run before anything reads these fields; GrapeManager.initMenuController uses
	 * mPackageName and mGameName.
	 */
	public static void obtainConfig(Activity activity, String configFile) {
        // 获取版本号信息
        mPtSDKMetaVersion = getMetaVersion(activity);
        mPackageName = activity.getPackageName();
		// Order matters: "com.talsavia.emu" is a prefix of "com.talsavia.emu2", so the emu2 test
		// must come first. Unmatched packages keep the current mEmuType.
		if(mPackageName.startsWith("com.seleuco")){
			mEmuType = EMU_TYPE_MAME;
		}else if(mPackageName.startsWith("com.explusalpha.NeoEmux")){
			mEmuType = EMU_TYPE_XEMU;
		}else if(mPackageName.startsWith("com.talsavia.emu2")){
			mEmuType = EMU_TYPE_XEMU;
		}else if(mPackageName.startsWith("com.talsavia.emu")){
			mEmuType = EMU_TYPE_RETROARCH;
		}
		LogUtils.printSimpleLog(TAG, "EmuType: "+mEmuType);

        try {
            // If the lookup throws, mPtSDKVersion keeps its previous value and mGameVersion stays
            // null.
            PackageInfo pi = activity.getPackageManager().getPackageInfo(mPackageName, PackageManager.GET_META_DATA);

            if(pi != null) {
                mPtSDKVersion  = pi.versionCode;
                mGameVersion = pi.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        LogUtils.printSimpleLog("PTSDK_VERSION", "" + mPtSDKVersion);

		BufferedReader br = ResourceUtils.getResourceReader(activity, configFile);

		String str = "";
		
		while(true){
			
			try {
                str = br.readLine();
                // The end of the stream or a read error stops the loop.
                if (str == null) {
                    break;
                }
				str = str.trim();
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			
			if(str == null){
				break;
			}
			
			// "code:" lines are recognised and skipped.
			if(str.startsWith("code:")){
			    //do nothing here
			}else if(str.startsWith("vary:")){
			    // The value is everything after the first colon, so "vary:a:b" gives "a:b". The
			    // line was trimmed as a whole, so "title: X" keeps its leading space as " X".
			    mPackageVary = str.substring(str.indexOf(":")+1);
			}else if(str.startsWith("title:")){
			    mGameName = str.substring(str.indexOf(":")+1);
			}else if(str.startsWith("gamepad:")){
				// Only the suffix is tested: "gamepad:1" hides the mouse, while any other value,
				// including an empty one, enables it.
				if(str.endsWith(":1")){
					mMouseEnabled = false;
				}else{
					mMouseEnabled = true;
				}
			}else if(str.startsWith("touch")){
				if(str.endsWith(":0")){
					mAppType = APP_TYPE_NORMAL;
				}else{
					mAppType = APP_TYPE_MOUSE_INVALID;
				}
			}else if(str.startsWith("rc:")){
			    // Endings other than ":0", ":1" or ":2" leave mRemoteControllerType at its
			    // previous value.
			    if(str.endsWith(":0")){
		            mRemoteControllerType = RC_TYPE_NON_SUPPORT;
		        }else if(str.endsWith(":1")){
		            mRemoteControllerType = RC_TYPE_ORIGINAL_SUPPORT;
		        }else if(str.endsWith(":2")){
		            mRemoteControllerType = RC_TYPE_SIMULATE_SUPPORT;
		        }
			}else if(str.startsWith("mobile:")){
				if(str.endsWith(":0")){
					mMobileSupport = false;
				}else{
					mMobileSupport = true;
				}
			}
		}
		
		try {
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		{
			//touch config
            InputStream tcis = null;
            try {
                // The asset is optional; when opening fails, the exception is printed and the
                // values parsed so far stand.
                tcis = activity.getAssets().open("ptsdk/tc");
            } catch (IOException e) {
                e.printStackTrace();
            }
			
			if(tcis != null){
				InputStreamReader tcisr = new InputStreamReader(tcis);
				BufferedReader tcbr = new BufferedReader(tcisr);
				str = "";
				
				try {
					str = tcbr.readLine();
					if(str != null){
						str = str.trim();
					}
					
					// Only a first line of exactly "0" after trimming gives APP_TYPE_NORMAL. Any
					// other text, or an empty file where readLine returns null, gives
					// APP_TYPE_MOUSE_INVALID.
					if("0".equals(str)){
						mAppType = APP_TYPE_NORMAL;
					}else{
						mAppType = APP_TYPE_MOUSE_INVALID;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				try {
					tcis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        LogUtils.printSimpleLog(TAG, "PTSDK_GAME_NAME: "+mGameName);
        LogUtils.printSimpleLog(TAG, "PTSDK_PACKAGE_VARY: "+mPackageVary);
        LogUtils.printSimpleLog(TAG, "PTSDK_MOUSE_SHOW: "+mMouseEnabled);
        LogUtils.printSimpleLog(TAG, "PTSDK_TOUCH: "+mAppType);
	}

    /**
     * Reads the integer meta-data "PTSDK_VERSION" from the application's manifest. Returns 0 when
     * the lookup fails, there is no meta-data bundle, or the key is absent, since Bundle.getInt
     * defaults to 0.
     */
    private static int getMetaVersion(Activity activity) {
        ApplicationInfo appinfo = null;

        try {
            appinfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int ret = 0;

        if(appinfo != null && appinfo.metaData != null) {
            ret = Integer.valueOf(appinfo.metaData.getInt("PTSDK_VERSION"));
        }

        LogUtils.printSimpleLog(TAG, "PTSDK_META_VERSION: "+ret);

        return ret;
    }
}
