/*
 * Copies this process's logcat output into rotating files in app storage on a background thread.
 * init chooses the directory and starts the thread; setEnabled wakes the thread to start or end
 * dumping; stop makes it exit. The thread waits on a shared lock for up to one second at a time.
 * While enabled, it runs logcat and writes the lines that contain the process id into files that
 * roll over at 3 MB, deleting the oldest files beyond maxFiles. The enabled and stopped flags are
 * volatile because caller threads write them and the logcat thread reads them.
 */
package com.qiniu.droid.rtplayer.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LogDumper {
    /**
     * Maximum amount of files to keep.
     */
    private int maxFiles = 3;

    private LogcatThread logcatThread;
    private volatile boolean enabled;
    private volatile boolean stopped;
    private String logDir;
    private int pid;
    private Context context;
    /**
     * Used only for wait/notify, so that setEnabled and stop can wake the thread before its
     * one-second wait ends.
     */
    private final Object lock = new Object();

    /**
     * With a null context this returns early, so no directory is chosen and no thread starts.
     */
    public void init(Context context) {
        if (context == null) {
            RTPlayerLog.error("Error: context is null!");
            return;
        }
        this.context = context.getApplicationContext();

        pid = android.os.Process.myPid();

        // Uses the app's external files directory when storage is mounted and that directory is
        // available; otherwise it uses the internal files directory, each with a "QNRTPlayerLog"
        // subfolder.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            if (this.context.getExternalFilesDir(null) != null) {
                logDir = this.context.getExternalFilesDir(null).getPath() + File.separator + "QNRTPlayerLog";
            } else {
                logDir = this.context.getFilesDir().getAbsolutePath() + File.separator + "QNRTPlayerLog";
            }
        } else {
            logDir = this.context.getFilesDir().getAbsolutePath() + File.separator +"QNRTPlayerLog";
        }

        logcatThread = new LogcatThread();
        logcatThread.start();

        RTPlayerLog.info("Log file directory: " + logDir);
    }

    /**
     * Turning dumping off takes effect only when the next logcat line arrives, because dumpLogcat
     * checks the flags once per line read.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        synchronized (lock) {
            lock.notify();
        }
        RTPlayerLog.info("Log file is " + (this.enabled ? "enabled" : "disabled"));
    }

    /**
     * Helper class that implements a comparator comparing the files by
     * last modified date.
     */
    private class LastModifiedComparator implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            // Sorts the oldest files first, so the leading entries of the sorted list are the ones
            // deleted.
            if (f1.lastModified() < f2.lastModified())
                return -1;
            else
                return 1;
        }
    }

    /**
     * Thread that dumps the logcat output to files.
     */
    private class LogcatThread extends Thread {
        /**
         * Runs until it is disabled or stopped, the logcat stream ends, or an IOException occurs;
         * then it returns to the wait loop in run.
         */
        void dumpLogcat() {
            // Run without a shell; the lines of this process are picked out below.
            String[] cmds = {"logcat", "-v", "time", "thread"};
            BufferedReader bufferedReader = null;
            FileOutputStream out = null;
            Process logcatProcess = null;

            try {
                // Run the logcat command.
                logcatProcess = Runtime.getRuntime().exec(cmds);
                bufferedReader = new BufferedReader(new InputStreamReader(
                        logcatProcess.getInputStream()));

                // Create log directory if not exists.
                File logDirectory = new File(logDir);
                if (!logDirectory.exists()) {
                    logDirectory.mkdir();
                }

                File file = null;
                String line = null;
                // Start a new file when the current one reaches 3 MB.
                while ((line = bufferedReader.readLine()) != null) {
                    if (!enabled) {
                        break;
                    } else if (stopped) {
                        break;
                    }

                    if (line.length() == 0) {
                        // empty line.
                        continue;
                    }

                    // Rotation happens when the current file reaches 3 × 1024 × 1024 = 3,145,728
                    // bytes, or when no file exists yet on this pass.
                    if (file == null || file.length() >= 3 * 1024 * 1024) { // Create a new log file.
                        String filename = dateFormat.format(new Date()) + ".log";
                        file = new File(logDirectory, filename);

                        RTPlayerLog.info("init, log file path: " + file.getAbsolutePath());

                        // The previous file's stream is closed before the next one is opened.
                        if (out != null) {
                            out.close();
                        }
                        out = new FileOutputStream(file);

                        File[] files = logDirectory.listFiles();
                        // Arrays.asList is a view of the array, so sorting it reorders files too.
                        // For example, with maxFiles 3 and 5 files listed, the 2 oldest are
                        // deleted.
                        List<File> sortedFiles = Arrays.asList(files);
                        Collections.sort(sortedFiles, new LastModifiedComparator());

                        if (files.length > maxFiles) {
                            int deleteCount = files.length - maxFiles;
                            for (int i = 0; i < deleteCount; ++i) {
                                sortedFiles.get(i).delete();
                            }
                        }
                    }

                    // Lines are kept only when the process id appears anywhere in their text.
                    if (line.contains(Integer.toString(pid))) {
                        // Write line to file.
                        out.write((line + "\n").getBytes());
                    }
                }
            } catch (IOException e) {
                RTPlayerLog.error("Error on dumping log: " + e.getMessage());
            } finally {
                // Destroying the process stops logcat from running on after the read loop ends.
                if (logcatProcess != null) {
                    logcatProcess.destroy();
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        RTPlayerLog.error("error: " + e.getMessage());
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        RTPlayerLog.error("error: " + e.getMessage());
                    }
                }
                RTPlayerLog.info("stop.");
            }
        }

        @Override
        public void run() {
            // Each pass waits up to 1000 ms or until notified, then dumps if enabled. If logcat
            // ends while still enabled, the next pass starts it again.
            while (!stopped) {
                synchronized (lock) {
                    try {
                        // wait for enable or stop.
                        lock.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (enabled) {
                    dumpLogcat();
                }
            }

            RTPlayerLog.info("release");
        }
    }


    /**
     * Clearing enabled as well as setting stopped makes a running dump loop break at its next
     * line; the notify ends a pending wait at once.
     */
    public void stop() {
        enabled = false;
        stopped = true;

        synchronized (lock) {
            lock.notify();
        }
    }

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "MM-dd-HH-mm-ss");
}
