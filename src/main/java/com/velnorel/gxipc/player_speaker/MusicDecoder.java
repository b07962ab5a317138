/*
 * Decodes an audio file or app asset on a worker thread and passes it to a PCMDataCallback as
 * short byte chunks. start() runs an RxJava task that feeds a MediaExtractor into a MediaCodec
 * decoder set up by initMediaDecode. It folds stereo output into mono 16-bit samples, resamples
 * them to dstSampleRate, encodes them with G711.encode and hands them to onPCMData in chunks of at
 * most 320 bytes. Decoding is paced against the wall clock. stop() or a new start() disposes the
 * task, after which the loop releases the resampler, codec and extractor.
 */
package com.velnorel.gxipc.player_speaker;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.asha.libresample2.Resample;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class MusicDecoder {
    private final Context context;
    private final String audioIn;
    private final int dstSampleRate;
    private final PCMDataCallback callback;
    /**
     * Handle of the running decode task; null until start() is first called, then disposed by
     * stop() or the next start().
     */
    private Disposable decodeMusicTask;

    /**
     * True until the task is disposed, which happens through stop(), start(), or the onComplete
     * sent when no decoder could be created.
     */
    public boolean isDecoding() {
        return !decodeMusicTask.isDisposed();
    }

    public MusicDecoder(Context context, String audioIn, int dstSampleRate, PCMDataCallback callback) {
        this.context = context;
        this.audioIn = audioIn;
        this.dstSampleRate = dstSampleRate;
        this.callback = callback;
    }

    public void start() {
        if (decodeMusicTask != null) decodeMusicTask.dispose();
        // Filled by initMediaDecode and updated on an output format change; an array lets the
        // worker thread store values that the loop reads again later, and index 2 is only logged.
        int[] format = new int[3];//0=samplerate 1=channel 2=brate
        decodeMusicTask = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                MediaExtractor extractor = new MediaExtractor();
                MediaCodec mediaDecode = initMediaDecode(extractor, audioIn, format);
                // With no decoder the error is reported and the task completes, so isDecoding()
                // turns false and nothing else is set up.
                if (mediaDecode == null) {
                    Log.e(Speaker.class + "", "mediaDecode is null");
                    callback.onError(-1, "mediaDecode is null");
                    emitter.onComplete();
                    extractor.release();
                    return;
                }
                mediaDecode.start();
                Resample resample = new Resample();
                // Converts from the track's sample rate to dstSampleRate; it is rebuilt if the
                // decoder later reports a different rate.
                resample.create(format[0], dstSampleRate, 2048, 1);
                ByteBuffer[] inputBuffer = mediaDecode.getInputBuffers();
                ByteBuffer[] outputBuffer = mediaDecode.getOutputBuffers();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int inputIndex, outputIndex;
                ByteBuffer outBuf;
                ByteBuffer inBuf = null;
                ByteBuffer resampleBuf = null;

                long startMS = System.currentTimeMillis();

                byte[] outData = null;
                while (!emitter.isDisposed()) {
                    long sampleTimeMS = extractor.getSampleTime() / 1000;
                    // How far the next sample's timestamp runs ahead of the time elapsed since
                    // start; above 1500 ms the loop sleeps 100 ms and checks again, e.g. a sample
                    // at 5000 ms after 3000 ms elapsed is 2000 ms ahead and waits.
                    long aheadMS = sampleTimeMS - (System.currentTimeMillis() - startMS);
                    if (aheadMS > 1500) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        continue;
                    }
                    // Waits up to 10 ms for a free input buffer; if none is free, this pass only
                    // drains output.
                    inputIndex = mediaDecode.dequeueInputBuffer(10000);
                    if (inputIndex >= 0) {
                        int sampleSize = extractor.readSampleData(inputBuffer[inputIndex], 0);
                        // A negative size means the extractor has no more samples, so an empty
                        // buffer flagged END_OF_STREAM is queued; the decoder carries that flag to
                        // a later output buffer, which ends the loop.
                        if (sampleSize < 0) {
                            Log.d(Speaker.class + "", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                            mediaDecode.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            mediaDecode.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                            // Advanced only after queueing, so the next pass reads the following
                            // sample and its timestamp drives the pacing check.
                            extractor.advance();
                        }
                    }
                    outputIndex = mediaDecode.dequeueOutputBuffer(info, 10000);
                    // Drains each output buffer that becomes ready within a 10 ms wait; a negative
                    // index ends the inner loop and is then checked for a format or buffer change.
                    while (outputIndex >= 0) {
                        if (emitter.isDisposed()) break;
                        outBuf = outputBuffer[outputIndex];
                        int outBufLen = outBuf.remaining();
                        if (format[1] == 2) {//双声道
                            // outBufLen becomes the mono byte count: each 4-byte stereo frame
                            // turns into one 2-byte sample, e.g. 4096 decoded bytes give 2048
                            // bytes, 1024 samples; absolute gets leave outBuf's position
                            // untouched.
                            outBufLen /= 2;
                            if (inBuf == null||inBuf.capacity()<outBufLen){
                                inBuf = ByteBuffer.allocateDirect(outBufLen);
                                inBuf.order(ByteOrder.LITTLE_ENDIAN);
                            }
                            // average the left and right 16bit samples into one mono 16bit sample
                            int channelOffset = 2;
                            short left, right;
                            for (int i = 0; i < outBufLen / 2; i++) {
                                left = outBuf.getShort(i * 2 * channelOffset);
                                right = outBuf.getShort((i * 2 + 1) * channelOffset);
                                inBuf.putShort(i * 2, (short) ((left + right) / channelOffset));
                            }
                        }
                        else {
                            // Mono output is used as is, and outBufLen stays the decoded byte
                            // count.
                            inBuf = outBuf;
                        }
                        // Room for the resampled output: the mono length scaled by
                        // resample.getFactor() plus half again, e.g. 2048 bytes and a factor of
                        // 0.5 give 1536; both buffers only grow and are reused for later buffers.
                        int expectLen = (int) ((double) outBufLen * resample.getFactor() * 3.0 / 2.0);
                        if (resampleBuf == null || resampleBuf.capacity() < expectLen) {
                            resampleBuf = ByteBuffer.allocateDirect(expectLen);
                            resampleBuf.order(ByteOrder.LITTLE_ENDIAN);
                        }
                        if (outData == null||outData.length<expectLen) {
                            outData = new byte[expectLen];
                        }
                        if(outBufLen >= 10 && outBufLen * 2 <= outBuf.capacity()){
                            // reads the last bytes of the mono and the decoded buffer into outData,
                            // when both hold that many (the empty end-of-stream buffer does not)
                            inBuf.clear();
                            inBuf.position(outBufLen - 10);
                            inBuf.get(outData, 0, 10);
                            outBuf.position(outBufLen * 2 - 10);
                            outBuf.get(outData, 0, 10);
                        }
                        resampleBuf.clear();
                        // Rewinds the mono buffer so resampleEx reads outBufLen bytes from its
                        // start.
                        inBuf.clear();
                        inBuf.position(0);
                        // resampleCount is the number of resampled bytes placed in resampleBuf;
                        // zero or less sends nothing for this buffer.
                        int resampleCount = resample.resampleEx(inBuf, resampleBuf, outBufLen);
                        if (resampleCount > 0) {
                            resampleBuf.get(outData,0,resampleCount);
                            byte[] outG711 = new byte[resampleCount / 2];
                            G711.encode(outData, 0, resampleCount, outG711);
                            // Splits the encoded bytes into 320-byte chunks with the remainder
                            // last: 700 bytes gives count 3 and chunks of 320, 320 and 60.
                            int count = outG711.length / 320 + 1;
                            for (int i = 0; i < count; i++)
                            {
                                int end = i*320 + 320;
                                if(end>outG711.length) end = outG711.length;
                                byte[] data = Arrays.copyOfRange(outG711, i*320, end);
                                callback.onPCMData(data, data.length);
                            }
                        }
                        inBuf.clear();
                        outBuf.clear();
                        // Hands the buffer back to the codec without rendering; the index must be
                        // released before it can be dequeued again.
                        mediaDecode.releaseOutputBuffer(outputIndex, false);
                        outputIndex = mediaDecode.dequeueOutputBuffer(info, 10000);
                    }
                    // The decoder's real output rate and channel count can differ from the track
                    // format, so format is updated and the resampler rebuilt; the stereo fold
                    // reads format[1] again on the next buffer.
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat outputFormat = mediaDecode.getOutputFormat();
                        format[0] = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        format[1] = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        resample.destroy();
                        resample.create(format[0], dstSampleRate, 2048, 1);
                    } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // Indices from later dequeues refer to this new array.
                        outputBuffer = mediaDecode.getOutputBuffers();
                    }
                    // info holds the flags of the last dequeued output buffer; once it carries
                    // END_OF_STREAM, all decoded audio has been handed on and the loop ends.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.d(Speaker.class + "", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                        break;
                    }
                }
                // Reached after end of stream and after disposal alike, on the worker thread that
                // used the codec.
                resample.destroy();
                mediaDecode.stop();
                mediaDecode.release();
                extractor.release();
            }
        }).subscribeOn(Schedulers.newThread()).subscribe();
    }

    /**
     * Points extractor at audioIn and selects the first track whose MIME type starts with audio.
     * Stores that track's sample rate, channel count and bit rate in audioFormat, and returns a
     * configured but not yet started decoder for it. Returns null on an IOException or when no
     * audio track exists.
     */
    private MediaCodec initMediaDecode(MediaExtractor extractor, String audioIn, int[] audioFormat) {
        MediaCodec mediaDecode = null;
        try {
            // Paths with the asset prefix are opened from the app's assets by descriptor, start
            // offset and length; any other string goes straight to setDataSource.
            if (audioIn.contains("file:///android_asset/")) {
                AssetFileDescriptor fd = context.getResources().getAssets().openFd(audioIn.replace("file:///android_asset/", ""));
                extractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                extractor.setDataSource(audioIn);
            }

            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat mediaFormat = extractor.getTrackFormat(i);
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio")) {
                    audioFormat[0] = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    audioFormat[1] = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // Not every track states its bit rate; it is only logged.
                    audioFormat[2] = mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE) ? mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE) : 0;
                    extractor.selectTrack(i);
                    Log.d(Speaker.class + "", "mime:" + mime + Arrays.toString(audioFormat));
                    mediaDecode = MediaCodec.createDecoderByType(mime);
                    // No surface, so decoded output stays in the byte buffers that the decode loop
                    // reads.
                    mediaDecode.configure(mediaFormat, null, null, 0);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (mediaDecode == null) {
            Log.e(Speaker.class + "", "create mediaDecode failed");
            return null;
        }
        return mediaDecode;
    }

    public void stop() {
        if (decodeMusicTask != null) decodeMusicTask.dispose();
    }

    /**
     * Both methods are called on the decode worker thread, not the thread that called start().
     */
    interface PCMDataCallback {

        void onPCMData(byte[] pcmData, int length);

        void onError(int errorCode, String errMsg);
    }
}
