/*
 * Wraps a native memory settings structure; EngineInitSettings.getMemorySettings hands out
 * instances that are not owned, and the setter writes through to it.
 */
package com.cybera.audio360;

public class MemorySettings {
  protected transient boolean owned;
  private transient long nativeHandle;

  protected MemorySettings(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativeHandle = cPtr;
  }

  public synchronized void release() {
    if (nativeHandle != 0) {
      if (owned) {
        // Only an owned handle is deleted; a borrowed one is just forgotten by zeroing it.
        owned = false;
        Audio360JNI.delete_MemorySettings(nativeHandle);
      }
      nativeHandle = 0;
    }
  }

  /** Size of queue to reserve per spatial channel. */
  public void setSpatQueueSizePerChannel(int set) {
    Audio360JNI.MemorySettings_spatQueueSizePerChannel_set(nativeHandle, this, set);
  }

  @Override protected void finalize() {
    release();
  }

}
