/*
 * Records the microphone as a started foreground service. A worker thread reads 16-bit mono PCM at
 * 44100 Hz, encodes it with the LAME encoder and writes it to a timestamped file, while a
 * one-second timer posted to RecordFragment.uiHandler reports elapsed time and file size. A
 * "Start" intent toggles recording on or off and "Stop" ends it; the stop paths end the worker
 * through the volatile isRecording flag and call stopSelf. The worker fills filePath, fileName,
 * saveDir and treeUri, which the timer and onDestroy read later. onDestroy then either deletes a
 * recording shorter than two timer ticks or adds it to StorageRecordDatabase and hands it to the
 * media scanner.
 */
package com.example.vutha.audiorecord.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.example.vutha.audiorecord.application.MyApplication;
import com.example.vutha.audiorecord.utils.AppPreferences;
import com.example.vutha.audiorecord.utils.MediaUtils;
import com.example.vutha.audiorecord.utils.MyWidget;
import com.example.vutha.audiorecord.utils.StorageRecordDatabase;
import com.example.vutha.audiorecord.view.activity.MainActivity;
import com.example.vutha.audiorecord.view.custom.RecordFragment;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.recorder.music.soundrecorder.R;

import org.jtransforms.fft.DoubleFFT_1D;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static android.media.AudioFormat.CHANNEL_IN_MONO;
import static android.media.AudioFormat.ENCODING_PCM_16BIT;

public class RecordService extends Service {
    /**
     * Fixed id for the foreground notification; stopForeground(true) in the limit path and in
     * onDestroy removes it again.
     */
    private static final int NOTIFICATION_ID = 9;
    private static final String FORMAT_KEY = "Format";
    private static final String LEGACY_CHANNEL_VALUE = "1";
    private static final String CHANNEL_ID = "audio_record_chanel_id";
    private static final String CHANNEL_NAME = "audio_record";
    private static final String CHANNEL_DESCRIPTION = "audio_record_description";
    NotificationManager notificationManager;
    String treeUri;
    public String fileExtension = ".mp3";
    /**
     * Flipped by each "Start" intent, so a second "Start" stops instead of starting again; a new
     * service instance begins with it false.
     */
    public boolean recordingStarted = false;
    /**
     * Written on the main thread and read by the worker loop in recordAudioLoop; volatile makes a
     * cleared value visible to that thread so the loop ends.
     */
    public volatile boolean isRecording = false;
    private DoubleFFT_1D fft;
    private Message message;
    private int minBufferSize;
    private FileOutputStream outputStream;
    private AndroidLame lameEncoder;
    private AudioRecord audioRecord;
    private long startTime = 0;
    private long durationMillis = 0;
    /**
     * Grows by 1000 on each timer tick after the tick is reported, so it counts ticks rather than
     * wall time; onDestroy subtracts 100 for the first tick's delay.
     */
    private long elapsedMillis = 0;
    private StorageRecordDatabase recordDb;
    /**
     * Null until the first timer tick; onDestroy stores whatever the last tick computed.
     */
    private String fileSizeText = null;
    private int sampleRate = 44100;
    /**
     * 0 means no limit; otherwise milliseconds, compared for equality with elapsedMillis.
     */
    private long limitMillis = 0;
    private String filePath;
    private String fileName;
    private String saveDir;
    /**
     * Kilobits per second, used both in the file name and as LAME's target rate.
     */
    private int bitRate = 128;
    private boolean switchNotification;

