package com.cybera.audio360;

public class ChannelMaps {

  /**
   * Get the number of channels associated with a specific spatial format.
   *
   * @param map The spatial format to query.
   * @return The number of channels associated with the format.
   */
  public static int getNumChannels(ChannelMap map) {
    // Passes the declaration position of the constant, so reordering ChannelMap changes the value
    // sent.
    return Audio360JNI.getNumChannelsForMap(map.getIndex());
  }

}
