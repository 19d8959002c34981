/*
 * Static helpers that read a book's local audio config and finger-data JSON with Gson. They decide
 * from the stored timestamps whether the downloaded book resources must be refreshed.
 */
package com.dravaren.vtbrsdk.recognize;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.dravaren.basesdk.service.base.book.BookFingerData;
import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.model.audio.BookAudioBean;
import com.dravaren.vtbrsdk.utils.PathUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/*****本地绘本数据帮助类，用于读取本地指读数据与绘本音频配置*****/
public class LocalBookDataHelper {

    public static final AudioItem SYS_BR_EF_COVER = new AudioItem.Builder().setUrl("sys_br_ef_cover.mp3").setType(3).build();

    /**
     * 本地绘本资源是否需要更新
     * @param onlineTimestamp 在线上的时间戳
     * @return true：需要更新
     */
    public static boolean checkBookAudioResUpdatable(Context context, int bookId, long onlineTimestamp) {
        // In local play mode resources never update. Otherwise a missing directory or unzip.txt
        // marker means an update is needed.
        if (PlayMode.getPlayMode() == PlayMode.PLAY_MODE_LOCAL) {
            return false;
        }

        String unzipPath = PathUtils.getBookFilesPath(context, bookId);
        if (unzipPath == null) {
            return true;
        }
        File unzipFile = new File(unzipPath, "unzip.txt");
        if (!unzipFile.exists()) {
            return true;
        }

        BookAudioBean bookAudioBean = loadBookAudioJson(context, bookId);
        BookFingerData bookFingerData = null;
        // The audio config's timestamp is preferred; the finger data is read only when that config
        // is unavailable. If neither loads, it returns true. For example, online 5 vs local 5
        // gives false.
        if(bookAudioBean!=null) {
            return onlineTimestamp > bookAudioBean.getTimestamp();
        }else{
            bookFingerData = loadBookFingerJson(context,bookId);
            if (bookFingerData != null){
                return onlineTimestamp > bookFingerData.getTimestamp();
            }
        }
        return true;
    }

    @Nullable
    public static BookAudioBean loadBookAudioJson(Context context, int bookId) {
        String pathName = PathUtils.getBookAudioConfigPath(context, bookId);
        if (pathName == null) {
            return null;
        }
        File jsonFile = new File(pathName);
        BookAudioBean bookAudioBean = null;
        try (JsonReader jsonReader = new JsonReader(new FileReader(jsonFile))) {
            // Only a missing or unreadable file is caught; parse failures propagate to the caller.
            Gson gson = new Gson();
            bookAudioBean = gson.fromJson(jsonReader, BookAudioBean.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bookAudioBean;
    }

    @Nullable
    public static BookFingerData loadBookFingerJson(Context context, int bookId) {
        String pathName = PathUtils.getFingerAudioConfigPath(context, bookId);
        if (pathName == null) {
            return null;
        }
        File jsonFile = new File(pathName);
        BookFingerData bookFingerData = null;
        try (JsonReader jsonReader = new JsonReader(new FileReader(jsonFile))) {
            Gson gson = new Gson();
            bookFingerData = gson.fromJson(jsonReader, BookFingerData.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bookFingerData;
    }
}
