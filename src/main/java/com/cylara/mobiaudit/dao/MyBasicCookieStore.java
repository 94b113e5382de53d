/*
 * Extends the Apache BasicCookieStore. Each overridden operation first does the superclass work
 * unchanged and then calls log with the operation's name; return values pass straight through.
 */
package com.cylara.mobiaudit.dao;

import errors.ErrorMessages;

import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

class MyBasicCookieStore extends BasicCookieStore {
    public MyBasicCookieStore() {

        log("MyBasicCookieStore const");
    }

    /**
     * Builds a text from the message, this store's identity hash in hex and the stack trace of a
     * new exception, which captures the call path that reached the store.
     */
    private void log(String v) {

        StringBuilder out = new StringBuilder();
        out.append(v);
        out.append(" ");
        out.append(Integer.toHexString(this.hashCode()));
        out.append("\n ");
        out.append(ErrorMessages.getStackTrace(new RuntimeException()));

    }

    @Override
    public void addCookie(Cookie cookie) {
        super.addCookie(cookie);
        log("addCookie");
    }

    @Override
    public void clear() {
        super.clear();
        log("clear");
    }

    @Override
    public boolean clearExpired(Date date) {

        boolean ret = super.clearExpired(date);
        log("clearExpired");
        return ret;
    }

    @Override
    public List<Cookie> getCookies() {

        List<Cookie> ret = super.getCookies();

        log("getCookies");

        return ret;
    }
}
