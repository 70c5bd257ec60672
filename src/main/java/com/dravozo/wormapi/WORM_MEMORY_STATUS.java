/*
 * Wraps a native memory-status record in a Java object that holds its address in nativePtr and,
 * when ownsMemory is set, frees it in delete(). Getters ask WormAPIJNI for the address of one
 * field and wrap it, and setters hand the address held by their argument to the native side. The
 * wrapper itself is passed to every native call next to nativePtr, which keeps it reachable, and
 * so not finalized, while that call runs. After delete(), every accessor passes a zero address.
 */
package com.dravozo.wormapi;

public class WORM_MEMORY_STATUS {
  /**
   * Address of the native record. It becomes zero once delete() has run, which is how delete() and
   * finalize() know there is nothing left to release.
   */
  private transient long nativePtr;
  /**
   * True only for records this wrapper must free. It is cleared before the native free, so a
   * second delete() or a later finalize() cannot release the same memory twice.
   */
  protected transient boolean ownsMemory;

  /**
   * Takes an existing address as is. With cMemoryOwn false, this wrapper never frees the native
   * memory.
   */
  protected WORM_MEMORY_STATUS(long cPointer, boolean cMemoryOwn) {
    ownsMemory = cMemoryOwn;
    nativePtr = cPointer;
  }

  /**
   * Synchronized so that two threads, or a thread and the finalizer, cannot both pass the nonzero
   * check and free the record twice. Repeated calls do nothing. A non-owning wrapper is also
   * detached, with its address set to zero, without freeing anything.
   */
  public synchronized void delete() {
    if(nativePtr != 0) {
      if(ownsMemory) {
        ownsMemory=false;
        WormAPIJNI.delete_WORM_MEMORY_STATUS(nativePtr);
      }
      nativePtr=0;
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void finalize() {
    // Catches owning wrappers that were never deleted explicitly. It relies on delete() doing
    // nothing on a second call.
    delete();
  }

  public CARDSTATE getCardState() {
    long cPointer = WormAPIJNI.WORM_MEMORY_STATUS_cardState_get(nativePtr, this);
    // A zero address yields null. Otherwise the CARDSTATE wrapper does not own its memory, so
    // deleting it leaves this record intact, while deleting this record leaves it pointing at
    // freed memory.
    return (cPointer == 0) ? null : new CARDSTATE(cPointer, false);
  }

  public SWIGTYPE_p_BYTE getFill() {
    // The getters with a null check follow this pattern: null for a zero address, otherwise a
    // non-owning view into this record that must not be used after the record is deleted.
    long cPointer = WormAPIJNI.WORM_MEMORY_STATUS_fill_get(nativePtr, this);
    return (cPointer == 0) ? null : new SWIGTYPE_p_BYTE(cPointer, false);  }

  public SWIGTYPE_p_BYTE getFirmwareVersion() {
    long cPointer = WormAPIJNI.WORM_MEMORY_STATUS_firmwareVersion_get(nativePtr, this);
    return (cPointer == 0) ? null : new SWIGTYPE_p_BYTE(cPointer, false);  }

  public SWIGTYPE_p_BYTE getHas32bitPayload() {
    long cPointer = WormAPIJNI.WORM_MEMORY_STATUS_has32bitPayload_get(nativePtr, this);
    return new SWIGTYPE_p_BYTE(cPointer, true);  }

  public SWIGTYPE_p_BYTE getHeaderBlockIndex() {
    long cPointer = WormAPIJNI.WORM_MEMORY_STATUS_headerBlockIndex_get(nativePtr, this);
    return (cPointer == 0) ? null : new SWIGTYPE_p_BYTE(cPointer, false);  }

  public SWIGTYPE_p_BYTE getIsTransactionPending() {
    long cPointer = WormAPIJNI.WORM_MEMORY_STATUS_isTransactionPending_get(nativePtr, this);
    return new SWIGTYPE_p_BYTE(cPointer, true);  }

  public SWIGTYPE_p_BYTE getLengthOfResponse() {
    long cPointer = WormAPIJNI.WORM_MEMORY_STATUS_lengthOfResponse_get(nativePtr, this);
    return (cPointer == 0) ? null : new SWIGTYPE_p_BYTE(cPointer, false);  }

  public SWIGTYPE_p_BYTE getNextWrite() {
    long cPointer = WormAPIJNI.WORM_MEMORY_STATUS_nextWrite_get(nativePtr, this);
    return (cPointer == 0) ? null : new SWIGTYPE_p_BYTE(cPointer, false);  }

  public SWIGTYPE_p_BYTE getNumReadableBlocks() {
    long cPointer = WormAPIJNI.WORM_MEMORY_STATUS_numReadableBlocks_get(nativePtr, this);
    return (cPointer == 0) ? null : new SWIGTYPE_p_BYTE(cPointer, false);  }

  public SWIGTYPE_p_BYTE getResponse() {
    long cPointer = WormAPIJNI.WORM_MEMORY_STATUS_response_get(nativePtr, this);
    return (cPointer == 0) ? null : new SWIGTYPE_p_BYTE(cPointer, false);  }

  public SWIGTYPE_p_BYTE getRfu1() {
    long cPointer = WormAPIJNI.WORM_MEMORY_STATUS_rfu1_get(nativePtr, this);
    return (cPointer == 0) ? null : new SWIGTYPE_p_BYTE(cPointer, false);  }

  public SWIGTYPE_p_BYTE getRfu2() {
    long cPointer = WormAPIJNI.WORM_MEMORY_STATUS_rfu2_get(nativePtr, this);
    return (cPointer == 0) ? null : new SWIGTYPE_p_BYTE(cPointer, false);  }

  public SWIGTYPE_p_BYTE getSecurity() {
    long cPointer = WormAPIJNI.WORM_MEMORY_STATUS_security_get(nativePtr, this);
    return new SWIGTYPE_p_BYTE(cPointer, true);  }

  public SWIGTYPE_p_BYTE getUniqueCardID() {
    long cPointer = WormAPIJNI.WORM_MEMORY_STATUS_uniqueCardID_get(nativePtr, this);
    return (cPointer == 0) ? null : new SWIGTYPE_p_BYTE(cPointer, false);  }

  public SWIGTYPE_p_BYTE getWormMode() {
    long cPointer = WormAPIJNI.WORM_MEMORY_STATUS_wormMode_get(nativePtr, this);
    return (cPointer == 0) ? null : new SWIGTYPE_p_BYTE(cPointer, false);  }

  public SWIGTYPE_p_BYTE getWormSize() {
    long cPointer = WormAPIJNI.WORM_MEMORY_STATUS_wormSize_get(nativePtr, this);
    return (cPointer == 0) ? null : new SWIGTYPE_p_BYTE(cPointer, false);  }

  public void setCardState(CARDSTATE cardState) {
    // Passes both the address and the CARDSTATE object itself, which keeps the argument reachable
    // for the whole native call.
    WormAPIJNI.WORM_MEMORY_STATUS_cardState_set(nativePtr, this, CARDSTATE.getPointer(cardState), cardState);
  }

  public void setFill(SWIGTYPE_p_BYTE fill) {
    // Only the argument's address is passed, not the SWIGTYPE_p_BYTE object, unlike in
    // setCardState.
    WormAPIJNI.WORM_MEMORY_STATUS_fill_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(fill));
  }

  public void setFirmwareVersion(SWIGTYPE_p_BYTE firmwareVersion) {
    WormAPIJNI.WORM_MEMORY_STATUS_firmwareVersion_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(firmwareVersion));
  }

