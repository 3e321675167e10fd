/*
 * Draws a live spectrum of BAND_CNT bands as bar columns, read from the FFT of the shared
 * SoundEngine in GlobalValues. Drawing happens only after setDrawable(true). While it is off, or
 * no engine exists, onDraw fills the view with the background paint once and returns. The first
 * draw after the view has a width computes the graph area, vertical scale and baseline and keeps
 * them. onCreate zeroes the cached width and step so that geometry is computed again. The FFT bin
 * index of each band is also computed once and reused, and every band is drawn as a column of
 * stacked blocks in its own color.
 */
package com.evvinor.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.uc.prjcmn.PRJCONST;
import com.uc.prjcmn.PRJFUNC;
import com.evvinor.snoredetect.GlobalValues;
import com.evvinor.snoredetect.SoundEngine;

import java.util.ArrayList;

public class EqualizerView extends View
{
	private Rect canvasRect = new Rect();
	private float drawScaleH = 10.0f;
	private float drawScaleW = 1.0f;
	/**
	 * Width of one band slot in pixels. It stays 0 until the band list and graph width are known,
	 * and 0 also marks it as not yet computed.
	 */
	private float fDrawStepW = 0;

    private Paint paintRect;
	private Paint paint;
	private Paint paintBg;
    private Paint paintText;
    private Paint paintDetected;
	// calculate the min and max scale for mapping fft amplitudes to screen
	// pixels
	private float maxDBToDraw = 200.0f;
    /**
     * Y position where the columns start, set 10 px above the bottom of graphRect.
     */
    private int drawBaseLine = 0;
    private int displayWidth=0,displayHeight=0;
    
	/**
	 * Plot area, inset 10 px from the left, top and right and 50 px from the bottom of the view.
	 */
	private Rect graphRect = new Rect();
	private Rect detectRect = new Rect();


	/**
	 * Set after the disabled-state fill so that it is drawn only once per disabled period, and
	 * cleared again after each full spectrum draw.
	 */
	private boolean bCleared = false;

	public static final int BAND_CNT = 24;
	public EqualizerView(Context context)
	{
		super(context);

		init();
	}

