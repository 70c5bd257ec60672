/*
 * Carries an opaque native file handle pointer for WORM_CONTEXT. It never frees memory, and
 * getPointer maps null to 0.
 */
package com.dravozo.wormapi;

public class SWIGTYPE_p_FILE_HANDLE {
	private transient long nativePointer;
  protected SWIGTYPE_p_FILE_HANDLE(long cPtr, boolean futureUse) {
    nativePointer = cPtr;
  }

  protected static long getPointer(SWIGTYPE_p_FILE_HANDLE obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }

  protected SWIGTYPE_p_FILE_HANDLE() {
    nativePointer = 0;
  }

}
