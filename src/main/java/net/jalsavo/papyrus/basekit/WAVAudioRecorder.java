/*
 * Records mono 16-bit PCM from the microphone at 8000 Hz into a temporary file on a background
 * thread, then builds the WAV file by writing a header followed by the raw data. The public
 * methods drive the thread through volatile flags: record starts or resumes it, pause keeps it
 * reading but discards audio, and stop asks it to end. Each new thread joins the one created
 * before it, so a new take cannot overwrite the temp file while an earlier take is still being
 * copied. Each take's outcome is stored in mError and posted to an optional Handler.
 */
package net.jalsavo.papyrus.basekit;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class WAVAudioRecorder {

    /**
     * Bits per sample, used for the byte rate, the block alignment and the header.
     */
    private static final int RECORDER_BPP = 16;
    private String mFilePath;
    /**
     * filePath plus ".tmp", shared by every recording thread.
     */
    private String mTempPath;
    private RecordThread mRecordThread;
    /**
     * Most recently created thread; each new thread chains to it through mPreviousThread.
     */
    private RecordThread mLastThread;

    /**
     * Minimum buffer size from AudioRecord; each read and each copy chunk uses it, and the
     * recorder gets twice as much.
     */
    private int mBufferSize;
    private int mSampleRate;
    private int mError;
    /**
     * Milliseconds of unpaused recording, added up by the thread from Date differences.
     */
    private long mCurrentTime;
    private Date mLastRecordDate;

    private Handler mHandler;

    public final static int MSG_FINISH_FAIL = 2;
    public final static int MSG_FINISH_SUCCESS = 1;

    public final static int ERROR_NO_ERROR = 0;
    public final static int ERROR_CREATE_FILE = 1;
    public final static int ERROR_RECORD_START = 2;
    public final static int ERROR_WRITE_FILE = 3;

    public WAVAudioRecorder(String filePath) {
        this.mFilePath = filePath;
        this.mTempPath = filePath + ".tmp";
        this.mSampleRate = 8000;
        this.mError = this.ERROR_NO_ERROR;
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * getMinBufferSize returns a negative error code for unsupported parameters, which stops setup
     * before any thread exists. The new thread starts paused, so it opens the file and starts the
     * recorder but discards reads until record() clears the flag.
     */
    public boolean prepareToRecord() {
        this.mBufferSize = AudioRecord.getMinBufferSize(this.mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (this.mBufferSize < 0) {
            return false;
        }
        this.mRecordThread = new RecordThread();
        this.mRecordThread.start();
        return true;
    }

    /**
     * Returns false only when the buffer size query fails; problems creating the file or starting
     * the recorder are reported later through the handler.
     */
    public boolean record() {
        if (this.mRecordThread == null) {
            if (!this.prepareToRecord()) {
                return false;
            }
        }
        this.mRecordThread.setPaused(false);
        return true;
    }

    public void pause() {
        if (this.mRecordThread != null) {
            this.mRecordThread.setPaused(true);
        }
    }

    public void stop() {
        if (this.mRecordThread != null) {
            this.mRecordThread.requestToStop();
        }
        // Stopping is asynchronous; completion is reported through the handler. A later record()
        // starts a new thread that rewrites the temp file once the previous thread has saved.
        this.mRecordThread = null;
    }

    public long getCurrentTime() {
        return this.mCurrentTime;
    }

    public int getError() {
        return this.mError;
    }

    /**
     * After stop() this is false at once, even while the stopped thread is still saving.
     */
    public boolean isRecording() {
        if (this.mRecordThread == null || this.mRecordThread.isPaused()) {
            return false;
        }
        return true;
    }

    public boolean isPaused() {
        if (this.mRecordThread != null && this.mRecordThread.isPaused()) {
            return true;
        }
        return false;
    }

    private class RecordThread extends Thread {

        private volatile boolean mRequestToStop = false;
        /**
         * Starts paused so that prepareToRecord alone captures nothing.
         */
        private volatile boolean mPaused = true;
        private RecordThread mPreviousThread;

        RecordThread() {
            this.mPreviousThread = WAVAudioRecorder.this.mLastThread;
            WAVAudioRecorder.this.mLastThread = this;
        }

        public void requestToStop() {
            this.mRequestToStop = true;
        }

        public void setPaused(boolean paused) {
            this.mPaused = paused;
        }

        public boolean isPaused() {
            return this.mPaused;
        }

        public void run() {
            FileOutputStream file;
            // Urgent audio priority keeps reads keeping up with the microphone.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // A thread stopped earlier may still be saving from the shared temp file.
            if (this.mPreviousThread != null) {
                try {
                    this.mPreviousThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    onFinished(WAVAudioRecorder.ERROR_CREATE_FILE);
                    return;
                }
                this.mPreviousThread = null;
            }
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, WAVAudioRecorder.this.mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, WAVAudioRecorder.this.mBufferSize * 2);
            byte[] buffer = new byte[WAVAudioRecorder.this.mBufferSize];
            // These shared fields reset at the start of each take, so elapsed time restarts at 0.
            WAVAudioRecorder.this.mCurrentTime = 0;
            WAVAudioRecorder.this.mLastRecordDate = new Date();
            WAVAudioRecorder.this.mError = ERROR_NO_ERROR;
            try {
                file = new FileOutputStream(new File(WAVAudioRecorder.this.mTempPath));
            } catch (FileNotFoundException e1) {
                recorder.release();
                onFinished(WAVAudioRecorder.ERROR_CREATE_FILE);
                return;
            }
            try {
                recorder.startRecording();
            } catch (IllegalStateException e) {
                recorder.release();
                BKAssetManager.closeQuietly(file);
                onFinished(WAVAudioRecorder.ERROR_RECORD_START);
                return;
            }
            // The stop flag is checked only between reads, so a stop takes effect after the
            // current read returns.
            while (true) {
                if(mRequestToStop) {
                    break;
                }
                recorder.read(buffer, 0, WAVAudioRecorder.this.mBufferSize);
                // Paused reads still drain the recorder and reset mLastRecordDate, so the paused
                // span is not counted. If recording resumes after a 3-second pause, the first
                // unpaused read adds only the time since the last paused read.
                if(mPaused) {
                    WAVAudioRecorder.this.mLastRecordDate = new Date();
                    continue;
                }
                WAVAudioRecorder.this.mCurrentTime += (new Date().getTime() - WAVAudioRecorder.this.mLastRecordDate.getTime());
                WAVAudioRecorder.this.mLastRecordDate = new Date();
                try {
                    file.write(buffer);
                }
                catch (IOException e) {
                    recorder.release();
                    BKAssetManager.closeQuietly(file);
                    onFinished(WAVAudioRecorder.ERROR_WRITE_FILE);
                    return;
                }
            }
            // The raw file must be closed before saveWaveFile reads its size and copies it.
            try {
                recorder.release();
                file.close();
            } catch (Exception e2) {
                onFinished(WAVAudioRecorder.ERROR_WRITE_FILE);
                return;
            }
            if (!saveWaveFile(WAVAudioRecorder.this.mTempPath, WAVAudioRecorder.this.mFilePath)) {
                onFinished(WAVAudioRecorder.ERROR_WRITE_FILE);
            }
            else {
                onFinished(WAVAudioRecorder.ERROR_NO_ERROR);
            }
        }

        /**
         * Runs on the recording thread; the Handler's looper decides where the message is
         * processed.
         */
        private void onFinished(int error) {
            WAVAudioRecorder.this.mError = error;
            if (WAVAudioRecorder.this.mHandler != null) {
                if (WAVAudioRecorder.this.mError == WAVAudioRecorder.ERROR_NO_ERROR) {
                    WAVAudioRecorder.this.mHandler.sendEmptyMessage(WAVAudioRecorder.MSG_FINISH_SUCCESS);
                } else {
                    WAVAudioRecorder.this.mHandler.sendEmptyMessage(WAVAudioRecorder.MSG_FINISH_FAIL);
                }
            }
        }

        /**
         * The data length is the temp file's size, and the RIFF size adds 36 for the rest of the
         * 44-byte header. For example, 16000 raw bytes give a RIFF size of 16036 and a file of
         * 16044 bytes. At a byte rate of 16 × 8000 × 1 / 8 = 16000 per second, that is one second
         * of audio.
         */
        private boolean saveWaveFile(String original, String destination) {
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(original);
                out = new FileOutputStream(destination);
                long totalAudioLen = 0L;
                long totalDataLen = 0L;
                long longSampleRate = (long)WAVAudioRecorder.this.mSampleRate;
                int channels = 1;
                long byteRate = (long)(RECORDER_BPP * WAVAudioRecorder.this.mSampleRate * channels / 8);
                totalAudioLen = in.getChannel().size();
                totalDataLen = totalAudioLen + 36;
                byte[] header = getWaveFileHeader(totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);
                out.write(header);
                byte[] buffer = new byte[WAVAudioRecorder.this.mBufferSize];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                in.close();
                out.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                BKAssetManager.closeQuietly(in);
                BKAssetManager.closeQuietly(out);
                return false;
            }
        }

        /**
         * Each 4-byte size or rate is written low byte first by shifting the int cast. Block
         * alignment is channels × 16 / 8 = 2 bytes.
         */
        private byte[] getWaveFileHeader(long totalAudioLen, long totalDataLen, long longSampleRate, int channels, long byteRate) {
            byte[] header = new byte[]{'R', 'I', 'F', 'F', (byte)((int)totalDataLen), (byte)((int)totalDataLen >> 8), (byte)((int)totalDataLen >> 16), (byte)((int)totalDataLen >> 24), 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', (byte)16, (byte)0, (byte)0, (byte)0, (byte)1, (byte)0, (byte)channels, (byte)0, (byte)((int)longSampleRate), (byte)((int)longSampleRate >> 8), (byte)((int)longSampleRate >> 16), (byte)((int)longSampleRate >> 24), (byte)((int)byteRate), (byte)((int)byteRate >> 8), (byte)((int)byteRate >> 16), (byte)((int)byteRate >> 24), (byte)(channels * RECORDER_BPP / 8), (byte)0, (byte)RECORDER_BPP, (byte)0, 'd', 'a', 't', 'a', (byte)((int)totalAudioLen), (byte)((int)totalAudioLen >> 8), (byte)((int)totalAudioLen >> 16), (byte)((int)totalAudioLen >> 24)};
            return header;
        }
    }
}
