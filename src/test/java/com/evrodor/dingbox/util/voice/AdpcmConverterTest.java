package com.evrodor.dingbox.util.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** The voice prompt's conversion of a recorded clip to IMA ADPCM. */
@RunWith(RobolectricTestRunner.class)
public class AdpcmConverterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void knownSamplesGiveKnownCodes() throws Exception {
        File pcm = folder.newFile("15.pcm");
        // 16-bit little-endian samples 0, 100, 200, -100, -100
        Files.write(pcm.toPath(), new byte[]{0, 0, 100, 0, (byte) 200, 0, (byte) 0x9C, (byte) 0xFF, (byte) 0x9C, (byte) 0xFF});
        BoxAudio clip = new BoxAudio();
        clip.setIndex(15);
        clip.setLocalPath(pcm.getPath());

        List<BoxAudio> out = new AdpcmConverter().convertPcm2Adpcm(Collections.singletonList(clip)).toBlocking().single();

        assertEquals(1, out.size());
        assertEquals(15, out.get(0).getIndex());
        File adpcm = new File(folder.getRoot(), "15.adpcm");
        assertEquals(adpcm.getPath(), out.get(0).getLocalPath());
        // codes 0, 7, 7, 15, 12: two a byte, the first in the low nibble; the odd last one alone
        assertArrayEquals(new byte[]{0x70, (byte) 0xF7, 0x0C}, Files.readAllBytes(adpcm.toPath()));
    }
}
