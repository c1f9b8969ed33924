/*
 * Carries a download's total byte count and the bytes read so far, each set through its own
 * setter.
 */
package com.evrodor.dingbox.dingbox.upgrade;

public class FileLoadEvent {
    long totalBytes;
    long readBytes;

    public void setTotal(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setProgress(long readBytes) {
        this.readBytes = readBytes;
    }
}
