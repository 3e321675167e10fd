/*
 * Cycles through a fixed list of drawables in one ImageView, starting at the first, and keeps
 * itself registered with ActivityTask for its lifetime.
 */
package com.evvinor.photoslider;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evvinor.snoredetect.R;
import com.uc.prjcmn.ActivityTask;

/**
 * Pictures of the pro version; a tap shows the next one, back closes the screen.
 */
public class PhotoSliderActivity extends Activity implements View.OnClickListener {
	private static final int[] PHOTOS = { R.drawable.photo_slide1, R.drawable.photo_slide2,
			R.drawable.photo_slide3 };

	private ImageView m_ivPhoto;
	private int m_nCurPhoto = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_slider);
		ActivityTask.INSTANCE.add(this);

		m_ivPhoto = (ImageView) findViewById(R.id.iv_photo);
		m_ivPhoto.setImageResource(PHOTOS[m_nCurPhoto]);
		m_ivPhoto.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		ActivityTask.INSTANCE.remove(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The modulo wraps the index: with three photos, a tap on the third goes back to the
		// first.
		m_nCurPhoto = (m_nCurPhoto + 1) % PHOTOS.length;
		m_ivPhoto.setImageResource(PHOTOS[m_nCurPhoto]);
	}
}
