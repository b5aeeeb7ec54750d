/*
 * Wraps a native rotation quaternion given as w, x, y, z; setListenerRotation and
 * setFocusOrientationQuat send its handle, taken from getCPtr, to native code.
 */
package com.cybera.audio360;

/**
 * Utility to store rotation using a quaternion.
 */
public class Quaternion {
  protected transient boolean owned;
  private transient long nativeHandle;

  protected Quaternion(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativeHandle = cPtr;
  }

  public Quaternion(float w, float x, float y, float z) {
    this(Audio360JNI.new_TBQuat__SWIG_1(w, x, y, z), true);
  }

  protected static long getCPtr(Quaternion obj) {
    // Passing null yields 0 as the native handle.
    return (obj == null) ? 0 : obj.nativeHandle;
  }

  public synchronized void release() {
    if (nativeHandle != 0) {
      if (owned) {
        owned = false;
        Audio360JNI.delete_TBQuat(nativeHandle);
      }
      nativeHandle = 0;
    }
  }

  @Override protected void finalize() {
    release();
  }

  @Override public String toString() {
    // Calling this after release passes a zero handle to native code.
    return Audio360JNI.TBQuat_toString__SWIG_1(nativeHandle, this);
  }
}
