package com.altetia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // VPHOData is still excluded from the build
public class EmojiUtilTest {

    @Test
    public void longerCodesAreReplacedBeforeTheShorterOnesTheyContain() {
        EmojiUtil emoji = EmojiUtil.getInstance();
        assertEquals("chat_emoticon_bigsmile chat_emoticon_evil chat_emoticon_medsmile chat_emoticon_vampire",
                emoji.convertTag(":)) >:) :) :D>"));
        assertEquals("a <img src=\"chat_emoticon_grin\"/>", emoji.convertTagHtml("a :D"));
        assertEquals("", emoji.convertTagHtml(null));
    }
}
