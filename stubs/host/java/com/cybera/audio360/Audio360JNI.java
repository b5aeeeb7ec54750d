/*
 * Handles come from a counter and are never reused. A freed, unknown or wrong-kind handle reads as
 * absent, so a call on it answers FAIL, 0, an empty string or a default instead of touching freed
 * memory as native code can.
 */
package com.cybera.audio360;

import android.content.res.AssetManager;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Audio360 native engine, a spatial-audio renderer that can't be had here. It
 * keeps each native object behind a handle and answers from what it was given: settings are
 * stored, queues count the samples they hold, and no sound is played.
 */
class Audio360JNI {
  private static final int OK = 0;
  private static final int FAIL = -1;
  private static final int INVALID_CHANNEL_COUNT = -11;
  private static final int INVALID_PARAM = -23;
  private static final int PLAYING = 0;
  private static final int PAUSED = 1;
  private static final int STOPPED = 2;
  private static final int INVALID_STATE = 3;

  private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
  private static final AtomicLong nextHandle = new AtomicLong(1);

  private static class Audio { float sampleRate = 48000; int bufferSize = 1024; }
  private static class Memory { int spatQueueSizePerChannel = 4096; }
  private record InitSettings(long audio, long memory) {}
  private record Quat(float w, float x, float y, float z) {}
  private record Vector(float x, float y, float z) {}

  private static class Engine {
    final float sampleRate;
    final int bufferSize;
    final int queueSizePerChannel;
    boolean running;
    boolean positionalTracking;
    Vector listenerPosition;
    Quat listenerRotation = new Quat(1, 0, 0, 0);

    Engine(Audio audio, Memory memory) {
      sampleRate = audio.sampleRate;
      bufferSize = audio.bufferSize;
      queueSizePerChannel = memory.spatQueueSizePerChannel;
    }
  }

  private static class Queue {
    final int capacityPerChannel;
    int queuedPerChannel;
    boolean endOfStream;
    int playState = STOPPED;
    float volume = 1;
    float reverbVolume = 1;
    boolean focus;
    boolean excludeOtherSources;
    Quat focusOrientation;
    float focusCone;
    float focusAttenuationDb;

    Queue(int capacityPerChannel) {
      this.capacityPerChannel = capacityPerChannel;
    }
  }

  private static long add(Object object) {
    long handle = nextHandle.getAndIncrement();
    objects.put(handle, object);
    return handle;
  }

  private static <T> T get(long handle, Class<T> type) {
    Object object = objects.get(handle);
    return type.isInstance(object) ? type.cast(object) : null;
  }

  private static void delete(long handle) {
    objects.remove(handle);
  }

  // Settings

  static long new_EngineInitSettings() {
    return add(new InitSettings(add(new Audio()), add(new Memory())));
  }

  static void delete_EngineInitSettings(long handle) {
    InitSettings settings = get(handle, InitSettings.class);
    if (settings != null) {
      delete(settings.audio());
      delete(settings.memory());
    }
    delete(handle);
  }

  static long EngineInitSettings_audioSettings_get(long handle, EngineInitSettings owner) {
    InitSettings settings = get(handle, InitSettings.class);
    return settings == null ? 0 : settings.audio();
  }

  static long EngineInitSettings_memorySettings_get(long handle, EngineInitSettings owner) {
    InitSettings settings = get(handle, InitSettings.class);
    return settings == null ? 0 : settings.memory();
  }

  static void delete_AudioSettings(long handle) {
    delete(handle);
  }

  static void AudioSettings_bufferSize_set(long handle, AudioSettings owner, int value) {
    Audio audio = get(handle, Audio.class);
    if (audio != null) audio.bufferSize = value;
  }

  static void AudioSettings_sampleRate_set(long handle, AudioSettings owner, float value) {
    Audio audio = get(handle, Audio.class);
    if (audio != null) audio.sampleRate = value;
  }

  static void delete_MemorySettings(long handle) {
    delete(handle);
  }

  static void MemorySettings_spatQueueSizePerChannel_set(long handle, MemorySettings owner, int value) {
    Memory memory = get(handle, Memory.class);
    if (memory != null) memory.spatQueueSizePerChannel = value;
  }

  // Engine

