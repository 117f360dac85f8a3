package com.zalmevex.school.map.bean;

/**
 * 聊天界面的一条消息: fromOrTo 0 = 对方(左边), 1 = 自己(右边); time "yyyy-MM-dd HH:mm".
 */
public class ChatInfo {
    /**
     * Plain public fields with no accessors; they are read and set directly.
     */
    public String content;
    public int fromOrTo;
    public String time;
}
