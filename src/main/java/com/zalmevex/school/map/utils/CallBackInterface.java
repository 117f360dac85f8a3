/*
 * Callback contract with two operations, each taking a scale string: one to enlarge and one to
 * narrow.
 */
package com.zalmevex.school.map.utils;

public interface CallBackInterface {
    void enlarge(String scale);
    void narrow(String scale);
}
