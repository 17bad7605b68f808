/*
 * Draws up to five touch markers as floating ImageViews that cannot take focus or touches, added
 * to the window manager once at first use for GlobalData.mCurActivity. postUpdatePos() gives each
 * pointer id a slot, stores its visibility and x/y, then posts a message. ControllerHandler
 * applies those values to the views on the thread whose Looper the handler was created on.
 */
package com.talsavia.ptsdk.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.talsavia.ptsdk.core.common.GlobalData;
import com.talsavia.ptsdk.utils.ResourceUtils;

public class TouchVisiblePos {
	private static final String TAG = "TouchVisiblePos";
	
	private static final int MAX_POINTOR_COUNT = 5;
	/**
	 * Created lazily, without synchronization, by the first getInstance() call.
	 */
	private static TouchVisiblePos mInstance;
	private WindowManager mWindowManager;
	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that first
	 * calls getInstance(), which must have one.
	 */
	private ControllerHandler mHandler;
	
	/**
	 * A slot whose mVisibility is false is free for reuse by getItem().
	 */
	private VisiblePositionItem[] mItems = new VisiblePositionItem[MAX_POINTOR_COUNT];
	
	private class ControllerHandler extends Handler {
		public static final int MSG_UPDATE_MOVE = 1;
		public static final int MSG_UPDATE_SHOW = 3;
		public static final int MSG_UPDATE_HIDE = 4;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_MOVE:
				for (VisiblePositionItem item : mItems) {
					// Hidden markers become INVISIBLE rather than GONE as at creation, and only
					// visible ones are moved.
					item.mImageView.setVisibility(item.mVisibility ? View.VISIBLE : View.INVISIBLE);
					if (item.mVisibility) {
						mWindowManager.updateViewLayout(item.mImageView, item.mLayoutParam);
					}
				}
				break;
			}
		}
	}
	
	class VisiblePositionItem {
		public int mId;
		public ImageView mImageView;
		public boolean mVisibility;
		public LayoutParams mLayoutParam;
	}

	private TouchVisiblePos() {
		initView(GlobalData.mCurActivity);
	}
	
	public static TouchVisiblePos getInstance() {
		if (mInstance == null) {
			mInstance = new TouchVisiblePos();
		}
		return mInstance;
	}
	
	private void initView(Activity activity) {
		for (int i=0; i<mItems.length; i++) {
			mItems[i] = new VisiblePositionItem();
		}
		mHandler = new ControllerHandler();
		mWindowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		for (int i=0; i<MAX_POINTOR_COUNT; i++) {
			mItems[i].mId = -1;
			mItems[i].mImageView = new ImageView(activity);
			mItems[i].mImageView.setImageBitmap(
					ResourceUtils.getResourceBitmap(activity, "o/touch_pos.p"));
			//不可获得焦点
			mItems[i].mImageView.setFocusable(false);
			//触摸模式下不可获得焦点
			mItems[i].mImageView.setFocusableInTouchMode(false);
			// Markers start GONE with no pointer id until an ACTION_DOWN shows them.
			mItems[i].mImageView.setVisibility(View.GONE);
			mItems[i].mVisibility = false;
			mItems[i].mLayoutParam = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.RGBA_8888);
			// With top-left gravity, x and y act as offsets from the top-left corner.
			mItems[i].mLayoutParam.gravity = Gravity.LEFT|Gravity.TOP;
			mWindowManager.addView(mItems[i].mImageView, mItems[i].mLayoutParam);
		}
	}
	
	/**
	 * Returns the slot already holding id, else the first free slot, else null. Example: with
	 * slots 0 and 1 holding ids 3 and 5, getItem(5) returns slot 1 and getItem(8) returns slot 2.
	 */
	private VisiblePositionItem getItem(int id) {
		VisiblePositionItem curItem = null;
		for (VisiblePositionItem item : mItems) {
			if (item.mId == id) {
				// find
				curItem = item;
				break;
			} else if (curItem == null && item.mVisibility == false) {
				curItem = item;
			}
		}
		return curItem;
	}
	
	/**
	 * Only id[0] is shown on ACTION_DOWN or hidden on ACTION_UP; any other action value just moves
	 * markers. x and y need at least min(id.length, 5) entries.
	 */
	public void postUpdatePos(int[] id, int[] x, int[] y, int action) {
		if (action == MotionEvent.ACTION_DOWN) {
			VisiblePositionItem item = getItem(id[0]);
			if (item == null)
				return;
			item.mId = id[0];
			item.mVisibility = true;
		} else if (action == MotionEvent.ACTION_UP) {
			VisiblePositionItem item = getItem(id[0]);
			if (item == null)
				return;
			item.mId = -1;
			item.mVisibility = false;
		}
		int count = id.length > MAX_POINTOR_COUNT ? MAX_POINTOR_COUNT : id.length;
		for (int i=0; i<count; i++) {
			// A pointer without a slot sets the first free slot's position but stays hidden.
			VisiblePositionItem item = getItem(id[i]);
			if (item != null) {
				item.mLayoutParam.x = x[i];
				item.mLayoutParam.y = y[i];
			}
		}		
		mHandler.sendEmptyMessage(ControllerHandler.MSG_UPDATE_MOVE);
	}
}
