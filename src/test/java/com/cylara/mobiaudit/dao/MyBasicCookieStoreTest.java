/*
 * Exercises MyBasicCookieStore with two cookies that expire at different times. Both are kept,
 * clearExpired drops only the one past its date and returns true because it removed something, and
 * clear empties the store.
 */
package com.cylara.mobiaudit.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyBasicCookieStoreTest {

    @Test
    public void keepsCookiesAndClearsExpiredOnes() {
        long now = System.currentTimeMillis();
        BasicClientCookie session = new BasicClientCookie("ASPSESSIONID", "a1");
        session.setExpiryDate(new Date(now + 7200000));
        BasicClientCookie shortLived = new BasicClientCookie("token", "b2");
        shortLived.setExpiryDate(new Date(now + 3600000));

        MyBasicCookieStore store = new MyBasicCookieStore();
        store.addCookie(session);
        store.addCookie(shortLived);
        assertEquals(2, store.getCookies().size());

        // At now + 5,400,000 ms (1.5 h), the token, which expires after 1 h, is removed. The
        // session cookie, which expires after 2 h, stays.
        assertTrue(store.clearExpired(new Date(now + 5400000)));
        assertEquals(1, store.getCookies().size());
        // The remaining entry is the very cookie instance that was added.
        assertSame(session, store.getCookies().get(0));

        store.clear();
        assertTrue(store.getCookies().isEmpty());
    }
}
