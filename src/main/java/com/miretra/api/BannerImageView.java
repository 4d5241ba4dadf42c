/*
 * Shows a rotating series of banner images, which Globals holds together with the current index,
 * in a view whose height is one sixth of its width. startBanners launches a background task that
 * advances the shared index, records a "show" statistic, asks for a redraw and then waits for the
 * banner's duration; onDraw paints the banner the index names. stopBanners, also called on detach,
 * cancels the task. A click on a banner that has an action records a "view" statistic and opens
 * the AppWebView activity on the action URL.
 */
package com.miretra.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class BannerImageView extends ImageView implements View.OnClickListener{
	private int bannerCount;
	/**
	 * Milliseconds to wait before checking again while there are no banners.
	 */
	private int waitTime = 2000;
	private int currentBanner;
	private Context mContext;
	private Rect drawRect;
	private boolean okToShowBanners;
	private BannerFlipper flipper;
	

	public BannerImageView(Context context) {
		super(context);
		mContext = context;
		currentBanner = 0;
		bannerCount = 0;
		drawRect = new Rect();
		okToShowBanners = false;

		this.setClickable(true);
		this.setOnClickListener(this);
	}

	public void startBanners() {
		FQUtils.logEvent(Log.DEBUG, "BannerImageView", 
			"startBanners", "Enter");
		if (Globals.getBanners() != null) {
			bannerCount = Globals.getBanners().size();
			currentBanner = Globals.getCurrentBanner();
			okToShowBanners = true;
			// Only the newest flipper is kept for stopBanners. Call stopBanners before starting
			// again, or the earlier one keeps running. It runs on the pool: on the serial
			// executor its endless loop would hold back every later task.
			flipper = new BannerFlipper();
			flipper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void stopBanners() {
		FQUtils.logEvent(Log.DEBUG, "BannerImageView", 
			"stopBanners", "Enter");
		okToShowBanners = false;
		if (flipper != null && !flipper.isCancelled()) {
			FQUtils.logEvent(Log.DEBUG, "BannerImageView", 
				"stopBanners", "Cancelling flipper");
			// cancel(true) interrupts the sleeping loop; the interrupt is caught, and the next
			// isCancelled check ends the loop.
			flipper.cancel(true);
		}
	}

	public void setBanners(ArrayList<Banner> bl) {
	}

	public void setBannerCount(ArrayList<Banner> bl) {
		if (bl != null) {
			bannerCount = bl.size();
		}
	}

	private class BannerFlipper extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
			while (!isCancelled()) {
					if (Globals.getBanners() != null ) {
						// A count of 0 is reloaded from Globals on every pass, so banners that
						// arrive later are picked up.
						if (bannerCount == 0) {
							bannerCount = 
								Globals.getBanners().size();
							currentBanner = 
								Globals.getCurrentBanner();
						}
						if (bannerCount > 0) {
							currentBanner++;
							// The index wraps: with 3 banners, 2 becomes 3 and then 0.
							if (currentBanner == bannerCount) {
								currentBanner = 0;
							}
							Globals.setCurrentBanner(currentBanner);

							Banner b = Globals.getBanners().get(currentBanner);
							if (b != null) {
								FQUtils.writeToStats("show","mobile",
									"banner", String.valueOf(b.getId()));
								// postInvalidate can be called off the UI thread; onDraw then
								// reads the index stored above.
								postInvalidate();
								try {
									// The duration is taken in seconds: 5 waits 5000 ms.
									Thread.sleep(b.getDuration() * 1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} else {
							try {
								Thread.sleep(waitTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else {
						try {
								Thread.sleep(waitTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
			}
			return null;

		}
	}

	@Override
	public synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas); 
		if (!this.isInEditMode()) {
			// Left and top stay 0, so the bitmap is scaled to fill the whole view.
			drawRect.right = this.getWidth();
			drawRect.bottom = this.getHeight(); 
				
			if (Globals.getBanners() != null &&
				Globals.getBanners().size() > 0)  {
				Banner banner = Globals.getBanners().get(
					Globals.getCurrentBanner());
				canvas.drawBitmap(banner.getBitmap(), null, drawRect, null);
			}
		} else {
			// In the layout editor the view is filled white.
			canvas.drawARGB(255,255,255,255);
		}
	}

 	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// The height is the width times about 1/6, and the height spec is ignored: a width of 720
    	// gives 120.
    	setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
    		(int) (MeasureSpec.getSize(widthMeasureSpec) * 0.166667));
	}

	@Override
	protected void onDetachedFromWindow() {
		FQUtils.logEvent(Log.WARN, "BannerImageView", 
			"onDetachedFromWindow", "Enter");
		stopBanners();
		super.onDetachedFromWindow();
	}

	public void onClick(View v) {
		FQUtils.logEvent(Log.WARN, "BannerImageView", 
			"onClick", "Enter");
		if (Globals.getBanners() != null) {
			ArrayList<Banner> banners = Globals.getBanners();
			if (banners.size() > 0) {
				int currentBanner = Globals.getCurrentBanner();
				String action = banners.get(currentBanner).getAction();
				// A click on a banner without an action does nothing.
				if (action != null) {
					FQUtils.writeToStats("view","mobile","banner",
						banners.get(currentBanner).getId() + "");
					Intent intent = new Intent();
					// The activity class name is the PACKAGE_NAME global plus ".AppWebView",
					// inside this app's package.
					intent.setClassName(mContext.getPackageName(), 
						Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + 
						".AppWebView");
					intent.putExtra("TITLE", "");
					intent.putExtra("TYPE", "LINK");
					intent.putExtra("HTML", "");
					intent.putExtra("URL", action);
					intent.putExtra("CONTEXT", "banner");
					intent.putExtra("SUBCONTEXT", "web");
					mContext.startActivity(intent);
				}
			}
		}
	}
}
