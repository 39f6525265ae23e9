/*
 * Runs InternetSet against a local server that accepts every connection and closes it without
 * answering, under the two connection modes. With ALWAYS the failed contact makes validate,
 * bypassInetSession and postMessage all false. With WHENEVER and notification on, the same failure
 * is bypassed and a message titled "Internet Connection Error" with the NOTIFY_MSG text is posted.
 * try-with-resources closes the server socket at the end of each test.
 */
package com.alvibex.lic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.RefusingLicenseServer;

/** The internet check of internet-enabled licences, against the always refusing licence server stand-in. */
public class InternetSetTest {

    @Test
    public void alwaysRequiredConnectionFails() throws Exception {
        try (RefusingLicenseServer server = new RefusingLicenseServer()) {
            InternetSet inet = new InternetSet(server.getSocket(), InternetSet.ALWAYS);
            assertFalse(inet.validate(0x1234L, 987654321L));
            assertFalse(inet.bypassInetSession());
            assertFalse(inet.postMessage());
        }
    }

    @Test
    public void wheneverAvailableConnectionIsBypassedAndNotified() throws Exception {
        try (RefusingLicenseServer server = new RefusingLicenseServer()) {
            InternetSet inet = new InternetSet(server.getSocket(), InternetSet.WHENEVER);
            // Even with a null second argument, the text posted later is NOTIFY_MSG.
            inet.setNotify(true, null);
            assertTrue(inet.validate(0x1234L, 987654321L));
            assertTrue(inet.bypassInetSession());
            assertTrue(inet.postMessage());
            assertEquals("Internet Connection Error", inet.getMsgTitle());
            assertEquals(InternetSet.NOTIFY_MSG, inet.getMsgText());
        }
    }
}
