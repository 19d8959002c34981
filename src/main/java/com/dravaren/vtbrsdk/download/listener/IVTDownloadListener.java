package com.dravaren.vtbrsdk.download.listener;

import com.dravaren.vtbrsdk.base.AbstractVTDownload;

/**
 * DownloadMgr's listener: the same events as the download back end's callback.
 */
public interface IVTDownloadListener extends AbstractVTDownload.IVTDownloadCallback {
}
