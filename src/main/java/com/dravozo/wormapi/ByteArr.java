/*
 * Wraps a native byte array held as a long handle, reading and writing elements through WormAPIJNI
 * calls. Ownership decides cleanup: delete frees the native memory only for arrays built by the
 * public constructor, and finalize calls delete.
 */
package com.dravozo.wormapi;

public class ByteArr {
	private transient long nativePointer;
  protected transient boolean ownsPointer;
  protected ByteArr(long cPtr, boolean cMemoryOwn) {
    ownsPointer = cMemoryOwn;
    nativePointer = cPtr;
  }

  public static ByteArr frompointer(SWIGTYPE_p_unsigned_char t) {
    long cPtr = WormAPIJNI.ByteArr_frompointer(SWIGTYPE_p_unsigned_char.getPointer(t));
    // A zero handle gives null. Otherwise the wrapper does not own the memory, so delete never
    // frees memory the caller passed in.
    return (cPtr == 0) ? null : new ByteArr(cPtr, false);
  }

  public SWIGTYPE_p_unsigned_char cast() {
    long cPtr = WormAPIJNI.ByteArr_cast(nativePointer, ByteArr.this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_unsigned_char(cPtr, false);
  }

  /**
   * Zeroing the handle turns repeated calls, including the one from finalize, into no-ops.
   */
  public synchronized void delete() {
    if (nativePointer != 0) {
      if (ownsPointer) {
        ownsPointer = false;
        WormAPIJNI.delete_ByteArr(nativePointer);
      }
      nativePointer = 0;
    }
  }

  @Override
  protected void finalize() { delete(); }

  public short getitem(int index) {
    return WormAPIJNI.ByteArr_getitem(nativePointer, ByteArr.this, index);
  }

  public void setitem(int index, short value) {
    WormAPIJNI.ByteArr_setitem(nativePointer, ByteArr.this, index, value);
  }

  /**
   * Allocates nelements native elements and takes ownership of them.
   */
  public ByteArr(int nelements) {
    this(WormAPIJNI.new_ByteArr(nelements), true);
  }

}
