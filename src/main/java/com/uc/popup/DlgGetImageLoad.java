/*
 * An activity shown as a title-less, transparent panel pinned to the bottom of the screen that
 * lets the user pick gallery, camera or cancel. Tapping gallery or camera finishes with RESULT_OK
 * and puts TAKE_GALLERY or TAKE_CAMERA in the "SELECT_ITEM" extra of the intent that started it.
 * Cancel and the Back key both finish with RESULT_CANCELED. onCreate sets up the window, inflates
 * the layout, stores mContext and then calls updateLCD to attach the click listeners.
 */
package com.uc.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.uc.prjcmn.PRJCONST;
import com.uc.prjcmn.PRJFUNC;
import com.evvinor.snoredetect.R;

public class DlgGetImageLoad extends Activity implements PRJCONST, View.OnClickListener
{
	private Context mContext;	
	
	/**
	 * Result codes returned under "SELECT_ITEM"; the caller compares against these two values.
	 */
	public static final int TAKE_GALLERY = 251;
	public static final int TAKE_CAMERA = 252;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws, so this step
		// has to stay ahead of the layout inflation.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		this.getWindow().setGravity(Gravity.BOTTOM);
		
		setContentView(R.layout.dlg_get_image_load);

		// Set after the content is in place so the panel spans the full width but is only as tall
		// as its rows.
		this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		mContext = this;
		updateLCD();		
	}
	
	@Override
	protected void onDestroy()
	{
		releaseValues();
		
		super.onDestroy();
	}
	
	private void releaseValues()
	{	
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean ret = false;
		
		// Back is treated like Cancel and returns false without passing the key to super.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			goBack();
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
			
		return ret;
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.tv_gallery:
				selectItem(TAKE_GALLERY);
				break;				
				
			case R.id.tv_camera:
				selectItem(TAKE_CAMERA);
				break;		
				
			case R.id.tv_cancel:
				goBack();
				break;
				
			default:
				break;
		}
	}
	
	private void updateLCD()
	{
		// mGrp is shared static state in PRJFUNC and is rebuilt only when still null; mContext
		// must be assigned before this runs.
		if (PRJFUNC.mGrp == null)
		{
			PRJFUNC.resetGraphValue(mContext);
		}
		
		TextView tv;
		
		tv = (TextView)findViewById(R.id.tv_gallery);	
		tv.setOnClickListener(this);
		
		tv = (TextView)findViewById(R.id.tv_camera);	
		tv.setOnClickListener(this);
		
		tv = (TextView)findViewById(R.id.tv_cancel);	
		tv.setOnClickListener(this);

	}
	
	private void selectItem(int select)
	{
		Intent ret = getIntent();
		setResult(RESULT_OK, ret);
		ret.putExtra("SELECT_ITEM", select);
		
		finish();	
		// Runs after finish so the panel slides down while the screen underneath stays put.
		overridePendingTransition(R.anim.hold, R.anim.to_bottom);
	}
	
	private void goBack()
	{
		Intent ret = getIntent();
		setResult(RESULT_CANCELED, ret);
		
		finish();
		overridePendingTransition(R.anim.hold, R.anim.to_bottom);
	}	
}
