/*
 * Edit field that inserts an emoticon tag as an image. The tag's text is kept in the buffer, and
 * an ImageSpan drawn from EmojiUtil covers it.
 */
package com.altetia.widget;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.altetia.util.EmojiUtil;
import com.altetia.util.Log;

public class EmoticonEditText extends EditText {
	private static final String LOG_TAG = "VPHO:EmoticonEditText";
	
	private Context context;

	public EmoticonEditText(Context context) {
		super(context);
		this.context = context;
	}
	
    public EmoticonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public EmoticonEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * ratio is passed on to EmojiUtil to size the drawable; text is the buffer that receives the
     * insertion.
     */
    public void setEmojiText(String emoticon, Editable text, double ratio){
    	SpannableString ss = new SpannableString(emoticon);
    	
    	String convertText = EmojiUtil.getInstance().convertTag(emoticon);
    	
    	ImageSpan span = new ImageSpan(EmojiUtil.getInstance().getEmojiDrawable(context, convertText, ratio));
    	// The span covers the whole tag, so the tag's characters are drawn as the image.
    	ss.setSpan(span, 0, emoticon.length(), 1);
    	
    	// With the caret at the end, the tag is appended followed by a space; otherwise it
    	// replaces the current selection with no space added.
    	if (text.length() == getSelectionStart()) {
    		text.append(ss);
    		text.append(" ");    		
    	} else {
    		Log.d(LOG_TAG, "VPHO:EmoticonEditText sel:" + getSelectionStart() + " emot.len:" + emoticon.length());
    		
    		int selectionStart = getSelectionStart();
    		int selectionEnd = getSelectionEnd();
    	    // min and max handle a selection made backwards, where the start index is past the end
    	    // index.
    	    text.replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), ss, 0, ss.length());
    		
    	}
    	
    	// Applies the edited buffer to this view unless it is already this view's own buffer.
    	if (text != getText()) {
    		this.setText(text);
    	}
    }
}
