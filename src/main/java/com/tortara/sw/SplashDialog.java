/*
 * Shows a full-screen loading dialog with a logo, a clipped progress bar with a moving head
 * marker, and three tip lines. onCreate sizes and places every view by scaling a 720-pixel-wide
 * design frame to the screen width. Callers call showSplash, push progress through setPercent and
 * text through setTips, and finish with dismissSplash. setPercent and setTips(int, String) use the
 * views that onCreate looks up, so onCreate must run first. A main-looper handler uses two
 * messages: 0 re-posts itself every ten seconds while advancing mIndex, and 1 clears both messages
 * and dismisses the dialog.
 */
package com.tortara.sw;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class SplashDialog extends Dialog{
	
	private View mLayout;
	private int mFontColor;
	private Context mContext;
	
	/**
	 * In seconds; dismissSplash multiplies it by 1000 before comparing against elapsed
	 * milliseconds.
	 */
	private long mleastShowTime = 2; // 最小显示时间
	/**
	 * Milliseconds from System.currentTimeMillis, set in showSplash after show().
	 */
	private long mStartTime;	// 开始显示时间
	private String[] mTips = {};
	/**
	 * Advanced by message 0; once tips exist it cycles from 1 up to mTips.length.
	 */
	private int mIndex = 0;
	/**
	 * Kept between 0 and 100 by setPercent.
	 */
	private int mPercent = 0;
	
	private ImageView imgLogo = null;
	private ImageView imgProBox = null;
	private ImageView imgProContent = null;
	private ImageView imgProHead = null;
	private TextView textTip_1 = null;
	private TextView textTip_2 = null;
	private TextView textTip_3 = null;
	
    Handler mSplashHandler = new Handler(Looper.getMainLooper()){
        public void handleMessage(android.os.Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what){
                case 0:
                {   
                	int num = mTips.length;
                	// Clearing pending ticks before re-posting keeps at most one tick queued, even
                	// if showSplash runs twice.
                	mSplashHandler.removeMessages(0);
                	if (num > 0)
                	{
                		// With 3 tips, mIndex goes 0 to 1, 2, 3; at 3 it is reset to 0 and becomes
                		// 1 again.
                		if (mIndex >= num)
                		{
                			mIndex = 0;
                		}
                		mIndex++;
                	}
                	
                	mSplashHandler.sendEmptyMessageDelayed(0, 10 * 1000);
                }
                break;

                case 1:
                {
                	// The ten-second tick is removed as well, so it does not keep re-posting after
                	// the dialog is gone.
                	mSplashHandler.removeMessages(0);
                	mSplashHandler.removeMessages(1);
					dismiss();
					
                }
                break;
            }
        };
    };	
	
	public SplashDialog(Context context) {
		super(context, R.style.Splash);
		mContext = context;
	}
	
	public void setTips(String[] tips)
	{
		mTips = tips;
	}
	
	/**
	 * Picks the target view by tag, and any other tag returns without change. For the second tag,
	 * the texts "1" to "5" are swapped for the matching loading_tips string resource, so "3" shows
	 * loading_tips_3. Any other text is shown as given.
	 */
	public void setTips(int aTag, String aText)
	{
		TextView aTextView = null;
		if (aTag == NDKPlatform.Social_SIGN_LOADING_TIPS_1) {
			aTextView = textTip_1;
		}
		else if (aTag == NDKPlatform.Social_SIGN_LOADING_TIPS_2){
			aTextView = textTip_2;

			int tip_tag = -1;
			switch (aText){
			case "1":
				tip_tag = 0;
				break;
			case "2":
				tip_tag = 1;
				break;
			case "3":
				tip_tag = 2;
				break;
			case "4":
				tip_tag = 3;
				break;
			case "5":
				tip_tag = 4;
				break;
		}

			switch (tip_tag){
				case 0:
					aText = MainActivity.dipanMainAct.getString(R.string.loading_tips_1);
					break;
				case 1:
					aText = MainActivity.dipanMainAct.getString(R.string.loading_tips_2);
					break;
				case 2:
					aText = MainActivity.dipanMainAct.getString(R.string.loading_tips_3);
					break;
				case 3:
					aText = MainActivity.dipanMainAct.getString(R.string.loading_tips_4);
					break;
				case 4:
					aText = MainActivity.dipanMainAct.getString(R.string.loading_tips_5);
					break;
			}

		}
		else if (aTag == NDKPlatform.Social_SIGN_LOADING_TIPS_3){
			aTextView = textTip_3;
		}
		else {
			return;
		}

		// The views are null until onCreate has run, so a call before that sets nothing.
		if(aTextView == null) {
			return;
		}

		aTextView.setText(aText);

	}
	
	public void setPercent(int percent)
	{
		mPercent = percent;
		if(mPercent > 100)
		{
			mPercent = 100;
		}
		if(mPercent < 0)
		{
			mPercent = 0;
		}
		ClipDrawable aDraw = (ClipDrawable) imgProContent.getDrawable();
		// ClipDrawable levels run from 0 to 10000, so 100 percent gives a fully shown bar and 50
		// percent gives 5000.
		int level = mPercent*100;//根据进度计算等级  
		aDraw.setLevel(level);
		
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		float factor = width/720.0f;

		// Keeps the 41-wide head centred on the filled end, shifted 5 design pixels right. Width
		// 1440 gives factor 2, a bar 1272 wide starting at 84, and at 50 percent a head x of 84 +
		// 636 - 41 + 10 = 689.
		float proStartX = (width - factor*636)/2;
		float proContentWidth = factor*636*mPercent/100;
		float proPercentX = proStartX + proContentWidth - factor*41/2 + factor*5;
		imgProHead.setX(proPercentX);
		
	}
	
	public void setBackgroundColor(int color)
	{
		mLayout.setBackgroundColor(color);
	}
	
	public void setFontColor(int color)
	{
	}
	
	public void showTextInfo(boolean bShow)
	{
	}
	
	public void showSplash()
	{
		// show() triggers onCreate the first time, so the views exist before the first tick fires.
		show();
		mStartTime = System.currentTimeMillis();
		mSplashHandler.sendEmptyMessage(0);
	}
	
	public void dismissSplash()
	{
		// When showSplash was never called, mStartTime is 0, so the elapsed time is huge and the
		// dialog is dismissed at once.
		long showTime = System.currentTimeMillis() - mStartTime;
		if(showTime >= mleastShowTime*1000)
		{
			mSplashHandler.sendEmptyMessage(1);
		}
		else
		{
			// With the 2-second minimum, a splash shown for 500 ms posts the dismiss message 1500
			// ms later.
			mSplashHandler.sendEmptyMessageDelayed(1, (mleastShowTime*1000-showTime));
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All sizes below are design pixels at a 720-pixel width, times factor.
        setContentView(R.layout.splash_dialog_2);
        mLayout = findViewById(R.id.layout);

		imgLogo = findViewById(R.id.logo_1);
        imgProBox = findViewById(R.id.loading_icon_159);
        imgProContent = findViewById(R.id.loading_icon_160);
        imgProHead = findViewById(R.id.loading_icon_162);
        textTip_1 = findViewById(R.id.tip_1);
        textTip_2 = findViewById(R.id.tip_2);
        textTip_3 = findViewById(R.id.tip_3);

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		float px = dm.density;
		Log.i("TAG", "screenWidth = " + (int)(width / px) + ",width=" + width);
		float factor = width/720.0f;

		ViewGroup.LayoutParams aParam1 = imgLogo.getLayoutParams();
		aParam1.width = (int)(222*factor);
		aParam1.height = (int)(124*factor);
		imgLogo.setLayoutParams(aParam1);

		// The bar box sits 80 design pixels above the bottom edge and is 48 high. At height 2560
		// with factor 2 its y is 2560 - 160 - 96 = 2304.
		imgProBox.setY(height - 80*factor - 48*factor);
		ViewGroup.LayoutParams aParam2 = imgProBox.getLayoutParams();
		aParam2.width = (int)(644*factor);
		aParam2.height = (int)(48*factor);
		imgProBox.setLayoutParams(aParam2);

		ViewGroup.LayoutParams aParam3 = imgProContent.getLayoutParams();
		// The fill strip is 19 design pixels below the top of the box and 12 high, matching the
		// 636 width that setPercent uses.
		imgProContent.setY(height - 80*factor - 48*factor + 19*factor);
		aParam3.width = (int)(636*factor);
		aParam3.height = (int)(12*factor);
		imgProContent.setLayoutParams(aParam3);

		ClipDrawable aDraw = (ClipDrawable) imgProContent.getDrawable();
		// The bar starts empty, matching mPercent's initial 0.
		aDraw.setLevel(0);

		imgProHead.setY(height - 80*factor - 48*factor);

		// Same head formula as setPercent, with zero fill, so the head starts at the left end.
		float proStartX = (width - factor*636)/2;
		float proContentWidth = 0;
		float proPercentX = proStartX + proContentWidth - factor*41/2 + factor*5;
		imgProHead.setX(proPercentX);

		ViewGroup.LayoutParams aParam4 = imgProHead.getLayoutParams();
		aParam4.width = (int)(41*factor);
		aParam4.height = (int)(64*factor);
		imgProHead.setLayoutParams(aParam4);

		ViewGroup.LayoutParams aParam5 = textTip_2.getLayoutParams();
		aParam5.width = (int)(636*factor);
		textTip_2.setLayoutParams(aParam5);

		// tip_1 sits 40 design pixels above the box. tip_2 sits 43 below the top of the box, and
		// tip_3 sits 91 below it.
		textTip_1.setY(height - 80*factor - 48*factor - 40*factor);
		textTip_2.setY(height - 80*factor - 48*factor + 48*factor - 5*factor);
		textTip_3.setY(height - 80*factor - 48*factor + 48*factor + 48*factor -15*factor + 10*factor);
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// Acting only on key release exits once per press. Returning true consumes the event, so
		// the dialog is not cancelled by back.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
		{
			MainActivity.dipanMainAct.GameExit();
			return true;
		}
		else
		{
			return super.dispatchKeyEvent(event);
		}
	}
}
