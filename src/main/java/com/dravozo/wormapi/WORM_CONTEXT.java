/*
 * Wraps a native context built from a mount point path. Its file handles, counters, block indexes
 * and mount point are exposed as get and set pairs that forward the handle and this object to
 * WormAPIJNI. The public constructor owns the native context; delete frees it once, and finalize
 * calls delete.
 */
package com.dravozo.wormapi;

public class WORM_CONTEXT {
	private transient long nativePointer;
  protected transient boolean ownsPointer;
  protected WORM_CONTEXT(long cPtr, boolean cMemoryOwn) {
    ownsPointer = cMemoryOwn;
    nativePointer = cPtr;
  }

  /**
   * Returns 0 for null, so an absent context is passed to native code as a zero handle.
   */
  protected static long getPointer(WORM_CONTEXT obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }

  /**
   * The handle is cleared even when not owned, so any later getter or setter passes 0 to
   * WormAPIJNI.
   */
  public synchronized void delete() {
    if (nativePointer != 0) {
      if (ownsPointer) {
        ownsPointer = false;
        WormAPIJNI.delete_WORM_CONTEXT(nativePointer);
      }
      nativePointer = 0;
    }
  }

  @Override
  protected void finalize() { delete(); }

  public SWIGTYPE_p_FILE_HANDLE getFileComm() {
    // fileComm, fileInfo and fileStor are wrapped without a zero check, unlike fileStorArray,
    // which returns null for a zero handle.
    return new SWIGTYPE_p_FILE_HANDLE(WormAPIJNI.WORM_CONTEXT_fileComm_get(nativePointer, WORM_CONTEXT.this), true);
  }

  public SWIGTYPE_p_FILE_HANDLE getFileInfo() {
    return new SWIGTYPE_p_FILE_HANDLE(WormAPIJNI.WORM_CONTEXT_fileInfo_get(nativePointer, WORM_CONTEXT.this), true);
  }

  public SWIGTYPE_p_FILE_HANDLE getFileStor() {
    return new SWIGTYPE_p_FILE_HANDLE(WormAPIJNI.WORM_CONTEXT_fileStor_get(nativePointer, WORM_CONTEXT.this), true);
  }

  public SWIGTYPE_p_FILE_HANDLE getFileStorArray() {
    // A zero handle gives null; otherwise the wrapper is built with the false flag.
    long cPtr = WormAPIJNI.WORM_CONTEXT_fileStorArray_get(nativePointer, WORM_CONTEXT.this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_FILE_HANDLE(cPtr, false);
  }

  public long getLastHeaderBlockIndex() {
    return WormAPIJNI.WORM_CONTEXT_lastHeaderBlockIndex_get(nativePointer, WORM_CONTEXT.this);
  }

  public long getLastHeaderBlockIndexBeforeTransact() {
    return WormAPIJNI.WORM_CONTEXT_lastHeaderBlockIndexBeforeTransact_get(nativePointer, WORM_CONTEXT.this);
  }

  public String getMountPoint() {
    return WormAPIJNI.WORM_CONTEXT_mountPoint_get(nativePointer, WORM_CONTEXT.this);
  }

  public long getNumWormStorFiles() {
    return WormAPIJNI.WORM_CONTEXT_numWormStorFiles_get(nativePointer, WORM_CONTEXT.this);
  }

  public long getNumberOfPayloadBytes() {
    return WormAPIJNI.WORM_CONTEXT_numberOfPayloadBytes_get(nativePointer, WORM_CONTEXT.this);
  }

  public void setFileComm(SWIGTYPE_p_FILE_HANDLE value) {
    WormAPIJNI.WORM_CONTEXT_fileComm_set(nativePointer, WORM_CONTEXT.this, SWIGTYPE_p_FILE_HANDLE.getPointer(value));
  }

  public void setFileInfo(SWIGTYPE_p_FILE_HANDLE value) {
    WormAPIJNI.WORM_CONTEXT_fileInfo_set(nativePointer, WORM_CONTEXT.this, SWIGTYPE_p_FILE_HANDLE.getPointer(value));
  }

  public void setFileStor(SWIGTYPE_p_FILE_HANDLE value) {
    WormAPIJNI.WORM_CONTEXT_fileStor_set(nativePointer, WORM_CONTEXT.this, SWIGTYPE_p_FILE_HANDLE.getPointer(value));
  }

  /**
   * A null value reaches native code as handle 0 through getPointer, as in the other handle
   * setters.
   */
  public void setFileStorArray(SWIGTYPE_p_FILE_HANDLE value) {
    WormAPIJNI.WORM_CONTEXT_fileStorArray_set(nativePointer, WORM_CONTEXT.this, SWIGTYPE_p_FILE_HANDLE.getPointer(value));
  }

  public void setLastHeaderBlockIndex(long value) {
    WormAPIJNI.WORM_CONTEXT_lastHeaderBlockIndex_set(nativePointer, WORM_CONTEXT.this, value);
  }

  public void setLastHeaderBlockIndexBeforeTransact(long value) {
    WormAPIJNI.WORM_CONTEXT_lastHeaderBlockIndexBeforeTransact_set(nativePointer, WORM_CONTEXT.this, value);
  }

  public void setMountPoint(String value) {
    WormAPIJNI.WORM_CONTEXT_mountPoint_set(nativePointer, WORM_CONTEXT.this, value);
  }

  public void setNumWormStorFiles(long value) {
    WormAPIJNI.WORM_CONTEXT_numWormStorFiles_set(nativePointer, WORM_CONTEXT.this, value);
  }

  public void setNumberOfPayloadBytes(long value) {
    WormAPIJNI.WORM_CONTEXT_numberOfPayloadBytes_set(nativePointer, WORM_CONTEXT.this, value);
  }

  /**
   * Builds the native context from mountPoint and takes ownership, so delete frees it. This is the
   * only public constructor.
   */
  public WORM_CONTEXT(String mountPoint) {
    this(WormAPIJNI.new_WORM_CONTEXT(mountPoint), true);
  }

}
