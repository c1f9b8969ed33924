/*
 * convertPcm2Adpcm runs on the io scheduler, walks the clips in order and calls encodeFile for
 * each one, collecting a new BoxAudio per file. encodeFile resets the predictor and step index
 * held in fields and then feeds byte pairs to encodeSample. encodeSample quantises each sample's
 * difference from the predictor into a 4-bit code and updates both fields for the next sample.
 */
package com.evrodor.dingbox.util.voice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Encodes the recorded clips (16-bit little-endian mono PCM, "<index>.pcm") to IMA ADPCM,
 * 4 bits a sample, two samples a byte with the first in the low nibble ("<index>.adpcm" beside
 * the source). The encoder starts at predictor 0, step index 0 and runs through the whole file.
 */
public class AdpcmConverter {

    /**
     * Indexed by the 4-bit code and added to stepIndex after each sample; the sign bit does not
     * change the adjustment.
     */
    private static final int[] INDEX_TABLE = {
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8
    };

    /**
     * 89 step sizes, hence the clamp of stepIndex to 0..88.
     */
    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    /**
     * Running estimate of the last sample, clamped to the 16-bit range.
     */
    private int predictor;
    private int stepIndex;

    /**
     * Emits, on an io thread, a new mutable list of clips with the same indexes whose local paths
     * are the ADPCM files.
     */
    public Observable<List<BoxAudio>> convertPcm2Adpcm(final List<BoxAudio> boxAudios) {
        return Observable.create(new Observable.OnSubscribe<List<BoxAudio>>() {
            @Override
            public void call(Subscriber<? super List<BoxAudio>> subscriber) {
                List<BoxAudio> result = new ArrayList<>();
                try {
                    for (BoxAudio pcm : boxAudios) {
                        String pcmPath = pcm.getLocalPath();
                        // Example: "/a/3.pcm" becomes "/a/3.adpcm", while "/a/3.raw" becomes
                        // "/a/3.raw.adpcm".
                        File out = new File(pcmPath.endsWith(".pcm")
                                ? pcmPath.substring(0, pcmPath.length() - 4) + ".adpcm" : pcmPath + ".adpcm");
                        encodeFile(new File(pcmPath), out);
                        BoxAudio adpcm = new BoxAudio();
                        adpcm.setIndex(pcm.getIndex());
                        adpcm.setSeconds(pcm.getSeconds());
                        adpcm.setLocalPath(out.getAbsolutePath());
                        result.add(adpcm);
                    }
                } catch (IOException e) {
                    // One failing file ends the stream with an error and no list; files already
                    // written stay on disk.
                    subscriber.onError(e);
                    return;
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    private void encodeFile(File in, File out) throws IOException {
        predictor = 0;
        stepIndex = 0;
        InputStream is = new BufferedInputStream(new FileInputStream(in));
        OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
        try {
            int lo;
            // -1 marks that no nibble is waiting; codes are 0..15.
            int pending = -1;
            while ((lo = is.read()) != -1) {
                int hi = is.read();
                // A trailing odd byte is dropped.
                if (hi == -1) {
                    break;
                }
                // Little-endian: bytes 0xFE then 0xFF give 0xFFFE, which the short cast turns into
                // -2.
                int code = encodeSample((short) ((hi << 8) | lo));
                if (pending < 0) {
                    pending = code;
                } else {
                    os.write(pending | (code << 4));
                    pending = -1;
                }
            }
            // An odd sample count leaves one code, written alone with a zero high nibble.
            if (pending >= 0) {
                os.write(pending);
            }
        } finally {
            is.close();
            os.close();
        }
    }

    /**
     * Trace from the start state with sample 20: step 7 sets bit 4 (diff 13, delta 0+7), step 3
     * sets bit 2 (diff 10, delta 10), step 1 sets bit 1 (delta 11); code 7, predictor 11,
     * stepIndex 8.
     */
    private int encodeSample(int sample) {
        int step = STEP_TABLE[stepIndex];
        int diff = sample - predictor;
        int code = 0;
        if (diff < 0) {
            code = 8;
            diff = -diff;
        }
        // delta is the value the code stands for: step/8 plus the step fraction of each set bit.
        int delta = step >> 3;
        if (diff >= step) {
            code |= 4;
            diff -= step;
            delta += step;
        }
        step >>= 1;
        if (diff >= step) {
            code |= 2;
            diff -= step;
            delta += step;
        }
        step >>= 1;
        if (diff >= step) {
            code |= 1;
            delta += step;
        }
        predictor += (code & 8) != 0 ? -delta : delta;
        predictor = Math.max(-32768, Math.min(32767, predictor));
        stepIndex = Math.max(0, Math.min(88, stepIndex + INDEX_TABLE[code]));
        return code;
    }
}
