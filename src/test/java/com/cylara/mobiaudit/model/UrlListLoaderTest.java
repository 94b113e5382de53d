/*
 * Checks that UrlListLoader reads its server list from the app asset, expecting two entries in
 * asset order, the worldwide one first with its URL.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;

import com.cylara.mobiaudit.dao.URLListItem;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlListLoaderTest {

    @Test
    public void readsTheUrlListFromItsAsset() {
        ArrayList<URLListItem> urls = UrlListLoader.getInstance().getUrls();
        assertEquals(2, urls.size());
        assertEquals("Worldwide", urls.get(0).name);
        assertEquals("https://panel-ww.agency.example", urls.get(0).url);
        assertEquals("Worldwide training", urls.get(1).name);
    }
}
