package com.cybera.audio360;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Queue for communicating PCM data to the SpatDecoder core.
 * Provides push access for PCM data from the application layer.
 */
public class SpatDecoderQueue extends SpatDecoderInterface {
  /**
   * Distinct from the handles kept by the superclasses; queue operations and getCPtr use this one.
   */
  private transient long nativeQueueHandle;

  protected SpatDecoderQueue(long cPtr, boolean cMemoryOwn) {
    // The superclass chain receives the upcast pointer; this class keeps the original for queue
    // calls.
    super(Audio360JNI.SpatDecoderQueue_SWIGUpcast(cPtr), cMemoryOwn);
    this.nativeQueueHandle = cPtr;
  }

  protected static long getCPtr(SpatDecoderQueue obj) {
    // Null becomes zero, which destroySpatDecoderQueue passes to native code.
    return (obj == null) ? 0 : obj.nativeQueueHandle;
  }

  /**
   * Pushes 16-bit PCM data into the queue.
   *
   * @param dataToEnqueue Raw PCM data to add to the queue.
   * @param dataLen Length of dataToEnqueue.
   * @param channelMap Spatial channel format of the raw PCM data.
   * @return The value reported by the native enqueue operation.
   */
  public int enqueueDataInt16(ByteBuffer dataToEnqueue, int dataLen, ChannelMap channelMap) {
    // A null channelMap throws NullPointerException here, before the native call.
    return Audio360JNI.SpatDecoderQueue_enqueueDataInt16(nativeQueueHandle, this, dataToEnqueue, dataLen, channelMap.getIndex());
  }

  /**
   * Flushes all data from the SpatDecoderQueue.
   */
  public void flushQueue() {
    Audio360JNI.SpatDecoderQueue_flushQueue(nativeQueueHandle, this);
  }

  /**
   * Returns the 'isEndOfStream' status of the stream.
   *
   * @return the end of stream status.
   */
  public boolean isEndOfStream() {
    return Audio360JNI.SpatDecoderQueue_getEndOfStreamStatus(nativeQueueHandle, this);
  }

  /**
   * Returns the remaining space in the queue for the specified channel map.
   *
   * @param channelMap the spatial channel format of the source entries to add to the queue.
   */
  public int getFreeSpaceInQueue(ChannelMap channelMap) {
    // The result depends on the channel map passed in.
    return Audio360JNI.SpatDecoderQueue_getFreeSpaceInQueue(nativeQueueHandle, this, channelMap.getIndex());
  }

  /**
   * Returns the number of samples dequeued per channel.
   */
  public BigInteger getNumSamplesDequeuedPerChannel() {
    // Returned as a BigInteger, so the count is not bounded by the range of long.
    return Audio360JNI.SpatDecoderQueue_getNumSamplesDequeuedPerChannel(nativeQueueHandle, this);
  }

  /**
   * Returns the current size of the queue.
   *
   * @param channelMap the spatial channel format of the source entries to enqueue.
   */
  public int getQueueSize(ChannelMap channelMap) {
    return Audio360JNI.SpatDecoderQueue_getQueueSize(nativeQueueHandle, this, channelMap.getIndex());
  }

  /**
   * Sets the 'isEndOfStream' status of the stream.
   *
   * @param endOfStream Sets 'isEndOfStream' status.
   */
  public void setEndOfStream(boolean endOfStream) {
    Audio360JNI.SpatDecoderQueue_setEndOfStream(nativeQueueHandle, this, endOfStream);
  }
}
