/*
 * Stand-in for BadgeView of android-viewbadger, which no package registry serves: a TextView shown
 * over its target view at a corner or at the centre, with only what AdVideoView calls of it.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

	// positions 1 to 5: top left, top right, bottom left, bottom right, centre
	private static final int[] GRAVITIES = { Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
			Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER };

	private final View target;
	private int badgePosition = 2;

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;
	}

	public void setBadgePosition(int layoutPosition) {
		badgePosition = layoutPosition;
	}

	/** Puts the badge over its target, wrapping the target in a FrameLayout inside the target's parent. */
	public void show() {
		ViewGroup parent = (ViewGroup) target.getParent();
		FrameLayout container;
		if (parent instanceof Container) {
			container = (Container) parent;
		} else {
			container = new Container(getContext());
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			parent.removeView(target);
			parent.addView(container, index, params);
			container.addView(target);
		}
		container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, GRAVITIES[badgePosition - 1]));
	}

	private static class Container extends FrameLayout {
		Container(Context context) {
			super(context);
		}
	}
}
