/*
 * Holds a native decoder handle and whether this wrapper owns it. release deletes the native
 * decoder only when owned, then zeroes the handle, so later calls and finalize do nothing.
 */
package com.cybera.audio360;

/**
 * Base of the spatial decoders, wrapping the native decoder that its subclasses upcast to.
 */
public class SpatDecoderBase {
  /**
   * When true, release deletes the native decoder.
   */
  protected transient boolean owned;
  /**
   * Zero once released; release checks it before anything else.
   */
  private transient long nativeHandle;

  protected SpatDecoderBase(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    nativeHandle = cPtr;
  }

  public synchronized void release() {
    if (nativeHandle != 0) {
      if (owned) {
        owned = false;
        Audio360JNI.delete_SpatDecoderBase(nativeHandle);
      }
      nativeHandle = 0;
    }
  }

  @Override protected void finalize() {
    release();
  }
}
