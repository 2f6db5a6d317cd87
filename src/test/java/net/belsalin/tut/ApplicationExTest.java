/*
 * Checks what the application object sets up when Robolectric creates it, together with static
 * helpers that need no activity. These are the content cache, whose entries are keyed by URL and
 * cookie string together, policy sync from the server with version-scoped values, segment-wise
 * version comparison, and agreement between the two RequestEx cookie parsers. Each test stands
 * alone and only policy sync needs the server.
 */
package net.belsalin.tut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.belsalin.tut.toolbox.ContentCacheManager;
import net.belsalin.tut.toolbox.PolicyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ApplicationExTest {
    @Test
    public void startsWithItsServices() {
        ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
        assertNotNull(app.mNetworkManager);
        assertNotNull(app.mDownloadManager);
        assertTrue(util.userAgent.contains("net.belsalin.tut/1.0.0"));
        // compareTo returning 0 means the running version equals 1.0.0.
        assertEquals(0, PolicyManager.getCurrentVersion().compareTo(new PolicyManager.Version("1.0.0")));
    }

    @Test
    public void contentCacheIsKeyedByUrlAndCookies() {
        // The same URL under two cookie strings makes two separate entries. A different URL
        // misses, and purge removes the entry for the pair given.
        ContentCacheManager.put("http://www.belsalin.net/forum.php", "sid=1", "first");
        ContentCacheManager.put("http://www.belsalin.net/forum.php", "sid=2", "second");
        assertEquals("first", ContentCacheManager.get("http://www.belsalin.net/forum.php", "sid=1"));
        assertEquals("second", ContentCacheManager.get("http://www.belsalin.net/forum.php", "sid=2"));
        assertNull(ContentCacheManager.get("http://www.belsalin.net/home.php", "sid=1"));
        ContentCacheManager.purge("http://www.belsalin.net/forum.php", "sid=1");
        assertNull(ContentCacheManager.get("http://www.belsalin.net/forum.php", "sid=1"));
    }

    @Test
    public void policiesSyncFromTheSupportServerByVersionScope() {
        TestSupport.startServer();
        TestSupport.syncPolicies();
        assertEquals("www.belsalin.net", PolicyManager.get(PolicyManager.SITE_HOST));
        // Of the two scoped descriptions only the one for 1.0.0~1.0.99 applies to 1.0.0.
        assertTrue(PolicyManager.get(PolicyManager.LATEST_DESC).startsWith("1.1.0"));
    }

    @Test
    public void versionsCompareBySegment() {
        // Segments compare as numbers, not as text: 10 beats 9 in the third place, and 2 loses to
        // 10 in the second place before length matters. Missing trailing segments count as zero,
        // so 1.2 equals 1.2.0.0.
        PolicyManager.Version v = new PolicyManager.Version("1.2.10");
        assertTrue(v.compareTo(new PolicyManager.Version("1.2.9")) > 0);
        assertTrue(v.compareTo(new PolicyManager.Version("1.10")) < 0);
        assertEquals(0, new PolicyManager.Version("1.2").compareTo(new PolicyManager.Version("1.2.0.0")));
    }

    @Test
    public void bothCookieParsersKeepOnlyTheFirstPair() {
        // Attributes after the first pair, such as path and HttpOnly, are dropped, and a pair with
        // an empty value gives an empty map.
        HashMap<String, String> a = name.galvirex.RequestEx.parseCookie("sid=abc; path=/; HttpOnly");
        HashMap<String, String> b = net.belsalin.tut.toolbox.RequestEx.parseCookie("sid=abc; path=/; HttpOnly");
        assertEquals(a, b);
        assertEquals(1, a.size());
        assertEquals("abc", a.get("sid"));
        assertTrue(name.galvirex.RequestEx.parseCookie("sid=; path=/").isEmpty());
        assertTrue(net.belsalin.tut.toolbox.RequestEx.parseCookie("sid=; path=/").isEmpty());
        // Round trip: the toolbox map, written by name.galvirex's cookieMapToStr and read back by
        // its cookieStrToMap, equals the original map.
        HashMap<String, String> map = net.belsalin.tut.toolbox.RequestEx.cookieStrToMap("a=1; b=2");
        assertEquals(map, name.galvirex.RequestEx.cookieStrToMap(name.galvirex.RequestEx.cookieMapToStr(map)));
    }
}
