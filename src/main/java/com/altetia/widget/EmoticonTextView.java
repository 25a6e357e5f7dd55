/*
 * Text view that shows emoticons inline. setEmojiText turns the tags into HTML through EmojiUtil,
 * and Html.fromHtml calls emojiGetter for each image source name.
 */
package com.altetia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.altetia.util.EmojiUtil;

public class EmoticonTextView extends TextView {
	/**
	 * Set by setEmojiText before fromHtml runs, so emojiGetter scales with the current call's
	 * ratio.
	 */
	private double ratio;
	private Context context;
	
	public EmoticonTextView(Context context) {
		super(context);
		this.context = context;
	}
	
    public EmoticonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public EmoticonTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private Html.ImageGetter emojiGetter = new Html.ImageGetter() {
        // Looks the source name up as a drawable in the app package and scales its intrinsic size,
        // e.g. 32 px at ratio 1.5 becomes 48 px; an unknown name yields id 0.
        public Drawable getDrawable(String source) {
            int id = getResources().getIdentifier(source, "drawable", context.getPackageName());
            Drawable emoji = getResources().getDrawable(id);
            
            int width = (int)((double)emoji.getIntrinsicWidth() * ratio); 
            int height = (int)((double)emoji.getIntrinsicHeight() * ratio);
            
            emoji.setBounds(0, 0, width, height);
            return emoji;
        }
    };

    public void setEmojiText(String text, double ratio){
        this.ratio = ratio;
        CharSequence spanned = Html.fromHtml(EmojiUtil.getInstance().convertTagHtml(text), emojiGetter, null);
        setText(spanned);        
    }
}
