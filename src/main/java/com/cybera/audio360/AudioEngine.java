package com.cybera.audio360;

import android.content.Context;

/**
 * Audio360 core engine, wrapping a native engine instance. The orientation of the
 * 'listener' is set with {@link #setListenerRotation(Quaternion)}.
 */
public class AudioEngine {
  /**
   * When true, release deletes the native engine. Only instances built by create own it.
   */
  protected transient boolean owned;
  /**
   * Zero once released; calls made after that still pass this zero handle to native code.
   */
  private transient long nativeHandle;

  protected AudioEngine(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativeHandle = cPtr;
  }

  /**
   * Create a new AudioEngine instance
   *
   * @param settings Settings to use for the AudioEngine instance
   * @param context Context whose assets are passed to the engine, may be null
   * @return A newly created AudioEngine instance, or null if the AudioEngine
   * instance could not be created
   */
  public static AudioEngine create(EngineInitSettings settings, Context context) {
    // A null context passes null assets instead of throwing.
    long cPtr = Audio360JNI.AudioEngine_create__SWIG_0(
        EngineInitSettings.getCPtr(settings),
        settings,
        context != null ? context.getAssets() : null);
    // A zero pointer means native creation failed and is reported as null, not as an exception.
    return (cPtr == 0) ? null : new AudioEngine(cPtr, true);
  }

  /**
   * Creates a queue for spatializing raw PCM data.
   *
   * @return a new SpatDecoderQueue, or null if the queue could not be created.
   */
  public SpatDecoderQueue createSpatDecoderQueue() {
    long cPtr = Audio360JNI.AudioEngine_createSpatDecoderQueue(nativeHandle, this);
    // The wrapper does not own the queue, so its release never deletes it; hand it back through
    // destroySpatDecoderQueue.
    return (cPtr == 0) ? null : new SpatDecoderQueue(cPtr, false);
  }

  /**
   * Safe to call repeatedly: owned is cleared before the delete, so the native object is deleted
   * at most once. Synchronized so concurrent calls cannot both delete it.
   */
  public synchronized void release() {
    if (nativeHandle != 0) {
      if (owned) {
        owned = false;
        Audio360JNI.delete_AudioEngine(nativeHandle);
      }
      nativeHandle = 0;
    }
  }

  public void destroySpatDecoderQueue(SpatDecoderQueue queue) {
    Audio360JNI.AudioEngine_destroySpatDecoderQueue(
        nativeHandle, this, SpatDecoderQueue.getCPtr(queue), queue);
  }

  /**
   * Enable or disable positional tracking.
   *
   * @param enable whether positional tracking is enabled
   * @param listenerPosition Vector3 used for the listener position.
   * @return Result code, 0 for success, or negative if error.
   */
  public ResultCode enablePositionalTracking(boolean enable, Vector3 listenerPosition) {
    return ResultCode.fromValue(Audio360JNI.AudioEngine_enablePositionalTracking(
        nativeHandle, this, enable, Vector3.getCPtr(listenerPosition), listenerPosition));
  }

  /**
   * Return an estimate of the audio output latency in milliseconds.
   *
   * @return The audio output latency in milliseconds.
   */
  public double getOutputLatencyMs() {
    return Audio360JNI.AudioEngine_getOutputLatencyMs(nativeHandle, this);
  }

  /**
   * Fallback for engines never released explicitly; the guard in release makes a second call
   * harmless.
   */
  @Override protected void finalize() {
    release();
  }

  public void setListenerRotation(Quaternion listenerRotation) {
    Audio360JNI.AudioEngine_setListenerRotation__SWIG_1(
        nativeHandle, this, Quaternion.getCPtr(listenerRotation), listenerRotation);
  }

  public ResultCode start() {
    return ResultCode.fromValue(Audio360JNI.AudioEngine_start(nativeHandle, this));
  }

  public ResultCode suspend() {
    return ResultCode.fromValue(Audio360JNI.AudioEngine_suspend(nativeHandle, this));
  }
}
