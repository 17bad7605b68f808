/*
 * Shows one randomly picked hint as a long toast at the lower right, using a custom TextView over
 * a bitmap background. The hint list depends on whether AppConfig reports an emulator type.
 */
package com.talsavia.ptsdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.common.GlobalData;
import com.talsavia.ptsdk.utils.ResourceUtils;

import java.util.Random;

public class PutaoTips {
	
	private static final String TAG = "PutaoTips";
	
	private static String[] EMU_TIPS = {
		"按下[Start键]进入系统菜单"
	};
	
	private static String[] ORG_TIPS = {
		"按下[Start键]进入系统菜单",
		"按下[左摇杆键]显示/隐藏按键提示",
		"按下[右摇杆键]禁用/启用鼠标",
	};
	
	
	public static void show(Context context){
		Toast toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM|Gravity.RIGHT, 0, 50);
		TextView view = new TextView(context);
		// The background bitmap is loaded through GlobalData.mCurActivity, not the given context.
		// If the bitmap cannot be loaded, no toast is shown.
		Bitmap temp = ResourceUtils.getResourceBitmap(GlobalData.mCurActivity, "o/tipb.p");
		if(temp != null){
			Drawable drawable = new BitmapDrawable(temp);
			view.setBackgroundDrawable(drawable);
			view.setText(getTip());
			view.setTextColor(0xffffffff);
			view.setTextSize(25);
			view.setPadding(40, 8, 40, 8);
			toast.setView(view);
			toast.show();
		}			
	}
	
	private static String getTip(){
		String[] tips;
		if(AppConfig.mEmuType != AppConfig.EMU_TYPE_NOEMU){
			tips = EMU_TIPS;
		}else{
			tips = ORG_TIPS;
		}
		Random random = new Random();
		// nextInt(length) yields 0 to length-1, so with EMU_TIPS its single entry is always
		// chosen.
		int rnd = random.nextInt(tips.length);
		return tips[rnd];
	}
	
}
