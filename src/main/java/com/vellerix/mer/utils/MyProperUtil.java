/*
 * Builds request URLs by putting the server address from AppContext.utils.getIp() in front of a
 * path. The path is either fixed and chosen by a byte code, or read from a properties asset. Also
 * wraps request parameters as JSON text under a single data key for posting.
 */
package com.vellerix.mer.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.vellerix.mer.app.AppContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class MyProperUtil {

    public static final byte CHECK_PRINTER=0;
    public static final byte GET_DESKS=1;
    private static Properties urlProps;

    /**
     * An unmatched code leaves only the server address in the result.
     */
    public static StringBuilder getUrl(byte urlCode) {
        StringBuilder rsUrl = new StringBuilder(AppContext.utils.getIp());
        switch (urlCode){
            case CHECK_PRINTER:
                rsUrl.append("/bbg/printer/check_printer");
                break;
            case GET_DESKS:
                rsUrl.append("/bbg/desk/get_desks_shop");
                break;
        }
        return rsUrl;
    }


    /**
     * Any open or load failure is only printed, so the caller gets an empty or partly loaded
     * Properties; each call replaces the static urlProps.
     */
    public static Properties getProperties(Context context, String file) {
        Properties props = new Properties();
        InputStream in = null;
        try {
            AssetManager assetManager = context.getAssets();
            in = assetManager.open(file);
            props.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        urlProps = props;
        return urlProps;
    }

    /**
     * Reloads the properties asset on every call. When the method key is absent, getProperty gives
     * null and the concatenation appends the text null.
     */
    public static String getUrl(Context context,String method) {
        return	AppContext.utils.getIp()+getProperties(context, "appConfigDebug.properties").getProperty(method);

    }


    public static Map<String, Object> packPostData(Map<String, Object> params){
        JSONObject jo = new JSONObject(params);
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("data", jo.toString());
        return result;
    }

    public static Map<String, Object> packPostData(JSONObject jo){
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("data", jo.toString());
        return result;
    }
}
