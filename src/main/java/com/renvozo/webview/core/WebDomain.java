package com.renvozo.webview.core;

/**
 * A safe domain of the web container: a host that equals it, or ends with it.
 */
public class WebDomain {

    public enum Pattern {
        PATTERN_EQUALS,
        PATTERN_END_WITH
    }

    private final String domain;
    private final Pattern pattern;

    public WebDomain(String domain, Pattern pattern) {
        this.domain = domain;
        this.pattern = pattern;
    }

    public String getDomain() {
        return domain;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
