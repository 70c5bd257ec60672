/*
 * Wraps a native record of card status fields behind a long handle. Each field has a get and set
 * pair that passes the handle and this object to WormAPIJNI. The public constructor creates an
 * owned record, which delete frees once; finalize also calls delete.
 */
package com.dravozo.wormapi;

public class CARDSTATE {
	private transient long nativePointer;
  protected transient boolean ownsPointer;
  protected CARDSTATE(long cPtr, boolean cMemoryOwn) {
    ownsPointer = cMemoryOwn;
    nativePointer = cPtr;
  }

  /**
   * Returns 0 for null, so a missing object reaches native code as a zero handle.
   */
  protected static long getPointer(CARDSTATE obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }

  /**
   * Being synchronized and zeroing nativePointer make a second call do nothing, such as finalize
   * after an explicit delete. ownsPointer is cleared before the native free, so the free happens
   * at most once.
   */
  public synchronized void delete() {
    if (nativePointer != 0) {
      if (ownsPointer) {
        ownsPointer = false;
        WormAPIJNI.delete_CARDSTATE(nativePointer);
      }
      nativePointer = 0;
    }
  }

  @Override
  protected void finalize() { delete(); }

  public SWIGTYPE_p_BYTE getCdromAddr() {
    // cdromAddr and numResets come back as unowned wrappers, and a zero result gives null.
    long cPtr = WormAPIJNI.CARDSTATE_cdromAddr_get(nativePointer, CARDSTATE.this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  /**
   * Unlike getCdromAddr and getNumResets, this getter and the other remaining getters wrap the
   * result without a zero check, so a zero value yields a wrapper rather than null.
   * SWIGTYPE_p_BYTE ignores the true flag.
   */
  public SWIGTYPE_p_BYTE getMagicNr() {
    return new SWIGTYPE_p_BYTE(WormAPIJNI.CARDSTATE_magicNr_get(nativePointer, CARDSTATE.this), true);
  }

  public SWIGTYPE_p_BYTE getNumResets() {
    long cPtr = WormAPIJNI.CARDSTATE_numResets_get(nativePointer, CARDSTATE.this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_BYTE(cPtr, false);
  }

  public SWIGTYPE_p_BYTE getPinRetryCount() {
    return new SWIGTYPE_p_BYTE(WormAPIJNI.CARDSTATE_pinRetryCount_get(nativePointer, CARDSTATE.this), true);
  }

  public SWIGTYPE_p_BYTE getProtection() {
    return new SWIGTYPE_p_BYTE(WormAPIJNI.CARDSTATE_protection_get(nativePointer, CARDSTATE.this), true);
  }

  public SWIGTYPE_p_BYTE getRfu0() {
    return new SWIGTYPE_p_BYTE(WormAPIJNI.CARDSTATE_rfu0_get(nativePointer, CARDSTATE.this), true);
  }

  public SWIGTYPE_p_BYTE getRfu1() {
    return new SWIGTYPE_p_BYTE(WormAPIJNI.CARDSTATE_rfu1_get(nativePointer, CARDSTATE.this), true);
  }

  public SWIGTYPE_p_BYTE getRfu2() {
    return new SWIGTYPE_p_BYTE(WormAPIJNI.CARDSTATE_rfu2_get(nativePointer, CARDSTATE.this), true);
  }

  public SWIGTYPE_p_BYTE getSystemState() {
    return new SWIGTYPE_p_BYTE(WormAPIJNI.CARDSTATE_systemState_get(nativePointer, CARDSTATE.this), true);
  }

  public void setCdromAddr(SWIGTYPE_p_BYTE value) {
    // A null value reaches native code as handle 0 through getPointer. Every setter here passes
    // its value this way.
    WormAPIJNI.CARDSTATE_cdromAddr_set(nativePointer, CARDSTATE.this, SWIGTYPE_p_BYTE.getPointer(value));
  }

  public void setMagicNr(SWIGTYPE_p_BYTE value) {
    WormAPIJNI.CARDSTATE_magicNr_set(nativePointer, CARDSTATE.this, SWIGTYPE_p_BYTE.getPointer(value));
  }

  public void setNumResets(SWIGTYPE_p_BYTE value) {
    WormAPIJNI.CARDSTATE_numResets_set(nativePointer, CARDSTATE.this, SWIGTYPE_p_BYTE.getPointer(value));
  }

  public void setPinRetryCount(SWIGTYPE_p_BYTE value) {
    WormAPIJNI.CARDSTATE_pinRetryCount_set(nativePointer, CARDSTATE.this, SWIGTYPE_p_BYTE.getPointer(value));
  }

  public void setProtection(SWIGTYPE_p_BYTE value) {
    WormAPIJNI.CARDSTATE_protection_set(nativePointer, CARDSTATE.this, SWIGTYPE_p_BYTE.getPointer(value));
  }

  public void setRfu0(SWIGTYPE_p_BYTE value) {
    WormAPIJNI.CARDSTATE_rfu0_set(nativePointer, CARDSTATE.this, SWIGTYPE_p_BYTE.getPointer(value));
  }

  public void setRfu1(SWIGTYPE_p_BYTE value) {
    WormAPIJNI.CARDSTATE_rfu1_set(nativePointer, CARDSTATE.this, SWIGTYPE_p_BYTE.getPointer(value));
  }

  public void setRfu2(SWIGTYPE_p_BYTE value) {
    WormAPIJNI.CARDSTATE_rfu2_set(nativePointer, CARDSTATE.this, SWIGTYPE_p_BYTE.getPointer(value));
  }

  public void setSystemState(SWIGTYPE_p_BYTE value) {
    WormAPIJNI.CARDSTATE_systemState_set(nativePointer, CARDSTATE.this, SWIGTYPE_p_BYTE.getPointer(value));
  }

  /**
   * Allocates a new native record and owns it, so delete frees it.
   */
  public CARDSTATE() {
    this(WormAPIJNI.new_CARDSTATE(), true);
  }

}
