/*
 * Wraps a native engine settings structure: the public constructor allocates and owns it, the
 * getters expose its audio and memory sections, and release frees it once.
 */
package com.cybera.audio360;

/**
 * Configuration structure passed to initialise the AudioEngine.
 */
public class EngineInitSettings {
  protected transient boolean owned;
  private transient long nativeHandle;

  protected EngineInitSettings(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativeHandle = cPtr;
  }

  /**
   * Create a new instance of EngineInitSettings.
   */
  public EngineInitSettings() {
    this(Audio360JNI.new_EngineInitSettings(), true);
  }

  protected static long getCPtr(EngineInitSettings obj) {
    return (obj == null) ? 0 : obj.nativeHandle;
  }

  public synchronized void release() {
    if (nativeHandle != 0) {
      if (owned) {
        // Clearing owned first and zeroing the handle make any later release, such as from
        // finalize, do nothing.
        owned = false;
        Audio360JNI.delete_EngineInitSettings(nativeHandle);
      }
      nativeHandle = 0;
    }
  }

  /** Audio output settings. */
  public AudioSettings getAudioSettings() {
    long cPtr = Audio360JNI.EngineInitSettings_audioSettings_get(nativeHandle, this);
    // The wrapper is marked not owned, so its release never calls the native delete.
    return (cPtr == 0) ? null : new AudioSettings(cPtr, false);
  }

  /** Memory settings. */
  public MemorySettings getMemorySettings() {
    long cPtr = Audio360JNI.EngineInitSettings_memorySettings_get(nativeHandle, this);
    return (cPtr == 0) ? null : new MemorySettings(cPtr, false);
  }

  @Override protected void finalize() {
    release();
  }
}
