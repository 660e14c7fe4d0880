/*
 * An edit text that shakes itself on error and tells one registered listener about backspace
 * presses, even when the keyboard sends a deletion as a text edit rather than a key event. The
 * input connection the keyboard talks to is wrapped so that both delete paths call the listener
 * first and then pass the call on unchanged.
 */
package com.lantara.creditcardinput.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.lantara.creditcardinput.validation.OnErrorListener;
import com.lantara.creditcardinput.validation.ShakeAnimation;
import com.lantara.creditcardinput.validation.ShakeAnimationListener;

public class CreditCardEditText extends AppCompatEditText implements OnErrorListener {

		private final Animation shakeAnim;
		private OnDeleteKeyListener mOnDeleteKeyListener;

		public CreditCardEditText(Context context, AttributeSet attrs) {
				super(context, attrs);
				shakeAnim = new ShakeAnimation();
				// The listener captures the field's text and hint colors now, so each shake
				// restores the colors the field had when it was built.
				shakeAnim.setAnimationListener(new ShakeAnimationListener(this));
		}

		/**
		 Shakes the field to signal an error.
		 */
		@Override
		public void onError() {
				startAnimation(shakeAnim);
		}

		public void addOnDeleteKeyListener(OnDeleteKeyListener onDeleteKeyListener) {
				// Replaces any earlier listener; passing null turns the notifications off.
				mOnDeleteKeyListener = onDeleteKeyListener;
		}

		@Override
		public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
				return new DRCreditCardEditTextInputConnection(super.onCreateInputConnection(editorInfo));
		}

		class DRCreditCardEditTextInputConnection extends InputConnectionWrapper {

				public DRCreditCardEditTextInputConnection(InputConnection target) {
						super(target, true);
				}

				@Override
				public boolean sendKeyEvent(KeyEvent keyEvent) {
						// Only the key-down half counts, so the matching key-up does not call the
						// listener a second time.
						if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() ==
										KeyEvent.KEYCODE_DEL &&
										mOnDeleteKeyListener != null) {
								mOnDeleteKeyListener.onDeleteKey(CreditCardEditText.this);
						}
						return super.sendKeyEvent(keyEvent);
				}

				@Override
				public boolean deleteSurroundingText(int beforeLength, int afterLength) {
						// deleteSurroundingText(1, 0) is treated as a backspace
						if (beforeLength == 1 && afterLength == 0) {
								if (mOnDeleteKeyListener != null)
										mOnDeleteKeyListener.onDeleteKey(CreditCardEditText.this);
						}
						// The deletion is still forwarded, so the listener runs before the text
						// actually changes.
						return super.deleteSurroundingText(beforeLength, afterLength);
				}
		}

		public interface OnDeleteKeyListener {
				public void onDeleteKey(EditText edt);
		}
}
