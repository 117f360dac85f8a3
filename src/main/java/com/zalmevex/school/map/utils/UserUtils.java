/*
 * Saves and reads the login bean and the user's code and password through the ACache that
 * Utils.CachePath returns, under three fixed keys. Each method fetches that cache again from the
 * given context, so all of them share whatever cache directory Utils set up first.
 */
package com.zalmevex.school.map.utils;

import android.content.Context;

import com.github.lorsavan.cache.ACache;
import com.github.telbelix.bean.LoginBean;

public class UserUtils {
    /**
     * 储存user 信息的 文件名
     */
   public static final String user_cache_name = "userBean";
    public static final String user_code = "userCode";
    public static final String user_password = "userPassword";
    //保存用户信息
    public static void saveUserInfo(Context context, LoginBean loginBean) {
        Utils.getInstance().CachePath(context).put(user_cache_name, loginBean);
    }
    //获取用户信息
    public static LoginBean getUserInfo(Context context){
        // Reads the entry saveUserInfo wrote under the same key and casts it, so the cast fails if
        // some other type was stored under that key.
        return (LoginBean) Utils.getInstance().CachePath(context).getAsObject(user_cache_name);
    }
    /**
     * 保存userCode userPassword
     */
    public static void setUserCodePassWord(Context context, String code, String password) {
        // Code and password go in as two separate string entries, which getUserCode and
        // getUserPassword read back.
        ACache aCache = Utils.getInstance().CachePath(context);
        aCache.put(user_code, code);
        aCache.put(user_password, password);
    }

    public static String getUserCode(Context context) {
        return Utils.getInstance().CachePath(context).getAsString(user_code);
    }
    public static String getUserPassword(Context context) {
        return Utils.getInstance().CachePath(context).getAsString(user_password);
    }
    //清除用户账号和密码
    public static void clearCodePassWord(Context context){
        // Removes only the code and password entries; the LoginBean saved under user_cache_name
        // stays in the cache.
        ACache aCache = Utils.getInstance().CachePath(context);
        aCache.remove(user_code);
        aCache.remove(user_password);
    }
}
