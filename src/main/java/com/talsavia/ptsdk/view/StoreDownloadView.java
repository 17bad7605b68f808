/*
 * Builds a download panel in code with a title, a colored bar and a percent label to its right,
 * but with no size label and no cancel button. The owner passes a ready-made percentage to
 * setDownloadedSize. Cancelling happens only through the keys handled in dispatchKeyEvent, which
 * report to the CallBack given at construction.
 */
package com.talsavia.ptsdk.view;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsavia.ptsdk.utils.LogUtils;

public class StoreDownloadView extends RelativeLayout {
	
	/**
	 * Ids let initView's rules place the bar and label BELOW the title by reference.
	 */
	private static final int ID_MAIN_INFO = 1;
	private static final int ID_PROGRESS_BAR = 2;
	private static final int ID_SIZE_INFO = 3;
	private static final int ID_PERCENT_INFO = 4;
	private static final int ID_BTN_CANCEL_INFO = 5;
	
	private static final String TAG = "StoreDownloadView";
	
	private Context mContext;
	private TextView mMainInfo;
	private TextView mProgressBar;
	private TextView mPercentInfo;
	/**
	 * May be null, in which case the cancel keys do nothing.
	 */
	private CallBack mCallBack;
	
	private static final String MAIN_INFO = "正在下载...";
	
	public interface CallBack{
		public void onCancel();
	}
	
	public StoreDownloadView(Context context, Handler mainHandler, CallBack callback){
		super(context);
		mContext =context;
		mCallBack = callback;
		initView();
	}

	
	/**
	 * perc is treated as 0 to 100 and shown as given, without rounding. The bar width is
	 * (getWidth()-60)*perc/100, where the 60 matches the bar's 30-pixel side margins. An 860-pixel
	 * view at 37.5 gives 800*37.5/100 = 300.
	 */
	public void setDownloadedSize(float perc){		
		mPercentInfo.setText(String.valueOf(perc)+"%");
		// The completion text appears only when perc is exactly 100, so a float that ends at 99.99
		// never shows it.
		if(perc == 100){
			this.setMainInfo("下载完成");
		}
		mProgressBar.setWidth((int)((this.getWidth()-60)*perc/100f));
	}
	
	public void setMainInfo(String con){
		mMainInfo.setText(con);
	}
	
	/**
	 * Replaces all children with the title alone, lowered to a 180 top margin. With no button
	 * here, only keys can still cancel. The bar and label fields stay set, so setDownloadedSize
	 * keeps updating views that are no longer shown.
	 */
	public void setLargeText(String con){
		removeAllViews();
		
		mMainInfo.setText(con);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mMainInfo.setLayoutParams(params2);
	
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params3.setMargins(30, 180, 30, 0);
		params3.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		
		this.addView(mMainInfo,params3);
		
	}
	
	/**
	 * Key-down presses of volume, menu, escape and back return false so the system handles them.
	 * Every other event, including every key-up, is consumed. Enter, D-pad center and the gamepad
	 * buttons on key down call onCancel.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		LogUtils.printSimpleLog(TAG, "dispatchKeyEvent: " + event.getKeyCode());
		int keycode;
		boolean flag = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			keycode = event.getKeyCode();
			switch (keycode) {
			// keys passed on to the system
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_ESCAPE:
			case KeyEvent.KEYCODE_BACK:
				flag = false;
				break;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BUTTON_C:
			case KeyEvent.KEYCODE_BUTTON_X:
			case KeyEvent.KEYCODE_BUTTON_Y:
			case KeyEvent.KEYCODE_BUTTON_Z:
			case KeyEvent.KEYCODE_BUTTON_START:
			case KeyEvent.KEYCODE_BUTTON_SELECT:
			case KeyEvent.KEYCODE_BUTTON_MODE:
			case KeyEvent.KEYCODE_BUTTON_L1:
			case KeyEvent.KEYCODE_BUTTON_L2:
			case KeyEvent.KEYCODE_BUTTON_R1:
			case KeyEvent.KEYCODE_BUTTON_R2:
			case KeyEvent.KEYCODE_BUTTON_THUMBL:
			case KeyEvent.KEYCODE_BUTTON_THUMBR:
			case KeyEvent.KEYCODE_BUTTON_1:
			case KeyEvent.KEYCODE_BUTTON_2:
			case KeyEvent.KEYCODE_BUTTON_3:
			case KeyEvent.KEYCODE_BUTTON_4:
			case KeyEvent.KEYCODE_BUTTON_5:
			case KeyEvent.KEYCODE_BUTTON_6:
			case KeyEvent.KEYCODE_BUTTON_7:
			case KeyEvent.KEYCODE_BUTTON_8:
			case KeyEvent.KEYCODE_BUTTON_9:
			case KeyEvent.KEYCODE_BUTTON_10:
			case KeyEvent.KEYCODE_BUTTON_11:
			case KeyEvent.KEYCODE_BUTTON_12:
			case KeyEvent.KEYCODE_BUTTON_13:
			case KeyEvent.KEYCODE_BUTTON_14:
			case KeyEvent.KEYCODE_BUTTON_15:
			case KeyEvent.KEYCODE_BUTTON_16:
				if(mCallBack != null){
					mCallBack.onCancel();
				}
				break;	
			default:
				break;
			}
		}
		return flag;
	}
	
	//初始化下载View的各项组件及布局
	public void initView() {
		// Children get their ids before addView so the BELOW rules can find the title.
		mMainInfo = new TextView(mContext);
		mMainInfo.setId(ID_MAIN_INFO);
		mProgressBar = new TextView(mContext);
		mProgressBar.setId(ID_PROGRESS_BAR);
		mPercentInfo = new TextView(mContext);
		mPercentInfo.setId(ID_PERCENT_INFO);
		
		this.setBackgroundColor(0xcccccccc);
		mMainInfo.setText(MAIN_INFO);
		mMainInfo.setTextSize(26);
		mMainInfo.setTextColor(0xff000000);
		
		mProgressBar.setBackgroundColor(0xff6c11a6);
		mProgressBar.setHeight(50);
		
		mPercentInfo.setText("0%");
		mPercentInfo.setHeight(50);
		mPercentInfo.setTextSize(20);
		mPercentInfo.setGravity(Gravity.CENTER_VERTICAL);
		mPercentInfo.setTextColor(0xff000000);
		
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.setMargins(30, 120, 30, 0);
		params2.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		this.addView(mMainInfo,params2);
		
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params4.addRule(RelativeLayout.BELOW,ID_MAIN_INFO);
		params4.setMargins(30, 30, 30, 20);
		this.addView(mProgressBar,params4);
		
		RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 50);
		params5.addRule(RelativeLayout.BELOW,ID_MAIN_INFO);
		params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		params5.setMargins(30, 30, 30, 20);
		this.addView(mPercentInfo,params5);	
	}

}
