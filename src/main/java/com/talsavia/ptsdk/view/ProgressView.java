/*
 * Builds a download progress panel in code: a title, a colored bar whose width follows the
 * percentage, a percent label to its right, a size label below and a cancel button at the bottom.
 * The owner creates it with a CallBack, then feeds byte counts to setDownloadedSize as the
 * download advances. setMainInfo, setButtonInfo and setLargeText change the text or reduce the
 * panel to a message. Clicks on the cancel button and the confirm and gamepad keys all go to
 * CallBack.onCancel.
 */
package com.talsavia.ptsdk.view;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsavia.ptsdk.utils.LogUtils;

public class ProgressView extends RelativeLayout {
	
	/**
	 * Child ids exist so the RelativeLayout rules in initView can place siblings BELOW
	 * ID_MAIN_INFO or ID_PROGRESS_BAR, so they must stay distinct within this layout.
	 */
	private static final int ID_MAIN_INFO = 1;
	private static final int ID_PROGRESS_BAR = 2;
	private static final int ID_SIZE_INFO = 3;
	private static final int ID_PERCENT_INFO = 4;
	private static final int ID_BTN_CANCEL_INFO = 5;
	
	private static final String TAG = "DownloadProgressView";
	
	private Context mContext;
	private TextView mMainInfo;
	private TextView mProgressBar;
	private TextView mSizeInfo;
	private TextView mPercentInfo;
	private TextView mBtnCancel;
	/**
	 * May be null, in which case both the button and the keys do nothing.
	 */
	private CallBack mCallBack;
	
	private static final String MAIN_INFO = "正在下载更新...";
	
	public interface CallBack{
		public void onCancel();
	}
	
	public ProgressView(Context context, Handler mainHandler, CallBack callback){
		super(context);
		mContext =context;
		// mContext must be set before initView, which creates every child TextView with it.
		mCallBack = callback;
		initView();
	}
	
	/**
	 * The percent is rounded to one decimal: 256,000 of 1,024,000 bytes gives 0.25, then
	 * round(250)/10 = 25.0, shown as "25.0%".
	 */
	public void setDownloadedSize(long cursize,long totalsize){
		float fixedDownloadedSize = 0;
		float fixedTotalSize = 0;
		float perc = ((float)cursize)/((float)totalsize);
		perc = Math.round(perc*1000)/10f;
		
		mPercentInfo.setText(String.valueOf(perc)+"%");
		// Above 1,024,000 total bytes, the unit is 1,000,000 bytes with one decimal, and the long
		// division truncates first. 2,560,000 of 5,120,000 gives 25 and 51, then 2.5 and 5.1,
		// shown as "2.5MB/5.1MB".
		if(totalsize > 1024000){
			fixedDownloadedSize = cursize/100000;
			fixedDownloadedSize = Math.round(fixedDownloadedSize)/10f;
			fixedTotalSize = totalsize/100000;
			fixedTotalSize = Math.round(fixedTotalSize)/10f;
			mSizeInfo.setText(String.valueOf(fixedDownloadedSize)+"MB/"+String.valueOf(fixedTotalSize)+"MB");
		}else{
			// Otherwise the unit is 1,000 bytes: 512,000 of 1,000,000 gives 5120 and 10000, shown
			// as "512.0KB/1000.0KB".
			fixedDownloadedSize = cursize/100;
			fixedDownloadedSize = Math.round(fixedDownloadedSize)/10f;
			fixedTotalSize = totalsize/100;
			fixedTotalSize = Math.round(fixedTotalSize)/10f;
			mSizeInfo.setText(String.valueOf(fixedDownloadedSize)+"KB/"+String.valueOf(fixedTotalSize)+"KB");
		}	

		// Completion depends on exact equality of the raw counts, not on the rounded percent.
		if(cursize == totalsize){
			this.setMainInfo("下载完成");
		}
		// The 60 matches the bar's 30-pixel left and right margins, so at 100% the bar fills the
		// row. A 1000-pixel view at 50.0 gives 940*50/100 = 470. getWidth holds a real value only
		// after layout.
		mProgressBar.setWidth((int)((this.getWidth()-60)*perc/100f));
	}
	
