package com.github.lorsavan.http;

/**
 * Whether a request keeps its last answer and falls back to it when the network fails.
 */
public enum HttpCacheFeature implements HttpFeature {
    /**
     * Only hasCache changes anything; noCache acts like passing no feature.
     */
    hasCache, noCache
}
