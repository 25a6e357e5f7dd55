/*
 * Checks on the host how EmojiUtil converts emoticon codes: where codes overlap, as with ":))" and
 * ":)", the longer code wins, and HTML conversion of null gives an empty string.
 */
package com.altetia.util;

import static org.junit.Assert.assertEquals;

import com.altetia.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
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
