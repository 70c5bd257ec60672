/*
 * Opaque native pointer returned by ByteArr.cast and accepted by ByteArr.frompointer. It never
 * frees memory, and getPointer maps null to 0.
 */
package com.dravozo.wormapi;

public class SWIGTYPE_p_unsigned_char {
	private transient long nativePointer;
  protected SWIGTYPE_p_unsigned_char(long cPtr, boolean futureUse) {
    nativePointer = cPtr;
  }

  protected static long getPointer(SWIGTYPE_p_unsigned_char obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }

  protected SWIGTYPE_p_unsigned_char() {
    nativePointer = 0;
  }

}
