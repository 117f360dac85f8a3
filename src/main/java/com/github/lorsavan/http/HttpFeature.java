package com.github.lorsavan.http;

/**
 * An option of a request.
 */
public interface HttpFeature {
}
