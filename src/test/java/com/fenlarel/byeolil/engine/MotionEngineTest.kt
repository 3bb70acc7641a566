/*
 * Tests drive a MotionEngine with synthetic accelerometer traces and check both the events it
 * returns and the counters in its stats. The helpers build traces at a 20 ms step, and the fall
 * trace chains rest, a low-magnitude fall, one impact sample, then stillness either upright or on
 * its side. Each test builds its own engine, so no state carries between them.
 */
package com.fenlarel.byeolil.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Trace values are in these units, so an impact of 5.0 * G is asserted back as a peakG of 5.0.
 */
const val G = STANDARD_GRAVITY

/** Samples every [step] ms from [from] until [until], all the same vector. */
fun samples(from: Long, until: Long, x: Double, y: Double, z: Double, step: Long = 20) =
    (from until until step step).map { AccelSample(it, x, y, z) }

/**
 * Upright at rest for 2 s, falling for 300 ms, an impact of [impactG] at 2300, then still until
 * [until], turned onto its side when [turn].
 */
fun fall(impactG: Double = 5.0, freeFall: Boolean = true, turn: Boolean = true, until: Long = 14_000) =
    samples(0, 2000, 0.0, 0.0, G) +
        samples(2000, 2300, 0.0, 0.0, if (freeFall) 1.0 else G) +
        AccelSample(2300, 0.0, 0.0, impactG * G) +
        if (turn) samples(2320, until, G, 0.0, 0.0) else samples(2320, until, 0.0, 0.0, G)

class MotionEngineTest {

    // Flattens the per-sample event lists so a whole trace can be checked with one assertion.
    private fun MotionEngine.feed(samples: List<AccelSample>) = samples.flatMap { onAccel(it) }

    @Test fun aFallWithFreeFallAndStillnessIsDetected() {
        val engine = MotionEngine()
        // The trace ends at 2380, just after the 2300 impact, so a candidate is open but nothing
        // has been reported yet.
        assertTrue(engine.feed(fall(until = 2400)).isEmpty())
        assertTrue(engine.candidateOpen)
        // The same engine gets the rest of the trace from 2400 to 14000, which ends the candidate
        // with exactly one detection.
        val found = engine.feed(fall().filter { it.tMillis >= 2400 })
        val detected = found.single() as FallDetected
        assertEquals(2300L, detected.impactAtMillis)
        assertEquals(5.0, detected.peakG, 0.01)
        assertTrue(detected.freeFall)
        assertEquals(10L, detected.stillSeconds)
        assertFalse(engine.candidateOpen)
    }

    @Test fun stillnessAloneOrMovementDoesNotMakeAFall() {
        val upright = MotionEngine()
        // A 7 g impact with no free fall and no change in orientation is rejected and counted, not
        // reported.
        assertTrue(upright.feed(fall(impactG = 7.0, freeFall = false, turn = false)).isEmpty())
        assertEquals(1, upright.stats.rejectedNoEvidence)

        val moved = MotionEngine()
        // Every other sample between 6000 and 7000 swings y to one g, so the device shakes after
        // the impact.
        val stirred = fall().map { if (it.tMillis in 6000 until 7000 && it.tMillis % 40 == 0L) it.copy(y = G) else it }
        assertTrue(moved.feed(stirred).isEmpty())
        assertEquals(1, moved.stats.cancelledMoved)
    }

    @Test fun anAbnormalHeartShortensTheStillWindow() {
        val weak = fall(impactG = 3.0)
        assertTrue(MotionEngine().feed(weak).isEmpty())

        val engine = MotionEngine()
        // The heart note falls between the impact and the stillness that follows.
        engine.feed(weak.filter { it.tMillis <= 2300 })
        engine.noteAbnormalHeart()
        assertTrue(engine.feed(weak.filter { it.tMillis > 2300 }).single() is FallDetected)
    }

    @Test fun longStillnessIsReportedOncePerStreak() {
        val engine = MotionEngine(DetectionConfig(noMotionMillis = 5000))
        val found = engine.feed(samples(0, 20_000, 0.0, 0.0, G))
        // Twenty seconds of rest yields one event at 5000 with no repeat.
        assertEquals(listOf(NoMotionDetected(atMillis = 5000, sinceMillis = 0)), found)
    }

    @Test fun offTheBodyGivesWatchOffAndBackOnGivesWatchOn() {
        val engine = MotionEngine()
        engine.reconfigure(DetectionConfig(offBodyMillis = 5000))
        engine.onOffBody(1000, false)
        assertEquals(listOf(WatchOff(atMillis = 6000, sinceMillis = 1000)),
            engine.feed(samples(0, 8000, 0.0, 0.0, G)))
        // offSeconds is (9000 - 1000) / 1000 = 8.
        assertEquals(listOf(WatchOn(atMillis = 9000, offSeconds = 8)), engine.onOffBody(9000, true))
    }

    @Test fun aLongFreeFallIsReported() {
        val engine = MotionEngine(DetectionConfig(longFreeFallMillis = 300))
        // The raw magnitude is 1.0, so minG is 1.0 / G.
        assertEquals(listOf(FreeFallDetected(atMillis = 300, sinceMillis = 0, minG = 1.0 / G)),
            engine.feed(samples(0, 500, 0.0, 0.0, 1.0)))
    }

    @Test fun aSampleOutOfOrderIsDroppedAndCounted() {
        val engine = MotionEngine()
        engine.onAccel(AccelSample(100, 0.0, 0.0, G))
        // Even a 30 g sample is ignored when its time is before the last one.
        assertTrue(engine.onAccel(AccelSample(50, 0.0, 0.0, 30 * G)).isEmpty())
        assertEquals(1, engine.stats.outOfOrder)
        assertEquals(0, engine.stats.fallCandidates)
    }
}
