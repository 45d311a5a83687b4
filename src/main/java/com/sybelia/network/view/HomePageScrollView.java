/*
 * A ScrollView that snaps its scroll position to section edges and, at either end, lets the
 * content be dragged past the edge to reveal an ad panel and start a pull-to-load. On first
 * measure or scroll it finds its parts in the child tree: the last child of the wrapper is the ad
 * panel holding a StarView, and two header views plus each child of the content container form the
 * sections array. That array is handed to the listener on every scroll. On release,
 * dispatchTouchEvent either calls onPullToLoad or calls fling and animateBack. While loadingMore
 * is set, all touches are dropped until loadADEnds runs, either from the caller or from a 2-second
 * timer. fling and the release snap share scrollAnimator.
 */
package com.sybelia.network.view;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sybelia.network.R;

public class HomePageScrollView extends ScrollView {
	/**
	 * Index 0 and 1 hold the first two children of the header group's last child; the rest hold
	 * each child of the wrapper's second child.
	 */
	private View[] sections;
	View contentView;
	int scrollTop;
	private View contentWrapper;
	private View adView;
	private TextView loadMoreText;
	private StarView starView;
	/**
	 * True while the wrapper's return TranslateAnimation runs; touches then still reach super, but
	 * dispatchTouchEvent returns false.
	 */
	boolean animating = false;
	private float touchStartY;
	private boolean scrolled = false;
	private boolean first = false;
	/**
	 * True while animateBack's ad animator runs; it keeps a pull from being armed.
	 */
	private boolean settling = false;
	private boolean loadingMore = false;
	private boolean pullReady = false;
	/**
	 * Resting bounds of the wrapper; drag offsets are added to it, and animateBack restores it.
	 */
	private Rect contentRect = new Rect();
	private boolean canScrollDown = false;
	private boolean canScrollUp = false;
	private boolean moved = false;
	private ScrollViewListener scrollViewListener;
	private boolean scrollable=true;


