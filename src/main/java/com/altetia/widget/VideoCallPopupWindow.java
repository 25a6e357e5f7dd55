/*
 * Popup menu with a single add-contact button. A click on it calls doAddContacts, passes
 * MI_ADDCONTACTS to the listener and dismisses the popup; any other view id reports MI_UNKNOWN.
 */
package com.altetia.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.altetia.R;

public class VideoCallPopupWindow extends BasePopupWindow implements View.OnClickListener{
    public static final int MI_NONE = 0;
    
    public static final int MI_ADDCONTACTS= 1;
        
    public static final int MI_UNKNOWN = -1;
    
    public interface OnMenuItemClickListener{
        abstract void onClick(View v, int id);
    }
    
    OnMenuItemClickListener onItemClickListener = null;    
    
    public VideoCallPopupWindow(View anchor) {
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
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.popup_video, null);
        
        Button b = null;
        
        b = (Button)root.findViewById(R.id.btnAddContact);
        // Gets no click handler when the layout lacks the button.
        if (b != null)
            b.setOnClickListener(this);

        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        int id = MI_UNKNOWN;
        
        switch (v.getId()) {
        case R.id.btnAddContact:
            id = MI_ADDCONTACTS;
            // Runs before the listener is notified.
            doAddContacts();
            break;
        default:
            break;
        }
        
        if (onItemClickListener != null)
            onItemClickListener.onClick(v, id);
        
        // Runs after the listener, so the popup closes whether or not a listener is set.
        dismiss();
    }
    
    /**
     * Called from onClick for the add-contact button; it is public, so callers can also run it
     * directly.
     */
    public void doAddContacts(){
        
    }
}
