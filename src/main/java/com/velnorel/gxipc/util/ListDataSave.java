/*
 * Stores a list as one Gson JSON string under a key in a private SharedPreferences file and reads
 * it back as a typed list.
 */
package com.velnorel.gxipc.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListDataSave {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    public static final String DEVICES_BEANS_SAVE_TABLE_NAME ="devices_beans_table";
    public static final String DEVICES_BEANS_SAVE_KEY ="devices_beans";


    public ListDataSave(Context mContext, String tableName) {
        preferences = mContext.getSharedPreferences(tableName, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    // 保存List
    public <T> void saveDataList(String key, List<T> datas) {
        // A null or empty list is ignored, so whatever was saved before stays in place.
        if (null == datas || datas.size() <= 0)
            return;
        Gson gson = new Gson();
        // 转换成json数据，再保存
        String strJson = gson.toJson(datas);
        // clear wipes every key in this preferences file, not just key, and commit writes
        // synchronously.
        editor.clear();
        editor.putString(key, strJson);
        editor.commit();
    }

    // 获取List
    public <T> List<T> getDataList(String key, Class<T[]> cls) {
        List<T> datas = new ArrayList<T>();
        String strJson = preferences.getString(key, null);
        if (null == strJson) {
            return datas;
        }
        Gson gson = new Gson();
        T[] data = gson.fromJson(strJson, cls);
        datas.addAll(Arrays.asList(data));
        return datas;
    }

}
