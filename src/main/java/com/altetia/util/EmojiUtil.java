/*
 * Turns text emoticon codes into drawable resource names, HTML img tags or image spans. emojiMap,
 * built in the constructor, maps each code to a resource name. emojiForReplace fixes the order in
 * which codes are processed, so longer codes claim their characters before the shorter codes they
 * contain. replaceTextWithEmojiText splits text into plain and code tokens through getArray and
 * getNewArray. It then turns each code token into an ImageSpan whose drawable is found by name
 * through convertTag and getEmojiDrawable. getInstance hands out one shared instance.
 */
package com.altetia.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Emoticon : A combination of keyboard characters that express emotions as well
 * as words and can be expanded into graphics if supported by the client.
 * <p>
 * An <strong>emoji</strong> is an ideogram or smiley used in electronic
 * messages and web pages in Japan. It means picture (e) + character (moji). The
 * popularity of emoji in Japan has most recently led to their global adoption
 * on many mobile phones. The use of the Unicode standard has permitted their
 * uniform character encoding and display across multiple phones from different
 * companies.
 */
public class EmojiUtil {
    /* emojiSet always has "" first */
    public final static String[] emojiSet = {"", ":)", ":))", ":D", "X(", ">:)", ":|", ":x", ":(", "B-)", ":o", "8-)", ":p", ":D>", "=P~"};
    /**
     * Order matters here: ":))" and ">:)" come before ":)", and ":D>" comes before ":D". If ":)"
     * came first, ":))" would become the ":)" name followed by a stray ")".
     */
    public final static String[] emojiForReplace = {":))", ">:)", ":)", "=P~", ":p", "X(", ":o", ":(", ":|", ":x", "B-)", ":D>", ":D", "8-)"};
    private static final String LOG_TAG = "VPHO:EmojiUtil";
    private HashMap<String, String> emojiMap = null;
    /**
     * Created lazily by getInstance; it is public, so it can also be set directly.
     */
    public static EmojiUtil emojiUtil;

    /**
     * Every code in emojiForReplace has a key here, and membership in this map is what marks a
     * token as an emoticon in the splitting methods.
     */
    public EmojiUtil() {
        StringBuilder emojiTag = new StringBuilder();
        emojiMap = new HashMap<String, String>();
        emojiMap.put(":))", "chat_emoticon_bigsmile");
        emojiMap.put(">:)", "chat_emoticon_evil");
        emojiMap.put(":)", "chat_emoticon_medsmile");
        emojiMap.put("=P~", "chat_emoticon_drool");
        emojiMap.put(":p", "chat_emoticon_tongue");
        emojiMap.put("X(", "chat_emoticon_angry");
        emojiMap.put(":o", "chat_emoticon_supersurprise");
        emojiMap.put(":(", "chat_emoticon_sad");
        emojiMap.put(":|", "chat_emoticon_flat");
        emojiMap.put(":x", "chat_emoticon_love");
        emojiMap.put("B-)", "chat_emoticon_sunglass");
        emojiMap.put(":D>", "chat_emoticon_vampire");
        emojiMap.put(":D", "chat_emoticon_grin");
        emojiMap.put("8-)", "chat_emoticon_bluesmile");
    }

    public static EmojiUtil getInstance() {
        if (emojiUtil == null) {
            emojiUtil = new EmojiUtil();
        }
        return emojiUtil;
    }

    /**
     * Replaces every occurrence of each code with its resource name, in emojiForReplace order. A
     * null chat is not checked here, unlike in convertTagHtml.
     */
    public String convertTag(String chat) {
        for (String emojiString : emojiForReplace) {
            chat = chat.replace(emojiString, emojiMap.get(emojiString));
        }
        return chat;
    }

    /**
     * Uses the same ordered replacement, but each code becomes an img tag whose src is the
     * resource name; null input yields an empty string.
     */
    public String convertTagHtml(String chat) {
        if (chat != null) {
            for (String emojiString : emojiForReplace) {
                chat = chat.replace(emojiString, "<img src=\"" + emojiMap.get(emojiString) + "\"/>");
            }
            return chat;
        } else {
            return "";
        }
    }

