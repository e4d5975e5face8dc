/*
 * Writes SDK log lines into size-capped files under the app's files directory, keeps a JSON info
 * file beside each log file, and uploads a chosen log file. The constructor starts one
 * HandlerThread, and every file task is posted to it, so the current-file and stream fields change
 * only in the order the tasks were queued. init must run before onLogMessage, because it sets
 * mLogDirPathFile. Each message is stamped on the caller's thread, then checkAndSaveFile opens a
 * new log/info pair when needed, writes base info, deletes the oldest files and appends the line.
 * reportLogFile derives the paired info-file name, uploads through reportFileToPandora, and on
 * success closes the streams and deletes both files, so the next message opens a new file.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.qiniu.droid.rtc.qos.QosReporter;
import com.qiniu.droid.rtc.utils.FileUtils;
import com.qiniu.droid.rtplayer.util.HttpRequest;
import com.qiniu.droid.rtc.utils.AppUtils;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 日志文件管理
 */
@Deprecated
public class QNFileLogHelper {
    private static final String TAG = "QNFileLogHelper";

    //默认一次生成日志文件的上限大小3M
    private static final int LOG_FILE_MAX_SIZE = 3 * 1024 * 1024;
    //存储日志文件的最大个数
    private static final int LOG_MAX_NUM = 3;
    /**
     * Gives the timestamp part of each new file name, to the second. It is only used on the
     * handler thread, inside checkAndSaveFile.
     */
    private static final SimpleDateFormat LOG_FILE_DATE_FORMAT = new SimpleDateFormat("MM-dd-HH-mm-ss");
    /**
     * onLogMessage reads this from caller threads, so it formats only inside a synchronized block
     * on this object.
     */
    private static final SimpleDateFormat LOG_TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    /**
     * The fields are time, process id, thread id, level, tag and message, separated by spaces.
     */
    private static final String LOG_FORMAT = "%s %d %d %s %s: %s";
    //存储日志的本地文件目录
    private static final String LOG_DIR = "QNRTCLog";
    /**
     * An info file is named <base>-qnloginfo.log. Any name containing this marker is left out of
     * listings and of the file count used when old files are deleted.
     */
    private static final String LOG_INFO_POSTFIX = "qnloginfo";
    private static final String NAME_CONNECTOR = "-";
    private static final String LOG_FILE_SUFFIX = ".log";//日志文件后缀

    /**
     * Created lazily by getInstance, which holds the class lock, so concurrent first calls still
     * get one instance.
     */
    private static QNFileLogHelper mInstance = null;
    /**
     * Set by init and cleared by release. Its only job is to turn away a second init.
     */
    private boolean mInit = false;
    private Context mContext;
    private Handler mLogHelperHandler;
    private String mLogDirPath;
    private File mLogDirPathFile;
    /**
     * The four current-file and stream fields stay null until the first message is handled. After
     * that they are changed only by tasks on the handler thread.
     */
    private File mCurrentLogFile;
    private FileOutputStream mCurrentOutputStream;
    private File mCurrentLogInfoFile;
    private FileOutputStream mCurrentInfoOutputStream;
    private int mPid;

    /**
     * Limit on plain log files (info files are not counted). It is applied only when a new file is
     * opened.
     */
    private int mLogFileMaxCount = LOG_MAX_NUM;
    private boolean mIsLogFileEnabled = true;
    /**
     * When not null, this is put before the timestamp with "-" in each new file name. A change
     * takes effect only when the next file is opened.
     */
    private String mUserPathPrefix;

    public static synchronized QNFileLogHelper getInstance() {
        if (mInstance == null) {
            mInstance = new QNFileLogHelper();
        }
        return mInstance;
    }

