package com.altetia.widget;

/**
 * Callback that receives true when a host layout judges the soft keyboard shown, and false
 * otherwise.
 */
public interface SoftKeyboardShownListener {
	abstract void onSoftKeyboardShown(boolean flag);
}
