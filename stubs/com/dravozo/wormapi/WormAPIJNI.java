// Stand-in for the native driver of the Swissbit WORM card, com.dravozo.wormapi.WormAPIJNI (the
// SWIG JNI class of the vendor's library libwormapiplugin, not served by any reachable registry).
// A device, written in plain Java: the card is the folder WormAccess found (the one holding
// WORMINFO.DAT, passed as the mount point to new_WORM_CONTEXT); its 512-byte blocks are kept in
// the file WORMBLOCKS.DAT in that folder. Every transaction is appended there in 32-bit payload
// mode: a big-endian 4-byte length, the data, zeros to a multiple of 16, the 16-byte CBC-MAC tag
// and zeros up to the next block boundary, after at least 64 bytes - the layout Swissbit.readInfo
// counts blocks by. DataReadStatus answers bytes 4..19 card id (MD5 of the folder's path), 20..23
// maximum blocks, 24..27 and 32..35 used blocks (all big-endian), 28 key type (2 once a CBC-MAC key
// is set), 29 = 1 (32-bit payloads), 36..39 = 246 (content version). The tag is kept, not checked.
// PIN, policy and signature calls work on a state kept in memory per card (an EC P-256 key made
// on first use signs the last transaction). Struct fields of the SWIG wrappers are kept in memory.
// Error codes are those of WORM_ERROR. All methods run one at a time.
// WormAccess first loads the vendor's native library wormapiplugin: the build makes an empty
// stand-in of it (target/native/libwormapiplugin.so, put on java.library.path); it holds nothing,
// this class does the work.
package com.dravozo.wormapi;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the vendor's SWIG JNI class by answering every call from static tables in this
 * process. Each long handle, whether a context, a struct or a ByteArr, is a small number taken
 * from the shared counter nextPointer rather than a native memory address as in a SWIG-generated
 * class. A context handle from new_WORM_CONTEXT points to a Card that is shared by all contexts
 * opened on the same canonical folder path. Calls that get a context handle these tables do not
 * know return WORM_ERROR_UNKNOWN.
 */
public class WormAPIJNI {

  private static final int BLOCK = 512;
  private static final int MAX_BLOCKS = 0x01000000;
  private static final int VERSION = 246;

  private static class Card {
    File blocks;
    byte[] id;
    int keyType;
    byte[] key;
    byte[] pin;
    boolean fused;
    KeyPair signatureKey;
    byte[] lastTransaction = new byte[0];
  }

  /**
   * Only the blocks file outlives the process. The PIN, the CBC-MAC key, the fused flag and the
   * signature key live in this map alone, so a restart brings back a card with no PIN, no key, not
   * fused and a new signing key, unlike a physical card, which keeps its settings.
   */
  private static final Map<String, Card> cards = new HashMap<>();
  private static final Map<Long, Card> contexts = new HashMap<>();
  private static final Map<Long, Map<String, Object>> structs = new HashMap<>();
  private static final Map<Long, short[]> arrays = new HashMap<>();
  private static long nextPointer = 1;

  private static int ok() {
    return WORM_ERROR.WORM_ERROR_NOERROR.swigValue();
  }

  private static int unknown() {
    return WORM_ERROR.WORM_ERROR_UNKNOWN.swigValue();
  }

  private static int wrongLength() {
    return WORM_ERROR.WORM_ERROR_WRONG_LENGTH.swigValue();
  }

  private static synchronized long newStruct() {
    long ptr = nextPointer++;
    structs.put(ptr, new HashMap<String, Object>());
    return ptr;
  }

  private static synchronized void deleteStruct(long ptr) {
    structs.remove(ptr);
  }

  private static synchronized Object getField(long ptr, String name, Object none) {
    Map<String, Object> fields = structs.get(ptr);
    return (fields == null || !fields.containsKey(name)) ? none : fields.get(name);
  }

  private static synchronized void setField(long ptr, String name, Object value) {
    Map<String, Object> fields = structs.get(ptr);
    if (fields != null) {
      fields.put(name, value);
    }
  }

  private static int usedBlocks(Card card) {
    return (int) (card.blocks.length() / BLOCK);
  }

  private static void putInt(byte[] b, int offset, int value) {
    b[offset] = (byte) (value >> 24);
    b[offset + 1] = (byte) (value >> 16);
    b[offset + 2] = (byte) (value >> 8);
    b[offset + 3] = (byte) value;
  }

