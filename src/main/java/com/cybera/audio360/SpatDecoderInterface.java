/*
 * Exposes playback, volume and focus controls for a native decoder, each call forwarding this
 * object's own handle and converting returned integers into PlayState or ResultCode.
 */
package com.cybera.audio360;

public class SpatDecoderInterface extends SpatDecoderBase {
  private transient long nativeHandle;

  protected SpatDecoderInterface(long cPtr, boolean cMemoryOwn) {
    // The parent receives the pointer converted to its own native base type, while nativeHandle
    // keeps the unconverted pointer for this class's calls.
    super(Audio360JNI.SpatDecoderInterface_SWIGUpcast(cPtr), cMemoryOwn);
    this.nativeHandle = cPtr;
  }

  public void enableFocus(boolean enabled, boolean excludeOtherSources) {
    Audio360JNI.SpatDecoderInterface_enableFocus(
        nativeHandle, this, enabled, excludeOtherSources);
  }

  public PlayState getPlayState() {
    // An integer outside 0 to 3 makes fromValue throw IllegalArgumentException instead of
    // returning a state.
    return PlayState.fromValue(
        Audio360JNI.SpatDecoderInterface_getPlayState(nativeHandle, this));
  }

  public ResultCode pause() {
    return ResultCode.fromValue(
        Audio360JNI.SpatDecoderInterface_pause(nativeHandle, this));
  }

  public ResultCode play() {
    return ResultCode.fromValue(
        Audio360JNI.SpatDecoderInterface_play(nativeHandle, this));
  }

  public void setFocusOrientationQuat(Quaternion quat) {
    Audio360JNI.SpatDecoderInterface_setFocusOrientationQuat(
        nativeHandle, this, Quaternion.getCPtr(quat), quat);
  }

  public void setFocusProperties(float orientationCone, float attenuationDb) {
    Audio360JNI.SpatDecoderInterface_setFocusProperties(
        nativeHandle, this, orientationCone, attenuationDb);
  }

  public void setVolume(float outputVolume, float reverbVolume) {
    Audio360JNI.SpatDecoderInterface_setVolume__SWIG_1(
        nativeHandle, this, outputVolume, reverbVolume);
  }
}
