/*
 * Wraps a native transaction-result record with the same ownership rules as the memory-status
 * wrapper. The no-argument constructor allocates and owns the record, delete() frees it at most
 * once and zeroes the address, and finalize() calls delete() for wrappers never released. Getters
 * wrap field addresses, and setters pass their argument's address to the native side.
 */
package com.dravozo.wormapi;

public class WORM_TRANSACT_RESULT {
  private transient long nativePtr;
  protected transient boolean ownsMemory;

  protected WORM_TRANSACT_RESULT(long cPointer, boolean cMemoryOwn) {
    ownsMemory = cMemoryOwn;
    nativePtr = cPointer;
  }

  public synchronized void delete() {
    if(nativePtr != 0) {
      if(ownsMemory) {
        ownsMemory=false;
        WormAPIJNI.delete_WORM_TRANSACT_RESULT(nativePtr);
      }
      nativePtr=0;
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public SWIGTYPE_p_BYTE getLength() {
    long cPointer = WormAPIJNI.WORM_TRANSACT_RESULT_length_get(nativePtr, this);
    // Returns null for a zero address. The returned view is not owned, so it must not be used
    // after this record is deleted.
    return (cPointer == 0) ? null : new SWIGTYPE_p_BYTE(cPointer, false);  }

  public SWIGTYPE_p_BYTE getPayload() {
    long cPointer = WormAPIJNI.WORM_TRANSACT_RESULT_payload_get(nativePtr, this);
    return (cPointer == 0) ? null : new SWIGTYPE_p_BYTE(cPointer, false);  }

  public SWIGTYPE_p_BYTE getResultCode() {
    long cPointer = WormAPIJNI.WORM_TRANSACT_RESULT_resultCode_get(nativePtr, this);
    return new SWIGTYPE_p_BYTE(cPointer, true);  }

  public SWIGTYPE_p_BYTE getWriteIndex() {
    long cPointer = WormAPIJNI.WORM_TRANSACT_RESULT_writeIndex_get(nativePtr, this);
    return (cPointer == 0) ? null : new SWIGTYPE_p_BYTE(cPointer, false);  }

  public void setLength(SWIGTYPE_p_BYTE length) {
    WormAPIJNI.WORM_TRANSACT_RESULT_length_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(length));
  }

  public void setPayload(SWIGTYPE_p_BYTE payload) {
    WormAPIJNI.WORM_TRANSACT_RESULT_payload_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(payload));
  }

  public void setResultCode(SWIGTYPE_p_BYTE resultCode) {
    WormAPIJNI.WORM_TRANSACT_RESULT_resultCode_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(resultCode));
  }

  public void setWriteIndex(SWIGTYPE_p_BYTE writeIndex) {
    WormAPIJNI.WORM_TRANSACT_RESULT_writeIndex_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(writeIndex));
  }

  public WORM_TRANSACT_RESULT() {
    this(WormAPIJNI.new_WORM_TRANSACT_RESULT(), true);
  }

}
