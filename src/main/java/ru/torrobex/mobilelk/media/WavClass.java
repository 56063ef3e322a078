/*
 * Writes a 44-byte header with zero sizes first, so the samples start at byte 44. It appends raw
 * samples while recording and rewrites the header with the real sizes at stop. dataSize is the one
 * counter shared by the reading thread and stopRecording, which reads it only after joining that
 * thread. An instance can record again after stopping, since startRecording resets the count and
 * truncates the file.
 */
package ru.torrobex.mobilelk.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a RIFF/WAVE file (PCM, 16 bit, mono, 8000 Hz) at dirPath/fileName.
 * startRecording opens the file and reads AudioRecord on its own thread; stopRecording stops that
 * thread and writes the final header before it returns, so the file is complete at once.
 */
public class WavClass {
    private static final String TAG = "WavClass";
    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNELS = 1;
    private static final int BITS = 16;
    private static final int HEADER_SIZE = 44;

    private final String dirPath;
    private final String fileName;
    private AudioRecord audioRecord;
    private RandomAccessFile file;
    private Thread recordThread;
    private volatile boolean isRecording = false;
    private long dataSize = 0;

    public WavClass(String dirPath, String fileName) {
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public void startRecording() {
        if (isRecording) return;
        dataSize = 0;
        try {
            file = new RandomAccessFile(new File(dirPath, fileName), "rw");
            // Truncation drops the bytes of an earlier, longer recording, which would otherwise
            // trail the new data.
            file.setLength(0);
            // Writing the header first leaves the file position at byte 44 when the first samples
            // arrive.
            writeHeader();
        } catch (IOException e) {
            Log.e(TAG, "cannot open " + fileName, e);
            file = null;
            return;
        }

        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // 8000 * 2 / 10 = 1600 bytes, a tenth of a second of 16-bit mono audio. The platform
        // minimum is used when it is larger.
        int bufferSize = Math.max(minSize, SAMPLE_RATE * 2 / 10);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            // No microphone or no RECORD_AUDIO permission: the file stays a valid, empty WAV.
            Log.e(TAG, "cannot record", e);
            // The file stays open here; stopRecording still writes its header and closes it.
            if (audioRecord != null) audioRecord.release();
            audioRecord = null;
            return;
        }

        // The flag is set only after the recorder has started, so after a failure a later
        // startRecording is not refused.
        isRecording = true;
        final byte[] buffer = new byte[bufferSize];
        recordThread = new Thread(() -> readLoop(buffer), "WavClass");
        recordThread.start();
    }

    private void readLoop(byte[] buffer) {
        long start = System.nanoTime();
        int bytesPerSecond = SAMPLE_RATE * CHANNELS * BITS / 8;
        while (isRecording) {
            // Never more audio than time has passed: a source that does not block in read would
            // otherwise fill the file as fast as it can be written.
            long due = (System.nanoTime() - start) / 1000000L * bytesPerSecond / 1000L;
            // Example: after 250 ms, due is 4000 bytes; with 3000 written and a 1600-byte buffer,
            // want is 1000. Clearing bit 0 keeps whole 16-bit samples, so 1001 becomes 1000.
            int want = (int) Math.min(buffer.length, due - dataSize) & ~1;
            if (want <= 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            int read = audioRecord.read(buffer, 0, want);
            if (read <= 0) {
                if (read < 0) Log.e(TAG, "read error " + read);
                continue;
            }
            try {
                file.write(buffer, 0, read);
                dataSize += read;
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
                // A failed write ends the thread. stopRecording still writes a header that counts
                // the bytes stored so far.
                return;
            }
        }
    }

    public void stopRecording() {
        isRecording = false;
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop", e);
            }
        }
        if (recordThread != null) {
            try {
                // Joining before release keeps the recorder alive while the thread may still read
                // from it. It also fixes dataSize before the header uses it.
                recordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recordThread = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (file != null) {
            try {
                writeHeader();
                file.close();
            } catch (IOException e) {
                Log.e(TAG, "cannot finish " + fileName, e);
            }
            file = null;
        }
    }

    /** Writes the 44-byte header for the data written so far and leaves the file position at its end. */
    private void writeHeader() throws IOException {
        int byteRate = SAMPLE_RATE * CHANNELS * BITS / 8;
        byte[] h = new byte[HEADER_SIZE];
        putText(h, 0, "RIFF");
        // The RIFF size counts every byte after the first 8: the 36 remaining header bytes plus
        // the data. For example, 10 s gives 160000 + 36 = 160036.
        putInt(h, 4, (int) (36 + dataSize));
        putText(h, 8, "WAVE");
        putText(h, 12, "fmt ");
        // The fmt chunk is 16 bytes long. Format 1 is PCM, and the block align is 2 bytes per mono
        // 16-bit frame.
        putInt(h, 16, 16);
        putShort(h, 20, 1);
        putShort(h, 22, CHANNELS);
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, byteRate);
        putShort(h, 32, CHANNELS * BITS / 8);
        putShort(h, 34, BITS);
        putText(h, 36, "data");
        putInt(h, 40, (int) dataSize);
        file.seek(0);
        file.write(h);
        // Returning to the end of the data keeps later writes appending, for example at byte 44
        // after the first header.
        file.seek(HEADER_SIZE + dataSize);
    }

    private static void putText(byte[] b, int off, String s) {
        for (int i = 0; i < 4; i++) b[off + i] = (byte) s.charAt(i);
    }

    private static void putInt(byte[] b, int off, int v) {
        // Little-endian, the byte order WAV uses.
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    private static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }
}
