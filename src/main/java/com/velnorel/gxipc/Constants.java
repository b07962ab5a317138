/*
 * Static helpers that build media storage paths and timestamped file names, and that save the
 * chosen UI locale to a private preferences file for loadLocale to read back.
 */
package com.velnorel.gxipc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class Constants {

    public static String getMediaPath(Context context) {
        // The result ends with a separator, so generatePicName and generateVideoName can append a
        // file name to it directly.
        return Environment.getExternalStorageDirectory()+ File.separator+context.getString(R.string.media_folder_name)+ File.separator;
    }

    public static String generatePicName(String path){
        File folder = new File(path);
        // Creates the folder and any missing parent folders before the name is built.
        if(!folder.exists()){
            folder.mkdirs();
        }

        Date date = new Date();
        // A random suffix from 0 to 9999 keeps names made within the same second apart, giving
        // names such as pic_yyyyMMdd_HHmmss_42.jpg.
        int ran = new Random().nextInt(10000);

        return path+"pic_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(date) + "_" + ran + ".jpg";
    }


    public static String generateVideoName(String path){
        File folder = new File(path);
        if(!folder.exists()){
            folder.mkdirs();
        }

        Date date = new Date();
        int ran = new Random().nextInt(10000);

        return path+"video_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(date) + "_" + ran + ".mp4";
    }

    public static void saveLocale(Context context, Locale locale) {
        // commit writes synchronously, so a loadLocale call made right after this one sees the new
        // values.
        context.getSharedPreferences("locale", Context.MODE_PRIVATE)
                .edit()
                .putString("language", locale.getLanguage())
                .putString("country", locale.getCountry())
                .commit();
    }

    public static Locale loadLocale(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("locale", Context.MODE_PRIVATE);
        String myLanguage = sharedPreferences.getString("language", "");
        String myCountry = sharedPreferences.getString("country", "");

        // An empty stored language returns null rather than a Locale. This includes the case where
        // nothing was ever saved.
        if (TextUtils.isEmpty(myLanguage)){
            return null;
        } else {
            return new Locale(myLanguage, myCountry);
        }
    }
}
