/*
 * Lets the auto_response view take touch gestures for itself: when it is touched, its parent is
 * asked not to intercept the gesture, and that request is lifted when the finger goes up.
 */
package net.torrevex.partner.assam.activities;

import android.view.MotionEvent;
import android.view.View;

import net.torrevex.partner.assam.R;

final class AutoResponseTouchListener implements View.OnTouchListener{
	private final MainSettingsActivity settingsActivity;

	AutoResponseTouchListener(MainSettingsActivity activity) {
		settingsActivity = activity;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		switch (id) {
			// While the finger stays down, a scrolling parent cannot take over this gesture.
			case R.id.auto_response: {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
				}
				break;
			}}
		// Returning false leaves the event unconsumed, so the view's own handling still runs.
		return false;
	}
}
