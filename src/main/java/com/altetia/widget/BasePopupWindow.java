package com.altetia.widget;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * PopupWindow anchored to a view. Subclasses build their content in onCreate(), which the
 * constructor calls. A touch outside the popup or the back key closes it.
 */
public class BasePopupWindow extends PopupWindow {

	protected View anchor;

	private Rect rect = new Rect();

	public BasePopupWindow(View anchor) {
		super(anchor.getContext());
		this.anchor = anchor;

		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Transparent, so only the content layout is drawn.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setTouchable(true);
		setFocusable(true);
		setOutsideTouchable(true);

		onCreate();
	}

	/**
	 * Called once by the constructor; subclasses inflate their layout here and pass it to
	 * setContentView.
	 */
	protected void onCreate() {
	}

	public View getAnchorView() {
		return anchor;
	}

	/**
	 * Shows the popup centred horizontally on the anchor, its top yOffset px below the anchor's
	 * top and moved xOffset px to the right.
	 */
	public void showLikeCenterPopDownMenu(int xOffset, int yOffset) {
		int[] location = getAnchorLocation();
		int x = getCenteredX(location[0]) + xOffset;
		int y = location[1] + yOffset;

		showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * Shows the popup below the anchor, centred horizontally on it: its top yOffset px below the
	 * anchor's bottom and moved xOffset px to the right.
	 */
	public void showLikeBottomQuickAction(int xOffset, int yOffset) {
		int[] location = getAnchorLocation();
		int x = getCenteredX(location[0]) + xOffset;
		int y = location[1] + anchor.getHeight() + yOffset;

		showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * Moves a shown popup to where showLikeBottomQuickAction would put it now; does nothing while
	 * it is not shown.
	 */
	public void updateLikeBottomQuickAction(int xOffset, int yOffset) {
		int[] location = getAnchorLocation();
		int x = getCenteredX(location[0]) + xOffset;
		int y = location[1] + anchor.getHeight() + yOffset;

		update(x, y, -1, -1);
	}

	private int[] getAnchorLocation() {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		return location;
	}

	/**
	 * Left edge that centres the content on the anchor, kept inside the anchor window's visible
	 * frame.
	 */
	private int getCenteredX(int anchorX) {
		View root = getContentView();
		root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int popupWidth = root.getMeasuredWidth();

		int x = anchorX + (anchor.getWidth() - popupWidth) / 2;

		anchor.getWindowVisibleDisplayFrame(rect);
		if (x + popupWidth > rect.right)
			x = rect.right - popupWidth;
		if (x < rect.left)
			x = rect.left;
		return x;
	}
}
