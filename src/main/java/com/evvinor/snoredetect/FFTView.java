/*
 * Draws a live spectrum from the shared SoundEngine and lets the user drag its threshold line.
 * onDraw computes the layout once, on the first draw with a nonzero width. It then plots the FFT
 * bands between minIdx and maxIdx, the engine's peak frequencies and values, the detection and
 * recording status, and the frequency range labels. onTouchEvent turns the finger's y position
 * back into the engine's fDeltaThreshold, using the same baseline and vertical scale that onDraw
 * uses to place the line. Nothing is drawn until setDrawable(true) has been called and a
 * SoundEngine exists in GlobalValues.
 */
package com.evvinor.snoredetect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.uc.prjcmn.PRJCONST;
import com.uc.prjcmn.PRJFUNC;

/*
 * Custom view that draws the FFT spectrum
 */
public class FFTView extends View {

	/**
	 * Off until setDrawable(true); while it is false, onDraw returns before painting anything.
	 */
	private boolean bDrawable = false;
	
	private Rect canvasRect = new Rect();
	
	/*** Paint ***/
	private Paint paint;
	private Paint paintText;
	private Paint paintDetected;
	private Paint paintBg;
	private Paint paintRect;
	
	/**
	 * Pixels per unit of band value; also converts the threshold line between pixels and
	 * fDeltaThreshold.
	 */
	private float drawScaleH = 10;
	private float drawScaleW = 1;
	/**
	 * Horizontal pixels per FFT band, set at first layout.
	 */
	private float fDrawStepW = 2;
	
	private float maxDBToDraw = 300;
	/**
	 * Y of the zero level, 10 px above the bottom of the graph frame.
	 */
	private int drawBaseLine = 0;
	
	private int displayWidth = 0;
	private int displayHeight = 0;
	private Rect graphRect = new Rect();
	private Rect detectRect = new Rect();
	
	/**
	 * Y of the threshold line; set from fDeltaThreshold at first layout and afterwards by touch.
	 */
	private int thresholdLineY = 0;
	

	public FFTView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FFTView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FFTView(Context context) {
		super(context);
		init();
	}
	
	// When create FFT view
	private void init() {
		
		/*** Paint for drawing FFT values ***/
		paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		
		/*** Paint for background ***/
		paintBg = new Paint();
		paintBg.setStyle(Paint.Style.FILL_AND_STROKE);
		paintBg.setColor(Color.BLACK);
		paintBg.setStrokeWidth(10);
		
		/*** Paint for drawing rectangle ***/
		paintRect = new Paint();
		paintRect.setStyle(Paint.Style.STROKE);
		paintRect.setColor(Color.YELLOW);
		paintRect.setStrokeWidth(2);

		/*** Paint for text ***/
		paintText = new Paint();
		paintText.setColor(Color.GREEN);
		paintText.setStrokeWidth(1);
		paintText.setStyle(Paint.Style.FILL);
		// Text size scales with PRJFUNC.DPI relative to PRJCONST.SCREEN_DPI, so 25 units at the
		// reference density.
		paintText.setTextSize(PRJFUNC.DPI * 25 / PRJCONST.SCREEN_DPI);

		/*** Paint for noticing Detected ... string ***/
		paintDetected = new Paint();
		paintDetected.setColor(Color.WHITE);
		paintDetected.setStrokeWidth(1);
		paintDetected.setTextAlign(Paint.Align.CENTER);
		paintDetected.setStyle(Paint.Style.FILL);
		paintDetected.setTextSize(PRJFUNC.DPI * 40 / PRJCONST.SCREEN_DPI);
	}
	
	/**
	 * Zeroing the width makes the next onDraw recompute the whole layout.
	 */
	public void onCreate() {
		displayWidth = 0;
		displayHeight = 0;
	}
	
	// If this view should show graph 
	public void setDrawable(boolean p_bDrawable) {
		bDrawable = p_bDrawable;
	}

	public boolean isDetecting() {
		// True only when detection is on and the engine is not recording.
		return !GlobalValues._soundEngine.isRecording() && GlobalValues.m_bDetect;
	}

	/* *********************************************************************************
	 * Drawing the spectrum (signal value of each frequency band) on the screen
	 **** ******************************************************************************/
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float lastVal = 0, cur_val = 0, cur_x = 0;
		int prev_x = 0;
		
		if (GlobalValues._soundEngine == null || bDrawable == false) {
			return;
		}

		SoundEngine soundEngine = GlobalValues._soundEngine;

		// The frame is inset 10 px with 50 px left below it for labels, and the detection text box
		// sits in the left half around the vertical centre. The step width makes the bands fill
		// the frame. Example: a 720x400 view gives a frame from (10,10) to (710,350) and a
		// baseline at 340; with 350 bands, each step is 2 px.
		if (displayWidth == 0 && getWidth() > 0) {
			displayWidth = getWidth();
			displayHeight = getHeight();
			canvasRect.set(0, 0, getWidth(), getHeight());
			
			drawScaleW = displayWidth * drawScaleW / (soundEngine.maxIdx - soundEngine.minIdx);
			graphRect.set(10, 10, displayWidth - 10, displayHeight - 50);
			detectRect.set(graphRect.left + 50, graphRect.centerY() - 20, graphRect.centerX() - 50, graphRect.centerY() + 20);
			fDrawStepW = (float)graphRect.width() / (soundEngine.maxIdx - soundEngine.minIdx);
			drawBaseLine = graphRect.bottom - 10;
			thresholdLineY = (int)(drawBaseLine - soundEngine.fDeltaThreshold * drawScaleH);
		}
		
