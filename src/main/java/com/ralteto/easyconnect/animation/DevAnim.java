/*
 * Drives the on-screen animations for three device icons held in parallel arrays indexed 0 to 2.
 * Each icon slides along a fixed list of waypoints to its resting point, then shakes, shows its
 * label and notifies the end listener. The last waypoint of each path is the resting place:
 * layoutDevIcon puts the view there, so each slide segment is expressed as an offset back from it.
 * The view setters must run before the other methods, because every path reads the stored views. A
 * nested helper shows an animated beam image sized around an icon's resting place.
 */
package com.ralteto.easyconnect.animation;

import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralteto.easyconnect.ActivityContext;
import com.ralteto.easyconnect.Position;
import com.ralteto.easyconnect.Positions;
import com.ralteto.easyconnect.R;
import com.ralteto.easyconnect.tool.JBLBtDevice;

import java.util.Timer;
import java.util.TimerTask;

public class DevAnim {
	/**
	 * Fired once per device when its slide finishes, after the shake has started and the label has
	 * been shown.
	 */
	public interface DevAnimEndListener {
		public void onDevAnimEnd();
	}

	private ActivityContext mJc = null;
	private ImageView mBeanImg = null;
	private ImageView[] mDevImg = new ImageView[3];
	private TextView[] mDevTv = new TextView[3];
	private DevAnimEndListener endListener = null;

	private LightBeanAnim mLightBeanAnim;

	/**
	 * Waypoint paths by device id. The last entry of each path is the icon's resting place, and
	 * the number of entries sets how many slide segments run.
	 */
	Positions[] devPositions = new Positions[3];

	public DevAnim(ActivityContext jc, DevAnimEndListener listener) {
		devPositions[0] = new Positions();
		devPositions[1] = new Positions();
		devPositions[2] = new Positions();

		// Device 0 has two waypoints, which gives one segment; devices 1 and 2 have three, which
		// gives two.
		devPositions[0].add(new Position(90, 51));
		devPositions[0].add(new Position(296, 700));

		devPositions[1].add(new Position(622, 56));
		devPositions[1].add(new Position(169, 353));
		devPositions[1].add(new Position(564, 496));

		devPositions[2].add(new Position(268, 45));
		devPositions[2].add(new Position(559, 252));
		devPositions[2].add(new Position(340, 345));
		
		mLightBeanAnim = new LightBeanAnim();

		mJc = jc;
		endListener = listener;
	}

	public void setImgViews(ImageView img01, ImageView img02, ImageView img03,
			ImageView imgBean) {
		mDevImg[0] = img01;
		mDevImg[1] = img02;
		mDevImg[2] = img03;

		mBeanImg = imgBean;
	}

	public void setTextViews(TextView tv01, TextView tv02, TextView tv03) {
		mDevTv[0] = tv01;
		mDevTv[1] = tv02;
		mDevTv[2] = tv03;
	}
	

	public void hideDevIcon() {
		for (int i = 0; i < 3; i++) {
			mDevImg[i].clearAnimation();
			mDevImg[i].setVisibility(View.INVISIBLE);
		}
	}

	public void hideDevTv() {
		for (int i = 0; i < 3; i++) {
			mDevTv[i].clearAnimation();
			mDevTv[i].setVisibility(View.INVISIBLE);
		}
	}

	public void hideBean() {
		mBeanImg.setVisibility(View.INVISIBLE);
	}

	public ImageView getImg(int devId) {
		return mDevImg[devId];
	}

	/**
	 * Left and top come from the last waypoint, so they match where layoutDevIcon places the view,
	 * not where the icon appears mid-slide.
	 */
	public int getImgLeft(int devId) {
		return (int) devPositions[devId].getLastPosition().x;
	}

	public int getImgTop(int devId) {
		return (int) devPositions[devId].getLastPosition().y;
	}

	/**
	 * Each id starts its own chain at once, so several icons slide together.
	 */
	public void startIconAnim(int... devIds) {
		for (int i = 0; i < devIds.length; i++) {
			startIconAnim(devIds[i]);
		}
	}