	public void setMainInfo(String con){
		mMainInfo.setText(con);
	}
	
	public void setButtonInfo(String info){
		mBtnCancel.setText(info);
	}
	
	/**
	 * Removes every child and re-adds only the title, lowered to a 180 top margin instead of 120,
	 * and the cancel button. The bar, percent and size views stay in their fields, so later
	 * setDownloadedSize calls update views that are no longer shown.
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
		
		
		RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params8.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
			params8.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
			params8.setMargins(0, 20, 0, 20);
		this.addView(mBtnCancel,params8);
	}
	
	/**
	 * Returns false only for key-down presses of volume, menu, escape and back, so the system can
	 * handle them. Every other event, including every key-up, is consumed. Enter, D-pad center and
	 * the gamepad buttons on key down ask the callback to cancel, and other keys are swallowed
	 * with no effect.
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
		mMainInfo = new TextView(mContext);
		mMainInfo.setId(ID_MAIN_INFO);
		mProgressBar = new TextView(mContext);
		mProgressBar.setId(ID_PROGRESS_BAR);
		mSizeInfo = new TextView(mContext);
		mSizeInfo.setId(ID_SIZE_INFO);
		mPercentInfo = new TextView(mContext);
		mPercentInfo.setId(ID_PERCENT_INFO);
		mBtnCancel = new TextView(mContext);
		mBtnCancel.setId(ID_BTN_CANCEL_INFO);
		
		this.setBackgroundColor(0xcccccccc);
		mMainInfo.setText(MAIN_INFO);
		mMainInfo.setTextSize(26);
		mMainInfo.setTextColor(0xff000000);
		
		mProgressBar.setBackgroundColor(0xff6c11a6);
		// The bar has no text, so setDownloadedSize alone sets its width. Its height of 50 matches
		// the percent label's fixed height so the two share one row.
		mProgressBar.setHeight(50);
		
		mPercentInfo.setText("0%");
		mPercentInfo.setHeight(50);
		mPercentInfo.setTextSize(20);
		mPercentInfo.setGravity(Gravity.CENTER_VERTICAL);
		mPercentInfo.setTextColor(0xff000000);
		
		mSizeInfo.setText("-- / --");
		mSizeInfo.setTextSize(20);
		mSizeInfo.setTextColor(0xff000000);
		
		mBtnCancel.setText("取 消");
		mBtnCancel.setTextSize(24);
		mBtnCancel.setTextColor(0xffffffff);
		mBtnCancel.setGravity(Gravity.CENTER);
		mBtnCancel.setWidth(420);
		mBtnCancel.setBackgroundColor(0xff6c11a6);
		mBtnCancel.setPadding(30, 10, 30, 10);
		mBtnCancel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				if(mCallBack != null){
					mCallBack.onCancel();
				}
			}
			
		});
		
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.setMargins(30, 120, 30, 0);
		params2.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		this.addView(mMainInfo,params2);
		
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Bar and percent label both sit below the title with the same margins. The label is
		// pinned to the right edge and overlaps the bar's row instead of pushing it aside.
		params4.addRule(RelativeLayout.BELOW,ID_MAIN_INFO);
		params4.setMargins(30, 30, 30, 20);
		this.addView(mProgressBar,params4);
		
		RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 50);
		params5.addRule(RelativeLayout.BELOW,ID_MAIN_INFO);
		params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		params5.setMargins(30, 30, 30, 20);
		this.addView(mPercentInfo,params5);
		
		RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params6.addRule(RelativeLayout.BELOW,ID_PROGRESS_BAR);
		params6.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		this.addView(mSizeInfo,params6);
		
		RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params8.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
			params8.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
			params8.setMargins(0, 20, 0, 20);
		this.addView(mBtnCancel,params8);
	}

}
