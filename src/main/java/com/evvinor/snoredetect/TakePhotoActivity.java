/*
 * Screen for choosing a picture and a name, both kept through SharedPreferencesMgr. Tapping the
 * picture opens DlgGetImageLoad; its choice returns to onActivityResult, which starts either a
 * gallery pick or the camera, and the image result of either is handled on a worker thread by
 * PRJFUNC.getImageFromPhone. That thread reports through handler_go, which closes the progress
 * dialog and, on success, stores the returned path and reloads the bitmap with loadImage. Confirm
 * saves the current path and name and closes the screen.
 */
package com.evvinor.snoredetect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.popup.DlgGetImageLoad;
import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.PRJCONST;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.SharedPreferencesMgr;
import com.evvinor.lib.MYSLIB;

public class TakePhotoActivity extends Activity implements View.OnClickListener {

	private final String TAG = "_TakePhotoActivity";
	private Context mContext;

	SharedPreferencesMgr m_phoneDb = null;

	private ImageView m_ivPhoto;
	private EditText m_etBabyName;
	// ////////////////////////
	// value
	// /////////////////////////
	private Bitmap m_bmpPhoto;
	/**
	 * Path of the picture to show and save; starts as the stored value and is replaced by the path
	 * a successful load posts.
	 */
	private String m_strPhotoPath;

	/**
	 * Code handed to getImageFromPhone and matched against msg.what in handler_go to recognise a
	 * successful load.
	 */
	private final int HMSG_GETIMAGE_SUCCESS = 10001;

	/**
	 * At most one loader thread runs at a time; a new result starts a thread only when this one is
	 * null or has finished.
	 */
	private Thread m_thread = null;

	// //////////////////////////////////////////
	// ACTIVITY FUNCTION override
	// //////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_photo);

		ActivityTask.INSTANCE.add(this);
		mContext = this;

		PRJFUNC.testPebbleConnected(mContext);

		m_phoneDb = new SharedPreferencesMgr(mContext);

