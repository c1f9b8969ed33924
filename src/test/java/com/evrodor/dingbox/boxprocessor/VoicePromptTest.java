/*
 * Records a short clip with PcmRecorder into the local path of the first box audio slot and sends
 * it with SendAudioProcessor to a box connected by Results.connect. It then compares what the
 * StandInBox received with the .adpcm file written beside the .pcm. record() gives Robolectric's
 * ShadowAudioRecord a generated sine wave. Through reflection it fires the AudioRecord events that
 * make the recorder read. The processor's listener writes into a synchronized list that the wait
 * polls.
 */
package com.evrodor.dingbox.boxprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.evrodor.boxble.Results;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;
import com.evrodor.dingbox.util.voice.BoxAudio;
import com.evrodor.dingbox.util.voice.PcmRecorder;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.box.StandInBox;
import testing.BoxTest;
import testing.Wait;

/**
 * The voice prompt (no screen of the current version starts it): a clip recorded with PcmRecorder
 * is cleared on the box, converted to ADPCM and sent over the OTA channel, started as its caller
 * would.
 */
public class VoicePromptTest extends BoxTest {

    @Test
    public void aRecordedPromptReachesTheBox() throws Exception {
        StandInBox box = new StandInBox().powerOn();
        HomeActivity home = enterBoxHome("13800000004");
        Results.connect(boxService, box);

        BoxAudio recording = new BoxAudio();
        // The index is set first because the local path is created from it.
        recording.setIndex(BoxAudio.BOXAUDIO_START_INDEX);
        recording.createNewLocalPathByIndex(app);
        record(recording.getLocalPath());
        List<BoxAudio> clips = new ArrayList<>();
        // The clip is loaded again by index from the app rather than passing the object that
        // created the path.
        clips.add(BoxAudio.getBoxAudioByIndex(app, BoxAudio.BOXAUDIO_START_INDEX));

        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        new SendAudioProcessor(home, clips, new SendAudioProcessor.SendAudioListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onProgress(int count) {
            }

            @Override
            public void onSubProgress(int subCount, int subProgressCount) {
            }

            @Override
            public void onFail(int errorCode, int subErrorCode) {
                events.add("fail " + errorCode + "/" + subErrorCode);
            }

            @Override
            public void onSuccess() {
                events.add("success");
            }
        }).start();
        // The wait stops on success or on any fail entry; the exact sequence is then checked.
        Wait.until("the prompt sent", () -> events.contains("success") || events.toString().contains("fail"));
        assertEquals("[start, success]", events.toString());

        // The converted file sits at the PCM path with the extension changed to .adpcm.
        File adpcm = new File(recording.getLocalPath().replace(".pcm", ".adpcm"));
        byte[] sent = box.getAudio(BoxAudio.BOXAUDIO_START_INDEX);
        assertNotNull(sent);
        long pcm = new File(recording.getLocalPath()).length();
        assertTrue(pcm > 0);
        // For example, a 4000-byte PCM file holds 2000 samples; at 4 bits each they pack into 1000
        // bytes, which is 4000 / 4.
        assertEquals(pcm / 4, sent.length);  // 16-bit samples, two to a byte
        assertArrayEquals(Files.readAllBytes(adpcm.toPath()), sent);
    }

    /**
     * Records with PcmRecorder from a microphone that hears a 500 Hz tone. The audio driver's
     * part, the periodic "new position" events that have the recorder read, is played by the
     * test, four of them.
     */
    private static void record(String path) throws Exception {
        // Each read fills the buffer with 16-bit samples of a 500 Hz sine, amplitude 8000, at
        // 16000 samples per second, so one period is 32 samples. The sample counter lives in the
        // source, so the wave continues across reads.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int sample;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // The bound i + 1 < offset + size leaves an odd trailing byte unwritten, while
                // size is still returned as read.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    int v = (int) (8000 * Math.sin(2 * Math.PI * 500 * sample / 16000));
                    // Low byte first, then high byte: little-endian order.
                    buffer[i] = (byte) v;
                    buffer[i + 1] = (byte) (v >> 8);
                }
                return size;
            }
        });
        final List<String> outcome = new ArrayList<>();
        PcmRecorder recorder = new PcmRecorder();
        recorder.setOutputFileAndCallBack(path, new PcmRecorder.RecordCallBack() {
            @Override
            public void success() {
                outcome.add("recorded");
            }

            @Override
            public void failed(Exception e) {
                outcome.add("failed " + e);
            }

            @Override
            public void volume(double decibel) {
            }
        });
        recorder.start();
        // The recorder's AudioRecord is read from the private audioRecorder field, since the
        // events must reach that exact instance.
        Field field = PcmRecorder.class.getDeclaredField("audioRecorder");
        field.setAccessible(true);
        AudioRecord audioRecord = (AudioRecord) field.get(recorder);
        // The private static hook takes the target as a weak reference plus three ints and an
        // object. Each call is followed by a 50 ms idle so the recorder's read can run.
        Method event = AudioRecord.class.getDeclaredMethod("postEventFromNative",
                Object.class, int.class, int.class, int.class, Object.class);
        event.setAccessible(true);
        for (int i = 0; i < 4; i++) {
            event.invoke(null, new WeakReference<>(audioRecord), 3, 0, 0, null);
            Wait.idle(50);
        }
        // The fake source is cleared only after stop and release, so the recorder reads the sine
        // up to the end.
        recorder.stop();
        recorder.release();
        ShadowAudioRecord.clearSource();
        // The recording callback may arrive after stop returns, so it is waited for.
        Wait.until("the recording", () -> !outcome.isEmpty());
        assertEquals("[recorded]", outcome.toString());
    }
}
