/*
 * Turns a time-ordered stream of accelerometer samples, plus on/off-body and abnormal-heart
 * notices, into detection events. Each onAccel call first trims a short sample history and checks
 * the off-body timeout, then runs three trackers in a fixed order: a quiet-block tracker for
 * prolonged no motion, a long free-fall run detector, and a fall state machine. Quiet tracking and
 * the fall state machine summarise samples in fixed-length blocks by the mean and spread of the
 * magnitude. Off-body state is shared by all three: while the watch is off, no new fall candidate,
 * no-motion event or long free fall is reported. Samples must arrive with non-decreasing
 * timestamps.
 */
package com.fenlarel.byeolil.engine

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Longest spacing between low-g samples that still counts as one continuous drop; a larger gap
 * restarts the run.
 */
const val FREE_FALL_MAX_GAP_MILLIS = 100L

/**
 * Standard gravity in metres per second squared.
 */
const val STANDARD_GRAVITY = 9.80665

class MotionEngine(
    config: DetectionConfig = DetectionConfig(),
) {

    /**
     * IDLE waits for an impact, SETTLE follows a burst of impacts, STILL measures stillness before
     * confirming, and LYING follows a reported fall or long drop until movement resumes.
     */
    private enum class Phase { IDLE, SETTLE, STILL, LYING }

    /**
     * Ensures one NoMotionDetected per quiet stretch; cleared whenever the stretch breaks.
     */
    private var noMotionFired = false
    private var quietBlock: Block? = null

    private var lastMillis: Long? = null

    var config: DetectionConfig = config
        private set

    /**
     * Later checks use the new values, but blocks already open keep the minimum sample count they
     * were created with.
     */
    fun reconfigure(next: DetectionConfig) {
        config = next
    }

    val stats: EngineStats = EngineStats()

    /**
     * True only while a fall candidate is being judged, not after one has been reported.
     */
    val candidateOpen: Boolean
        get() = phase == Phase.SETTLE || phase == Phase.STILL

    /**
     * startCandidate clears this flag, so it only shortens the stillness window when noted after
     * the current impact.
     */
    fun noteAbnormalHeart() {
        heartAbnormal = true
    }

    /**
     * Equal timestamps are accepted. The history is updated first so the lookbacks see recent
     * samples, and followDrop runs before followFall so a long drop switches to LYING and that
     * state handles the same sample.
     */
    fun onAccel(s: AccelSample): List<Detection> {
        val last = lastMillis
        // Samples arriving out of order are counted and dropped.
        if (last != null && s.tMillis < last) {
            stats.outOfOrder++
            return emptyList()
        }
        lastMillis = s.tMillis

        val out = ArrayList<Detection>()
        remember(s)
        watchOffTimeout(s.tMillis, out)
        followQuiet(s, out)
        followDrop(s, out)
        followFall(s, out)
        return out
    }

    /**
     * Repeated off reports keep the first off time. Going off cancels an open candidate but keeps
     * LYING. Coming back resets quiet tracking and reports WatchOn only if WatchOff fired: off at
     * 10_000 and on at 75_500 gives 65 seconds.
     */
    fun onOffBody(tMillis: Long, onBody: Boolean): List<Detection> {
        if (!onBody) {
            if (offSince == null) {
                offSince = tMillis
                offFired = false
                if (phase == Phase.SETTLE || phase == Phase.STILL) phase = Phase.IDLE
            }
            return emptyList()
        }
        val off = offSince ?: return emptyList()
        val fired = offFired
        offSince = null
        offFired = false
        quietSince = null
        noMotionFired = false
        return if (fired) listOf(WatchOn(tMillis, (tMillis - off) / 1000)) else emptyList()
    }

    /**
     * Keeps about 2.5 s of samples: at t=10_000 anything before 7_500 is dropped, which bounds
     * both lookbacks.
     */
    private fun remember(s: AccelSample) {
        history.addLast(s)
        val cutoff = s.tMillis - HISTORY_MILLIS
        while (history.isNotEmpty() && history.first().tMillis < cutoff) history.removeFirst()
    }

    private val history = ArrayDeque<AccelSample>()

    private var offSince: Long? = null
    private var offFired = false
    private var quietSince: Long? = null

    /**
     * Runs only on accelerometer samples, so WatchOff is stamped with the first sample at or after
     * the timeout.
     */
    private fun watchOffTimeout(t: Long, out: MutableList<Detection>) {
        val off = offSince ?: return
        if (!offFired && t - off >= config.offBodyMillis) {
            offFired = true
            out += WatchOff(t, off)
        }
    }

    /**
     * A block starts at the first sample that does not fit the previous one, so block edges follow
     * sample times rather than a fixed grid.
     */
    private fun followQuiet(s: AccelSample, out: MutableList<Detection>) {
        val block = quietBlock ?: newBlock(s.tMillis).also { quietBlock = it }
        if (s.tMillis < block.startMillis + config.blockMillis) {
            block.add(s)
            return
        }
        closeQuietBlock(block, out)
        // After a gap of a whole block the quiet stretch restarts even if the closed block was
        // quiet.
        if (skippedWholeBlock(block, s.tMillis)) {
            stats.sparseBlocks++
            quietSince = null
            noMotionFired = false
        }
        quietBlock = newBlock(s.tMillis).also { it.add(s) }
    }

    // A gap of at least one full block means the samples were too sparse to trust continuity.
    private fun skippedWholeBlock(block: Block, nowMillis: Long): Boolean =
        nowMillis >= block.startMillis + 2L * config.blockMillis

    /**
     * Quiet needs enough samples, low spread and a mean near 1 g, as when resting. Example with
     * 1_000 ms blocks and noMotionMillis 60_000, quiet from 0: the block starting at 59_000 ends
     * at 60_000 and fires there. Nothing fires while off body or lying.
     */
    private fun closeQuietBlock(block: Block, out: MutableList<Detection>) {
        val quiet =
            block.isEnough &&
                block.stdG() < config.noMotionStdG &&
                abs(block.meanG() - 1.0) < config.stillMeanToleranceG
        if (!block.isEnough) stats.sparseBlocks++
        if (!quiet) {
            quietSince = null
            noMotionFired = false
            return
        }
        // The stretch starts at the first quiet block, and its length runs to the end of the
        // current block.
        val since = quietSince ?: block.startMillis.also { quietSince = it }
        val blockEnd = block.startMillis + config.blockMillis
        if (!noMotionFired && offSince == null &&
            phase != Phase.LYING && blockEnd - since >= config.noMotionMillis
        ) {
            noMotionFired = true
            out += NoMotionDetected(atMillis = blockEnd, sinceMillis = since)
        }
    }

    /**
     * State of the current low-g run: start, last sample time, lowest magnitude and whether it was
     * reported.
     */
    private var dropStart: Long? = null
    private var dropLast = 0L
    private var dropMinG = 0.0
    private var dropFired = false

    /**
     * A longFreeFallMillis of zero or less disables this check. A sample below freeFallG that
     * comes after a gap starts a new run instead of being skipped.
     */
    private fun followDrop(s: AccelSample, out: MutableList<Detection>) {
        if (config.longFreeFallMillis <= 0L) return
        val g = s.magnitudeG
        val gap = dropStart != null && s.tMillis - dropLast > FREE_FALL_MAX_GAP_MILLIS
        if (g >= config.freeFallG || gap) {
            dropStart = null
            dropFired = false
            if (g >= config.freeFallG) return
        }
        val start = dropStart ?: s.tMillis.also {
            dropStart = it
            dropMinG = g
        }
        dropLast = s.tMillis
        dropMinG = min(dropMinG, g)
        if (!dropFired && s.tMillis - start >= config.longFreeFallMillis) {
            // While off body the run is not marked reported, so it can still fire later in the
            // same run.
            if (offSince != null) return
            dropFired = true
            // LYING ignores impacts, so the landing after a long drop does not open a separate
            // candidate.
            phase = Phase.LYING
            // Movement within the chain window, such as the landing, does not end LYING.
            lyingHoldUntil = s.tMillis + config.impactChainMillis
            fallBlock = newBlock(s.tMillis)
            out += FreeFallDetected(
                atMillis = s.tMillis,
                sinceMillis = start,
                minG = dropMinG,
            )
        }
    }

    /**
     * impactAt is the latest impact, chainStart the first impact of the current chain, and peakG
     * the highest magnitude since the candidate began.
     */
    private var phase = Phase.IDLE
    private var impactAt = 0L
    private var chainStart = 0L
    private var peakG = 0.0
    private var freeFall = false
    private var heartAbnormal = false

    /**
     * Summed x, y, z of still blocks; only its direction is used for the orientation angle.
     */
    private val stillSum = DoubleArray(3)
    private var stillFrom = 0L
    private var fallBlock: Block? = null
    private var lyingHoldUntil = 0L

    private fun followFall(s: AccelSample, out: MutableList<Detection>) {
        val g = s.magnitudeG
        when (phase) {
            Phase.IDLE -> {
                if (g >= config.impactG && offSince == null) startCandidate(s)
            }

            Phase.SETTLE -> {
                peakG = maxOf(peakG, g)
                if (g >= config.impactG) {
                    // An impact more than the chain window after the chain began opens a new
                    // chain, so free fall and the pre-impact direction are judged again. The old
                    // direction is kept if too few samples are found.
                    if (s.tMillis - chainStart > config.impactChainMillis) {
                        chainStart = s.tMillis
                        freeFall = hadFreeFall(s.tMillis)
                        preVector = meanVector(
                            s.tMillis - PRE_FROM_MILLIS,
                            s.tMillis - PRE_TO_MILLIS,
                        ) ?: preVector
                    } else {
                        // Within a chain, free fall can only turn true, never back to false.
                        freeFall = freeFall || hadFreeFall(s.tMillis)
                    }
                    impactAt = s.tMillis
                }
                // Settling waits settleMillis after the latest impact, so each new impact pushes
                // it back.
                if (s.tMillis >= impactAt + config.settleMillis) beginStill(s.tMillis, firstFallSample = s)
            }

            Phase.STILL -> {
                // A fresh impact while still restarts the candidate and is counted as a movement
                // cancel.
                if (g >= config.impactG) {
                    stats.cancelledMoved++
                    startCandidate(s)
                } else {
                    feedFallBlock(s, out)
                }
            }

            Phase.LYING -> {
                feedFallBlock(s, out)
            }
        }
    }

    private var preVector: DoubleArray? = null

    private fun startCandidate(s: AccelSample) {
        stats.fallCandidates++
        phase = Phase.SETTLE
        heartAbnormal = false
        impactAt = s.tMillis
        chainStart = s.tMillis
        peakG = s.magnitudeG
        freeFall = hadFreeFall(s.tMillis)
        // Baseline direction from samples 2_000 to 700 ms before the impact; null if too few,
        // which rules out orientation evidence.
        preVector = meanVector(s.tMillis - PRE_FROM_MILLIS, s.tMillis - PRE_TO_MILLIS)
    }

    private fun beginStill(t: Long, firstFallSample: AccelSample) {
        phase = Phase.STILL
        stillFrom = t
        stillSum.fill(0.0)
        fallBlock = newBlock(t).also { it.add(firstFallSample) }
    }

    /**
     * Same block rollover as the quiet tracker, but the summaries feed the stillness checks.
     */
    private fun feedFallBlock(s: AccelSample, out: MutableList<Detection>) {
        val block = fallBlock ?: newBlock(s.tMillis).also { fallBlock = it }
        if (s.tMillis < block.startMillis + config.blockMillis) {
            block.add(s)
            return
        }
        closeFallBlock(block, s.tMillis, out)
        // In STILL a gap of a whole block restarts the stillness window; LYING ignores gaps.
        if (phase == Phase.STILL && skippedWholeBlock(block, s.tMillis)) {
            stats.sparseBlocks++
            stillFrom = s.tMillis
            stillSum.fill(0.0)
        }
        fallBlock = newBlock(s.tMillis).also { it.add(s) }
    }

    private fun closeFallBlock(block: Block, nowMillis: Long, out: MutableList<Detection>) {
        // A sparse block carries no evidence: in STILL it restarts the window, in LYING it changes
        // nothing.
        if (!block.isEnough) {
            stats.sparseBlocks++
            if (phase == Phase.STILL) {
                stillFrom = nowMillis
                stillSum.fill(0.0)
            }
            return
        }
        val still = block.stdG() < config.stillStdG &&
            abs(block.meanG() - 1.0) < config.stillMeanToleranceG
        when (phase) {
            Phase.STILL -> {
                if (!still) {
                    stats.cancelledMoved++
                    phase = Phase.IDLE
                    return
                }
                block.addVectorTo(stillSum)
                // Example: stillFrom 10_000 with 1_000 ms blocks, the block starting at 14_000
                // gives 5_000 ms still.
                val stillFor = block.startMillis + config.blockMillis - stillFrom
                if (stillFor >= stillNeededMillis()) {
                    // evaluate always leaves STILL, so a candidate is judged only once.
                    evaluate(nowMillis, stillFor, out)
                }
            }

            Phase.LYING -> {
                // Movement ends LYING only from blocks starting after the hold set by a long drop.
                if (!still && block.startMillis >= lyingHoldUntil) phase = Phase.IDLE
            }

            else -> Unit
        }
    }

    // Strong evidence of a fall shortens the stillness window required before confirming.
    private fun stillNeededMillis(): Long =
        if (heartAbnormal || peakG >= config.strongImpactG ||
            (freeFall && peakG >= config.strongFreeFallImpactG)
        ) {
            config.stillWindowMillis
        } else {
            config.weakStillWindowMillis
        }

    /**
     * Confirmation needs free fall or a large enough turn between the pre-impact direction and the
     * still direction. Example: upright (0,0,1) to lying (1,0,0) is 90 degrees.
     */
    private fun evaluate(nowMillis: Long, stillFor: Long, out: MutableList<Detection>) {
        val angle = preVector?.let { angleDeg(it, stillSum) }
        val orientationChange = angle != null && angle >= config.orientationChangeDeg

        if (!freeFall && !orientationChange) {
            stats.rejectedNoEvidence++
            phase = Phase.IDLE
            return
        }

        // LYING blocks no-motion events and new candidates until a non-still block ends it.
        phase = Phase.LYING
        out += FallDetected(
            atMillis = nowMillis,
            impactAtMillis = impactAt,
            peakG = peakG,
            freeFall = freeFall,
            orientationChangeDeg = angle,
            stillSeconds = stillFor / 1000,
        )
    }

    /**
     * Looks for a run of consecutive below-threshold samples in the lookback window, excluding the
     * impact sample itself, measured from the run's first sample. With a 80 ms minimum, low
     * samples at 0, 20, …, 80 succeed at 80. The window cannot reach beyond the trimmed history.
     */
    private fun hadFreeFall(impactMillis: Long): Boolean {
        val from = impactMillis - config.freeFallLookbackMillis
        var runStart: Long? = null
        for (sample in history) {
            if (sample.tMillis < from || sample.tMillis >= impactMillis) continue
            if (sample.magnitudeG < config.freeFallG) {
                val run = runStart ?: sample.tMillis.also { runStart = it }
                if (sample.tMillis - run >= config.freeFallMinMillis) return true
            } else runStart = null
        }
        return false
    }

    /**
     * Returns the sum, not the mean; callers only use its direction.
     */
    private fun meanVector(fromMillis: Long, toMillis: Long): DoubleArray? {
        val sum = DoubleArray(3)
        var n = 0
        for (sample in history) {
            if (sample.tMillis < fromMillis || sample.tMillis >= toMillis) continue
            sum[0] += sample.x
            sum[1] += sample.y
            sum[2] += sample.z
            n++
        }
        return if (n >= config.minSamplesPerBlock) sum else null
    }

    private fun newBlock(startMillis: Long): Block = Block(startMillis, config.minSamplesPerBlock)

    private class Block(
        val startMillis: Long,
        private val minCount: Int,
    ) {
        private var n = 0
        private var sum = 0.0
        private var sumSq = 0.0
        private val vector = DoubleArray(3)

        fun add(s: AccelSample) {
            val g = s.magnitudeG
            n++
            sum += g
            sumSq += g * g
            vector[0] += s.x
            vector[1] += s.y
            vector[2] += s.z
        }

        // At least one sample is needed even when the configured minimum is zero.
        val isEnough: Boolean
            get() = n >= maxOf(1, minCount)

        fun meanG(): Double = if (n == 0) 0.0 else sum / n

        fun stdG(): Double {
            // An empty block never counts as quiet or still.
            if (n == 0) return Double.MAX_VALUE
            val mean = sum / n
            // Variance as mean of squares minus squared mean, clamped because rounding can make it
            // slightly negative.
            return sqrt(maxOf(0.0, sumSq / n - mean * mean))
        }

        fun addVectorTo(target: DoubleArray) {
            for (i in 0 until 3) {
                target[i] += vector[i]
            }
        }
    }

    private companion object {
        private const val PRE_FROM_MILLIS = 2_000L
        private const val PRE_TO_MILLIS = 700L
        private const val HISTORY_MILLIS = 2_500L

        fun angleDeg(a: DoubleArray, b: DoubleArray): Double? {
            val na = sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2])
            val nb = sqrt(b[0] * b[0] + b[1] * b[1] + b[2] * b[2])
            // A zero vector has no direction, so no angle is reported.
            if (na == 0.0 || nb == 0.0) return null
            // Clamping keeps rounding just outside −1 to 1 from making acos return NaN.
            val cos = ((a[0] * b[0] + a[1] * b[1] + a[2] * b[2]) / (na * nb)).coerceIn(-1.0, 1.0)
            return Math.toDegrees(acos(cos))
        }
    }
}
