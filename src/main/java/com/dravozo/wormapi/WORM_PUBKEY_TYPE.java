/*
 * Enum-like set of four key types. Their integer codes start at the value WormAPIJNI reports for
 * WORM_KEY_RSA512 and rise by one, and swigToEnum maps a code back to its constant.
 */
package com.dravozo.wormapi;

public final class WORM_PUBKEY_TYPE {
  /**
   * Static fields initialise in textual order. This two-argument constructor sets swigNext, so the
   * next three constants take the following codes: if the native value were 5, they would get 6, 7
   * and 8.
   */
  public final static WORM_PUBKEY_TYPE WORM_KEY_RSA512 = new WORM_PUBKEY_TYPE("WORM_KEY_RSA512", WormAPIJNI.WORM_KEY_RSA512_get());
  public final static WORM_PUBKEY_TYPE WORM_KEY_RSA1024 = new WORM_PUBKEY_TYPE("WORM_KEY_RSA1024");
  public final static WORM_PUBKEY_TYPE WORM_KEY_RSA2048 = new WORM_PUBKEY_TYPE("WORM_KEY_RSA2048");
  public final static WORM_PUBKEY_TYPE WORM_KEY_RSA4096 = new WORM_PUBKEY_TYPE("WORM_KEY_RSA4096");

  public final int swigValue() {
    return swigValue;
  }

  @Override
  public String toString() {
    return swigName;
  }

  public static WORM_PUBKEY_TYPE swigToEnum(int swigValue) {
    // The code is tried first as a direct array index, which hits when the codes run 0 to 3.
    // Otherwise all four entries are scanned, and an unknown code throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + WORM_PUBKEY_TYPE.class + " with value " + swigValue);
  }

  private WORM_PUBKEY_TYPE(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private WORM_PUBKEY_TYPE(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private static WORM_PUBKEY_TYPE[] swigValues = { WORM_KEY_RSA512, WORM_KEY_RSA1024, WORM_KEY_RSA2048, WORM_KEY_RSA4096 };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