		updateLCD();
		if (!PRJFUNC.DEFAULT_SCREEN) {
			scaleView();
		}
	}

	@Override
	protected void onDestroy() {
		releaseValues();
		ActivityTask.INSTANCE.remove(this);
		super.onDestroy();
	}

	// handle pick image and take camera image result in this function
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		switch (requestCode) {
		// TAKE_CAMERA and TAKE_GALLERY are the item indexes returned by DlgGetImageLoad under
		// request DLG_TAKE_IMAGE. TAKE_GALLERY is the gallery pick started below.
		case DlgGetImageLoad.TAKE_CAMERA:

			PRJFUNC.showProgress(mContext, "Loading image....");
			// If an earlier load is still alive no thread is started for this result, and the
			// progress dialog stays up until that earlier thread posts to handler_go.
			if (m_thread == null || (m_thread != null && !m_thread.isAlive())) {
				m_thread = new Thread() {
					public void run() {
						PRJFUNC.getImageFromPhone(TakePhotoActivity.this, intent, handler_go, requestCode,
								HMSG_GETIMAGE_SUCCESS);
					}
				};
				m_thread.start();
			} // end of if(m_thread.isAlive()==false)
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		case DlgGetImageLoad.TAKE_GALLERY:

			// A gallery pick that returns no intent ends here, skipping both the progress dialog
			// and the super call.
			if (intent == null || intent.equals(null)) {
				return;
			}
			PRJFUNC.showProgress(mContext, "Loading image....");
			if (m_thread == null || (m_thread != null && !m_thread.isAlive())) {
				m_thread = new Thread() {
					public void run() {
						PRJFUNC.getImageFromPhone(TakePhotoActivity.this, intent, handler_go, requestCode,
								HMSG_GETIMAGE_SUCCESS);
					}
				};

				m_thread.start();
			} // end of if(m_thread.isAlive()==false)

			super.onActivityResult(requestCode, resultCode, intent);
			break;
		case PRJCONST.DLG_TAKE_IMAGE:
			if (resultCode == Activity.RESULT_OK) {
				// A missing SELECT_ITEM extra reads as 0, and only the two known indexes act; any
				// other value does nothing.
				int select_index = intent.getIntExtra("SELECT_ITEM", 0);
				if (select_index == DlgGetImageLoad.TAKE_GALLERY) {
					Intent intentGallery = new Intent(Intent.ACTION_PICK);
					intentGallery.setType(MediaStore.Images.Media.CONTENT_TYPE);
					// Started with TAKE_GALLERY as request code, so the picked image comes back to
					// the TAKE_GALLERY case above.
					startActivityForResult(intentGallery, DlgGetImageLoad.TAKE_GALLERY);
				} else if (select_index == DlgGetImageLoad.TAKE_CAMERA) {
					PRJFUNC.doTakeCamera(this);
				}
			}
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		}
	}

	private void releaseValues() {
		if (m_bmpPhoto != null) {
			// The view is cleared before recycle so it never keeps drawing a recycled bitmap.
			m_ivPhoto.setImageDrawable(null);
			m_bmpPhoto.recycle();
			m_bmpPhoto = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goMainActivity();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	// **********************************
	// Bind LCD resources, functions
	// **********************************
	private void updateLCD() {
		if (PRJFUNC.mGrp == null)
			PRJFUNC.resetGraphValue(mContext);

		ImageView ivDetect = (ImageView) this.findViewById(R.id.iv_detecting_state);
		ivDetect.setSelected(GlobalValues.m_bDetect);
		ImageView ivPebble = (ImageView) this.findViewById(R.id.iv_pebble_state);
		ivPebble.setSelected(GlobalValues.m_bPebbleWatch);

		m_ivPhoto = (ImageView) this.findViewById(R.id.iv_my_baby);
		this.findViewById(R.id.iv_change_picture).setOnClickListener(this);
		m_etBabyName = (EditText) this.findViewById(R.id.et_baby_name);

		TextView tvTextView = (TextView) this.findViewById(R.id.tv_confirm);
		PRJFUNC.setTextViewFont(mContext, tvTextView, "OpenSans-Bold.ttf");
		tvTextView.setOnClickListener(this);

		// The path must be set before loadImage, which decodes whatever m_strPhotoPath holds.
		m_strPhotoPath = m_phoneDb.loadBabyPicture();
		loadImage();
		m_etBabyName.setText(m_phoneDb.loadBabyName());
	}

	private void loadImage() {
		// The old bitmap is recycled before the new path is decoded, so a failed decode leaves
		// m_bmpPhoto null rather than keeping the previous picture.
		if (m_bmpPhoto != null) {
			m_bmpPhoto.recycle();
			m_ivPhoto.setImageDrawable(null);
		}
		m_bmpPhoto = MYSLIB.getBitmapFromFile(m_strPhotoPath);
		if (m_bmpPhoto != null)
			m_ivPhoto.setImageBitmap(m_bmpPhoto);
	}

	/**
	 * Built during construction on the main thread, so handleMessage runs on the main looper and
	 * may touch the ImageView even though the worker thread posted the message.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler_go = new Handler() {
		public void handleMessage(Message msg) {

			// Closed for every message, so both success and the HMSG_THREAD_FAIL error text end the
			// progress dialog.
			PRJFUNC.closeProgress();
			switch (msg.what) {

			case HMSG_GETIMAGE_SUCCESS:
				// On success msg.obj carries the path of the loaded image as a String.
				m_strPhotoPath = (String) msg.obj;

				loadImage();
				break;

			// HMSG_THREAD_FAIL carries a message string in msg.obj, shown as a toast.
			case PRJCONST.HMSG_THREAD_FAIL:
				Toast.makeText(mContext, (String) (msg.obj), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			} // end of switch
		}// end of handleMessage

	};

	private void scaleView() {
		if (PRJFUNC.mGrp == null)
			return;
	}

	private void goMainActivity() {
		finish();
		overridePendingTransition(R.anim.hold, R.anim.right_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_confirm:
			confirm();
			break;
		case R.id.iv_change_picture:
			onPressPicture();
			break;
		default:
			break;
		}
	}

	private void onPressPicture() {
		Intent intent = new Intent(this,
				DlgGetImageLoad.class);
		startActivityForResult(intent, PRJCONST.DLG_TAKE_IMAGE);
		overridePendingTransition(R.anim.from_bottom, R.anim.hold);
	}

	private void confirm() {
		String strBabyName = m_etBabyName.getText().toString();
		// With no decoded bitmap the path is reset to empty, so a path that failed to load is not
		// saved.
		if (m_bmpPhoto == null) {
			m_strPhotoPath = "";
		}
		m_phoneDb.saveBabyPicture(m_strPhotoPath);
		m_phoneDb.saveBabyName(strBabyName);

		finish();
	}
}
