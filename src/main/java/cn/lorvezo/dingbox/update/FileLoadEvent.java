package cn.lorvezo.dingbox.update;

public class FileLoadEvent {
    long totalBytes;
    long readBytes;

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setReadBytes(long readBytes) {
        this.readBytes = readBytes;
    }
}
