/*
 * Checks that UrlBuilder keeps its built-in base URLs when the SERVER_URL_PROPERTY system property
 * is unset, and uses the property's value as the base for every resource when it is set. System
 * properties are shared by the whole JVM, so tearDown clears the property after each test.
 */
package com.pelnomex.messagingapp.utils;

import android.support.v4.util.Pair;

import com.pelnomex.messagingapp.BuildConfig;
import com.pelnomex.messagingapp.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UrlBuilderTest {

    @After
    public void tearDown() throws Exception {
        System.clearProperty(UrlBuilder.SERVER_URL_PROPERTY);
        TestSupport.clearProcessState();
    }

    @Test
    public void withoutTheSettingTheCodesOwnBasesStay() {
        List<Pair<String, String>> query = new ArrayList<>();
        query.add(new Pair<>("packageName", "a.b"));
        assertEquals(BuildConfig.APP_CONFIG_URL + "/appSettings?packageName=a.b",
                UrlBuilder.build(UrlBuilder.Resource.LOAD_APP_SETTINGS, query, null));
        // This resource uses a different base from BuildConfig.APP_CONFIG_URL, so with the setting
        // unset, bases differ per resource.
        assertEquals("https://app-domain.example/teams/usr5", UrlBuilder.build(UrlBuilder.Resource.LOAD_TEAM_FOR_USER, "usr5"));
    }

    @Test
    public void theSettingReplacesEveryBase() {
        // The value ends with a slash and the built URLs contain no double slash, so the joining
        // does not add a second one.
        System.setProperty(UrlBuilder.SERVER_URL_PROPERTY, "http://127.0.0.1:8123/");
        List<Pair<String, String>> query = new ArrayList<>();
        query.add(new Pair<>("nids", "s1,s2"));
        // A parameter with a null value is left out of the query entirely.
        query.add(new Pair<String, String>("skipped", null));
        assertEquals("http://127.0.0.1:8123/appSettings", UrlBuilder.build(UrlBuilder.Resource.LOAD_APP_SETTINGS));
        // Query values are URL-encoded: the comma becomes %2C, and in the signed URL the slash
        // becomes %2F.
        assertEquals("http://127.0.0.1:8123/attendance?nids=s1%2Cs2", UrlBuilder.build(UrlBuilder.Resource.LOAD_ATTENDANCE, query));
        assertEquals("http://127.0.0.1:8123/signedUrl?path=a%2Fb.pdf", UrlBuilder.buildSignedUrl(null, "a/b.pdf"));
    }
}