  /** Gives 0 for settings the engine could not run with. */
  static long AudioEngine_create__SWIG_0(long settingsHandle, EngineInitSettings settings, AssetManager assets) {
    InitSettings init = get(settingsHandle, InitSettings.class);
    if (init == null) return 0;
    Audio audio = get(init.audio(), Audio.class);
    Memory memory = get(init.memory(), Memory.class);
    if (audio.sampleRate <= 0 || audio.bufferSize <= 0 || memory.spatQueueSizePerChannel < 0) return 0;
    return add(new Engine(audio, memory));
  }

  static void delete_AudioEngine(long handle) {
    delete(handle);
  }

  static int AudioEngine_start(long handle, AudioEngine owner) {
    Engine engine = get(handle, Engine.class);
    if (engine == null) return FAIL;
    engine.running = true;
    return OK;
  }

  static int AudioEngine_suspend(long handle, AudioEngine owner) {
    Engine engine = get(handle, Engine.class);
    if (engine == null) return FAIL;
    engine.running = false;
    return OK;
  }

  /** One output buffer's worth of time. */
  static double AudioEngine_getOutputLatencyMs(long handle, AudioEngine owner) {
    Engine engine = get(handle, Engine.class);
    return engine == null ? 0 : engine.bufferSize * 1000.0 / engine.sampleRate;
  }

  static void AudioEngine_setListenerRotation__SWIG_1(long handle, AudioEngine owner, long quatHandle, Quaternion quat) {
    Engine engine = get(handle, Engine.class);
    Quat rotation = get(quatHandle, Quat.class);
    if (engine != null && rotation != null) engine.listenerRotation = rotation;
  }

  static int AudioEngine_enablePositionalTracking(long handle, AudioEngine owner, boolean enable, long vectorHandle, Vector3 position) {
    Engine engine = get(handle, Engine.class);
    if (engine == null) return FAIL;
    Vector listenerPosition = get(vectorHandle, Vector.class);
    if (enable && listenerPosition == null) return INVALID_PARAM;
    engine.positionalTracking = enable;
    engine.listenerPosition = listenerPosition;
    return OK;
  }

  static long AudioEngine_createSpatDecoderQueue(long handle, AudioEngine owner) {
    Engine engine = get(handle, Engine.class);
    return engine == null ? 0 : add(new Queue(engine.queueSizePerChannel));
  }

  static void AudioEngine_destroySpatDecoderQueue(long handle, AudioEngine owner, long queueHandle, SpatDecoderQueue queue) {
    delete(queueHandle);
  }

  // Decoders: a queue is its own decoder, so the upcasts keep the handle.

  static long SpatDecoderInterface_SWIGUpcast(long handle) {
    return handle;
  }

  static long SpatDecoderQueue_SWIGUpcast(long handle) {
    return handle;
  }

  static void delete_SpatDecoderBase(long handle) {
    delete(handle);
  }

  static int SpatDecoderInterface_play(long handle, SpatDecoderInterface owner) {
    return setPlayState(handle, PLAYING);
  }

  static int SpatDecoderInterface_pause(long handle, SpatDecoderInterface owner) {
    return setPlayState(handle, PAUSED);
  }

  private static int setPlayState(long handle, int playState) {
    Queue queue = get(handle, Queue.class);
    if (queue == null) return FAIL;
    queue.playState = playState;
    return OK;
  }

  static int SpatDecoderInterface_getPlayState(long handle, SpatDecoderInterface owner) {
    Queue queue = get(handle, Queue.class);
    return queue == null ? INVALID_STATE : queue.playState;
  }

  static void SpatDecoderInterface_setVolume__SWIG_1(long handle, SpatDecoderInterface owner, float volume, float reverbVolume) {
    Queue queue = get(handle, Queue.class);
    if (queue == null) return;
    queue.volume = volume;
    queue.reverbVolume = reverbVolume;
  }

  static void SpatDecoderInterface_enableFocus(long handle, SpatDecoderInterface owner, boolean enabled, boolean excludeOtherSources) {
    Queue queue = get(handle, Queue.class);
    if (queue == null) return;
    queue.focus = enabled;
    queue.excludeOtherSources = excludeOtherSources;
  }

  static void SpatDecoderInterface_setFocusOrientationQuat(long handle, SpatDecoderInterface owner, long quatHandle, Quaternion quat) {
    Queue queue = get(handle, Queue.class);
    if (queue != null) queue.focusOrientation = get(quatHandle, Quat.class);
  }

  static void SpatDecoderInterface_setFocusProperties(long handle, SpatDecoderInterface owner, float orientationCone, float attenuationDb) {
    Queue queue = get(handle, Queue.class);
    if (queue == null) return;
    queue.focusCone = orientationCone;
    queue.focusAttenuationDb = attenuationDb;
  }