	public HomePageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A single dummy value lets the animator run; each evaluator installed before start() does
		// the scrolling as a side effect and returns null.
		scrollAnimator.setObjectValues("");
		scrollAnimator.setDuration(500);
		WindowManager wm=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics=new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
	}

	public void setScrollAble(boolean scrollAble){
		this.scrollable=scrollAble;
	}

	ValueAnimator scrollAnimator = new ValueAnimator();
	float density;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(sections==null){
			ViewGroup parent = (ViewGroup) getChildAt(0);
			adView = parent.getChildAt(parent.getChildCount()-1);
			loadMoreText = (TextView) findViewById(R.id.waiting_ad);
			starView = (StarView) ((ViewGroup)adView).getChildAt(0);
			contentView = parent.getChildAt(1);
			// Two header slots plus one per content child, so a content container with 3 children
			// gives 5 sections.
			sections = new View[((ViewGroup) parent.getChildAt(1)).getChildCount() + 2];
			for (int i = 0; i < sections.length; i++) {
				if (i == 0 || i == 1) {
					ViewGroup viewGroup = (ViewGroup) parent.getChildAt(0);
					ViewGroup viewGroup2 = (ViewGroup) viewGroup.getChildAt(viewGroup.getChildCount()-1);
					sections[i] = viewGroup2.getChildAt(i);
					continue;
				}
				sections[i] = ((ViewGroup) parent.getChildAt(1)).getChildAt(i - 2);
			}
		}
		if(adView==null){
			adView = ((ViewGroup) contentWrapper).getChildAt(((ViewGroup) contentWrapper).getChildCount()-1);
			starView = (StarView) ((ViewGroup)adView).getChildAt(0);
		}
		// Re-parks the ad panel at the wrapper's height on every measure, so it sits below the
		// content until a pull lifts it.
		adView.setY(contentWrapper.getHeight());
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}
	public boolean getIsMoved(){
		return moved;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		scrollTop = t;
		// Scroll offsets of 10 px or less still count as not scrolled.
		scrolled = (t > 10);
		if(sections==null){
			ViewGroup parent = (ViewGroup) getChildAt(0);
			adView = parent.getChildAt(parent.getChildCount()-1);
			loadMoreText = (TextView) findViewById(R.id.waiting_ad);
			starView = (StarView) ((ViewGroup)adView).getChildAt(0);
			contentView = parent.getChildAt(1);
			sections = new View[((ViewGroup) parent.getChildAt(1)).getChildCount() + 2];
			for (int i = 0; i < sections.length; i++) {
				if (i == 0 || i == 1) {
					ViewGroup viewGroup = (ViewGroup) parent.getChildAt(0);
					ViewGroup viewGroup2 = (ViewGroup) viewGroup.getChildAt(viewGroup.getChildCount()-1);
					sections[i] = viewGroup2.getChildAt(i);
					continue;
				}
				sections[i] = ((ViewGroup) parent.getChildAt(1)).getChildAt(i - 2);
			}
		}
		// The content is kept at least as tall as the view minus the second header section.
		contentView.setMinimumHeight(getHeight() - sections[1].getHeight());
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(t, oldt, sections);
		}
	}

	@Override
	protected void onFinishInflate() {
		// The wrapper is captured before super runs so that later lookups can use it.
		if (getChildCount() > 0) {
			contentWrapper = getChildAt(0);
		}
		super.onFinishInflate();
	}

	public boolean getScrolled() {
		return this.scrolled;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(contentWrapper!=null) {
			contentRect.set(contentWrapper.getLeft(), contentWrapper.getTop(), contentWrapper.getRight(),
					contentWrapper.getBottom());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Before inflation or during the return animation, children still get the event, but the
		// gesture is reported as not handled, and any throwable is swallowed.
		if (contentWrapper==null||animating) {
			try {
				super.dispatchTouchEvent(ev);
			} catch (Exception e) {

			} catch (Throwable e) {

			}
			return false;
		}
		if(loadingMore)
			return false;
		// True when the finger is at or above the top edge, or at or below the bottom edge.
		boolean doTouch=ev.getY()>=getHeight()||ev.getY()<=0;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Edge state is fixed at touch-down, so a stretch can only begin from an edge that was
			// already reached.
			canScrollDown = isAtBottom();
			canScrollUp = isAtTop();
			touchStartY = ev.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			int scrollDistance = (int) (ev.getY() - touchStartY);
			// The content follows at half the finger's speed: a 200 px drag offsets it by 100 px.
			int scrollY = (int) (scrollDistance * 0.5f);
			if (doTouch){
				// When the finger leaves the view, the move is turned into a release for super so
				// its own scroll gesture ends there.
				ev.setAction(MotionEvent.ACTION_UP);
				try {
					super.dispatchTouchEvent(ev);
					return true;
				} catch (Exception e) {
					return false;
				}
			}
			if (canScrollDown||canScrollUp) {
				boolean canScrollDownEase = canScrollDown&&scrollDistance<0;
				boolean canScrollUpEase = canScrollUp&&scrollDistance>0;
				if (canScrollDownEase||canScrollUpEase) {
					// The stretch only updates while the offset stays between -80dp and 50dp (-160
					// px to 100 px at density 2); beyond that the content holds its last position,
					// and the ad panel moves twice the offset.
					if (scrollY <= 50*density&&scrollY >= -80*density) {
						adView.setY(contentWrapper.getHeight() + (scrollY*2));
						starView.startStarsTwinkle();
						contentWrapper.layout(contentRect.left, contentRect.top + scrollY, contentRect.right,
								contentRect.bottom + scrollY);
						if (Math.abs(scrollY) > 5*density)
							moved = true;
					}
					if (canScrollDown) {
						// Dragging more than 75dp upward (below -150 px at density 2) arms the
						// load, unless a settle animation is still running.
						if (!settling && scrollY < -75*density) {
							pullReady = true;
							loadMoreText.setText(R.string.loose_load_more);
						} else {
							pullReady = false;
							loadMoreText.setText(R.string.pull_to_load_more);
						}
					}
					canScrollDown = isAtBottom();
					canScrollUp = isAtTop();
					return true;
				}
			} else {
				// Away from an edge, the start point is moved along with the finger, so the
				// stretch is measured from where an edge is first reached.
				touchStartY = ev.getY();
				canScrollDown = isAtBottom();
				canScrollUp = isAtTop();
			}
			break;

		case MotionEvent.ACTION_UP:
			// moved is set only after the stretch passes 5dp; shorter drags fall through to the
			// normal snap.
			if(moved){
				if (pullReady) {
					pullReady = false;
					loadingMore = true;
					loadMoreText.setText(R.string.loadding_more);
					// If loadADEnds has not been called after 2 seconds, the delayed task ends
					// loading itself, with ad position 3 and no ad.
					scrollViewListener.onPullToLoad();
					postDelayed(new Runnable() {
						@Override
						public void run() {
							if(loadingMore){
								loadADEnds(false, 3);
							}
						}
					},2000);
				} else {
					// Start minus end is positive for an upward drag, so fling moves forward
					// through the sections.
					int scroll = (int) (touchStartY-ev.getY());
					fling(scroll);
					animateBack(0, false, 0);
				}
				return false;
			}
			// Without a stretch, a release inside the first section snaps to the nearest section
			// edge.
			int scrollY1 = getScrollY();
			if(sections != null && scrollY1 < (sections[0]).getHeight()) {
				float tempY = 0;
				for (int i = 0; i < sections.length; i++) {
					tempY += sections[i].getHeight();
					if (tempY > scrollY1) {
						// If more than half of the current section lies below the offset, the
						// target is the section's top. With heights 300 and 200, offset 100 gives
						// 200 > 150, so the target is 0; offset 200 gives 100, so the target is
						// 300.
						if ((tempY - scrollY1) > sections[i].getHeight() / 2) {
							tempY = tempY - sections[i].getHeight();
						}
						// The duration is one millisecond per pixel of travel.
						scrollAnimator.setDuration((long) Math.abs(tempY - scrollY1));
						final float y = tempY;
						scrollAnimator.setEvaluator(new TypeEvaluator() {
							@Override
							public Object evaluate(float fraction, Object startValue, Object endValue) {
								// A cubic ease-out that reads the live scrollY each frame, so each
								// step covers a share of the distance that remains.
								float scroll = y + (getScrollY()-y)*(1-fraction)*(1-fraction)*(1-fraction);
								scrollTo(0, (int)scroll);
								return null;
							}
						});
						scrollAnimator.start();
						break;
					}
				}
			}
		// The release falls through here, so super still receives it.
		default:
			break;
		}
		try {
			return super.dispatchTouchEvent(ev);
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * Returns the ad panel and the wrapper to rest after a stretch. With loadAd set and
	 * translation below -75dp, the panel slides up by the view height and showAd follows at the
	 * end; otherwise it eases back to the wrapper height.
	 */
	private void animateBack(final float translation, final boolean loadAd, final int adPosition) {
		starView.stopStarsTwinkle();
		final ValueAnimator animator = new ValueAnimator();
		animator.setDuration(300);
		animator.setObjectValues("");
		final float startY = adView.getY();
		animator.setEvaluator(new TypeEvaluator() {
			@Override public Object evaluate(float fraction, Object pStartValue, Object pEndValue) {
				if(adView==null)
					return null;
				if(translation<-75*density&&loadAd) {
					adView.setY(startY - (getHeight() * fraction));
				}else {
					float aimY = contentWrapper.getHeight();
					// The panel's current Y is read each frame, so each frame closes a share of
					// the remaining gap.
					float startY =adView.getY();
					adView.setY(startY+(aimY-startY)*fraction);
				}
				// Near the end, the panel is snapped to its resting place in both branches.
				if(fraction>0.98)
					adView.setY(contentWrapper.getHeight());
				return null;
			}
		});
		animator.addListener(new ValueAnimator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				settling = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if(scrollViewListener!=null){
					if(loadAd&&translation<-75){
						scrollViewListener.showAd(adPosition);
					}
				}
				settling = false;
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		animator.start();
		// The layout is reset to rest at once (below); this animation only draws the slide from
		// the dragged top back to rest.
		TranslateAnimation translateAnimation = new TranslateAnimation(0.0F, 0.0F, contentWrapper.getTop(), contentRect.top);
		translateAnimation.setDuration(300);
		contentWrapper.startAnimation(translateAnimation);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationEnd(Animation animation) {
				animating = false;
			}

			@Override public void onAnimationRepeat(Animation animation) {}

			@Override public void onAnimationStart(Animation animation) {
				animating = true;
			}
		});
		contentWrapper.layout(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
		// Cleared so that later moves cannot continue the stretch without a fresh touch-down.
		canScrollDown = false;
		this.moved = false;
	}

	private boolean isAtTop() {
		// Also true when the content's bottom sits above the view's bottom, so short content
		// counts as both top and bottom.
		return getScrollY() == 0||(contentWrapper.getHeight() < getHeight() + getScrollY());
	}

	private boolean isAtBottom() {
		return ((contentWrapper.getHeight()) <= getHeight() + getScrollY());
	}

	public void setFirst(boolean first) {
		this.first = first;
		invalidate();
	}

	@Override
	public void fling(int velocityY) {
		if(sections==null){
			super.fling(velocityY);
			return;
		}
		// Integer division turns velocity into a section count. A positive value gets 1500 added
		// first, so velocity 100 gives 1 while -100 gives 0 and -3000 gives -2. The count is then
		// clamped to [-4, 4].
		float flingSpeed = (velocityY>0?velocityY+1500:velocityY)/1500;
		flingSpeed = flingSpeed < -4 ? -4:flingSpeed;
		flingSpeed = flingSpeed>4?4:flingSpeed;
		float scrollPos = getScrollY();
		float scrollFinalY = 0;
		if (sections != null ) {
			float tempY = 0;
			for (int i = 0; i < sections.length; i++) {
				tempY += sections[i].getHeight();
				if (tempY > scrollPos) {
					int flingTo = (int) (i + flingSpeed);
					// From section 0 the target is capped at index 1; from beyond section 1, a
					// target at or above 0 is raised to index 1.
					if(i==0){
						if(flingTo>1){
							flingSpeed=1-i;
						}
					}else if(i>1){
						if(flingTo<=0){
							flingSpeed=1-i;
						}
					}

					// The target is the sum of the first i+flingSpeed section heights, capped at
					// the array length. With heights 300, 200 and 400, offset 350 and speed 1,
					// this gives 500.
					for(int k=0;k<i+flingSpeed&&k<sections.length;k++){
						scrollFinalY += sections[k].getHeight();
					}
//			最后slide的时间
					long maxDuration=(long) Math.abs(getScrollY() - scrollFinalY);
					this.scrollAnimator.setDuration(maxDuration);
					final float endY = scrollFinalY;
					this.scrollAnimator.setEvaluator(new TypeEvaluator() {
						@Override public Object evaluate(float fraction, Object startValue, Object endValue) {
							// Unlike the release snap, this eases from the offset captured when
							// the fling began.
							float pos = endY + (scrollPos - endY) * (1 - fraction)*(1-fraction)*(1-fraction);
							HomePageScrollView.this.scrollTo(0, (int)pos);
							return null;
						}
					});
					scrollAnimator.start();
					break;
				}
			}
		}
		// Zero velocity stops the platform's own fling, so only the animator moves the view.
		super.fling(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When disabled, the event is not consumed, so the view stays still.
		if(!scrollable)
			return scrollable;
		else
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A one-time jump to one pixel above the bottom of mask_view1; first is still set during
		// scrollTo, so the jump is not limited.
		if (first) {
			View maskView = findViewById(R.id.mask_view1);
			maskView.measure(0, 0);
			scrollTo(0, maskView.getHeight() - 1);
			first = false;
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		// Jumps more than 100dp further down than the last reported offset are ignored unless
		// first is set; upward moves always pass.
		if ((y - scrollTop < 100* density) || first) {
			super.scrollTo(x, y);
		}
	}

	public void loadADEnds(boolean loadAD, int originAd) {
		loadingMore = false;
		// -76dp is past the -75dp threshold that animateBack checks.
		animateBack(-76*density, loadAD, originAd);
	}

	public interface ScrollViewListener {
		void onScrollChanged(int scrollTo, int oldScrollY, View[] arrayOfView);

		void onPullToLoad();

		void showAd(int originAd);
	}

}
