/*
 * Translates native status integers, 0 for success and negative for errors, into named constants.
 */
package com.cybera.audio360;

public enum ResultCode {
  INVALID_PARAM(-23), INVALID_QUALITY(-22), QUEUE_FULL(-21), BAD_THREAD(-20), NOT_SUPPORTED(-19),
  NO_AUDIO_DEVICE(-18), COULD_NOT_CONNECT(-17), MEMORY_MAP_FAIL(-16), INVALID_URL_FORMAT(-15),
  ERROR_OPENING_TEMP_FILE(-14), INVALID_HEADER(-13), CURL_FAIL(-12), INVALID_CHANNEL_COUNT(-11),
  CANNOT_INIT_DECODER(-10), ERROR_OPENING_FILE(-9), NO_ASSET(-8), CANNOT_ALLOCATE_MEMORY(-7),
  CANNOT_CREATE_AUDIO_DEVICE(-6), CANNOT_INITIALISE_CORE(-5), INVALID_BUFFER_SIZE(-4),
  INVALID_SAMPLE_RATE(-3), NO_OBJECTS_IN_POOL(-2), FAIL(-1), OK(0);

  private final int code;

  /**
   * Each constant stores its native value explicitly, so codes run from -23 up to 0 rather than
   * matching ordinals.
   */
  private ResultCode(int code) {
    this.code = code;
  }

  public static ResultCode fromValue(int code) {
    ResultCode[] codes = ResultCode.class.getEnumConstants();
    if ((code < codes.length) && (code >= 0) && (codes[code].code == code)) {
      return codes[code]; // fast path when the code equals its ordinal
    }
    // Every negative code misses the fast path, so -3 is found by scanning to INVALID_SAMPLE_RATE;
    // unknown codes such as 5 throw IllegalArgumentException.
    for (ResultCode e : codes) { // otherwise a linear search is necessary
      if (e.code == code) {
        return e;
      }
    }
    throw new IllegalArgumentException(
        "No enum " + ResultCode.class + " with value " + code);
  }

}