  // Queue: sizes count 16-bit samples over all channels of the map asked about.

  /** Takes the whole frames that fit and answers how many samples that was. */
  static int SpatDecoderQueue_enqueueDataInt16(long handle, SpatDecoderQueue owner, ByteBuffer data, int length, int channelMap) {
    Queue queue = get(handle, Queue.class);
    if (queue == null) return FAIL;
    int channels = getNumChannelsForMap(channelMap);
    if (channels == 0) return INVALID_CHANNEL_COUNT;
    if (data == null || length < 0 || length * 2 > data.capacity()) return INVALID_PARAM;
    int frames = Math.min(length / channels, queue.capacityPerChannel - queue.queuedPerChannel);
    queue.queuedPerChannel += frames;
    return frames * channels;
  }

  static int SpatDecoderQueue_getQueueSize(long handle, SpatDecoderQueue owner, int channelMap) {
    Queue queue = get(handle, Queue.class);
    return queue == null ? 0 : queue.queuedPerChannel * getNumChannelsForMap(channelMap);
  }

  static int SpatDecoderQueue_getFreeSpaceInQueue(long handle, SpatDecoderQueue owner, int channelMap) {
    Queue queue = get(handle, Queue.class);
    return queue == null ? 0 : (queue.capacityPerChannel - queue.queuedPerChannel) * getNumChannelsForMap(channelMap);
  }

  static void SpatDecoderQueue_flushQueue(long handle, SpatDecoderQueue owner) {
    Queue queue = get(handle, Queue.class);
    if (queue != null) queue.queuedPerChannel = 0;
  }

  static void SpatDecoderQueue_setEndOfStream(long handle, SpatDecoderQueue owner, boolean endOfStream) {
    Queue queue = get(handle, Queue.class);
    if (queue != null) queue.endOfStream = endOfStream;
  }

  static boolean SpatDecoderQueue_getEndOfStreamStatus(long handle, SpatDecoderQueue owner) {
    Queue queue = get(handle, Queue.class);
    return queue != null && queue.endOfStream;
  }

  /** Nothing is played, so nothing is dequeued. */
  static BigInteger SpatDecoderQueue_getNumSamplesDequeuedPerChannel(long handle, SpatDecoderQueue owner) {
    return BigInteger.ZERO;
  }

  // Channel maps

  /** The channel count follows from the map's name; 0 for an unknown map. */
  static int getNumChannelsForMap(int channelMap) {
    ChannelMap[] maps = ChannelMap.values();
    if (channelMap < 0 || channelMap >= maps.length) return 0;
    String name = maps[channelMap].name();
    if (name.startsWith("TBE_8_PAIR")) return 2;
    if (name.startsWith("TBE_CHANNEL") || name.startsWith("HEADLOCKED_CHANNEL")) return 1;
    switch (name) {
      case "TBE_8_2": return 10;
      case "TBE_8": return 8;
      case "TBE_6_2": return 8;
      case "TBE_6": return 6;
      case "TBE_4_2": return 6;
      case "TBE_4": return 4;
      case "HEADLOCKED_STEREO": return 2;
      case "AMBIX_4": return 4;
      case "AMBIX_9": return 9;
      case "AMBIX_9_2": return 11;
      case "AMBIX_16": return 16;
      case "AMBIX_16_2": return 18;
      case "STEREO": return 2;
      default: return 0;
    }
  }

  // Rotation and position

  static long new_TBQuat__SWIG_1(float w, float x, float y, float z) {
    return add(new Quat(w, x, y, z));
  }

  static void delete_TBQuat(long handle) {
    delete(handle);
  }

  static String TBQuat_toString__SWIG_1(long handle, Quaternion owner) {
    Quat q = get(handle, Quat.class);
    return q == null ? "" : "w: " + q.w() + " x: " + q.x() + " y: " + q.y() + " z: " + q.z();
  }

  static long new_TBVector__SWIG_1(float x, float y, float z) {
    return add(new Vector(x, y, z));
  }

  static void delete_TBVector(long handle) {
    delete(handle);
  }

  static String TBVector_toString__SWIG_1(long handle, Vector3 owner) {
    Vector v = get(handle, Vector.class);
    return v == null ? "" : "x: " + v.x() + " y: " + v.y() + " z: " + v.z();
  }
}
