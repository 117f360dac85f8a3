/*
 * Builds a signed request: setContent stamps the current time in seconds, stores the user id and
 * replaces the content with an MD5 digest of content, key and user id. toString turns the bean
 * into JSON through fastjson, and toDesString encrypts that JSON with DesCipher and Base64-encodes
 * it. The constructor also writes its key into the static DesCipher.key, so that key is shared by
 * every user of DesCipher and the most recently built RequestBean decides it.
 */
package com.zalmevex.school.map.bean;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.github.lorsavan.utils.DesCipher;
import com.github.lorsavan.utils.Md5Digest;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class RequestBean implements Serializable {
    private String timestamp;
    private String content;
    private String userid;

    /**
     * The only constructor overwrites this initial value with its argument.
     */
    private String key = "KEY_PLACEHOLDER";

    public RequestBean(String key){
        DesCipher.key = key;
        this.key = key;
    }

    public String getContent() {
        return content;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getUserid() {
        return userid;
    }

    public void setContent(String content,String userid) {
        // Epoch milliseconds divided by 1000 give whole seconds as a string, e.g. 12345678 ms
        // becomes "12345".
        this.timestamp = System.currentTimeMillis()/1000+"";
        this.userid = userid;
        // The raw content is not kept; only the digest of the concatenation is stored, and it uses
        // whatever key the constructor set.
        this.content = Md5Digest.getDefaultInstance().md5(content+key+userid);
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    public String toDesString() {
        String str = "";
        try {
            // On UnsupportedEncodingException the trace is printed and the method returns the
            // empty string it started with.
            str = Base64.encodeToString(DesCipher.encrypt(this.toString().getBytes("utf-8")),Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }
}