	public EqualizerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}

	public EqualizerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		init();
	}

	private void init()
	{
    	paint = new Paint(); //create color
    	paint.setColor(Color.GREEN);
    	paint.setStrokeWidth(0);
    	paint.setStyle(Paint.Style.FILL);
    	
    	paintBg = new Paint();
    	paintBg.setStyle(Paint.Style.FILL_AND_STROKE);
    	paintBg.setColor(Color.TRANSPARENT);
    	paintBg.setStrokeWidth(10);

        paintRect = new Paint();
        paintRect.setStyle(Paint.Style.STROKE);
        paintRect.setColor(Color.YELLOW);
        paintRect.setStrokeWidth(2);
        
        paintText = new Paint();
        paintText.setColor(Color.GREEN);
        paintText.setStrokeWidth(1);
        paintText.setStyle(Paint.Style.FILL);
        // Text scales with DPI relative to SCREEN_DPI (320), e.g. 25 at 320 dpi and 12.5 at 160 dpi.
        paintText.setTextSize(25 * PRJFUNC.DPI / PRJCONST.SCREEN_DPI);
        
        paintDetected = new Paint();
        paintDetected.setColor(Color.WHITE);
        paintDetected.setStrokeWidth(1);
        paintDetected.setTextAlign(Paint.Align.CENTER);
        paintDetected.setStyle(Paint.Style.FILL);
        paintDetected.setTextSize(40 * PRJFUNC.DPI / PRJCONST.SCREEN_DPI);
	}

	public void onCreate()
	{
		// Zero width and step make the next onDraw recompute all geometry.
		displayWidth = 0;
		displayHeight = 0;
		fDrawStepW = 0;
	}

	/**
	 * onDraw draws bars only while this is true, and it starts false.
	 */
	public void setDrawable(boolean p_bDrawable) {bDrawable = p_bDrawable;}
	private boolean bDrawable = false;
    /**
     * True when the engine is not recording and the global detect flag is set. It reads
     * GlobalValues._soundEngine directly, so that engine must already exist.
     */
    public boolean isDetecting(){
		return !GlobalValues._soundEngine.isRecording() && GlobalValues.m_bDetect;
	}
	/**
	 * FFT bin index for each band, built once on the first enabled draw. onCreate does not reset
	 * it.
	 */
	private ArrayList<Integer> m_lstFreqIndices = null;
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// With no engine or drawing disabled, the background is filled only when bCleared is
		// false, so repeated invalidations draw it once.
		if (GlobalValues._soundEngine == null || !bDrawable)
		{
			if(canvasRect != null)
			{
				if(!bCleared)
				{
					canvas.drawRect(canvasRect, paintBg);
					bCleared = true;
				}
			}
			return;
		}

		SoundEngine soundEngine = GlobalValues._soundEngine;
		// Geometry is taken only while displayWidth is 0, so later size changes apply only after
		// onCreate resets it.
		if(displayWidth == 0 && getWidth() > 0)
		{
			displayWidth = getWidth();
			displayHeight = getHeight();
			canvasRect.set(0, 0, getWidth(), getHeight());
            drawScaleW = drawScaleW * displayWidth / (soundEngine.maxIdx - soundEngine.minIdx);
			graphRect.set(10, 10, displayWidth - 10, displayHeight - 50);
			detectRect.set(graphRect.left + 50, graphRect.centerY() - 20, graphRect.centerX() - 50, graphRect.centerY() + 20);
			// Pixels per value unit. For example, a 460 px tall view gives a 400 px graph, and 400
			// / 200 = 2.0.
			drawScaleH = graphRect.height() / maxDBToDraw;
			drawBaseLine = graphRect.bottom - 10;
		}

        if(canvasRect != null)
        {
            canvas.drawRect(canvasRect, paintBg);
        }

		float cur_x = 0;
		if(m_lstFreqIndices == null || m_lstFreqIndices.size() == 0)
		{
			// logarithmically spaced band frequencies up to the Nyquist frequency
			double fFreqStep = Math.pow(soundEngine.RECORDER_SAMPLERATE / 2, 1.0 / BAND_CNT);
			// Band i sits at fFreqStep^(i+1), so the last band lands on the Nyquist frequency. For
			// example, at a 16000 Hz rate the step is 8000^(1/24) ≈ 1.454, so the bands run from
			// about 1.45 Hz to 8000 Hz.
			double freq = fFreqStep;
			int idx = 0;
			m_lstFreqIndices = new ArrayList<Integer>();
			for (int i = 0; i < BAND_CNT; i++) {
				idx = soundEngine.fft.freqToIndex((float) freq);
				freq *= fFreqStep;
				m_lstFreqIndices.add(idx);
			}
		}

		// Each band gets an equal share of the graph width. For example, a 1000 px view gives a
		// 980 px graph and 980 / 24 ≈ 40.8 px per band.
		if(fDrawStepW == 0 && displayWidth > 0)
			if(m_lstFreqIndices.size() > 0)
				fDrawStepW = graphRect.width() / (float) m_lstFreqIndices.size();

		// Without a slot width nothing can be placed, so the frame ends after the background fill.
		if(fDrawStepW <= 0)
			return;

		int cRed = 255, cGreen = 0, cBlue = 0;
		int alpha = 0xff000000;
		int nBlockHeight = 15;
		float val = 0;
		int color;
		for (int i = 0; i < m_lstFreqIndices.size(); i ++)
		{
			// The band magnitude is converted to a log scale with an offset of 50. For example, a
			// band value of 100 gives 70, and with drawScaleH 2.0 that is 140 / 15 ≈ 9.3, so
			// blocks k = 0..9 are drawn. A value at or below 50 after scaling, including log10(0),
			// draws no blocks.
			val = 10.0f * (float) Math.log10(soundEngine.fft.getBand(m_lstFreqIndices.get(i))) + 50;
			// Opaque ARGB from the current channel values, so band i has red 255 - 10i.
			color = alpha | cRed << 16 | cGreen << 8 | cBlue;
			paint.setColor(color);
			for(int k = 0; k < drawScaleH * val / (float) nBlockHeight; k ++)
			{
				// Each block is 10 px tall and its top moves up 15 px per k, leaving a 5 px gap.
				// The block stops 10 px short of the next slot.
				canvas.drawRect(cur_x + graphRect.left, (float) drawBaseLine - k * nBlockHeight - 10, cur_x + graphRect.left + fDrawStepW - 10, (float) drawBaseLine - k * nBlockHeight, paint);
			}
			cRed = (cRed - 10) % 256;
			// Green rises by 21 per band and wraps through the modulo, for example from 252 to 17
			// at the 14th band, while red and blue stay within 0..255 across 24 bands.
			cGreen = (cGreen + 21) % 256;
			cBlue = (cBlue + 10) % 256;
			cur_x += fDrawStepW;
		}

		// A full spectrum was drawn, so the next disabled frame must clear the view again.
		bCleared = false;
	}

}