  private static byte[] toBytes(short[] s, int length) {
    byte[] b = new byte[length];
    for (int i = 0; i < length; i++) {
      b[i] = (byte) s[i];
    }
    return b;
  }

  private static void toShorts(byte[] b, short[] s) {
    for (int i = 0; i < b.length && i < s.length; i++) {
      s[i] = (short) (b[i] & 0xFF);
    }
  }

  public static synchronized long new_WORM_CONTEXT(String mountPoint) {
    File dir = new File(mountPoint);
    String path;
    try {
      path = dir.getCanonicalPath();
    } catch (IOException e) {
      path = dir.getAbsolutePath();
    }
    Card card = cards.get(path);
    if (card == null) {
      card = new Card();
      card.blocks = new File(dir, "WORMBLOCKS.DAT");
      try {
        card.id = MessageDigest.getInstance("MD5").digest(path.getBytes("UTF-8"));
      } catch (Exception e) {
        card.id = new byte[16];
      }
      cards.put(path, card);
    }
    long ptr = newStruct();
    setField(ptr, "mountPoint", mountPoint);
    contexts.put(ptr, card);
    return ptr;
  }

  public static synchronized void delete_WORM_CONTEXT(long ptr) {
    contexts.remove(ptr);
    structs.remove(ptr);
  }

  public static synchronized int worm_init(long ppCtx, String port) {
    return new File(port, "WORMINFO.DAT").isFile() ? ok() : unknown();
  }

  public static synchronized int worm_exit(long ptr, WORM_CONTEXT ctx) {
    return contexts.containsKey(ptr) ? ok() : unknown();
  }

  /**
   * Gives a fixed text, unlike the vendor's library, which reports its own version.
   */
  public static String worm_getVersion() {
    return "WormAPI stand-in 1.0";
  }

  public static synchronized int worm_DataReadStatus(long ptr, WORM_CONTEXT ctx, short[] status, int[] length) {
    Card card = contexts.get(ptr);
    if (card == null) {
      return unknown();
    }
    byte[] b = new byte[BLOCK];
    int used = usedBlocks(card);
    System.arraycopy(card.id, 0, b, 4, 16);
    putInt(b, 20, MAX_BLOCKS);
    putInt(b, 24, used);
    b[28] = (byte) card.keyType;
    b[29] = 1;
    putInt(b, 32, used);
    putInt(b, 36, VERSION);
    int n = Math.min(Math.min(length[0], status.length), BLOCK);
    toShorts(Arrays.copyOf(b, n), status);
    length[0] = n;
    return ok();
  }

  /**
   * Reads count blocks starting at block index start (WormAccess.DataRead passes them in this
   * order).
   */
  public static synchronized int worm_DataRead(long ptr, WORM_CONTEXT ctx, short[] buffer, int start, int count) {
    Card card = contexts.get(ptr);
    if (card == null) {
      return unknown();
    }
    if (start < 0 || count < 0 || start + count > usedBlocks(card)) {
      return unknown();
    }
    byte[] b = new byte[count * BLOCK];
    try (RandomAccessFile file = new RandomAccessFile(card.blocks, "r")) {
      file.seek((long) start * BLOCK);
      file.readFully(b);
    } catch (IOException e) {
      return unknown();
    }
    toShorts(b, buffer);
    return ok();
  }

  public static int worm_DataTransactTiny(long ptr, WORM_CONTEXT ctx, short[] request, int requestLength, short[] response, int[] responseLength, short[] cmac, int cmacLength) {
    return worm_DataTransact(ptr, ctx, request, requestLength, response, responseLength, cmac, cmacLength);
  }

  public static int worm_DataTransactSmall(long ptr, WORM_CONTEXT ctx, short[] request, int requestLength, short[] response, int[] responseLength, short[] cmac, int cmacLength) {
    return worm_DataTransact(ptr, ctx, request, requestLength, response, responseLength, cmac, cmacLength);
  }

