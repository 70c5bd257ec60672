/*
 * Static entry points that forward each call to WormAPIJNI and, except for worm_getVersion, turn
 * the native integer result into a WORM_ERROR through WORM_ERROR.swigToEnum. Methods that take a
 * context pass both its address, from WORM_CONTEXT.getPointer, and the context object, which keeps
 * that object reachable while native code runs. Arrays and lengths go through unchanged, so
 * nothing here compares an array's size with the length given beside it. worm_init takes a
 * pointer-to-context wrapper instead of a context.
 */
package com.dravozo.wormapi;

public class WormAPI implements WormAPIConstants {
  public static WORM_ERROR worm_DataRead(WORM_CONTEXT ctx, short[] Buffer, int numBlocks, int offset) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_DataRead(WORM_CONTEXT.getPointer(ctx), ctx, Buffer, numBlocks, offset));
  }

  public static WORM_ERROR worm_DataReadStatus(WORM_CONTEXT ctx, short[] readBitmap, int[] blockSize) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_DataReadStatus(WORM_CONTEXT.getPointer(ctx), ctx, readBitmap, blockSize));
  }

  /**
   * The Transact, TransactSmall and TransactTiny wrappers share one signature and differ only in
   * which native function they reach. responseLength is an int array rather than an int, so a
   * value the native side writes into it is visible to the caller afterwards.
   */
  public static WORM_ERROR worm_DataTransact(WORM_CONTEXT ctx, short[] pRequest, int requestLength, short[] pResponse, int[] responseLength, short[] pCMAC, int cmacMode) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_DataTransact(WORM_CONTEXT.getPointer(ctx), ctx, pRequest, requestLength, pResponse, responseLength, pCMAC, cmacMode));
  }

  public static WORM_ERROR worm_DataTransactSmall(WORM_CONTEXT ctx, short[] pRequest, int requestLength, short[] pResponse, int[] responseLength, short[] pCMAC, int cmacMode) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_DataTransactSmall(WORM_CONTEXT.getPointer(ctx), ctx, pRequest, requestLength, pResponse, responseLength, pCMAC, cmacMode));
  }

  public static WORM_ERROR worm_DataTransactTiny(WORM_CONTEXT ctx, short[] pRequest, int requestLength, short[] pResponse, int[] responseLength, short[] pCMAC, int cmacMode) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_DataTransactTiny(WORM_CONTEXT.getPointer(ctx), ctx, pRequest, requestLength, pResponse, responseLength, pCMAC, cmacMode));
  }

  public static WORM_ERROR worm_PINChange(WORM_CONTEXT ctx, short[] OldPIN, int OldPINlen, short[] NewPIN, int NewPINLen) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_PINChange(WORM_CONTEXT.getPointer(ctx), ctx, OldPIN, OldPINlen, NewPIN, NewPINLen));
  }

  public static WORM_ERROR worm_PINLogin(WORM_CONTEXT ctx, short[] PIN, int PINlen) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_PINLogin(WORM_CONTEXT.getPointer(ctx), ctx, PIN, PINlen));
  }

  public static WORM_ERROR worm_PINLogoff(WORM_CONTEXT ctx) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_PINLogoff(WORM_CONTEXT.getPointer(ctx), ctx));
  }

  public static WORM_ERROR worm_PolicyDeleteAllPolicies(WORM_CONTEXT ctx, boolean confirm) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_PolicyDeleteAllPolicies(WORM_CONTEXT.getPointer(ctx), ctx, confirm));
  }

  public static WORM_ERROR worm_PolicyEnableCBCMacKey(WORM_CONTEXT ctx, WORM_SYMKEY_TYPE type, short[] keyValue, long length, boolean reads, boolean writes) {
    // type.swigValue() is evaluated in Java before the native call, so a null type throws
    // NullPointerException without reaching the library.
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_PolicyEnableCBCMacKey(WORM_CONTEXT.getPointer(ctx), ctx, type.swigValue(), keyValue, length, reads, writes));
  }

  public static WORM_ERROR worm_PolicyEnableCBCMacKeyPlain(WORM_CONTEXT ctx, WORM_SYMKEY_TYPE type, short[] keyValue, long length, boolean reads) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_PolicyEnableCBCMacKeyPlain(WORM_CONTEXT.getPointer(ctx), ctx, type.swigValue(), keyValue, length, reads));
  }

  public static WORM_ERROR worm_PolicyEnableCBCMacKeyRSAEncrypted(WORM_CONTEXT ctx, short[] key, long length) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_PolicyEnableCBCMacKeyRSAEncrypted(WORM_CONTEXT.getPointer(ctx), ctx, key, length));
  }

  public static WORM_ERROR worm_PolicyFuse(WORM_CONTEXT ctx) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_PolicyFuse(WORM_CONTEXT.getPointer(ctx), ctx));
  }

  /**
   * Each int array here can carry a value written by the native side back to the caller, which a
   * plain int argument could not.
   */
  public static WORM_ERROR worm_PolicyGetEncryptionActivationKey(WORM_CONTEXT ctx, int[] pubEkEncLen, short[] pubEkEnc, int[] pubVkEncLen, short[] pubVkEnc, int[] pubKeyMode) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_PolicyGetEncryptionActivationKey(WORM_CONTEXT.getPointer(ctx), ctx, pubEkEncLen, pubEkEnc, pubVkEncLen, pubVkEnc, pubKeyMode));
  }

  public static WORM_ERROR worm_StoreGetECDSASignature(WORM_CONTEXT ctx, short[] challenge, int[] challengeLen, short[] sigP1, int[] sigP1len) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_StoreGetECDSASignature(WORM_CONTEXT.getPointer(ctx), ctx, challenge, challengeLen, sigP1, sigP1len));
  }

  public static WORM_ERROR worm_StoreGetECDSASignatureKey(WORM_CONTEXT ctx, short[] pubKey, int[] pubKeyLen) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_StoreGetECDSASignatureKey(WORM_CONTEXT.getPointer(ctx), ctx, pubKey, pubKeyLen));
  }

  public static WORM_ERROR worm_StoreGetSignatureParameters(WORM_CONTEXT ctx, int[] requestSignatureMode, int[] isPubkeyRegistered, int[] pubkeyRegistrationMode) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_StoreGetSignatureParameters(WORM_CONTEXT.getPointer(ctx), ctx, requestSignatureMode, isPubkeyRegistered, pubkeyRegistrationMode));
  }

  public static WORM_ERROR worm_exit(WORM_CONTEXT ctx) {
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_exit(WORM_CONTEXT.getPointer(ctx), ctx));
  }

  public static String worm_getVersion() {
    // The native string is returned as is, with no WORM_ERROR step.
    return WormAPIJNI.worm_getVersion();
  }

  public static WORM_ERROR worm_init(SWIGTYPE_p_p_WORM_CONTEXT ppCtx, String port) {
    // Only the address behind ppCtx is passed, not the wrapper object, and port goes through as a
    // Java String.
    return WORM_ERROR.swigToEnum(WormAPIJNI.worm_init(SWIGTYPE_p_p_WORM_CONTEXT.getPointer(ppCtx), port));
  }

}
