/*
 * Builds cached tokens holding one TokenInfo each with token() and puts them under one app and
 * file type. It checks that get hands a token out once for a matching key suffix and server flag,
 * that count tallies what is left, and that an expired token is neither returned nor counted.
 */
package token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.renvozo.puff.PuffFileType;
import com.renvozo.puff.PuffModels.TokenInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TokenCacheTest {

    private static TokenCache.CachedToken token(String key, long expireTime, boolean testServer) {
        TokenInfo info = new TokenInfo();
        info.key = key;
        info.expireTime = expireTime;
        TokenCache.CachedToken token = new TokenCache.CachedToken(new TokenInfo[]{info});
        token.testServer = testServer;
        return token;
    }

    @Test
    public void getHandsEachTokenOutOnceForItsSuffixAndServer() {
        TokenCache cache = new TokenCache();
        long later = System.currentTimeMillis() + 60_000;
        TokenCache.CachedToken video = token("a.mp4", later, false);
        TokenCache.CachedToken photo = token("b.jpg", later, false);
        TokenCache.CachedToken testPhoto = token("c.jpg", later, true);
        cache.put("app", PuffFileType.PHOTO, Arrays.asList(video, photo, testPhoto));

        // Only testPhoto is a jpg with the test-server flag, and photo is the only other jpg, so a
        // second lookup with false finds none left.
        assertSame(testPhoto, cache.get("app", PuffFileType.PHOTO, "jpg", true));
        assertSame(photo, cache.get("app", PuffFileType.PHOTO, "jpg", false));
        assertNull(cache.get("app", PuffFileType.PHOTO, "jpg", false));
        // The mp4 token, put under PHOTO and never taken, still counts there; nothing was put
        // under VIDEO.
        assertEquals(1, cache.count("app", PuffFileType.PHOTO, "mp4"));
        assertNull(cache.get("app", PuffFileType.VIDEO, "mp4", false));
    }

    @Test
    public void expiredTokensAreDropped() {
        TokenCache cache = new TokenCache();
        cache.put("app", PuffFileType.PHOTO, Arrays.asList(
                token("old.jpg", System.currentTimeMillis() - 1, false),
                token("new.jpg", System.currentTimeMillis() + 60_000, false)));

        // old.jpg expired 1 ms ago, so get returns new.jpg and no jpg token remains to count.
        assertEquals("new.jpg", cache.get("app", PuffFileType.PHOTO, "jpg", false).tokens[0].key);
        assertEquals(0, cache.count("app", PuffFileType.PHOTO, "jpg"));
    }
}
