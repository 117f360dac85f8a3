package com.zalmevex.school.map.utils;

public interface CallBackInterface {
    void enlarge(String dynasty);
    void narrow(String dynasty);
}
