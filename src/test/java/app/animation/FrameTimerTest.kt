/*
 * Checks FrameTimer against a stub FrameSequenceInfo built from a loop count and frame durations,
 * where a loop count of 0 means endless. Times are milliseconds from the start. Once a finite
 * sequence has played all its loops, frameIndex and nextFrameTime give -1.
 */
package app.animation

import app.frames.FrameSequenceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FrameTimerTest {
    private fun timer(loops: Int, vararg durations: Int) = FrameTimer(object : FrameSequenceInfo {
        override fun frameCount() = durations.size
        override fun frameDurationMs(index: Int) = durations[index]
        override fun loopCount() = loops
    })

    @Test
    fun findsTheFrameAndTheNextFrameTimeInEachLoop() {
        // Frames of 100, 200 and 300 ms make a 600 ms loop. At 150 the timer is in frame 1, which
        // spans [100, 300), so the next frame starts at 300. At 1150 it is 550 into the second
        // loop, in frame 2, which ends at 1200.
        val timer = timer(2, 100, 200, 300)
        assertEquals(600L, timer.getTotalDuration())
        assertEquals(0, timer.frameIndex(0, 0))
        assertEquals(1, timer.frameIndex(150, 0))
        assertEquals(300L, timer.nextFrameTime(150))
        assertEquals(2, timer.frameIndex(1150, 0))
        assertEquals(1200L, timer.nextFrameTime(1150))
    }

    @Test
    fun aFiniteSequenceEndsAfterItsLastLoop() {
        val timer = timer(2, 100, 200, 300)
        assertFalse(timer.isInfinite)
        // Two loops end at 1200, so that instant already has no frame.
        assertEquals(-1, timer.frameIndex(1200, 0))
        assertEquals(-1L, timer.nextFrameTime(1200))
    }

    @Test
    fun anInfiniteSequenceNeverEnds() {
        val timer = timer(0, 100, 200, 300)
        assertTrue(timer.isInfinite)
        // 600_000_150 is 150 past a whole number of 600 ms loops, which gives frame 1 with the
        // next frame at 600_000_300.
        assertEquals(1, timer.frameIndex(600_000_150, 0))
        assertEquals(600_000_300L, timer.nextFrameTime(600_000_150))
    }

    @Test
    fun aZeroTotalDurationHasNoNextFrameAndRestsOnItsLastFrame() {
        // When all durations are 0, there is no next frame and the last frame, 1, stays shown.
        // With no frames at all, the index is 0.
        assertEquals(-1L, timer(0, 0, 0).nextFrameTime(10))
        assertEquals(1, timer(0, 0, 0).frameIndex(10, 0))
        assertEquals(0, timer(0).frameIndex(10, 0))
    }
}
