/*
 * One Matrix maps the bitmap to the screen: fit() resets it to the fitted, centred state, the
 * pinch listener scales it about the fingers' focus, and onTouchEvent shifts it for drags. onDraw
 * only draws through it, and mScale tracks the total scale so pinches can be clamped.
 */
package com.miretra.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows one bitmap, first fitted and centred in the view; two fingers pinch it larger or smaller
 * (from the fitted size up to four times it) and one finger drags it.
 */
public class ZoomableImageView extends View {
	private static final float MAX_ZOOM = 4f;

	private Bitmap mBitmap;
	private final Matrix mMatrix = new Matrix();
	private float mFitScale = 1f;
	private float mScale = 1f;
	private float mLastX, mLastY;
	private final ScaleGestureDetector mScaleDetector;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the step so the total stays within fit and four times fit: with mFitScale
				// 0.5 and mScale 1.8, a factor of 1.5 is cut to 2.0 / 1.8 ≈ 1.11, ending at 2.0.
				float factor = Math.max(mFitScale / mScale, Math.min(MAX_ZOOM * mFitScale / mScale, detector.getScaleFactor()));
				mScale *= factor;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				invalidate();
				return true;
			}
		});
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		fit();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	private void fit() {
		mMatrix.reset();
		// With no bitmap, or before layout gives a size, the matrix stays identity; onSizeChanged
		// calls fit() again once the size is known.
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0)
			return;
		// The smaller ratio makes the whole bitmap fit: a 1000x500 bitmap in a 500x500 view gives
		// 0.5, then a vertical offset of (500 - 250) / 2 = 125 centres it.
		mFitScale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
		mScale = mFitScale;
		mMatrix.postScale(mScale, mScale);
		mMatrix.postTranslate((getWidth() - mBitmap.getWidth() * mScale) / 2, (getHeight() - mBitmap.getHeight() * mScale) / 2);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Pans only with one finger and no pinch underway, so a pinch's own movement is
				// not also applied as a drag.
				if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
					mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
					invalidate();
				}
				// Updated on every move, even during a pinch, so the next drag step starts from
				// the current position instead of jumping.
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// the finger that stays goes on dragging from where it is
				int stays = event.getActionIndex() == 0 ? 1 : 0;
				mLastX = event.getX(stays);
				mLastY = event.getY(stays);
				break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap != null && !mBitmap.isRecycled())
			canvas.drawBitmap(mBitmap, mMatrix, null);
	}
}
