package com.zalmevex.school.thematic.map.viewInterface;

public interface CallBackInterface {
    void enlarge(String pid);
    void narrow(String pid);
}
