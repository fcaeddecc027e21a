/*
 * Drives LagDetector with pairs of time in milliseconds and a sample value, and checks the Step it
 * returns. Three slow samples in a row start a spike, and the first fast sample or a maximum
 * duration ends it. A cooldown then holds back new starts.
 */
package io.github.elvato.helmsman.metrics;

import static io.github.elvato.helmsman.metrics.LagDetector.Step.ENDED;
import static io.github.elvato.helmsman.metrics.LagDetector.Step.NONE;
import static io.github.elvato.helmsman.metrics.LagDetector.Step.STARTED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LagDetectorTest {

    @Test
    void threeSlowSamplesStartASpikeThatEndsOnTheFirstFastOne() {
        LagDetector d = new LagDetector();
        // Two slow samples, then one at exactly the threshold: no spike.
        assertEquals(NONE, d.observe(0, 80));
        assertEquals(NONE, d.observe(1000, 80));
        // 50 is not above the threshold, so it breaks the run of slow samples.
        assertEquals(NONE, d.observe(2000, 50));
        assertTrue(d.idle());
        assertEquals(NONE, d.observe(3000, 60));
        assertEquals(NONE, d.observe(4000, 90));
        // The third slow sample in a row since the reset.
        assertEquals(STARTED, d.observe(5000, 150));
        assertEquals(NONE, d.observe(6000, 100));
        assertEquals(ENDED, d.observe(9000, 10));
        // Duration 9000 minus 3000, peak 150, average (60 + 90 + 150 + 100) / 4 = 100: the spike
        // runs from the first slow sample and leaves out the fast one.
        assertEquals(new LagDetector.Spike(6000, 150, 100), d.lastSpike());
    }

    @Test
    void aSpikeEndsAtTheLongestDurationAndACooldownFollows() {
        LagDetector d = new LagDetector();
        d.observe(0, 100);
        d.observe(1000, 100);
        assertEquals(STARTED, d.observe(2000, 100));
        assertEquals(NONE, d.observe(59_999, 100));
        // 60,000 ms after the first slow sample the spike ends, even though this sample is slow.
        assertEquals(ENDED, d.observe(60_000, 200));
        // Average (4 × 100 + 200) / 5 = 120, so the ending sample is included.
        assertEquals(new LagDetector.Spike(60_000, 200, 120), d.lastSpike());
        for (long t = 61_000; t < 122_000; t += 1000) {
            assertEquals(NONE, d.observe(t, 100), "at " + t);
        }
        // Every slow sample from 61,000 to 121,000 returned NONE; the next start comes at 122,000.
        assertEquals(STARTED, d.observe(122_000, 100));
    }
}
