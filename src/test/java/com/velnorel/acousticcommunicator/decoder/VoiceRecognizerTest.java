/*
 * Checks the recognizer's lifecycle: it reports stopped when new, stays running through start and
 * a pause, and reports stopped again after stop.
 */
package com.velnorel.acousticcommunicator.decoder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecognizerTest {

    @Test
    public void startsPausesAndStops() {
        VoiceRecognizer recognizer = new VoiceRecognizer();
        recognizer.setFreqs(new int[]{4000, 4200, 4600});
        assertTrue(recognizer.isStopped());
        recognizer.start();
        // A pause does not count as stopped, so isStopped stays false until stop is called.
        recognizer.pause(100);
        assertFalse(recognizer.isStopped());
        recognizer.stop();
        assertTrue(recognizer.isStopped());
    }
}
