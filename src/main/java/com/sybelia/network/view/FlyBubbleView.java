/*
 * Animates balloon bitmaps drifting across the view. startAnimation runs a thread that every 50 ms
 * posts a tick to the view's handler; each tick adds bubbles until maxBubbles is reached and
 * advances every bubble, and onDraw paints each bitmap at its bubble's position. bubbles is only
 * changed inside those posted ticks, so list changes and drawing both happen on the UI thread.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;

import com.sybelia.network.R;

import java.util.ArrayList;
import java.util.List;

public class FlyBubbleView extends BaseView {

	final class Bubble {

		private float bottom = 1000;
		private float left = 0;

		private float vx = 0;
		private float vy = 0;

		private float ax = 0;

		int bitmapIndex;

		public Bubble() {
			init();
		}

		public final void init() {
			// Horizontal speed per tick is (minBubbles + (maxBubbles -
			// minBubbles)·random)·density/50, between 1 and 2 density with the defaults 50 and
			// 100.
			vx = (float) ((minBubbles * density + (maxBubbles - minBubbles)
					* Math.random() * density) / 50);
			// vy starts between 0.4 and 2 density per tick, downward on screen; ax, between -0.01
			// and -0.03 density, is added to vy each tick, so the balloon slows and then rises.
			vy = (float) ((20 * density + (80) * Math.random() * density) / 50);
			ax = (float) ((-0.5f * density + (-1) * Math.random() * density)) / 50;

			// Start point is a fifth of the width left of the view and four fifths down; onDraw
			// uses it as the bitmap's top-left corner.
			left = -measuredWidth / 5.0F;
			bottom = 4.0F * measuredHeight / 5.0F;

			bitmapIndex = (int) (Math.random() * bitmaps.size());
		}

		public final void resetPosition() {
			this.left += vx;
			// ax changes the vertical speed, not the horizontal one.
			this.vy += ax;
			this.bottom += vy;
		}

		public final float getX() {
			return this.left;
		}

		public final float getY() {
			return this.bottom;
		}
	}

	public int maxBubbles = 100;
	public int minBubbles = 50;
	public int spawnRate = 2;

	boolean finishing = false;
	boolean stopRequested = false;

	boolean reversed;

	List<Bubble> bubbles;
	List<Bitmap> bitmaps;

	private Context context;
	private Paint paint2 = new Paint();

	private Thread animationThread;


	public FlyBubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public FlyBubbleView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		bubbles = new ArrayList<Bubble>();

		bitmaps = new ArrayList<Bitmap>();
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_blue_balloon);
		// Integer division: width/3*2 scales each bitmap to about two thirds.
		bitmaps.add(Bitmap.createScaledBitmap(bmp, bmp.getWidth()/3*2, bmp.getHeight()/3*2, false));

		Bitmap bmp2 = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_purple_balloon);
		bitmaps.add(Bitmap.createScaledBitmap(bmp2, bmp2.getWidth()/3*2, bmp2.getHeight()/3*2, false));
		
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	public void startAnimation(boolean reversed) {
		this.reversed = reversed;
		stopRequested = false;
		finishing = false;

		// A new thread is made only when none is alive; otherwise the flags are reset and the
		// running thread keeps going.
		if (animationThread == null || animationThread.isAlive() == false) {
			animationThread = new Thread() {
				public void run() {
					while (!stopRequested) {
						
						synchronized ("") {
							// getHandler() returns null while the view is not attached to a
							// window, and that tick is skipped.
							Handler handler = getHandler();
							if (handler != null) handler.post(new Runnable() {
								@Override
								public void run() {
									// A stop requested after this tick was posted empties the list
									// instead of advancing it.
									if (stopRequested) {
										bubbles.clear();
									} else if (finishing) {
										bubbles.clear();
										
									} else {
										// Below minBubbles up to spawnRate bubbles are added per
										// tick, 25 ticks to reach 50 with the defaults, then one
										// per tick up to maxBubbles.
										if (bubbles.size() < minBubbles) {
											int numToAdd = Math.min(
													spawnRate, minBubbles
															- bubbles.size());
											for (int ix = 0; ix < numToAdd; ix++) {
												bubbles.add(new Bubble());
											}
										} else if (bubbles.size() < maxBubbles) {
										
											bubbles.add(new Bubble());
										}
									}

									for (int ix = 0; ix < bubbles.size(); ix++) {
										bubbles.get(ix).resetPosition();
									}
								}
							});
						}



						try {
							Thread.sleep(50L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			animationThread.start();
		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		synchronized ("") {
			for (int ix = 0; ix < bubbles.size(); ix++) {
				if( bitmaps != null){
					canvas.drawBitmap(bitmaps.get(bubbles.get(ix).bitmapIndex), bubbles.get(ix).getX(),
							bubbles.get(ix).getY(), paint2);
				}
			}
		}
	}

	public void stopAnimation(boolean finished) {
		// The thread leaves its loop after its current 50 ms sleep.
		stopRequested = true;
		finishing = finished;
	}

}
