/*
 * Round-trips an AdBean through IOUtil's cache, which stores it as a file named by the key under
 * Constants.DATA_PATH.
 */
package com.raltenia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltenia.bean.AdBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class IOUtilTest {

    @Test
    public void cachedObjectRoundTripsUnderDataPathUntilDeleted() {
        AdBean ad = new AdBean();
        ad.image = "http://img.example/ad/20240102.jpg";
        ad.show = true;
        IOUtil.saveObject2Cache(ad, "openingAd_v2");

        assertTrue(new File(Constants.DATA_PATH + "openingAd_v2").isFile());
        AdBean read = IOUtil.readObjectFromCache("openingAd_v2", AdBean.class);
        assertEquals(ad.image, read.image);
        assertTrue(read.show);
        // Asking for a class that does not match the stored object gives null rather than an
        // exception.
        assertNull(IOUtil.readObjectFromCache("openingAd_v2", String.class));

        assertTrue(IOUtil.deleteFile(Constants.DATA_PATH + "openingAd_v2"));
        // Once the file is deleted, even the untyped read finds nothing and returns null.
        assertNull(IOUtil.readObjectFromCache("openingAd_v2"));
    }
}
