package com.mitanor.downloadzip.listener;

/**
 * Receives the server request, the download, its unpacking and the network changes.
 */
public interface DownloadCallback extends ExtractCallback {
    void onRequestStart();

    /**
     * referer is the URL-encoded address of the zip.
     */
    void onRequestSuccess(long size, String referer);

    /**
     * code is the server's code, or 0 when the request itself failed.
     */
    void onRequestError(int code, String message);

    /**
     * networkType is -1 with no connected network, else the ConnectivityManager type.
     */
    void onNetworkChanged(int networkType);

    void onDownloadConnecting(long totalSize);

    void onDownloadProgress(int progress);

    void onDownloadComplete();

    void onDownloadError(String message);
}