		if (canvasRect != null) {
			canvas.drawRect(canvasRect, paintBg);
		}
		
		double maxLevelSum = Math.log10 (soundEngine.FFT_SIZE);
		/*** Drawing signal value of each frequency band */
		for (int i = soundEngine.minIdx; i < soundEngine.maxIdx; i++) {
			float val = soundEngine.fft.getBand(i);
			if (cur_val < val) {
				cur_val = val;
			}
			
			cur_x += fDrawStepW;
			if ((int)cur_x > prev_x) {
				canvas.drawLine(graphRect.left + prev_x, drawBaseLine - drawScaleH * lastVal, 
						graphRect.left + (int)cur_x, drawBaseLine - drawScaleH * cur_val, paint);
				
				lastVal = cur_val;
				cur_val = 0;
				prev_x = (int)cur_x;
			}
		}

		paintText.setColor(Color.rgb(255, 70, 70));
		String strStatus = null;
		String text = null;
		
		/*
		 * *********************************************
		 * Drawing maximum signal value (frequency and signal strength) as a text
		 **** ********************************************/

		int nRealMaxCnt;
		// Counts the leading non-zero entries of maxFreqs, stopping at the first 0.0, so entries
		// after a zero are not shown; the count also feeds the "Maximum Cnt" text below.
		for (nRealMaxCnt = 0; nRealMaxCnt < soundEngine.MAX_FREQ_CNT; nRealMaxCnt++) {
			if (soundEngine.maxFreqs[nRealMaxCnt] == 0.0) break;
			
			paintText.setTextAlign(Paint.Align.LEFT);
			text = String.format("%d : %.2f Hz", nRealMaxCnt + 1, soundEngine.maxFreqs[nRealMaxCnt]);
			// Offsets scale with DPI / SCREEN_DPI: at 320 DPI the rows sit at 50, 90, 130 and so on.
			canvas.drawText(text, graphRect.right * 1 / 2,
					(nRealMaxCnt * 40 + 50) * PRJFUNC.DPI / PRJCONST.SCREEN_DPI, paintText);
			
			paintText.setTextAlign(Paint.Align.RIGHT);
			text = String.format("%.4f", soundEngine.maxVals[nRealMaxCnt]);
			canvas.drawText(text, graphRect.right - 10,
					(nRealMaxCnt * 40 + 50) * PRJFUNC.DPI / PRJCONST.SCREEN_DPI, paintText);
		}

		/*** Display Detected ... text */
		if (soundEngine.m_bDetected) {
			// A fixed size of 40 here, not DPI-scaled like the value set in init.
			paintDetected.setTextSize(40);
			paintDetected.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("Detected" + "!" + PRJFUNC.DETECTED_NUMBER + "_" + PRJFUNC.DETECTED_TYPE, detectRect.centerX(), detectRect.centerY(),
					paintDetected);
		}
		
		/*** Display the string to represent if this app is detecting a sound. */
		if (isDetecting()) {
			strStatus = "Detecting...";
		}
		// Checked after isDetecting, so "Recording..." wins; isDetecting is false while recording
		// anyway.
		if (soundEngine.isRecording()) {
			strStatus = "Recording...";
		}
		
		if (strStatus != null) {
			paintDetected.setTextSize(24);
			paintDetected.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(strStatus, graphRect.right - 10, graphRect.bottom - 60, paintDetected);
		}

		/*
		 * *********************************************
		 * Drawing a rectangle, the Threshold Line, the minimum and maximum
		 * frequencies Text such as "Detected!"
		 **** ********************************************/

		paintText.setTextAlign(Paint.Align.LEFT);
		text = String.format("Maximum Cnt : %d", nRealMaxCnt);
		canvas.drawText(text, 30, 50, paintText);
		
		paintText.setColor(Color.YELLOW);
		text = String.format("Detected count : %d", SoundEngine.DETECTED_CNT);
		canvas.drawText(text, 30, 100, paintText);
		
		canvas.drawRect(graphRect, paintRect);

		// Drawn with paintText while it is still yellow, before the colour switches to green.
		canvas.drawLine(graphRect.left, thresholdLineY, graphRect.right, thresholdLineY, paintText);

		paintText.setColor(Color.GREEN);
		text = String.format("%d Hz", (int)soundEngine.minFreqToDraw);
		paintText.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(text, graphRect.left, graphRect.bottom + 30, paintText);
		text = String.format("%d Hz", (int)soundEngine.maxFreqToDraw);
		paintText.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(text, graphRect.right, graphRect.bottom + 30, paintText);
	}

	/* *********************************************************************************
	 * User controls the threshold line of the spectrum display using 
	 * user's finger
     **** ******************************************************************************/
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (GlobalValues._soundEngine == null) {
			return false;
		}
		
		// Down and move events both reposition the line; other actions leave the threshold
		// unchanged.
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			thresholdLineY = (int) event.getY();
			
			// Clamped to the frame top and to one pixel above the baseline, so the threshold stays
			// positive: with a scale of 10, a finger 30 px above the baseline sets 3.0, and the
			// lowest possible value is 0.1.
			if (graphRect != null 
					&& thresholdLineY < graphRect.top) {
				thresholdLineY = graphRect.top;
			} else if (thresholdLineY >= drawBaseLine) {
				thresholdLineY = drawBaseLine - 1;
			} 

			GlobalValues._soundEngine.fDeltaThreshold = (drawBaseLine - thresholdLineY) / drawScaleH;
		}

		// Consuming the event keeps the later move events of this gesture coming to this view.
		return true;
	}
}
