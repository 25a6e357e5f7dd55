/*
 * On every measure pass, the tab host subtracts the visible frame's top and the offered height
 * from the screen height. It reports the result (over 128 px) to every listener in its list and
 * then measures normally.
 */
package com.altetia.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/*
 * TabHost that tells registered SoftKeyboardShownListeners whether the soft keyboard is shown.
 */

public class TabHostSKB extends TabHost {

    /**
     * Reused on every measure pass to receive the visible display frame.
     */
    Rect rect = new Rect();
    /**
     * A list, so several listeners are told in registration order.
     */
    protected ArrayList<SoftKeyboardShownListener> keyboardListener = new ArrayList<SoftKeyboardShownListener>();

    public TabHostSKB(Context context) {
        super(context);
    }

    public TabHostSKB(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Appends rather than replaces; registering the same listener twice makes it receive every
     * report twice.
     */
    public void setSoftKeyboardShownListener(SoftKeyboardShownListener listener) {
        this.keyboardListener.add(listener);
    }
    
    /**
     * Removes only the first matching entry.
     */
    public void removeSoftKeyboardShownListener(SoftKeyboardShownListener listener) {
    	this.keyboardListener.remove(listener);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        // The view's context must be an Activity, or this cast fails.
        Activity activity = (Activity) getContext();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;// status bar height

        int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();// real screen size
        // E.g. a 1280 px screen, a frame top of 50 and a 700 px height give 530, above 128, so
        // listeners receive true.
        int diffHeight = screenHeight - statusBarHeight - heightSize;

        // keyboard counts as shown when more than 128px are missing from the content height
        notifySoftKeyboardShown(diffHeight > 128);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    private void notifySoftKeyboardShown(boolean value) {
        for (SoftKeyboardShownListener listener : keyboardListener) {
            listener.onSoftKeyboardShown(value);
        }
    }
}