	public void startIconAnim(int devId) {
		Positions positions = devPositions[devId];
		// A path of n waypoints yields n-1 segments, so a path needs at least two waypoints for
		// the division below.
		int iAnimSegs = positions.getPosNum() - 1;
		long startOffset = 0;
		// The half-second total is split evenly: 500 ms for one segment, or 250 ms each for two.
		long duration = 500 / iAnimSegs;
		Animation[] devAnimSegs = new Animation[iAnimSegs];

		for (int i = 0; i < iAnimSegs; i++) {
			// The view already sits at the last waypoint, so each segment animates from waypoint i
			// to i+1 as offsets from there. For device 0, (90,51) to (296,700) gives X from -206
			// to 0 and Y from -649 to 0, so the slide ends exactly on the laid-out view.
			devAnimSegs[i] = new TranslateAnimation(0, -(positions
					.getLastPosition().x - positions.getPosition(i).x), 0,
					-(positions.getLastPosition().x - positions
							.getPosition(i + 1).x), 0,
					-(positions.getLastPosition().y - positions.getPosition(i).y),
					0,
					-(positions.getLastPosition().y - positions
							.getPosition(i + 1).y));
			devAnimSegs[i].setStartOffset(startOffset);
			devAnimSegs[i].setDuration(duration);
			devAnimSegs[i].setInterpolator(new AccelerateDecelerateInterpolator());
		}

		// Segments are chained through end listeners, with each one starting the next on the same
		// view. Starting them all at once would leave only the last one running on the view.
		for (int i = 0; i < iAnimSegs - 1; i++) {
			final Animation nextDevAnim = devAnimSegs[i + 1];
			devAnimSegs[i].setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mDevImg[devId].startAnimation(nextDevAnim);
				}
			});
		}
		// Only the final segment completes the sequence: it replaces the slide with the shake,
		// makes the icon clickable, shows the label and notifies the listener.
		devAnimSegs[iAnimSegs - 1]
				.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						startShakeAnim(devId, true);
						mDevImg[devId].setClickable(true);

						mDevTv[devId].setVisibility(View.VISIBLE);
						
						// Sets clickability again and logs if the view still does not report it.
						if (!mDevImg[devId].isClickable()) {
							mDevImg[devId].setClickable(true);
							if (!mDevImg[devId].isClickable()) {
								Log.e("error!", "DevImg is not clickable!");
							}
						}

						endListener.onDevAnimEnd();
					}
				});

		mDevImg[devId].startAnimation(devAnimSegs[0]);
	}

	/**
	 * bUpFirst chooses the up-first shake resource over the down-first one. One Animation instance
	 * drives both the icon and the label, so they move in step.
	 */
	private void startShakeAnim(int devId, boolean bUpFirst) {
		int animId = R.anim.shake_down;
		if(bUpFirst){
			animId = R.anim.shake_up;
		}
		Animation shakeAnim = AnimationUtils.loadAnimation(mJc.context, animId);
		mDevImg[devId].startAnimation(shakeAnim);
		mDevTv[devId].startAnimation(shakeAnim);
	}

	/**
	 * Places the icon at its last waypoint through AbsoluteLayout params. The view must already
	 * carry AbsoluteLayout params, or the cast throws.
	 */
	public void layoutDevIcon(int devId) {
		Positions positions = devPositions[devId];
		ImageView img = mDevImg[devId];
		AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams) img
				.getLayoutParams();
		param.x = (int) positions.getLastPosition().x;
		param.y = (int) positions.getLastPosition().y;
		img.setLayoutParams(param);
		img.setVisibility(View.VISIBLE);
	}

	/**
	 * Labels the icon with the device's text and centres it under the icon. A '|' after the first
	 * character splits the label onto two lines, and the wider line sets the width used for
	 * centring.
	 */
	public void layoutDevName(int devId) {
		ImageView img = mDevImg[devId];
		TextView tv = mDevTv[devId];

		float fsize = tv.getTextSize();
		String stext = JBLBtDevice.getDeviceLabel(devId);
		int w = (int) tv.getPaint().measureText(stext);

		if (stext.indexOf("|") > 0) {
			String s1 = stext.substring(0, stext.indexOf("|"));
			String s2 = stext.substring(stext.indexOf("|") + 1, stext.length());
			stext = stext.replace("|", "\n");
			int w1 = (int) tv.getPaint().measureText(s1);
			int w2 = (int) tv.getPaint().measureText(s2);
			if (w1 > w2) {
				w = w1;
			} else {
				w = w2;
			}
		}
		
		tv.setText(stext);

		AbsoluteLayout.LayoutParams devImgParam = (AbsoluteLayout.LayoutParams) img
				.getLayoutParams();
		AbsoluteLayout.LayoutParams devTvParam = (AbsoluteLayout.LayoutParams) tv
				.getLayoutParams();
		// Reads the icon's current params, so layoutDevIcon should run first. Example: an icon at
		// x 296 with a 100 px drawable and 60 px of text gives x = 296 + 50 - 30 = 316. The
		// label's top sits half a text height below the icon's bottom.
		devTvParam.x = devImgParam.x + img.getDrawable().getIntrinsicWidth() / 2
				- w / 2;
		devTvParam.y = (int) (devImgParam.y
				+ img.getDrawable().getIntrinsicHeight() + fsize / 2);
		tv.setLayoutParams(devTvParam);
	}

	/**
	 * Moves only device 0's resting place, to the point that centres its drawable on the display.
	 * A 1080 px wide screen and a 100 px drawable give x = 490. Call this before layoutDevIcon and
	 * startIconAnim so both use the new end point.
	 */
	public void changeLastPosToCenter() {
		int devId = 0;
		devPositions[devId].change(devPositions[devId].getPosNum() - 1,
				new Position((mJc.dm.widthPixels - mDevImg[devId].getDrawable()
						.getIntrinsicWidth()) / 2,
						(mJc.dm.heightPixels - mDevImg[devId].getDrawable().getIntrinsicHeight()) / 2));
	}

	public void startBeanAnim(int devId) {
		mLightBeanAnim.startLB(devId);
	}

	public void stopBeanAnim(){
		mLightBeanAnim.stopLB();
	}
	
	/**
	 * light beam animation
	 * */
	class LightBeanAnim {
		public int LIGHT_BEAN_IMG_NUM = 30;

		Timer mLBTimer = null;
		TimerTask mLBTask = null;
		byte[] LbIdxLocker = new byte[0];
		int lbIdx = 0;
		int curLbIdx = 0;
		boolean bLbStop = false;

		AnimationDrawable beanAnim = null;

		/**
		 * Centres the beam on the icon's resting place and scales it to 1.3 times the icon's
		 * drawable. A 100 px wide icon at x 296 gives a centre of 346 and a width of 130, so the
		 * beam's left edge is at 281.
		 */
		public void startLB(int devId) {
			int w = mDevImg[devId].getDrawable().getIntrinsicWidth();
			int h = mDevImg[devId].getDrawable().getIntrinsicHeight();
			int centerPosX = (int) (devPositions[devId].getLastPosition().x + w / 2);
			int centerPosY = (int) devPositions[devId].getLastPosition().y + h / 2;
			// The compound assignment truncates the scaled size back to an int.
			w *= 1.3f;
			h *= 1.3f;

			AbsoluteLayout.LayoutParams beanImgParam = (AbsoluteLayout.LayoutParams) mBeanImg
					.getLayoutParams();
			beanImgParam.x = centerPosX - w / 2;
			beanImgParam.y = centerPosY - h / 2;
			beanImgParam.width = w;
			beanImgParam.height = h;
			mBeanImg.setLayoutParams(beanImgParam);
			mBeanImg.setVisibility(View.VISIBLE);
			mBeanImg.setBackgroundResource(R.anim.beam_anim);
			// The frame animation comes from the background resource just set, and start() runs
			// its frames.
			beanAnim = (AnimationDrawable) mBeanImg.getBackground();
			beanAnim.start();
		}

		/**
		 * Expects startLB to have run first, because beanAnim is only assigned there.
		 */
		public void stopLB() {
			mBeanImg.setVisibility(View.INVISIBLE);
			bLbStop = true;
			beanAnim.stop();
		}
	}
}
