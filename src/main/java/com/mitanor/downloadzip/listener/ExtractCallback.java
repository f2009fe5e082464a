package com.mitanor.downloadzip.listener;

/**
 * Reports the unpacking of a downloaded zip, on the main thread.
 */
public interface ExtractCallback {
    void onExtractStart();

    /**
     * progress is the percentage of zip entries unpacked so far.
     */
    void onExtractProgress(String zipEntryName, int progress);

    void onExtractComplete();

    void onExtractFailed(Exception e);
}
