/*
 * Wraps a native 3D position; enablePositionalTracking passes its handle, from getCPtr, as the
 * listener position.
 */
package com.cybera.audio360;

/**
 * Utility to store 3D position.
 */
public class Vector3 {
  protected transient boolean owned;
  private transient long nativeHandle;

  protected Vector3(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativeHandle = cPtr;
  }

  public Vector3(float x, float y, float z) {
    // The native vector created here is owned, so release or finalize deletes it exactly once.
    this(Audio360JNI.new_TBVector__SWIG_1(x, y, z), true);
  }

  protected static long getCPtr(Vector3 obj) {
    // A null vector is sent as handle 0.
    return (obj == null) ? 0 : obj.nativeHandle;
  }

  public synchronized void release() {
    if (nativeHandle != 0) {
      if (owned) {
        owned = false;
        Audio360JNI.delete_TBVector(nativeHandle);
      }
      nativeHandle = 0;
    }
  }

  @Override protected void finalize() {
    release();
  }

  @Override public String toString() {
    return Audio360JNI.TBVector_toString__SWIG_1(nativeHandle, this);
  }
}
