/*
 * Lists spatial channel formats; getIndex supplies the integer that native calls receive for each
 * format.
 */
package com.cybera.audio360;

public enum ChannelMap {
  TBE_8_2, TBE_8, TBE_6_2, TBE_6, TBE_4_2, TBE_4, TBE_8_PAIR0, TBE_8_PAIR1, TBE_8_PAIR2,
  TBE_8_PAIR3, TBE_CHANNEL0, TBE_CHANNEL1, TBE_CHANNEL2, TBE_CHANNEL3, TBE_CHANNEL4,
  TBE_CHANNEL5, TBE_CHANNEL6, TBE_CHANNEL7, HEADLOCKED_STEREO, HEADLOCKED_CHANNEL0,
  HEADLOCKED_CHANNEL1, AMBIX_4, AMBIX_9, AMBIX_9_2, AMBIX_16, AMBIX_16_2, STEREO, INVALID;

  private final int index;

  public final int getIndex() {
    return index;
  }

  private ChannelMap() {
    // Constants initialise in declaration order, so TBE_8_2 gets index 0, TBE_8 gets 1, and so on.
    this.index = ChannelMap.OrdinalCounter.counter++;
  }

  private static class OrdinalCounter {
    private static int counter = 0;
  }
}
