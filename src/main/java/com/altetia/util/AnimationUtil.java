/*
 * Three static helpers each load an animation resource (fade in, fade out, scale in), start it at
 * once on the given view group, and return that running instance.
 */
package com.altetia.util;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.altetia.R;

public class AnimationUtil {
	public static Animation runFadeInAnimationOn(Activity ctx, ViewGroup target) {
		// loadAnimation builds a new Animation on each call, so two targets never share one
		// instance.
		Animation slideIn = AnimationUtils.loadAnimation(ctx, R.anim.fadein);
		target.startAnimation(slideIn);
		return slideIn;
	}
	
	public static Animation runFadeOutAnimationOn(Activity ctx, ViewGroup target) {
		Animation slideOut = AnimationUtils.loadAnimation(ctx, R.anim.fadeout);
		target.startAnimation(slideOut);
		return slideOut;
	}
	
	public static Animation runScaleInAnimationOn(Activity ctx, ViewGroup target) {
		Animation scaleIn = AnimationUtils.loadAnimation(ctx, R.anim.scalein);
		target.startAnimation(scaleIn);
		return scaleIn;
	}

	
}
