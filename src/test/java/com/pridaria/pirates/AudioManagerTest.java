/*
 * Robolectric tests of AudioManager's static music player and sample pool. Before each test the
 * shadow media player is told every source lasts 2500 ms, because nothing here decodes the file;
 * the tests then drive AudioManager and read its player's state through the shadow.
 */
package com.pridaria.pirates;

import static com.pridaria.pirates.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest
{
    /** The device decodes it: the test gives the player its length. */
    private static final String TRACK = "Sounds/silence.wav";

    @Before
    public void openGameScreen()
    {
        Host.openGame();
        // MediaInfo(2500, 0) is a 2500 ms duration with no preparation delay, which
        // getSampleDuration later reports as 2.5 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
    }

    @Test
    public void musicPlaysPausesResumesAndStops()
    {
        AudioManager.loadMusicTrack(TRACK);
        AudioManager.playMusic(0.5f, true);
        assertTrue(AudioManager.player.isPlaying());
        assertTrue(AudioManager.player.isLooping());
        assertEquals(0.5f, shadowOf(AudioManager.player).getLeftVolume(), 0f);

        AudioManager.pause();
        assertFalse(AudioManager.player.isPlaying());
        // isMusicPlaying stays true while paused; only stopMusic clears it.
        assertTrue(AudioManager.isMusicPlaying());
        AudioManager.resume();
        assertTrue(AudioManager.player.isPlaying());

        AudioManager.setMusicVolume(0.2f);
        assertEquals(0.2f, shadowOf(AudioManager.player).getLeftVolume(), 0f);
        AudioManager.stopMusic();
        assertFalse(AudioManager.isMusicPlaying());
    }

    @Test
    public void samplesLoadInTheBackgroundAndPlay() throws Exception
    {
        int sample = AudioManager.loadSample(TRACK);
        // Samples load off the main thread, so the test polls for up to five seconds instead of
        // checking at once.
        idleUntil(() -> AudioManager.isSampleLoaded(sample));
        assertFalse(AudioManager.isSampleLoaded(-1));
        int stream = AudioManager.playSample(sample, 0.7f, 1.5f, true);
        assertTrue(stream > 0);
        // An unknown sample id -1 yields stream -1 rather than an exception.
        assertEquals(-1, AudioManager.playSample(-1, 1f, 1f, false));
        assertEquals(2.5f, AudioManager.getSampleDuration(TRACK), 0.001f);
    }
}
