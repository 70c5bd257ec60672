/*
 * Two-member enum-like type for symmetric key kinds: AES128 takes its code from the native
 * library, AES256 takes the next one, and swigToEnum turns a native code back into the matching
 * constant.
 */
package com.dravozo.wormapi;

public final class WORM_SYMKEY_TYPE {
  public final static WORM_SYMKEY_TYPE WORM_KEY_AES128 = new WORM_SYMKEY_TYPE("WORM_KEY_AES128", WormAPIJNI.WORM_KEY_AES128_get());
  public final static WORM_SYMKEY_TYPE WORM_KEY_AES256 = new WORM_SYMKEY_TYPE("WORM_KEY_AES256");

  public final int swigValue() {
    return swigValue;
  }

  @Override
  public String toString() {
    return swigName;
  }

  public static WORM_SYMKEY_TYPE swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + WORM_SYMKEY_TYPE.class + " with value " + swigValue);
  }

  private WORM_SYMKEY_TYPE(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private WORM_SYMKEY_TYPE(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private static WORM_SYMKEY_TYPE[] swigValues = { WORM_KEY_AES128, WORM_KEY_AES256 };
  /**
   * Declared after the constants, so this initialiser runs once they are built and resets the
   * counter to 0 without touching the codes they already hold.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
