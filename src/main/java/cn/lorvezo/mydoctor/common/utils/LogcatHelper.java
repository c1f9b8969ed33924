/*
 * Copies process output into a daily log file on external storage. The private constructor creates
 * the log directory and the day's file if they are missing, then records the current process id.
 * LogDumper is a thread that runs a command, puts a timestamp on each non-empty output line and
 * writes it as UTF-8 to its output stream. When it ends it destroys the process and closes the
 * reader and the stream.
 */
package cn.lorvezo.mydoctor.common.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 将logcat输出写入外部存储中按日期命名的日志文件
 */
public class LogcatHelper {


    private static String logPrefix;
    private static LogcatHelper instance = null;
    private LogDumper logDumper = null;
    private int pid;
    private File logFile;


    private LogcatHelper() {
        initLogFile();
        pid = android.os.Process.myPid();
    }


    /**
     * The name includes the current day, so each calendar day gets its own file, in the form
     * prefix_log_year_month_day.log with underscores.
     */
    public static String getLogFileName() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd");
        Date date = new Date(System.currentTimeMillis());
        String now = format.format(date);
        return String.format("%s_log_%s.log", logPrefix, now);
    }

    /**
     * Millisecond-precision timestamp that prefixes each dumped line.
     */
    public static String getTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date date = new Date(System.currentTimeMillis());
        String now = format.format(date);
        return now;
    }

    public static String getExternalStoragePath() {

        // 判断是否有SD卡并且可以进行读写
        boolean sdCardExist = Environment.getExternalStorageState().equals(
            Environment.MEDIA_MOUNTED);

        // Null when external storage is not mounted.
        return sdCardExist ? Environment.getExternalStorageDirectory().toString() :
            null;
    }

    // 初始化保存文件
    public void initLogFile() {
        try {
            File dir = new File(getExternalStoragePath() + "/log");
            if (!dir.exists()) {
                // mkdirs also creates any missing parent folders.
                dir.mkdirs();
            }

            logFile = new File(dir, getLogFileName());
            // An existing file for the same day is kept rather than recreated.
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
        } catch (Exception e) {
            // Failures are only printed, so construction still completes.
            e.printStackTrace();
        }
    }

    private static class LogDumper extends Thread {
        private boolean running;
        private Process process;
        private BufferedReader reader;
        String command;
        private FileOutputStream outputStream;

        @Override
        public void run() {


            // 根据指令读流
            try {
                // The command runs as a separate OS process, and its standard output is read
                // below.
                process = Runtime.getRuntime().exec(command);

                reader = new BufferedReader(new InputStreamReader(process
                    .getInputStream()), 1024);

                String line;
                // The loop ends when running is false, the reader is null or the stream reaches
                // its end.
                while (reader != null && this.running && (line = reader.readLine
                    ()) != null) {
                    // Checked again after a blocking readLine returns, so a line read after a stop
                    // request is dropped.
                    if (this.running == false) {
                        break;
                    }
                    if (line.length() == 0) {
                        continue;
                    }
                    // Each record is the timestamp, two spaces, the line, then a newline.
                    String s = getTimestamp() + "  " + line + "\n";
                    outputStream.write(s.getBytes("utf-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleanup runs on both normal end and error: the process is destroyed first, then
                // the reader and file stream are closed and their fields set to null.
                if (process != null) {
                    process.destroy();
                    process = null;
                }

                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    outputStream = null;
                }
            }
        }
    }
}