    /**
     * Posted tasks run one at a time on this thread. That is what keeps writes, file changes and
     * uploads from overlapping.
     */
    private QNFileLogHelper() {
        HandlerThread handlerThread = new HandlerThread("logHelper");
        handlerThread.start();
        mLogHelperHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * A null context or a repeated call only logs and returns, and leaves the existing state as it
     * is.
     */
    public void init(Context context) {
        if (context == null) {
            Logger.e(TAG, "Error: context is null!");
            return;
        } else if (mInit) {
            Logger.w(TAG, "Not allow repeat init!");
            return;
        }
        // Keeps the application context, which lives as long as the process, rather than the
        // context the caller passed in.
        mContext = context.getApplicationContext();
        mPid = android.os.Process.myPid();
        //files目录下的QNRTCLog
        mLogDirPath = mContext.getFilesDir().getAbsolutePath() + File.separator + LOG_DIR;
        Logger.i(TAG, "QNFileLogHelper init, log file directory: " + mLogDirPath);
        mLogDirPathFile = new File(mLogDirPath);
        mInit = true;
    }

    @VisibleForTesting
    String getLogDir() {
        return mLogDirPath;
    }

    /**
     * Only clears the flag so that init can run again. The handler thread and any open streams
     * stay as they are.
     */
    public void release() {
        mInit = false;
    }

    /**
     * Clearing mCurrentLogFile is what makes the next checkAndSaveFile open a new log/info pair.
     */
    private void releaseStream() {
        try {
            if (mCurrentOutputStream != null) {
                mCurrentOutputStream.close();
            }

            if (mCurrentInfoOutputStream != null) {
                mCurrentInfoOutputStream.close();
            }
        } catch (IOException e) {
            Log.e("QRTCDroid", "QNFileLogHelper release: " + e.getMessage());
        }
        mCurrentLogFile = null;
        mCurrentLogInfoFile = null;
    }

    /**
     * 控制日志写入文件的开关
     *
     * @param isEnabled 是否打开。默认打开
     * @param prefix    文件名称前缀
     */
    public void setLogFileEnabled(boolean isEnabled, String prefix) {
        // Read by every later onLogMessage call on its caller's thread. The prefix only affects
        // files opened afterwards.
        this.mIsLogFileEnabled = isEnabled;
        this.mUserPathPrefix = prefix;
        Logger.i(TAG, "Log file is " + (this.mIsLogFileEnabled ? "enabled" : "disabled") + "; prefix " + mUserPathPrefix);
    }

    /**
     * 设置存储日志的个数，默认3个
     *
     * @param num 存储个数
     */
    public void setLogFileMaxCount(int num) {
        this.mLogFileMaxCount = num;
    }

    /**
     * 存储日志的相关信息，本地文件会存一份，便于上报时使用
     *
     * @param userId   User Id
     * @param roomName Room Name
     * @param appId    APP Id
     */
    public void setRoomInfoAndSave(String userId, String roomName, String appId) {
        // Builds the room info as one JSON line, to be appended to the current info file.
        JSONObject roomInfo = new JSONObject();
        JsonUtils.put(roomInfo, "user_id", userId);
        JsonUtils.put(roomInfo, "room_name", roomName);
        JsonUtils.put(roomInfo, "app_id", appId);
        // Posted, so it is written after any file change already queued. If no info stream is open
        // yet, saveOutputStream drops the line.
        mLogHelperHandler.post(() -> saveOutputStream(mCurrentInfoOutputStream, roomInfo.toString()));
    }

    /**
     * 获取日志目录下的日志文件名称（不含信息文件），按修改时间排序
     */
    public List<String> getLogFiles() {
        // Runs on the caller's thread. Returns null when listing fails; otherwise returns names
        // sorted oldest first by modification time, with info files left out.
        File[] logs = FileUtils.listFiles(mLogDirPathFile);
        if (logs != null) {
            List<String> names = new ArrayList<>();
            List<File> fileList = Arrays.asList(logs);
            Collections.sort(fileList, new FileComparator());
            for (File file : fileList) {
                if (file.getName().contains(LOG_INFO_POSTFIX)) {
                    continue;
                }
                names.add(file.getName());
            }
            return names;
        }
        return null;
    }

    /**
     * Both methods are called on the log helper thread, with the file name only and not the full
     * path.
     */
    public interface LogReportCallback {
        void onReportSuccess(String path);

        void onReportError(String path, String errorMsg);
    }

    /**
     * 按时间存储的日志名称进行上传，使用更简单，只需要用户透传日志名称
     *
     * @param logName  日志名称
     * @param callback 回调
     */
    @WorkerThread
    public void reportLogFile(String logName, LogReportCallback callback) {
        // An empty or null name is turned away before anything is queued, and no callback is made.
        if (logName == null || logName.isEmpty()) {
            Logger.w(TAG, "Bad report path!");
            return;
        }
        mLogHelperHandler.post(() -> {
            File reportFile = new File(mLogDirPath, logName);
            // For example, "abc.log" pairs with "abc-qnloginfo.log". A name without ".log" has no
            // info file, so null base info is passed on.
            File reportInfoFile = getInfoFileName(logName) == null ? null : new File(mLogDirPath, getInfoFileName(logName));
            boolean result =
                    reportFileToPandora(reportFile, reportInfoFile != null ? FileUtils.readFile(reportInfoFile, true) : null, callback);
            if (result) {
                // The uploaded file may be the one being written, so both streams are closed
                // before the delete. The cleared fields then make the next message open a new
                // file.
                releaseStream();
                reportFile.delete();
                if (reportInfoFile != null) {
                    reportInfoFile.delete();
                }
                Logger.i(TAG, "After report, delete " + logName);
            }
        });
    }

    /**
     * 按照指定路径进行上传，如果日志文件不在默认目录，可以使用此方法进行上传，但路径需要用户自己携带basic信息
     *
     * @param logFilePath 日志路径
     * @param callback    回调
     */
    @WorkerThread
    public void reportLogFileByPath(String logFilePath, LogReportCallback callback) {
        if (logFilePath == null || logFilePath.isEmpty()) {
            Logger.w(TAG, "Bad report path!");
            return;
        }
        // Files uploaded by path get no info content and are never deleted afterwards.
        mLogHelperHandler.post(() -> reportFileToPandora(new File(logFilePath), null, callback));
    }

    /**
     * Returns true only when the HTTP request gives a non-null response. Each failure exit reports
     * to the callback, if there is one, with the file's name.
     */
    private boolean reportFileToPandora(File reportFile, String baseInfoContent, LogReportCallback callback) {
        if (!reportFile.exists()) {
            if (callback != null) {
                callback.onReportError(reportFile.getName(), "File not exist");
            }
            return false;
        }
        Logger.i(TAG, "reportLogFileByPath " + reportFile.getName());

        if (!reportFile.isFile()) {
            Logger.w(TAG, "Invalid log file path!");
            if (callback != null) {
                callback.onReportError(reportFile.getName(), "Invalid log file path!");
            }
            return false;
        }

        // QosReporter builds the request body from the log file and the info text. A null result
        // is treated as a log file that cannot be used.
        String content = QosReporter.getInstance().buildReport(reportFile, baseInfoContent);
        if (content == null) {
            Logger.w(TAG, "Invalid log file!");
            if (callback != null) {
                callback.onReportError(reportFile.getName(), "Invalid log file!");
            }
            return false;
        }
        // Sends a POST marked as JSON with gzip content encoding. send(true) runs on the handler
        // thread, so log writes queued behind it wait until the upload finishes.
        HttpRequest request = new HttpRequest("POST", QosReporter.getInstance().getUploadUrl(), content);
        request.setContentType("application/json");
        request.setContentEncoding("gzip");
        String response = request.send(true);
        if (response != null) {
            if (callback != null) {
                callback.onReportSuccess(reportFile.getName());
            }
        } else {
            Logger.w(TAG, "Upload error for " + reportFile.getName() + " : " + request.getErrorMessage());
            if (callback != null) {
                callback.onReportError(reportFile.getName(), "Upload error : " + request.getErrorMessage());
            }
        }
        return response != null;
    }

    /**
     * The time is taken before posting, so each line records when the message arrived, not when
     * the queue reached it.
     */
    public void onLogMessage(String level, String tag, String message, int tid) {
        if (!mIsLogFileEnabled) {
            return;
        }
        String logTime;
        synchronized (LOG_TIME_FORMAT) {
            logTime = LOG_TIME_FORMAT.format(new Date());
        }
        mLogHelperHandler.post(() -> {
            // mkdir creates one level only. It relies on the parent files directory from init
            // already existing.
            if (!mLogDirPathFile.exists() && !mLogDirPathFile.mkdir()) {
                Log.e("QRTCDroid", "QNFileLogHelper Can not create dir " + mLogDirPath);
                return;
            }

            checkAndSaveFile(level, tag, message, tid, logTime);
        });
    }

    //保存日志到本地文件的实现方法
    private void checkAndSaveFile(String level, String tag, String message, int tid, String logTime) {
        // A new file is opened when there is none or the current one has reached the limit. For
        // example, at 3,145,700 bytes one more line is still written, and the next message opens a
        // new file.
        if (mCurrentLogFile == null || mCurrentLogFile.length() >= LOG_FILE_MAX_SIZE) {
            releaseStream();
            // With the prefix "room" this gives "room-<timestamp>.log", and the info file becomes
            // "room-<timestamp>-qnloginfo.log".
            String logFileName = mUserPathPrefix != null ? mUserPathPrefix + NAME_CONNECTOR + LOG_FILE_DATE_FORMAT.format(new Date()) :
                    LOG_FILE_DATE_FORMAT.format(new Date());
            mCurrentLogFile = new File(mLogDirPath, logFileName + LOG_FILE_SUFFIX);
            mCurrentLogInfoFile = new File(mLogDirPath, logFileName + NAME_CONNECTOR + LOG_INFO_POSTFIX + LOG_FILE_SUFFIX);
            Logger.i(TAG, "new log file path: " + mCurrentLogFile.getAbsolutePath());
            try {
                mCurrentOutputStream = new FileOutputStream(mCurrentLogFile);
                mCurrentInfoOutputStream = new FileOutputStream(mCurrentLogInfoFile);
            } catch (FileNotFoundException e) {
                Log.e("QRTCDroid", "QNFileLogHelper e: " + e.getMessage());
                return;
            }
            // Base info is posted rather than written directly, so it lands in the info file after
            // the current message's task has finished.
            saveCurrentBaseInfo();

            // The just-created file is counted too. For example, with a limit of 3 and 5 log
            // files, the list is sorted oldest first and the two oldest are deleted, each with its
            // info file.
            File[] files = mLogDirPathFile.listFiles();
            List<File> fileList = new ArrayList<>();
            for (File file : files) {
                if (!file.getName().contains(LOG_INFO_POSTFIX)) {
                    fileList.add(file);
                }
            }
            if (fileList.size() > mLogFileMaxCount) {
                Collections.sort(fileList, new FileComparator());
                int deleteCount = fileList.size() - mLogFileMaxCount;
                for (int i = 0; i < deleteCount; i++) {
                    if (getInfoFileName(fileList.get(i).getName()) != null) {
                        new File(mLogDirPath, getInfoFileName(fileList.get(i).getName())).delete();
                    }
                    fileList.get(i).delete();
                }
            }
        }

        // Newlines are removed so that each entry stays on exactly one line of the file.
        String msg = String.format(LOG_FORMAT, logTime, mPid, tid, level, tag, message.replace("\n", ""));
        saveOutputStream(mCurrentOutputStream, msg);
    }

    //存储日志的基本信息
    private void saveCurrentBaseInfo() {
        JSONObject baseInfo = new JSONObject();
        JsonUtils.put(baseInfo, "bundle_id", AppUtils.getBundleId(mContext));
        JsonUtils.put(baseInfo, "app_version", AppUtils.getAppVersion(mContext));
        JsonUtils.put(baseInfo, "sdk_version", "5.2.3-e2792d1c1");
        JsonUtils.put(baseInfo, "device_model", AppUtils.getDeviceModel());
        JsonUtils.put(baseInfo, "os_platform", "Android");
        JsonUtils.put(baseInfo, "os_version", AppUtils.getOsVersion());
        mLogHelperHandler.post(() -> saveOutputStream(mCurrentInfoOutputStream, baseInfo.toString()));
    }

    /**
     * A null stream or message is ignored. The text is encoded with the platform default charset
     * and ends with a newline.
     */
    private void saveOutputStream(FileOutputStream fos, String msg) {
        if (fos == null || msg == null) {
            return;
        }
        try {
            fos.write((msg + "\n").getBytes());
        } catch (IOException e) {
            Log.e("QRTCDroid", "QNFileLogHelper e: " + e.getMessage());
        }
    }

    /**
     * Cuts at the first ".log", so "a.log" gives "a-qnloginfo.log". Returns null when the name
     * does not contain ".log".
     */
    private String getInfoFileName(String logName) {
        if (logName != null && logName.contains(LOG_FILE_SUFFIX)) {
            int fileSignIndex = logName.indexOf(LOG_FILE_SUFFIX);
            return logName.substring(0, fileSignIndex) + NAME_CONNECTOR + LOG_INFO_POSTFIX + LOG_FILE_SUFFIX;
        } else {
            return null;
        }
    }

    /**
     * Sorts files by ascending lastModified, so index 0 is the oldest file.
     */
    private class FileComparator implements Comparator<File> {

        @Override
        public int compare(File file1, File file2) {
            if (file1.lastModified() < file2.lastModified()) {
                return -1;
            } else {
                return 1;
            }
        }
    }
}