    /**
     * The name is resolved to a drawable id at runtime, so textEmo must be a drawable resource
     * name in the app package. Bounds are the intrinsic size times size, truncated: a 32 by 32
     * drawable with size 1.5 gets 48 by 48, and with 0.9 gets 28 by 28.
     */
    public Drawable getEmojiDrawable(Context context, String textEmo, double size) {
        int imageResource = context.getResources().getIdentifier(textEmo, "drawable", context.getPackageName());
        Drawable drawable = context.getResources().getDrawable(imageResource);

        int width = (int) (drawable.getIntrinsicWidth() * size);
        int height = (int) (drawable.getIntrinsicHeight() * size);
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    public boolean isTextContainsEmoji(String text) {
        boolean flag = false;
        // The first entry of emojiSet is "", which every string contains; the length test keeps it
        // from always returning true.
        for (String string : emojiSet) {
            if (string.length() > 0 && text.contains(string)) {
                flag = true;
                break;
            }

        }
        return flag;
    }

    public SpannableStringBuilder replaceTextWithEmojiText(String text, Context context, double size) {
        Log.d(LOG_TAG, "VPHO:EmojiUtil originalText == " + text);
        ArrayList<String> arrayList = null;
        SpannableStringBuilder ssb;
        // Empty text skips tokenizing and returns an empty builder; null text is not handled.
        if (text.length() != 0) {
            // The first code splits the whole text. Each later code only splits tokens not yet
            // recognised as codes, so a ":))" token is not split again by ":)".
            for (int i = 0; i < emojiForReplace.length; i++) {
                Log.d(LOG_TAG, "VPHO:EmojiUtil delimiter == " + emojiForReplace[i]);
                if (arrayList == null) {
                    arrayList = getArray(text, emojiForReplace[i]);
                } else {
                    arrayList = getNewArray(arrayList, emojiForReplace[i]);
                }
            }

            ssb = new SpannableStringBuilder();
            for (int k = 0; k < arrayList.size(); k++) {
                String buffer = arrayList.get(k);
                // Tokens that are emojiMap keys become image spans; everything else is appended as
                // plain text.
                if (emojiMap.get(buffer) == null) {
                    Log.d(LOG_TAG, "VPHO:EmojiUtil append original text == " + buffer);
                    ssb.append(buffer);

                } else {
                    Log.d(LOG_TAG, "VPHO:EmojiUtil append with emoticon == " + buffer);
                    ssb.append(getEmoticonSpannable(context, buffer, size));
                }
            }

            return ssb;

        } else {

            ssb = new SpannableStringBuilder(text);
            return ssb;
        }
    }

    /**
     * The span covers the whole code, so the characters stay in the text while the image is shown
     * in their place. convertTag turns the code into its resource name for the drawable lookup.
     */
    private SpannableString getEmoticonSpannable(Context context, String buffer, double size) {

        SpannableString ss = new SpannableString(buffer);
        String convertText = EmojiUtil.getInstance().convertTag(buffer);

        ImageSpan span = new ImageSpan(EmojiUtil.getInstance().getEmojiDrawable(context, convertText, size));
        ss.setSpan(span, 0, buffer.length(), 1);

        return ss;

    }

    /**
     * Tokens that already equal a code are copied through unchanged. Other tokens are split by the
     * new delimiter, and their pieces are appended in order.
     */
    private ArrayList<String> getNewArray(ArrayList<String> arrayList, String delimiter) {
        ArrayList<String> newArray = new ArrayList<String>();
        for (int i = 0; i < arrayList.size(); i++) {
            if (emojiMap.get(arrayList.get(i)) == null) {
                newArray.addAll(getArray(arrayList.get(i), delimiter));
            } else {
                newArray.add(arrayList.get(i));
            }
        }
        return newArray;
    }

    /**
     * Splits around every occurrence of delimiter, keeping each delimiter as its own token and
     * dropping empty pieces. For "a:)b:)" with ":)", the result is "a", ":)", "b", ":)", and the
     * empty rest is not added. Text without the delimiter comes back as a one-element list.
     */
    private ArrayList<String> getArray(String originalString, final String delimiter) {
        ArrayList<String> ret = new ArrayList<String>();

        if (originalString.contains(delimiter)) {
            String toCheckString = originalString;
            Log.d(LOG_TAG, "VPHO:EmojiUtil originalString = " + toCheckString);
            while (toCheckString.contains(delimiter)) {
                Log.d(LOG_TAG, "VPHO:EmojiUtil toCheckString = " + toCheckString);
                // A leading delimiter is cut off and added on its own, so no empty text token is
                // produced before it.
                if (toCheckString.startsWith(delimiter)) {
                    Log.d(LOG_TAG, "VPHO:EmojiUtil toCheckString startswith delimiter");
                    toCheckString = toCheckString.substring(delimiter.length());
                    ret.add(delimiter);
                } else {
                    int startIndexEmoticon = toCheckString.indexOf(delimiter);
                    Log.d(LOG_TAG, "VPHO:EmojiUtil" + "startIndexEmoticon: " + startIndexEmoticon);

                    String toAddString = toCheckString.substring(0, startIndexEmoticon);
                    toCheckString = toCheckString.substring(startIndexEmoticon + delimiter.length(), toCheckString.length());

                    Log.d(LOG_TAG, "VPHO:EmojiUtil" + "toAddString = " + toAddString + " toCheckString = " + toCheckString);

                    if (toAddString.equals(delimiter)) {
                        ret.add(delimiter);
                    } else {
                        ret.add(toAddString);
                        ret.add(delimiter);
                    }
                }

            }
            // Text after the last delimiter is kept only if it is non-empty.
            if (toCheckString.length() > 0) {
                ret.add(toCheckString);
            }

        } else {
            ret.add(originalString);
        }

        return ret;
    }
}
