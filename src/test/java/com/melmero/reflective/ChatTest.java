package com.melmero.reflective;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void oneToOneChatIdIsTheUserIdIn32HexDigitsBothWays() {
        Chat chat = Chat.newUser(0x2a, "bob", null);
        assertEquals("0000000000000000000000000000002a", chat.id);
        assertEquals(0x2a, Chat.chatIdToUserId(chat.id));
    }
}
