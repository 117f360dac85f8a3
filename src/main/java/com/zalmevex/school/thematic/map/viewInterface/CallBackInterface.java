/*
 * Callback with two methods, each taking a scale string: one to enlarge and one to narrow.
 */
package com.zalmevex.school.thematic.map.viewInterface;

public interface CallBackInterface {
    void enlarge(String scale);
    void narrow(String scale);
}
