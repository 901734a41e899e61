package family.tv.brave

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class RadioOwnershipTest {
    @Before
    fun fresh() = RadioOwnership.resetForTest()

    @Test
    fun userStopOrStationChangeMeansNoResume() {
        RadioOwnership.open("rb:1", wasPlaying = true, mode = RoomMode.VIDEO_AUDIO)
        RadioOwnership.stationChanged("rb:2")
        assertEquals(HandoffPhase.RADIO_PLAYING, RadioOwnership.finish("returned", ExternalAudio.SILENT).phase)
        RadioOwnership.open("rb:1", wasPlaying = true, mode = RoomMode.VIDEO_AUDIO)
        RadioOwnership.userStopped()
        assertFalse(RadioOwnership.finish("returned", ExternalAudio.UNVERIFIED).manualRecovery)
    }

    @Test
    fun visualRoomKeepsTheRadioAndItsFirstFinishOnlyMarksTheVideoAudible() {
        val open = RadioOwnership.open("rb:1", wasPlaying = true, mode = RoomMode.VISUAL)
        assertFalse(open.pauseRadio || open.unmuteExternal)
        assertEquals(HandoffPhase.VIDEO_MUTED, RadioOwnership.phase)
        assertFalse(RadioOwnership.finish("returned", ExternalAudio.SILENT).resumeRadio)
        assertTrue(RadioOwnership.finish("returned", ExternalAudio.SILENT).resumeRadio)
    }

    @Test
    fun interpretJudgesOnlyTheTargetsSessions() {
        assertEquals(ExternalAudio.PLAYING, interpret(listOf(ExternalSight("com.brave.browser", 6))))
        assertEquals(ExternalAudio.SILENT, interpret(listOf(ExternalSight("com.brave.browser", 2), ExternalSight("com.brave.browser", 0))))
        assertEquals(ExternalAudio.UNVERIFIED, interpret(listOf(ExternalSight("com.brave.browser", null))))
        assertEquals(ExternalAudio.UNVERIFIED, interpret(listOf(ExternalSight("org.other", 2))))
    }
}
