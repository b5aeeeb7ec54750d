/*
 * Maps the integer play state returned by native decoder calls to an enum constant.
 */
package com.cybera.audio360;

// Playback state of a decoder.
public enum PlayState {
  PLAYING, PAUSED, STOPPED, INVALID;

  private final int index;

  public static PlayState fromValue(int index) {
    PlayState[] state = PlayState.class.getEnumConstants();
    // Indexes follow declaration order, so a value such as 2 hits STOPPED directly; out-of-range
    // values like 7 fall through and throw.
    if ((index < state.length) && (index >=0) && (state[index].index == index)) {
      return state[index]; // fast path when the value equals its ordinal
    } else {
      for (PlayState e : state) {
        if (e.index == index) return e;
      }
      throw new IllegalArgumentException(
        "No enum " + PlayState.class + " with value " + index);
    }
  }

  private PlayState() {
    this.index = PlayState.OrdinalCounter.counter++;
  }

  private static class OrdinalCounter {
    private static int counter = 0;
  }
}
