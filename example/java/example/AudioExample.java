/*
 * Queues a raw 16-bit PCM file on the spatial-audio engine and prints what the engine and queue
 * report. It builds the engine from settings, fills and ends one decoder queue, moves it through
 * play and pause, and places the listener. It then tears everything down: the queue goes back to
 * its engine before any wrapper is released.
 */
package example;

import com.cybera.audio360.AudioEngine;
import com.cybera.audio360.ChannelMap;
import com.cybera.audio360.ChannelMaps;
import com.cybera.audio360.EngineInitSettings;
import com.cybera.audio360.Quaternion;
import com.cybera.audio360.SpatDecoderQueue;
import com.cybera.audio360.Vector3;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Uses the spatial-audio wrapper as a game would: queues a raw 16-bit PCM file in the given
 * channel map and prints what the engine reports. Arguments: the PCM file and a ChannelMap name.
 */
public class AudioExample {
    public static void main(String[] args) throws Exception {
        // The file is taken as raw samples with no header, two bytes per sample.
        byte[] pcm = Files.readAllBytes(Paths.get(args[0]));
        ChannelMap map = ChannelMap.valueOf(args[1]);

        EngineInitSettings settings = new EngineInitSettings();
        settings.getAudioSettings().setSampleRate(48000);
        settings.getAudioSettings().setBufferSize(512);
        settings.getMemorySettings().setSpatQueueSizePerChannel(4096);
        // The tests show create answers null when the sample rate or buffer size is zero.
        AudioEngine engine = AudioEngine.create(settings, null);
        engine.start();

        SpatDecoderQueue queue = engine.createSpatDecoderQueue();
        // The count is in samples over all of the map's channels, so the byte length is halved;
        // for example, 9600 bytes give 4800 samples, and an odd trailing byte is dropped. The
        // answer can be lower than the count when the queue is full: the tests offer 3000 stereo
        // samples to a queue of 1000 per channel and get 2000 back.
        int enqueued = queue.enqueueDataInt16(ByteBuffer.wrap(pcm), pcm.length / 2, map);
        queue.setEndOfStream(true);
        System.out.println("channels: " + ChannelMaps.getNumChannels(map));
        System.out.println("enqueued samples: " + enqueued);
        System.out.println("queue size: " + queue.getQueueSize(map));
        System.out.println("free space: " + queue.getFreeSpaceInQueue(map));
        queue.setVolume(0.8f, 0.2f);
        queue.play();
        System.out.println("after play: " + queue.getPlayState());
        queue.pause();
        System.out.println("after pause: " + queue.getPlayState());
        // The tests get 10 ms for a 480-sample buffer at 48000 Hz.
        System.out.println("latency ms: " + engine.getOutputLatencyMs());

        // The arguments are w, x, y, z, as toString prints them, so w = y = 0.7071 is a quarter
        // turn about the y axis.
        Quaternion rotation = new Quaternion(0.7071f, 0, 0.7071f, 0);
        Vector3 position = new Vector3(1, 0, -2);
        engine.setListenerRotation(rotation);
        engine.enablePositionalTracking(true, position);
        System.out.println("rotation: " + rotation);
        System.out.println("position: " + position);

        // The queue is destroyed through the engine that made it, before that engine and the
        // settings are released.
        engine.suspend();
        engine.destroySpatDecoderQueue(queue);
        rotation.release();
        position.release();
        engine.release();
        settings.release();
    }
}
