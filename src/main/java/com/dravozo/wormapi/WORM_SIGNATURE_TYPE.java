/*
 * Two-member enum-like type for signature kinds: ECDSA takes its code from the native library and
 * RSA takes the next integer.
 */
package com.dravozo.wormapi;

public final class WORM_SIGNATURE_TYPE {
  public final static WORM_SIGNATURE_TYPE WORM_SIGNATURE_ECDSA = new WORM_SIGNATURE_TYPE("WORM_SIGNATURE_ECDSA", WormAPIJNI.WORM_SIGNATURE_ECDSA_get());
  public final static WORM_SIGNATURE_TYPE WORM_SIGNATURE_RSA = new WORM_SIGNATURE_TYPE("WORM_SIGNATURE_RSA");

  public final int swigValue() {
    return swigValue;
  }

  @Override
  public String toString() {
    return swigName;
  }

  public static WORM_SIGNATURE_TYPE swigToEnum(int swigValue) {
    // The code is tried as an array index first, which matches when the codes are 0 and 1. With
    // codes 3 and 4, for example, 4 fails the bound check and the scan finds it at index 1. An
    // unknown code throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + WORM_SIGNATURE_TYPE.class + " with value " + swigValue);
  }

  private WORM_SIGNATURE_TYPE(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private WORM_SIGNATURE_TYPE(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private static WORM_SIGNATURE_TYPE[] swigValues = { WORM_SIGNATURE_ECDSA, WORM_SIGNATURE_RSA };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