  public void setHas32bitPayload(SWIGTYPE_p_BYTE has32bitPayload) {
    WormAPIJNI.WORM_MEMORY_STATUS_has32bitPayload_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(has32bitPayload));
  }

  public void setHeaderBlockIndex(SWIGTYPE_p_BYTE headerBlockIndex) {
    WormAPIJNI.WORM_MEMORY_STATUS_headerBlockIndex_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(headerBlockIndex));
  }

  public void setIsTransactionPending(SWIGTYPE_p_BYTE isTransactionPending) {
    WormAPIJNI.WORM_MEMORY_STATUS_isTransactionPending_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(isTransactionPending));
  }

  public void setLengthOfResponse(SWIGTYPE_p_BYTE lengthOfResponse) {
    WormAPIJNI.WORM_MEMORY_STATUS_lengthOfResponse_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(lengthOfResponse));
  }

  public void setNextWrite(SWIGTYPE_p_BYTE nextWrite) {
    WormAPIJNI.WORM_MEMORY_STATUS_nextWrite_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(nextWrite));
  }

  public void setNumReadableBlocks(SWIGTYPE_p_BYTE numReadableBlocks) {
    WormAPIJNI.WORM_MEMORY_STATUS_numReadableBlocks_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(numReadableBlocks));
  }

  public void setResponse(SWIGTYPE_p_BYTE response) {
    WormAPIJNI.WORM_MEMORY_STATUS_response_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(response));
  }

  public void setRfu1(SWIGTYPE_p_BYTE rfu1) {
    WormAPIJNI.WORM_MEMORY_STATUS_rfu1_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(rfu1));
  }

  public void setRfu2(SWIGTYPE_p_BYTE rfu2) {
    WormAPIJNI.WORM_MEMORY_STATUS_rfu2_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(rfu2));
  }

  public void setSecurity(SWIGTYPE_p_BYTE security) {
    WormAPIJNI.WORM_MEMORY_STATUS_security_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(security));
  }

  public void setUniqueCardID(SWIGTYPE_p_BYTE uniqueCardID) {
    WormAPIJNI.WORM_MEMORY_STATUS_uniqueCardID_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(uniqueCardID));
  }

  public void setWormMode(SWIGTYPE_p_BYTE wormMode) {
    WormAPIJNI.WORM_MEMORY_STATUS_wormMode_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(wormMode));
  }

  public void setWormSize(SWIGTYPE_p_BYTE wormSize) {
    WormAPIJNI.WORM_MEMORY_STATUS_wormSize_set(nativePtr, this, SWIGTYPE_p_BYTE.getPointer(wormSize));
  }

  public WORM_MEMORY_STATUS() {
    // Allocates a fresh native record and takes ownership of it, so this object is released by
    // delete() or, failing that, by finalize().
    this(WormAPIJNI.new_WORM_MEMORY_STATUS(), true);
  }

}
