package com.dravozo.wormapi;

/**
 * Enum-like class mirroring the native error codes returned by the WORM functions. NOERROR is 0,
 * the others follow in declaration order.
 */
public final class WORM_ERROR {
  public final static WORM_ERROR WORM_ERROR_NOERROR = new WORM_ERROR("WORM_ERROR_NOERROR", 0);
  public final static WORM_ERROR WORM_ERROR_UNKNOWN = new WORM_ERROR("WORM_ERROR_UNKNOWN");
  public final static WORM_ERROR WORM_ERROR_WRONG_LENGTH = new WORM_ERROR("WORM_ERROR_WRONG_LENGTH");

  public final int swigValue() {
    return swigValue;
  }

  @Override
  public String toString() {
    return swigName;
  }

  public static WORM_ERROR swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + WORM_ERROR.class + " with value " + swigValue);
  }

  private WORM_ERROR(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private WORM_ERROR(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private static WORM_ERROR[] swigValues = { WORM_ERROR_NOERROR, WORM_ERROR_UNKNOWN, WORM_ERROR_WRONG_LENGTH };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
