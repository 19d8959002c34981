package com.dravaren.vtbrsdk.download;

/**
 * What a download writes: dstPath/fileName, fileSize bytes (-1 while unknown).
 */
public class DownloaderInfo {
    public long fileSize = -1;
    public String dstPath;
    public String fileName;
}