    /**
     * Returns bytes as a double: a plain file gives its length, a directory the recursive sum over
     * its entries, and a missing path gives 0 through File.length.
     */
    public static double calculateSize(File dirOrFile) {
        if (dirOrFile.isDirectory()) {
            double size = 0;
            for (File file : dirOrFile.listFiles())
                size += calculateSize(file);
            return size;
        }
        return dirOrFile.length();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        recordDb = StorageRecordDatabase.getInstance(getApplicationContext());
        // Read once per service instance, so a changed preference applies to the next recording.
        switchNotification = AppPreferences.getInstance().get("SwitchNotification", Boolean.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int recordAudioPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        int writeStoragePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both permissions must already be granted; the service never requests them and only shows
        // a toast otherwise.
        if (recordAudioPermission == PackageManager.PERMISSION_GRANTED && writeStoragePermission == PackageManager.PERMISSION_GRANTED) {
            // A "Start" while recordingStarted is true acts as a stop, so the same intent toggles
            // recording.
            switch (intent.getAction()) {
                case "Start":
                    if (!recordingStarted) {
                        recordingStarted = true;
                        startRecording();
                        MyWidget.refreshWidget(getApplicationContext(),true);
                        break;
                    } else {
                        recordingStarted = false;
                        stopRecording();
                        break;
                    }
                case "Stop":
                    stopRecording();
                    break;
            }
        } else
            Toast.makeText(this, getString(R.string.grand_permission), Toast.LENGTH_SHORT).show();
        // START_NOT_STICKY: if the system kills the process, the service is not recreated and the
        // recording does not resume.
        return START_NOT_STICKY;
    }

    private void stopRecording() {
        // Clearing the flag ends the read loop in recordAudioLoop, which then flushes the encoder
        // and closes the file. stopSelf then leads to onDestroy, which files the result.
        isRecording = false;
        stopSelf();
    }

    private void startRecording() {
        if (!isRecording) {
            isRecording = true;
            // recordAudioLoop blocks until isRecording turns false, so it runs on its own thread.
            // The flag is set here, so a stop that comes before the thread runs still ends it.
            // The format is loaded before the bit rate because loadBitRate picks its key by
            // extension. Both are loaded before prepareOutputFile because the file name contains
            // them.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    startTime = System.currentTimeMillis();
                    loadFormat();
                    loadLimitTime();
                    loadBitRate();
                    prepareOutputFile();
                    recordAudioLoop();
                }
            }).start();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.startRecord), Toast.LENGTH_SHORT).show();
            // The timer runs on the calling thread in parallel with the worker, and
            // recordAudioLoop cancels it when its loop exits.
            startProgressTimer();

            // On Android O and later a service launched through startForegroundService, as
            // TimerReceiver does, must call startForeground soon after.
            showForegroundNotification();

            // TimerReceiver reads "STATUS_PLAY" so that a scheduled start does not toggle a
            // running recording off.
            AppPreferences.getInstance().put("STATUS_PLAY", "Start");
            sendBroadcast(new Intent().setAction("LOCKED"));
        }
    }

    private void showForegroundNotification() {
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; on older versions the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null) {
                NotificationChannel mNotificationChannel;
                if (switchNotification) {
                    mNotificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                } else {
                    mNotificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                }
                mNotificationChannel.setDescription(CHANNEL_DESCRIPTION);
                mNotificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(mNotificationChannel);
            }
        }
        RemoteViews notificationLayout = new RemoteViews(getApplicationContext().getPackageName(), R.layout.custom_notification1);
        Intent intentStopRecord = new Intent(getApplicationContext(), RecordService.class);
        intentStopRecord.setAction("Stop");
        // Tapping the stop image sends a "Stop" intent back to this service, which reaches
        // onStartCommand and then stopRecording.
        notificationLayout.setOnClickPendingIntent(R.id.imgStopRecord, PendingIntent.getService(getApplicationContext(), 0, intentStopRecord, PendingIntent.FLAG_UPDATE_CURRENT));
        notificationLayout.setTextViewText(R.id.tvTitle2, getString(R.string.recording) + "...");
        Intent openAppIntent = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TASK replaces
        // any existing task for it.
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent openAppPendingIntent;
        openAppPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        notification.setSmallIcon(R.mipmap.ic_launcher).setOngoing(true)
                .setContentIntent(openAppPendingIntent).setCustomContentView(notificationLayout)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        startForeground(NOTIFICATION_ID, notification.build());
    }

    /**
     * An unset or empty preference falls back to ".mp3".
     */
    private void loadFormat() {
        fileExtension = AppPreferences.getInstance().get(FORMAT_KEY, String.class, "");
        if (fileExtension.equals(""))
            fileExtension = ".mp3";
    }

    private void loadBitRate() {
        // Only the three known extensions read a preference; any other extension keeps the current
        // bitRate, which is 128 on a new instance. A stored 0 also gives 128.
        switch (fileExtension) {
            case ".mp3":
                bitRate = AppPreferences.getInstance().get("FormatMP3", Integer.class);
                break;
            case ".ogg":
                bitRate = AppPreferences.getInstance().get("FormatOGG", Integer.class);
                break;
            case ".m4a":
                bitRate = AppPreferences.getInstance().get("FormatM4A", Integer.class);
                break;
        }
        if (bitRate == 0)
            bitRate = 128;
    }

    private void updateFileSizeText() {
        // Bytes are divided by 1024 to get KB, and from 1000 KB up the value is shown in MB with
        // two decimals. For example, 1,536,000 bytes is 1500 KB, and 1500/1024 rounds to "1.46
        // Mb", while 512,000 bytes gives "500.00 Kb".
        double fileSize = calculateSize(new File(String.valueOf(Uri.parse(filePath)))) / 1024;
        if (fileSize >= 1000) {
            fileSizeText = new BigDecimal((fileSize / 1024)).setScale(2, BigDecimal.ROUND_HALF_EVEN) + " Mb";
        } else {
            fileSizeText = new BigDecimal((fileSize)).setScale(2, BigDecimal.ROUND_HALF_EVEN) + " Kb";
        }
    }

    private void startProgressTimer() {
        // uiHandler is a static shared with RecordFragment; when none exists yet it is created
        // here, bound to the calling thread's looper, which is the main thread when reached from
        // onStartCommand.
        if (RecordFragment.uiHandler == null) {
            RecordFragment.uiHandler = new Handler();
        }
        // The first tick runs 100 ms after start and each later tick 1000 ms after the previous
        // one.
        RecordFragment.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Limit check: a 1-minute limit is 60000, matched on the tick after 60 reports,
                // about 60.1 s after start. Equality works because both values are whole multiples
                // of 1000.
                if (limitMillis != 0 && elapsedMillis == limitMillis) {
                    isRecording = !isRecording;
                    sendBroadcast(new Intent().setAction("StopRecord"));
                    MyWidget.refreshWidget(getApplicationContext(), false);
                    // Clears this runnable and any queued progress or spectrum messages, so no
                    // further tick runs.
                    RecordFragment.uiHandler.removeCallbacksAndMessages(null);
                    AppPreferences.getInstance().put("STATUS_PLAY", "Stop");
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.stopRecord), Toast.LENGTH_SHORT).show();
                    stopForeground(true);
                    stopSelf();
                    MyWidget.refreshWidget(getApplicationContext(), false);
                } else {
                    updateFileSizeText();
                    // Progress messages leave what at 0, which separates them from the worker's
                    // spectrum messages that use what 1.
                    message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putLong("TIME", elapsedMillis);
                    bundle.putString("FILE_SIZE", fileSizeText);
                    message.setData(bundle);
                    RecordFragment.uiHandler.sendMessage(message);
                    // Each report goes out before the increment, so the first message carries TIME
                    // 0.
                    RecordFragment.uiHandler.postDelayed(this, 1000);
                    elapsedMillis += 1000;
                }
            }
        }, 100);
    }

    public void prepareOutputFile() {
        // The name is the date and time to the second, then "_", the bit rate, "kbs" and the
        // extension; for example, a 128 kbps MP3 ends in "_128kbs.mp3".
        @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
        File f;
        do {
            // The time is read again on each pass, so a taken name gives way to the next second.
            long timeInMillis = System.currentTimeMillis();
            Date date = new Date(timeInMillis);
            String mDateTime = dateFormat.format(date);
            // A stored save folder is joined to the name by plain concatenation, so it must end
            // with a path separator; without one, the AudioRecorder folder under external storage
            // is used.
            saveDir = AppPreferences.getInstance().get("LocalSaveFile", String.class, null);
            fileName = mDateTime + "_" + bitRate + "kbs" + fileExtension;
            if (saveDir == null) {
                filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                saveDir = filePath + "/AudioRecorder/";
                filePath = filePath + "/AudioRecorder/" + fileName;
            } else {
                Log.d("filepath", saveDir);
                filePath = saveDir + fileName;
            }
            f = new File(filePath);
        } while (f.exists() && !f.isDirectory());
    }

    private void loadLimitTime() {
        // Stored in minutes; for example, 5 becomes 300000 ms.
        limitMillis = AppPreferences.getInstance().get("LIMITED_TIME", Integer.class, 0);
        if (limitMillis != 0)
            limitMillis = limitMillis * 60 * 1000;
    }

    private FileOutputStream openOutputStream() throws FileNotFoundException {
        FileOutputStream fos;
        // Kept in the field, which onDestroy reads to decide how the record is filed.
        treeUri = AppPreferences.getInstance().get("TreeUri1", String.class, null);
        // With a document tree chosen on Lollipop or later, the file is created there under the
        // same name. Any failure, including a null tree or the cast to FileOutputStream, falls
        // back to the AudioRecorder folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && treeUri != null) {
            Log.d("marlo", "start");
            try {
                Log.e("marlo", "aaaaaa");
                DocumentFile tree = DocumentFile.fromTreeUri(this, Uri.parse(treeUri));
                DocumentFile mediaFile = tree.createFile("audio/*", new File(filePath).getName());
                if (mediaFile == null) throw new Exception("mediaFile null: Create new file");
                fos = (FileOutputStream) MyApplication.getAppContext().getContentResolver().openOutputStream(mediaFile.getUri());
                if (fos == null) throw new Exception("outputStream null: Create new file");
            } catch (Exception e) {
                e.printStackTrace();
                String albumPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioRecorder";
                File mFile = new File(albumPath);
                if (!mFile.exists())
                    mFile.mkdirs();
                // filePath is rewritten so the size display, deletion and the database record all
                // point at the fallback file.
                filePath = new File(albumPath, new File(filePath).getName()).getAbsolutePath();
                fos = new FileOutputStream(filePath);
            }
        } else {
            fos = new FileOutputStream(new File(filePath));
        }
        return fos;
    }

    private void recordAudioLoop() {
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_IN_MONO, ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                CHANNEL_IN_MONO, ENCODING_PCM_16BIT, minBufferSize * 2);
        // 44100 * 2 * 1 * 5 = 441000 shorts, more than a single read fills.
        short[] mBuffer = new short[sampleRate * (16 / 8) * 1 * 5];
        // Follows LAME's 1.25 × samples + 7200 output bound with the samples counted twice: 7200 +
        // 441000 * 2 * 1.25 = 1,109,700 bytes.
        byte[] mMP3Buffer = new byte[(int) (7200 + (mBuffer.length * 2 * 1.25))];
        try {
            outputStream = openOutputStream();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Input and output share sampleRate and one channel; bitRate sets both the output rate and
        // the ABR mean rate.
        lameEncoder = new LameBuilder()
                .setInSampleRate(sampleRate).setOutChannels(1)
                .setOutBitrate(bitRate).setOutSampleRate(sampleRate)
                .setAbrMeanBitrate(bitRate).build();
        audioRecord.startRecording();

        // Only the first 1024 samples of each read are transformed; realForward works in place, so
        // the array sent to the handler holds spectrum values, not samples.
        double[] tempIn = new double[1024];
        int recordingLength = 1024;
        if (fft == null) {
            fft = new DoubleFFT_1D(recordingLength);
        }
        int bytesRead;
        while (isRecording) {
            // read on a short[] returns a count of samples, not bytes, or a negative error code,
            // with at most minBufferSize samples per pass.
            bytesRead = audioRecord.read(mBuffer, 0, minBufferSize);
            for (int i = 0; i < recordingLength && i < bytesRead; i++) {
                // Dividing by 32768 maps -32768..32767 onto -1.0 up to just under 1.0.
                tempIn[i] = mBuffer[i] / 32768.0; // signed 16 bit
            }
            fft.realForward(tempIn);
            if (RecordFragment.uiHandler != null) {
                RecordFragment.uiHandler.sendMessage(RecordFragment.uiHandler.obtainMessage(1, tempIn));
            }
            if (bytesRead > 0) {
                // The mono samples are passed as both left and right input; bytesEncoded can be 0
                // while LAME holds frames back, and nothing is written then.
                int bytesEncoded = lameEncoder.encode(mBuffer, mBuffer, bytesRead, mMP3Buffer);
                if (bytesEncoded > 0) {
                    try {
                        outputStream.write(mMP3Buffer, 0, bytesEncoded);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The loop has ended, so the progress timer and queued messages are cleared here even when
        // the stop did not come from the timer.
        RecordFragment.uiHandler.removeCallbacksAndMessages(null);
        // flush emits the frames LAME still holds, and it must come before close or the tail of
        // the recording is lost.
        int outputBufferSize = lameEncoder.flush(mMP3Buffer);
        if (outputBufferSize > 0) {
            try {
                outputStream.write(mMP3Buffer, 0, outputBufferSize);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        durationMillis = System.currentTimeMillis() - startTime;
        audioRecord.stop();
        audioRecord.release();
        lameEncoder.close();
        // A ".nomedia" file in the save folder tells the Android media scanner to skip that
        // folder.
        File file = new File(saveDir, ".nomedia");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        sendBroadcast(new Intent().setAction("StopRecord"));
        AppPreferences.getInstance().put("STATUS_PLAY", "Stop");
        MyWidget.refreshWidget(getApplicationContext(), false);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.stopRecord), Toast.LENGTH_SHORT).show();
        // elapsedMillis grows only in steps of 1000, so a recording is kept after two or more
        // ticks. Stopping at 0.5 s leaves 1000, and 900 < 1000 deletes the file; stopping at 1.5 s
        // leaves 2000, so the file is kept.
        if ((elapsedMillis - 100) < 1000) {
            String treeUri = AppPreferences.getInstance().get("TreeUri1", String.class, null);
            // When a document tree is set, the file is looked up there by name; if it is absent
            // there, the local path is deleted instead.
            if (treeUri != null && !treeUri.equals("")) {
                DocumentFile tree = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(treeUri));
                DocumentFile mediaFile = tree.findFile(new File(filePath).getName());
                if (mediaFile != null) mediaFile.delete();
                else new File(filePath).delete();
            } else new File(filePath).delete();
            Toast.makeText(getApplicationContext(), getString(R.string.file_is_too_small), Toast.LENGTH_SHORT).show();
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && treeUri != null)) {
            // The stored duration drops the 100 ms delay before the first tick.
            recordDb.addRecord(fileName, filePath, (elapsedMillis - 100), fileSizeText, treeUri);
            MediaUtils.scanMedia(filePath, fileName, getApplicationContext());
        } else {
            recordDb.addRecord(fileName, filePath, (elapsedMillis - 100), fileSizeText, "");
            MediaUtils.scanMedia(filePath, fileName, getApplicationContext());
        }
        sendBroadcast(new Intent().setAction("UpdateList"));
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }
}
