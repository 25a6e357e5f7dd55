package com.altetia.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports on every measure pass whether the soft keyboard appears to be shown.
 * Its context must be an Activity, because it is cast to one.
 */
public class RelativeLayoutSKB extends RelativeLayout {

    Rect rect = new Rect();
    private SoftKeyboardShownListener listener = null;
    
	public RelativeLayoutSKB(Context context) {
		super(context);
	}
	
	public RelativeLayoutSKB(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setSoftKeyboardShownListener(SoftKeyboardShownListener listener) {
	    this.listener = listener;
	}
	
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {  
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);  

        Activity activity = (Activity)getContext();  
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);  
        int statusBarHeight = rect.height();// height of the visible display frame
    
        int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();// real screen size
       
        // For example, a 1280 px screen with an 800 px visible frame gives 480, which is over 100,
        // so the keyboard counts as shown.
        int diffHeight = screenHeight - statusBarHeight;  
    
        if(listener != null) { 
            // keyboard counts as shown when the visible frame is more than 100px shorter than the screen
            listener.onSoftKeyboardShown(diffHeight > 100);
        }

        super.onMeasure( widthMeasureSpec, heightMeasureSpec ) ;  

    }
}
