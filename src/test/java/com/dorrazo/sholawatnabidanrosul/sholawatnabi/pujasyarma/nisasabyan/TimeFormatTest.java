/*
 * Checks that TimeFormat.format drops leftover milliseconds (999 gives 0:00), keeps minutes
 * unpadded under an hour and adds an hour field from 3600000 on.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {
    @Test
    public void formatsMinutesAndHours() {
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:01:01", TimeFormat.format(3661000));
    }
}
