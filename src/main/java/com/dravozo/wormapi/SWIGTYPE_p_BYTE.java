/*
 * Holds an opaque native handle without owning it. The constructor flag is ignored, and getPointer
 * maps null to 0.
 */
package com.dravozo.wormapi;

public class SWIGTYPE_p_BYTE {
	private transient long nativePointer;
  protected SWIGTYPE_p_BYTE(long cPtr, boolean futureUse) {
    nativePointer = cPtr;
  }

  protected static long getPointer(SWIGTYPE_p_BYTE obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }

  protected SWIGTYPE_p_BYTE() {
    nativePointer = 0;
  }

}
