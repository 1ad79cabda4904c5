/*
 * Pins down the text TimeFormat gives for lengths and timecodes given in milliseconds.
 */
package com.raltaria.animator.videocreator.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void lengthUnderAMinuteIsInSeconds() {
        // 59,999 ms shows as 59, so the leftover fraction of a second is dropped.
        assertEquals("59 seconds", TimeFormat.formatLengthShort(59_999));
    }

    @Test
    public void lengthOfMinutesShowsMinutesAndSeconds() {
        // 65,000 ms gives "1:5", so the seconds are not zero-padded here.
        assertEquals("1:5 min", TimeFormat.formatLengthShort(65_000));
    }

    @Test
    public void timecodePadsTheMilliseconds() {
        assertEquals("1:01.005", TimeFormat.formatTimecode(61_005));
    }

    @Test
    public void timecodeMillisPadsEachField() {
        assertEquals("61:00.007", TimeFormat.formatTimecodeMillis(3_660_007));
    }
}
