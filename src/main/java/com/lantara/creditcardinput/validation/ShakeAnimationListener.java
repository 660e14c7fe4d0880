package com.lantara.creditcardinput.validation;

import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.view.animation.Animation;
import android.widget.TextView;

import com.lantara.creditcardinput.R;
import com.lantara.creditcardinput.util.ViewUtils;

/**
 Animation listener that follows the lifecycle of the shake animation and starts events accordingly.
 */
public class ShakeAnimationListener implements Animation.AnimationListener {

		private final TextView view;
		private final boolean restoreOriginalTextColorOnEnd;
		private final ColorStateList originalTextColorStateList, originalHintColorStateList;

		/**
		 Constructor for shake animation listener.
		 By default, text color is reset to original state after the animation ends.
		 @param textView
		 */
		public ShakeAnimationListener(TextView textView) {
				this(textView, true);
		}

		/**
		 Constructor for shake animation listener.
		 @param textView
		 @param restoreTextColorOnAnimationEnd
		 */
		public ShakeAnimationListener(TextView textView, boolean restoreTextColorOnAnimationEnd) {
				view = textView;
				restoreOriginalTextColorOnEnd = restoreTextColorOnAnimationEnd;
				// Colors are captured at construction, so a later color change on the view is
				// overwritten when the animation ends.
				originalTextColorStateList = textView.getTextColors();
				originalHintColorStateList = textView.getHintTextColors();

		}

		@Override
		public void onAnimationEnd(Animation animation) {
				// With restore off, the error colors stay until restoreOriginalTextColor is
				// called.
				if (restoreOriginalTextColorOnEnd) {
						restoreOriginalTextColor();
				}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		/**
		 * Vibrate and set the error color when animation starts
		 *
		 * @param animation that has started
		 */
		@Override
		public void onAnimationStart(Animation animation) {
				ViewUtils.vibrate(view.getContext());
				// Error colors are applied on start and undone on end, so a started animation
				// leaves the field in its error colors until it ends.
				view.setTextColor(ContextCompat.getColorStateList(view.getContext(), R.color.selector_error_text));
				view.setHintTextColor(ContextCompat.getColorStateList(view.getContext(), R.color.selector_error_text));
		}

		/**
		 * Reapply original color, based on original state.
		 */
		public void restoreOriginalTextColor() {
				view.setTextColor(originalTextColorStateList);
				view.setHintTextColor(originalHintColorStateList);
		}
}
