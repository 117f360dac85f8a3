/*
 * Reads descriptions of map data packages from a JSON array on the first line of a local file or a
 * web response and turns them into MapDataUtil20.DataInfo lists. getFileInfos and getWebInfos
 * fetch the text, and getInfoFromJSONString does the parsing for both.
 */
package com.zalmevex.zutils;

import com.zalmevex.mapview.util.datautil.MapDataUtil20;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionUtil {

    /**
     * Only the file's first line is parsed, so the whole array must sit on one line; a read
     * failure returns null.
     */
    public static ArrayList<MapDataUtil20.DataInfo> getFileInfos(String fileName){
        ArrayList<MapDataUtil20.DataInfo> result;
        try {
            File file = new File(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            result=getInfoFromJSONString(reader.readLine());
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            result=null;
        }

        return result;
    }

    /**
     * Parse errors are caught inside, so the result is never null. Items parsed before an error
     * are kept: if the second of three items has no "name", the list holds only the first.
     */
    public static ArrayList<MapDataUtil20.DataInfo>getInfoFromJSONString(String JSONString){
        ArrayList<MapDataUtil20.DataInfo> dataInfos=new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(JSONString);
            for (int i = 0; i < jsonArray.length(); i++) {
                MapDataUtil20.DataInfo info=new MapDataUtil20.DataInfo();
                JSONObject item=jsonArray.getJSONObject(i);
                info.type=item.getString("type");
                info.name=item.getString("name");

                info.dataKeys=item.getString("key");
                // The type check ignores case. "data" items also carry length and version, and
                // "group" items carry subKeys; any other type keeps only type, name and key.
                if("data".equalsIgnoreCase(info.type)){
                    info.length=item.getInt("length");
                    info.version=item.getLong("version");
                }else if("group".equalsIgnoreCase(info.type)){
                    info.subKeys=item.getString("subKeys");
                }
                dataInfos.add(info);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataInfos;
    }

    /**
     * Returns only the response's first line; a failure gives an empty string instead of null.
     */
    private static String getUrlString(String url) {
        String JSONString;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(8000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            JSONString=reader.readLine();
            reader.close();
        } catch (Exception e) {
            JSONString="";
            e.printStackTrace();
        }
        return JSONString;
    }

    /**
     * A failed fetch yields an empty string, which parses to an empty list rather than null.
     */
    public static ArrayList<MapDataUtil20.DataInfo> getWebInfos(String url){
        try {
            return getInfoFromJSONString(getUrlString(url));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



}
