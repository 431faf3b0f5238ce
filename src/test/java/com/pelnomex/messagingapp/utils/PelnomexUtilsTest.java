/*
 * The chat-id checks store userId usr5 in the default preferences first, because a two-user chat
 * id is resolved against that stored id. The other checks are plain input-to-output cases for the
 * helpers.
 */
package com.pelnomex.messagingapp.utils;

import android.preference.PreferenceManager;

import com.pelnomex.messagingapp.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules other jobs rest on: chat ids, percentages, enum lookup and time strings.
 */
@RunWith(RobolectricTestRunner.class)
public class PelnomexUtilsTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.clearProcessState();
    }

    @Test
    public void chatIdsNameTheOtherUserAndTellGroupChats() {
        // usr5 stands for the signed-in user. For either ch_usr5_usr12 or ch_usr3_usr5, the other
        // id is returned, whatever its position.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("userId", "usr5").commit();

        assertEquals("usr12", PelnomexUtils.getUserIdFromChatId("ch_usr5_usr12"));
        assertEquals("usr3", PelnomexUtils.getUserIdFromChatId("ch_usr3_usr5"));
        // An ex_ id and a group id hold a single id, and that id is returned as it is. Only the
        // ch_grp form counts as a group chat.
        assertEquals("usr9", PelnomexUtils.getUserIdFromChatId("ex_usr9"));
        assertEquals("grp4", PelnomexUtils.getUserIdFromChatId("ch_grp4"));
        assertTrue(PelnomexUtils.isGroupChat("ch_grp4"));
        assertFalse(PelnomexUtils.isGroupChat("ch_usr3_usr5"));
        assertFalse(PelnomexUtils.isGroupChat("ex_usr9"));
    }

    @Test
    public void percentagesRoundAndHandleAnEmptyTotal() {
        // 2 of 3 is 66.67%, which is rounded to 67. An empty total gives 0 from percentageOrZero
        // but 100 from percentageOrFull.
        assertEquals(67, PelnomexUtils.percentageOrZero(2, 3));
        assertEquals(0, PelnomexUtils.percentageOrZero(2, 0));
        assertEquals(100, PelnomexUtils.percentageOrFull(0, 0));
        assertEquals(25, PelnomexUtils.percentageOrFull(1, 4));
    }

    @Test
    public void enumsAreFoundWhateverTheCase() {
        // "document" finds DOCUMENT, so the lookup ignores case. An unknown name and null both
        // give null rather than throwing.
        assertEquals(Constants.LP_TYPE.DOCUMENT, PelnomexUtils.searchEnum(Constants.LP_TYPE.class, "document"));
        assertNull(PelnomexUtils.searchEnum(Constants.LP_TYPE.class, "webinar"));
        assertNull(PelnomexUtils.searchEnum(Constants.LP_TYPE.class, null));
    }

    @Test
    public void durationsReadAsClockTimes() {
        // 125000 ms is 2 min 5 s, written "02:05". 3661000 ms is 1 h 1 min 1 s, written "1:01:01"
        // with the hour unpadded. 179999 ms is 2.99998 min and truncates to 2.
        assertEquals("02:05", PelnomexUtils.getTimeString(125000));
        assertEquals("1:01:01", PelnomexUtils.getTimeString(3661000));
        assertEquals(2, PelnomexUtils.millisToMins(179999));
    }
}