  /**
   * Appends one transaction and answers its first block index (4 bytes, big-endian).
   */
  public static synchronized int worm_DataTransact(long ptr, WORM_CONTEXT ctx, short[] request, int requestLength, short[] response, int[] responseLength, short[] cmac, int cmacLength) {
    Card card = contexts.get(ptr);
    if (card == null) {
      return unknown();
    }
    if (requestLength < 0 || requestLength > request.length) {
      return wrongLength();
    }
    int padded = (requestLength + 4 + 15) / 16 * 16;
    int count = (padded + 64 + BLOCK - 1) / BLOCK;
    int start = usedBlocks(card);
    if (start + count > MAX_BLOCKS) {
      return unknown();
    }
    byte[] record = new byte[count * BLOCK];
    putInt(record, 0, requestLength);
    System.arraycopy(toBytes(request, requestLength), 0, record, 4, requestLength);
    if (cmac != null) {
      int tagLength = Math.max(0, Math.min(Math.min(cmacLength, cmac.length), 16));
      System.arraycopy(toBytes(cmac, tagLength), 0, record, padded, tagLength);
    }
    try (RandomAccessFile file = new RandomAccessFile(card.blocks, "rw")) {
      file.seek((long) start * BLOCK);
      file.write(record);
    } catch (IOException e) {
      return unknown();
    }
    card.lastTransaction = record;
    byte[] answer = new byte[4];
    putInt(answer, 0, start);
    int n = Math.min(Math.min(responseLength[0], response.length), answer.length);
    toShorts(Arrays.copyOf(answer, n), response);
    responseLength[0] = n;
    return ok();
  }

  public static synchronized int worm_PINLogin(long ptr, WORM_CONTEXT ctx, short[] pin, int pinLength) {
    Card card = contexts.get(ptr);
    if (card == null) {
      return unknown();
    }
    if (pinLength < 0 || pinLength > pin.length) {
      return wrongLength();
    }
    return (card.pin == null || Arrays.equals(card.pin, toBytes(pin, pinLength))) ? ok() : unknown();
  }

  public static synchronized int worm_PINChange(long ptr, WORM_CONTEXT ctx, short[] oldPin, int oldPinLength, short[] newPin, int newPinLength) {
    Card card = contexts.get(ptr);
    if (card == null) {
      return unknown();
    }
    if (oldPinLength < 0 || oldPinLength > oldPin.length || newPinLength < 0 || newPinLength > newPin.length) {
      return wrongLength();
    }
    if (card.pin != null && !Arrays.equals(card.pin, toBytes(oldPin, oldPinLength))) {
      return unknown();
    }
    card.pin = toBytes(newPin, newPinLength);
    return ok();
  }

  public static synchronized int worm_PINLogoff(long ptr, WORM_CONTEXT ctx) {
    return contexts.containsKey(ptr) ? ok() : unknown();
  }

  public static synchronized int worm_PolicyDeleteAllPolicies(long ptr, WORM_CONTEXT ctx, boolean confirm) {
    Card card = contexts.get(ptr);
    if (card == null || !confirm || card.fused) {
      return unknown();
    }
    card.keyType = 0;
    card.key = null;
    return ok();
  }

  private static int setKey(long ptr, short[] key, long length) {
    Card card = contexts.get(ptr);
    if (card == null || card.fused) {
      return unknown();
    }
    if (length <= 0 || length > key.length) {
      return wrongLength();
    }
    card.key = toBytes(key, (int) length);
    card.keyType = 2;
    return ok();
  }

  public static synchronized int worm_PolicyEnableCBCMacKey(long ptr, WORM_CONTEXT ctx, int type, short[] key, long length, boolean reads, boolean writes) {
    return setKey(ptr, key, length);
  }

  public static synchronized int worm_PolicyEnableCBCMacKeyPlain(long ptr, WORM_CONTEXT ctx, int type, short[] key, long length, boolean reads) {
    return setKey(ptr, key, length);
  }

  public static synchronized int worm_PolicyEnableCBCMacKeyRSAEncrypted(long ptr, WORM_CONTEXT ctx, short[] key, long length) {
    return setKey(ptr, key, length);
  }

  public static synchronized int worm_PolicyFuse(long ptr, WORM_CONTEXT ctx) {
    Card card = contexts.get(ptr);
    if (card == null) {
      return unknown();
    }
    card.fused = true;
    return ok();
  }

  /**
   * Answers, in WormAccess's order: whether a key is set, the key and its length, and no data.
   */
  public static synchronized int worm_PolicyGetEncryptionActivationKey(long ptr, WORM_CONTEXT ctx, int[] activated, short[] key, int[] keyLength, short[] data, int[] dataLength) {
    Card card = contexts.get(ptr);
    if (card == null) {
      return unknown();
    }
    activated[0] = card.key != null ? 1 : 0;
    byte[] k = card.key != null ? card.key : new byte[0];
    int n = Math.min(Math.min(keyLength[0], key.length), k.length);
    toShorts(Arrays.copyOf(k, n), key);
    keyLength[0] = n;
    dataLength[0] = 0;
    return ok();
  }

