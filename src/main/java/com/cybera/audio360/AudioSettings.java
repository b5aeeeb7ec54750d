package com.cybera.audio360;

/**
 * Audio output settings, part of {@link EngineInitSettings}.
 */
public class AudioSettings {

  protected transient boolean owned;
  private transient long nativeHandle;

  /**
   * getAudioSettings creates these with owned false, so release then only clears the handle.
   */
  protected AudioSettings(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativeHandle = cPtr;
  }

  public synchronized void release() {
    if (nativeHandle != 0) {
      if (owned) {
        owned = false;
        Audio360JNI.delete_AudioSettings(nativeHandle);
      }
      nativeHandle = 0;
    }
  }

  /** Size of output audio buffer. */
  public void setBufferSize(int set) {
    // Writes straight into the native settings held by the handle.
    Audio360JNI.AudioSettings_bufferSize_set(nativeHandle, this, set);
  }

  /** Sample rate of output audio buffer. */
  public void setSampleRate(float set) {
    Audio360JNI.AudioSettings_sampleRate_set(nativeHandle, this, set);
  }

  @Override protected void finalize() {
    release();
  }
}
