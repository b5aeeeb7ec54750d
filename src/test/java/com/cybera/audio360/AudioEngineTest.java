/*
 * Runs the audio engine wrapper through settings, start, listener pose, suspend and release, and
 * checks the result codes. Also checks queue capacity counted in samples over all channels, play
 * states, and the channel counts and printed forms of positions.
 */
package com.cybera.audio360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;

/**
 * The spatial-audio wrapper as a game uses it.
 */
public class AudioEngineTest {
    /**
     * Only the sample rate, buffer size and queue size per channel vary between tests.
     */
    private static AudioEngine engine(float sampleRate, int bufferSize, int queueSizePerChannel) {
        EngineInitSettings settings = new EngineInitSettings();
        settings.getAudioSettings().setSampleRate(sampleRate);
        settings.getAudioSettings().setBufferSize(bufferSize);
        settings.getMemorySettings().setSpatQueueSizePerChannel(queueSizePerChannel);
        return AudioEngine.create(settings, null);
    }

    @Test
    public void engineRunsWithTheSettingsItWasGiven() {
        AudioEngine engine = engine(48000, 480, 1024);

        assertEquals(ResultCode.OK, engine.start());
        // 480 samples at 48000 Hz give 10 ms.
        assertEquals(10.0, engine.getOutputLatencyMs(), 1e-9);
        engine.setListenerRotation(new Quaternion(1, 0, 0, 0));
        assertEquals(ResultCode.OK, engine.enablePositionalTracking(true, new Vector3(0, 1, 0)));
        assertEquals(ResultCode.INVALID_PARAM, engine.enablePositionalTracking(true, null));
        assertEquals(ResultCode.OK, engine.suspend());
        engine.release();
        // The engine fails to start again once it has been released.
        assertEquals(ResultCode.FAIL, engine.start());

        assertNull(engine(0, 480, 1024));
        assertNull(engine(48000, 0, 1024));
    }

    @Test
    public void queueHoldsWhatFitsUntilFlushed() {
        AudioEngine engine = engine(48000, 480, 1000);
        SpatDecoderQueue queue = engine.createSpatDecoderQueue();

        // 1000 samples per channel hold 2000 stereo samples, so of the 3000 offered (6000 bytes),
        // 2000 are taken and no space is left.
        assertEquals(2000, queue.enqueueDataInt16(ByteBuffer.allocate(6000), 3000, ChannelMap.STEREO));
        assertEquals(2000, queue.getQueueSize(ChannelMap.STEREO));
        assertEquals(0, queue.getFreeSpaceInQueue(ChannelMap.STEREO));
        queue.flushQueue();
        assertEquals(600, queue.enqueueDataInt16(ByteBuffer.allocate(1200), 600, ChannelMap.TBE_6));
        // After the flush, 600 samples queued as TBE_6 leave 1800 free when counted as STEREO.
        assertEquals(1800, queue.getFreeSpaceInQueue(ChannelMap.STEREO));
        queue.setEndOfStream(true);
        assertTrue(queue.isEndOfStream());

        assertEquals(PlayState.STOPPED, queue.getPlayState());
        assertEquals(ResultCode.OK, queue.play());
        assertEquals(PlayState.PLAYING, queue.getPlayState());
        assertEquals(ResultCode.OK, queue.pause());
        assertEquals(PlayState.PAUSED, queue.getPlayState());
        queue.setVolume(0.5f, 0.1f);
        queue.enableFocus(true, false);

        engine.destroySpatDecoderQueue(queue);
        // A destroyed queue reports INVALID rather than failing.
        assertEquals(PlayState.INVALID, queue.getPlayState());
    }

    @Test
    public void channelMapsAndPositionsDescribeThemselves() {
        assertEquals(10, ChannelMaps.getNumChannels(ChannelMap.TBE_8_2));
        assertEquals(2, ChannelMaps.getNumChannels(ChannelMap.TBE_8_PAIR3));
        assertEquals(1, ChannelMaps.getNumChannels(ChannelMap.HEADLOCKED_CHANNEL1));
        assertEquals(18, ChannelMaps.getNumChannels(ChannelMap.AMBIX_16_2));
        // The printed order is w, x, y, z, matching the constructor's arguments.
        assertEquals("w: 1.0 x: 0.0 y: 0.5 z: 0.0", new Quaternion(1, 0, 0.5f, 0).toString());
        assertEquals("x: 1.0 y: 2.0 z: 3.0", new Vector3(1, 2, 3).toString());
    }
}