  public static synchronized int worm_StoreGetSignatureParameters(long ptr, WORM_CONTEXT ctx, int[] requestSignatureMode, int[] isPubkeyRegistered, int[] pubkeyRegistrationMode) {
    if (!contexts.containsKey(ptr)) {
      return unknown();
    }
    requestSignatureMode[0] = WORM_SIGNATURE_ECDSA_get();
    isPubkeyRegistered[0] = 1;
    pubkeyRegistrationMode[0] = 0;
    return ok();
  }

  private static KeyPair signatureKey(Card card) throws Exception {
    if (card.signatureKey == null) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(256);
      card.signatureKey = generator.generateKeyPair();
    }
    return card.signatureKey;
  }

  /**
   * The public key in X.509 (DER) form.
   */
  public static synchronized int worm_StoreGetECDSASignatureKey(long ptr, WORM_CONTEXT ctx, short[] pubKey, int[] pubKeyLength) {
    Card card = contexts.get(ptr);
    if (card == null) {
      return unknown();
    }
    try {
      byte[] encoded = signatureKey(card).getPublic().getEncoded();
      if (encoded.length > Math.min(pubKeyLength[0], pubKey.length)) {
        return wrongLength();
      }
      toShorts(encoded, pubKey);
      pubKeyLength[0] = encoded.length;
      return ok();
    } catch (Exception e) {
      return unknown();
    }
  }

  /**
   * SHA256withECDSA over the last transaction's blocks, as r and s of 32 bytes each (WormAccess's
   * order).
   */
  public static synchronized int worm_StoreGetECDSASignature(long ptr, WORM_CONTEXT ctx, short[] r, int[] rLength, short[] s, int[] sLength) {
    Card card = contexts.get(ptr);
    if (card == null) {
      return unknown();
    }
    if (Math.min(rLength[0], r.length) < 32 || Math.min(sLength[0], s.length) < 32) {
      return wrongLength();
    }
    try {
      Signature signature = Signature.getInstance("SHA256withECDSA");
      signature.initSign(signatureKey(card).getPrivate());
      signature.update(card.lastTransaction);
      byte[] der = signature.sign();
      // SEQUENCE { INTEGER r, INTEGER s }, short form lengths for P-256
      int rLen = der[3];
      byte[] rBytes = Arrays.copyOfRange(der, 4, 4 + rLen);
      int sLen = der[5 + rLen];
      byte[] sBytes = Arrays.copyOfRange(der, 6 + rLen, 6 + rLen + sLen);
      toShorts(fixed32(rBytes), r);
      toShorts(fixed32(sBytes), s);
      rLength[0] = 32;
      sLength[0] = 32;
      return ok();
    } catch (Exception e) {
      return unknown();
    }
  }

  private static byte[] fixed32(byte[] integer) {
    byte[] magnitude = new BigInteger(1, integer).toByteArray();
    byte[] out = new byte[32];
    int n = Math.min(magnitude.length, 32);
    System.arraycopy(magnitude, magnitude.length - n, out, 32 - n, n);
    return out;
  }

  public static int WORM_KEY_AES128_get() { return 0; }
  public static int WORM_KEY_RSA512_get() { return 0; }
  public static int WORM_SIGNATURE_ECDSA_get() { return 0; }

  public static synchronized long new_ByteArr(int nelements) {
    long ptr = nextPointer++;
    arrays.put(ptr, new short[nelements]);
    return ptr;
  }
  public static synchronized void delete_ByteArr(long ptr) { arrays.remove(ptr); }
  public static long ByteArr_cast(long ptr, ByteArr self) { return ptr; }
  public static long ByteArr_frompointer(long ptr) { return ptr; }
  public static synchronized short ByteArr_getitem(long ptr, ByteArr self, int index) { return arrays.get(ptr)[index]; }
  public static synchronized void ByteArr_setitem(long ptr, ByteArr self, int index, short value) { arrays.get(ptr)[index] = value; }

  public static long new_CARDSTATE() { return newStruct(); }
  public static void delete_CARDSTATE(long ptr) { deleteStruct(ptr); }
  public static long CARDSTATE_cdromAddr_get(long ptr, CARDSTATE self) { return (Long) getField(ptr, "cdromAddr", 0L); }
  public static void CARDSTATE_cdromAddr_set(long ptr, CARDSTATE self, long value) { setField(ptr, "cdromAddr", value); }
  public static long CARDSTATE_magicNr_get(long ptr, CARDSTATE self) { return (Long) getField(ptr, "magicNr", 0L); }
  public static void CARDSTATE_magicNr_set(long ptr, CARDSTATE self, long value) { setField(ptr, "magicNr", value); }
  public static long CARDSTATE_numResets_get(long ptr, CARDSTATE self) { return (Long) getField(ptr, "numResets", 0L); }
  public static void CARDSTATE_numResets_set(long ptr, CARDSTATE self, long value) { setField(ptr, "numResets", value); }
  public static long CARDSTATE_pinRetryCount_get(long ptr, CARDSTATE self) { return (Long) getField(ptr, "pinRetryCount", 0L); }
  public static void CARDSTATE_pinRetryCount_set(long ptr, CARDSTATE self, long value) { setField(ptr, "pinRetryCount", value); }
  public static long CARDSTATE_protection_get(long ptr, CARDSTATE self) { return (Long) getField(ptr, "protection", 0L); }
  public static void CARDSTATE_protection_set(long ptr, CARDSTATE self, long value) { setField(ptr, "protection", value); }
  public static long CARDSTATE_rfu0_get(long ptr, CARDSTATE self) { return (Long) getField(ptr, "rfu0", 0L); }
  public static void CARDSTATE_rfu0_set(long ptr, CARDSTATE self, long value) { setField(ptr, "rfu0", value); }
  public static long CARDSTATE_rfu1_get(long ptr, CARDSTATE self) { return (Long) getField(ptr, "rfu1", 0L); }
  public static void CARDSTATE_rfu1_set(long ptr, CARDSTATE self, long value) { setField(ptr, "rfu1", value); }
  public static long CARDSTATE_rfu2_get(long ptr, CARDSTATE self) { return (Long) getField(ptr, "rfu2", 0L); }
  public static void CARDSTATE_rfu2_set(long ptr, CARDSTATE self, long value) { setField(ptr, "rfu2", value); }
  public static long CARDSTATE_systemState_get(long ptr, CARDSTATE self) { return (Long) getField(ptr, "systemState", 0L); }
  public static void CARDSTATE_systemState_set(long ptr, CARDSTATE self, long value) { setField(ptr, "systemState", value); }

  public static long new_WORM_MEMORY_STATUS() { return newStruct(); }
  public static void delete_WORM_MEMORY_STATUS(long ptr) { deleteStruct(ptr); }
  public static long WORM_MEMORY_STATUS_cardState_get(long ptr, WORM_MEMORY_STATUS self) { return (Long) getField(ptr, "cardState", 0L); }
  public static void WORM_MEMORY_STATUS_cardState_set(long ptr, WORM_MEMORY_STATUS self, long value, CARDSTATE valueObject) { setField(ptr, "cardState", value); }
  public static long WORM_MEMORY_STATUS_fill_get(long ptr, WORM_MEMORY_STATUS self) { return (Long) getField(ptr, "fill", 0L); }
  public static void WORM_MEMORY_STATUS_fill_set(long ptr, WORM_MEMORY_STATUS self, long value) { setField(ptr, "fill", value); }
  public static long WORM_MEMORY_STATUS_firmwareVersion_get(long ptr, WORM_MEMORY_STATUS self) { return (Long) getField(ptr, "firmwareVersion", 0L); }
  public static void WORM_MEMORY_STATUS_firmwareVersion_set(long ptr, WORM_MEMORY_STATUS self, long value) { setField(ptr, "firmwareVersion", value); }
  public static long WORM_MEMORY_STATUS_has32bitPayload_get(long ptr, WORM_MEMORY_STATUS self) { return (Long) getField(ptr, "has32bitPayload", 0L); }
  public static void WORM_MEMORY_STATUS_has32bitPayload_set(long ptr, WORM_MEMORY_STATUS self, long value) { setField(ptr, "has32bitPayload", value); }
  public static long WORM_MEMORY_STATUS_headerBlockIndex_get(long ptr, WORM_MEMORY_STATUS self) { return (Long) getField(ptr, "headerBlockIndex", 0L); }
  public static void WORM_MEMORY_STATUS_headerBlockIndex_set(long ptr, WORM_MEMORY_STATUS self, long value) { setField(ptr, "headerBlockIndex", value); }
  public static long WORM_MEMORY_STATUS_isTransactionPending_get(long ptr, WORM_MEMORY_STATUS self) { return (Long) getField(ptr, "isTransactionPending", 0L); }
  public static void WORM_MEMORY_STATUS_isTransactionPending_set(long ptr, WORM_MEMORY_STATUS self, long value) { setField(ptr, "isTransactionPending", value); }
  public static long WORM_MEMORY_STATUS_lengthOfResponse_get(long ptr, WORM_MEMORY_STATUS self) { return (Long) getField(ptr, "lengthOfResponse", 0L); }
  public static void WORM_MEMORY_STATUS_lengthOfResponse_set(long ptr, WORM_MEMORY_STATUS self, long value) { setField(ptr, "lengthOfResponse", value); }
  public static long WORM_MEMORY_STATUS_nextWrite_get(long ptr, WORM_MEMORY_STATUS self) { return (Long) getField(ptr, "nextWrite", 0L); }
  public static void WORM_MEMORY_STATUS_nextWrite_set(long ptr, WORM_MEMORY_STATUS self, long value) { setField(ptr, "nextWrite", value); }
  public static long WORM_MEMORY_STATUS_numReadableBlocks_get(long ptr, WORM_MEMORY_STATUS self) { return (Long) getField(ptr, "numReadableBlocks", 0L); }
  public static void WORM_MEMORY_STATUS_numReadableBlocks_set(long ptr, WORM_MEMORY_STATUS self, long value) { setField(ptr, "numReadableBlocks", value); }
  public static long WORM_MEMORY_STATUS_response_get(long ptr, WORM_MEMORY_STATUS self) { return (Long) getField(ptr, "response", 0L); }
  public static void WORM_MEMORY_STATUS_response_set(long ptr, WORM_MEMORY_STATUS self, long value) { setField(ptr, "response", value); }
  public static long WORM_MEMORY_STATUS_rfu1_get(long ptr, WORM_MEMORY_STATUS self) { return (Long) getField(ptr, "rfu1", 0L); }
  public static void WORM_MEMORY_STATUS_rfu1_set(long ptr, WORM_MEMORY_STATUS self, long value) { setField(ptr, "rfu1", value); }
  public static long WORM_MEMORY_STATUS_rfu2_get(long ptr, WORM_MEMORY_STATUS self) { return (Long) getField(ptr, "rfu2", 0L); }
  public static void WORM_MEMORY_STATUS_rfu2_set(long ptr, WORM_MEMORY_STATUS self, long value) { setField(ptr, "rfu2", value); }
  public static long WORM_MEMORY_STATUS_security_get(long ptr, WORM_MEMORY_STATUS self) { return (Long) getField(ptr, "security", 0L); }
  public static void WORM_MEMORY_STATUS_security_set(long ptr, WORM_MEMORY_STATUS self, long value) { setField(ptr, "security", value); }
  public static long WORM_MEMORY_STATUS_uniqueCardID_get(long ptr, WORM_MEMORY_STATUS self) { return (Long) getField(ptr, "uniqueCardID", 0L); }
  public static void WORM_MEMORY_STATUS_uniqueCardID_set(long ptr, WORM_MEMORY_STATUS self, long value) { setField(ptr, "uniqueCardID", value); }
  public static long WORM_MEMORY_STATUS_wormMode_get(long ptr, WORM_MEMORY_STATUS self) { return (Long) getField(ptr, "wormMode", 0L); }
  public static void WORM_MEMORY_STATUS_wormMode_set(long ptr, WORM_MEMORY_STATUS self, long value) { setField(ptr, "wormMode", value); }
  public static long WORM_MEMORY_STATUS_wormSize_get(long ptr, WORM_MEMORY_STATUS self) { return (Long) getField(ptr, "wormSize", 0L); }
  public static void WORM_MEMORY_STATUS_wormSize_set(long ptr, WORM_MEMORY_STATUS self, long value) { setField(ptr, "wormSize", value); }

  public static long new_WORM_TRANSACT_RESULT() { return newStruct(); }
  public static void delete_WORM_TRANSACT_RESULT(long ptr) { deleteStruct(ptr); }
  public static long WORM_TRANSACT_RESULT_length_get(long ptr, WORM_TRANSACT_RESULT self) { return (Long) getField(ptr, "length", 0L); }
  public static void WORM_TRANSACT_RESULT_length_set(long ptr, WORM_TRANSACT_RESULT self, long value) { setField(ptr, "length", value); }
  public static long WORM_TRANSACT_RESULT_payload_get(long ptr, WORM_TRANSACT_RESULT self) { return (Long) getField(ptr, "payload", 0L); }
  public static void WORM_TRANSACT_RESULT_payload_set(long ptr, WORM_TRANSACT_RESULT self, long value) { setField(ptr, "payload", value); }
  public static long WORM_TRANSACT_RESULT_resultCode_get(long ptr, WORM_TRANSACT_RESULT self) { return (Long) getField(ptr, "resultCode", 0L); }
  public static void WORM_TRANSACT_RESULT_resultCode_set(long ptr, WORM_TRANSACT_RESULT self, long value) { setField(ptr, "resultCode", value); }
  public static long WORM_TRANSACT_RESULT_writeIndex_get(long ptr, WORM_TRANSACT_RESULT self) { return (Long) getField(ptr, "writeIndex", 0L); }
  public static void WORM_TRANSACT_RESULT_writeIndex_set(long ptr, WORM_TRANSACT_RESULT self, long value) { setField(ptr, "writeIndex", value); }

  public static long WORM_CONTEXT_fileComm_get(long ptr, WORM_CONTEXT self) { return (Long) getField(ptr, "fileComm", 0L); }
  public static void WORM_CONTEXT_fileComm_set(long ptr, WORM_CONTEXT self, long value) { setField(ptr, "fileComm", value); }
  public static long WORM_CONTEXT_fileInfo_get(long ptr, WORM_CONTEXT self) { return (Long) getField(ptr, "fileInfo", 0L); }
  public static void WORM_CONTEXT_fileInfo_set(long ptr, WORM_CONTEXT self, long value) { setField(ptr, "fileInfo", value); }
  public static long WORM_CONTEXT_fileStorArray_get(long ptr, WORM_CONTEXT self) { return (Long) getField(ptr, "fileStorArray", 0L); }
  public static void WORM_CONTEXT_fileStorArray_set(long ptr, WORM_CONTEXT self, long value) { setField(ptr, "fileStorArray", value); }
  public static long WORM_CONTEXT_fileStor_get(long ptr, WORM_CONTEXT self) { return (Long) getField(ptr, "fileStor", 0L); }
  public static void WORM_CONTEXT_fileStor_set(long ptr, WORM_CONTEXT self, long value) { setField(ptr, "fileStor", value); }
  public static long WORM_CONTEXT_lastHeaderBlockIndexBeforeTransact_get(long ptr, WORM_CONTEXT self) { return (Long) getField(ptr, "lastHeaderBlockIndexBeforeTransact", 0L); }
  public static void WORM_CONTEXT_lastHeaderBlockIndexBeforeTransact_set(long ptr, WORM_CONTEXT self, long value) { setField(ptr, "lastHeaderBlockIndexBeforeTransact", value); }
  public static long WORM_CONTEXT_lastHeaderBlockIndex_get(long ptr, WORM_CONTEXT self) { return (Long) getField(ptr, "lastHeaderBlockIndex", 0L); }
  public static void WORM_CONTEXT_lastHeaderBlockIndex_set(long ptr, WORM_CONTEXT self, long value) { setField(ptr, "lastHeaderBlockIndex", value); }
  public static long WORM_CONTEXT_numWormStorFiles_get(long ptr, WORM_CONTEXT self) { return (Long) getField(ptr, "numWormStorFiles", 0L); }
  public static void WORM_CONTEXT_numWormStorFiles_set(long ptr, WORM_CONTEXT self, long value) { setField(ptr, "numWormStorFiles", value); }
  public static long WORM_CONTEXT_numberOfPayloadBytes_get(long ptr, WORM_CONTEXT self) { return (Long) getField(ptr, "numberOfPayloadBytes", 0L); }
  public static void WORM_CONTEXT_numberOfPayloadBytes_set(long ptr, WORM_CONTEXT self, long value) { setField(ptr, "numberOfPayloadBytes", value); }
  public static String WORM_CONTEXT_mountPoint_get(long ptr, WORM_CONTEXT self) { return (String) getField(ptr, "mountPoint", null); }
  public static void WORM_CONTEXT_mountPoint_set(long ptr, WORM_CONTEXT self, String value) { setField(ptr, "mountPoint", value); }
}
