/*
 * Opaque handle holder whose only constructor leaves the handle at 0, so getPointer always returns
 * 0.
 */
package com.dravozo.wormapi;

public class SWIGTYPE_p_p_WORM_CONTEXT {
	private transient long nativePointer = 0;
  protected SWIGTYPE_p_p_WORM_CONTEXT() {
  }

  protected static long getPointer(SWIGTYPE_p_p_WORM_CONTEXT obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }

}
