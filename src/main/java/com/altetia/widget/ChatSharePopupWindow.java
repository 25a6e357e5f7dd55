/*
 * Popup menu whose inflated layout offers voice-call and video-call buttons. A click maps the
 * button's view id to an MI_ code, passes the view and code to the listener, and then dismisses
 * the popup.
 */
package com.altetia.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.altetia.R;

public class ChatSharePopupWindow extends BasePopupWindow implements View.OnClickListener{
    /**
     * onClick produces MI_VOICECALL, MI_VIDEOCALL or MI_UNKNOWN; the other codes are not set by
     * this class.
     */
    public static final int MI_NONE = 0;
    public static final int MI_VOICECALL = 1;
    public static final int MI_VIDEOCALL = 2;
    public static final int MI_SENDFILES = 3;
    
    public static final int MI_UNKNOWN = -1;
    
    public interface OnMenuItemClickListener{
        abstract void onClick(View v, int id);
    }
    
    OnMenuItemClickListener onItemClickListener = null;    
    
    public ChatSharePopupWindow(View anchor) {
        super(anchor);
    }

    public OnMenuItemClickListener getOnMenuItemClickListener() {
        return onItemClickListener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
    
    protected void onCreate() {
        // anchor is the view passed to the constructor and held by the base class; its context
        // supplies the inflater.
        LayoutInflater inflater = (LayoutInflater)anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.popup_chatshare, null);
        
        Button btnTemp = null;
        
        // Each button that is absent from the layout is skipped and gets no click handler.
        btnTemp = (Button)root.findViewById(R.id.btnVoiceCall);
        if (btnTemp != null)
            btnTemp.setOnClickListener(this);
        
        btnTemp = (Button)root.findViewById(R.id.btnVideoCall);
        if (btnTemp != null)
            btnTemp.setOnClickListener(this);
        
        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        // Stays MI_UNKNOWN for any view id other than the two buttons.
        int id = MI_UNKNOWN;
        
        switch (v.getId()) {
        case R.id.btnVoiceCall:
            id = MI_VOICECALL;
            break;
        case R.id.btnVideoCall:
            id = MI_VIDEOCALL;
            break;
        default:
            break;
        }
        
        if (onItemClickListener != null)
            onItemClickListener.onClick(v, id);
        
        // Runs after the listener, so the popup closes whether or not a listener is set.
        dismiss();
    }

}
