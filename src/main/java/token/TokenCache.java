package token;

import android.text.TextUtils;

import com.renvozo.puff.PuffFileType;
import com.renvozo.puff.PuffModels.TokenInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The upload tokens fetched ahead, per module and file type. A token names one file on the
 * server, so get hands each token out once; expired tokens are dropped as they are met.
 */
public class TokenCache {
    private static final TokenCache INSTANCE = new TokenCache();

    private final Map<String, LinkedList<CachedToken>> tokens = new HashMap<>();

    public static TokenCache getInstance() {
        return INSTANCE;
    }

    private LinkedList<CachedToken> list(String module, PuffFileType fileType) {
        String key = module + "-" + fileType;
        LinkedList<CachedToken> list = tokens.get(key);
        if (list == null) {
            list = new LinkedList<>();
            tokens.put(key, list);
        }
        return list;
    }

    public synchronized void put(String module, PuffFileType fileType, List<CachedToken> fetched) {
        if (fetched != null) {
            list(module, fileType).addAll(fetched);
        }
    }

    /** The first unexpired token for the suffix and server, left in the cache. */
    public synchronized CachedToken find(String module, PuffFileType fileType, String suffix, boolean testServer) {
        Iterator<CachedToken> it = list(module, fileType).iterator();
        while (it.hasNext()) {
            CachedToken token = it.next();
            if (token.isExpired()) {
                it.remove();
            } else if (token.testServer == testServer && token.matches(suffix)) {
                return token;
            }
        }
        return null;
    }

    /** Like find, but the token is taken out of the cache. */
    public synchronized CachedToken get(String module, PuffFileType fileType, String suffix, boolean testServer) {
        CachedToken token = find(module, fileType, suffix, testServer);
        if (token != null) {
            list(module, fileType).remove(token);
        }
        return token;
    }

    public synchronized int count(String module, PuffFileType fileType, String suffix) {
        int count = 0;
        for (CachedToken token : list(module, fileType)) {
            if (token.matches(suffix)) {
                count++;
            }
        }
        return count;
    }

    /** Drops every token for the suffix. */
    public synchronized void remove(String module, PuffFileType fileType, String suffix) {
        Iterator<CachedToken> it = list(module, fileType).iterator();
        while (it.hasNext()) {
            if (it.next().matches(suffix)) {
                it.remove();
            }
        }
    }

    /** The hosts one file may go to, in order, and when the first of them expires. */
    public static class CachedToken {
        public final TokenInfo[] tokens;
        public boolean testServer;
        public long expireTimeMillis = Long.MAX_VALUE;

        public CachedToken(TokenInfo[] tokens) {
            this.tokens = tokens;
            for (TokenInfo token : tokens) {
                if (token.expireTime > 0) {
                    expireTimeMillis = Math.min(expireTimeMillis, token.expireTime);
                }
            }
        }

        boolean isExpired() {
            return expireTimeMillis < System.currentTimeMillis();
        }

        /** A token's file key ends with the suffix it was asked for. */
        boolean matches(String suffix) {
            if (TextUtils.isEmpty(suffix)) {
                return true;
            }
            return tokens.length > 0 && tokens[0].key != null && tokens[0].key.endsWith("." + suffix);
        }

        @Override
        public String toString() {
            return Arrays.toString(tokens) + (testServer ? " (test)" : "");
        }
    }
}
