package com.lantara.creditcardinput.util;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Debounced editor action listener. After execution further actions are skipped until the view's next message loop pass.
 */
public abstract class DebouncedOnEditorActionListener implements TextView.OnEditorActionListener {

		@Override public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				//if the action has occurred before the reset runnable ran then reject it
				if (!Debouncers.enabled) {
						// Returning false lets the system run its default handling for the
						// swallowed action.
						return false;
				}
				//disable any further actions
				Debouncers.enabled = false;
				//re-enable once the posted runnable runs, then execute the action
				v.post(Debouncers.resetRunnable);
				// The action runs after the reset is posted, so it is still blocked for anything
				// arriving before the next loop pass.
				return doOnEditorAction(v, actionId, event);
		}

		/**
		 * This is called when the editor action happens
		 *
		 * @param v view the action was performed on
		 * @return true if action was performed otherwise false
		 */
		public abstract boolean doOnEditorAction(final TextView v, final int actionId, final KeyEvent event);

}
