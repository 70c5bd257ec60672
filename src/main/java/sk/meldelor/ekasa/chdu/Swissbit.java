/*
 * Drives a write-once (WORM) storage device through a WormAccess object. initialize creates and
 * initializes that object once, and readStatus parses the device status into the serial number,
 * block counts, counter and payload width. transactData writes a record together with a CBC-MAC
 * and returns the counter, while readInfo and readData read stored records back. The is32bit flag
 * set by readStatus decides whether records carry a 4-byte or 2-byte length prefix, both when
 * computing the MAC and when reading. readInfo leaves wormDataLength and transactionBlocks set,
 * and readData relies on them to read a whole record.
 */
package sk.meldelor.ekasa.chdu;

import android.content.Context;

import com.dravozo.wormapi.WORM_ERROR;
import com.dravozo.wormapi.WORM_SYMKEY_TYPE;
import com.dravozo.wormapi.WormAccess;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Swissbit {

    /* AES-128 key used for the CBC-MAC (placeholder) */
    private static final byte[] CbcMacKey = new byte[16];

    protected String serialNumber;
    protected int maxBlocks;
    protected int counter;
    protected int keyType;
    protected int wormBlocks;

    public int wormDataLength;
    public int transactionBlocks; /* allocated blocks for transaction */

    private int has32bitPayload;

    private boolean is32bit;

    private int readableBlocks;
    private int state;

    private WormAccess wormAccess;
    protected boolean initialized = false;

    /**
     * Builds the buffer that is MACed: a big-endian length prefix (4 or 2 bytes, per is32bit),
     * then the message, zero-filled up to a multiple of 16. For example, a 20-byte message with a
     * 2-byte prefix gives 22 bytes, rounded up to 32. Returns null if encryption throws.
     */
    private byte[] computeCbcMac(byte[] message, byte[] key) {

        int offset = is32bit ? 4 : 2;

        int length = message.length + offset;
        // Rounds up to whole AES blocks, so (22+15)/16*16 = 32.
        length = ((length+15)/16)*16;
        byte[] decrypted = new byte[length];
        byte result[] = new byte[length];

        System.arraycopy(message, 0, decrypted, offset, message.length);

        if(is32bit) {
            decrypted[0] = (byte)(message.length>>24);
            decrypted[1] = (byte)(message.length>>16);
            decrypted[2] = (byte)(message.length>>8);
            decrypted[3] = (byte)(message.length);
        } else {
            decrypted[0] = (byte)(message.length>>8);
            decrypted[1] = (byte)(message.length);
        }


        byte ret[] = null;
        try {
            ret = encrypt(decrypted, key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Encrypts with AES-CBC under an all-zero IV and returns the 16 bytes that start 32 bytes
     * before the end of the ciphertext, i.e. its second-to-last block.
     */
    private static byte[] encrypt(byte[] encrypted, byte[] key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        IvParameterSpec ivSpec = new IvParameterSpec(new byte[] { 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0 });
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        byte[] cmac = cipher.doFinal(encrypted);

        byte[] ret = new byte[16];

        System.arraycopy(cmac, cmac.length-32, ret, 0, 16);
        return ret;


    }

    /**
     * Registers CbcMacKey with the device as its AES-128 CBC-MAC key, passing readonly through,
     * and returns the library's numeric error code.
     */
    protected int enableCbcMacKey(boolean readonly) {

        return wormAccess.PolicyEnableCBCMacKey(WORM_SYMKEY_TYPE.WORM_KEY_AES128, CbcMacKey, CbcMacKey.length, readonly, false).swigValue();

    }

    /**
     * Reads up to 512 status entries. On success it fills the fields from fixed positions,
     * assembling each multi-byte count big-endian. On error the fields keep their previous values,
     * and the error code is returned either way.
     */
    protected int readStatus() {
        short status[] = new short[512];

        int[] status_len = new int[1];
        status_len[0] = 512;

        WORM_ERROR e = wormAccess.DataReadStatus(status, status_len);
        if (e == WORM_ERROR.WORM_ERROR_NOERROR) {
            serialNumber = "";
            // Entries 4 to 19 become the serial number as 32 uppercase hex characters.
            for(int i = 4; i < 20; i++)
                serialNumber += String.format("%02X", status[i]);

            maxBlocks = (status[20] << 24) + (status[21] << 16) + (status[22] << 8) + status[23];
            counter = (status[24] << 24) + (status[25] << 16) + (status[26] << 8) + status[27];
            keyType = (status[28]);
            has32bitPayload = status[29];

            readableBlocks = (status[32] << 24) + (status[33] << 16) + (status[34] << 8) + status[35];
            wormBlocks = (status[36] << 24) + (status[37] << 16) + (status[38] << 8) + status[39];

            state = status[55];

            // Bit 0 of status entry 29 selects 4-byte length prefixes; otherwise 2-byte prefixes
            // are used.
            is32bit = (has32bitPayload&1)==1;
        }

        return e.swigValue();

    }


    /**
     * Creates the access object lazily and calls init only until one call returns 0. After that it
     * returns 0 without contacting the device again.
     */
    protected int initialize(Context context) {

        if(wormAccess==null) {
            wormAccess = new WormAccess();
        }

        int ret = 0;
        if (!initialized) {
            ret = wormAccess.init(context);
            if (ret==0)
                initialized = true;
        }

        return ret;
    }

    protected int transactData(byte[] data) {
        // Refreshes status first so is32bit, and thus the MAC layout, matches the device before
        // the MAC is computed.
        readStatus();
        byte[] mac = computeCbcMac(data, CbcMacKey);

        short[] output_data = new short[512];
        int[] outputLen = new int[1];
        outputLen[0] = output_data.length;

        WORM_ERROR ret = wormAccess.DataTransact(data, data.length, output_data, outputLen, mac, mac.length);
        if (ret != WORM_ERROR.WORM_ERROR_NOERROR)
            return -1;

        // This is the counter read by readStatus just before the transaction, or -1 if the
        // transaction failed.
        return counter;
    }

    /**
     * Calls readInfo first to learn wormDataLength and transactionBlocks. It then reads that many
     * 512-entry blocks and returns the payload after the length prefix, or null if the first block
     * could not be read.
     */
    public byte[] readData(int startBlock) {

        byte[] ret = null;


        ret = readInfo(startBlock);

        if (ret!=null) {
            short[] tmp = new short[512*transactionBlocks];
            wormAccess.DataRead(tmp, startBlock, transactionBlocks);
            int offset = is32bit ? 4 : 2;
            ret = new byte[wormDataLength];
            for(int i =0; i < wormDataLength; i++) {
                ret[i] = (byte)(tmp[i+offset]);
            }
        }

        return ret;


    }

    /**
     * Reads one block and decodes the big-endian length prefix. A zero length means the real
     * length sits in the next two bytes and the record fits in one block. Otherwise the block
     * count covers the prefix and data rounded to 16 bytes, plus 64, in 512-byte blocks. For
     * example, length 1000 with offset 2 gives 1008 + 64 = 1072, which is 3 blocks.
     */
    public byte[] readInfo(int startBlock) {
        byte[] ret = null;
        short[] tmp = new short[512];

        WORM_ERROR e = wormAccess.DataRead(tmp, startBlock, 1);
        if (e != WORM_ERROR.WORM_ERROR_NOERROR) {

            return null;
        }

        int offset = 0;
        if (is32bit) {
            wormDataLength = (tmp[offset] & 0xff) << 24 | (tmp[offset + 1] & 0xff) << 16 | (tmp[offset + 2] & 0xff) << 8 | (tmp[offset + 3] & 0xff);
            offset = 4;
        } else {
            wormDataLength = (tmp[0] & 0xff) <<8 | (tmp[1] & 0xff);
            offset = 2;
        }

        if (wormDataLength == 0) {
            wormDataLength = (tmp[0 + offset]&0xff) << 8 | (tmp[0 + offset + 1]&0xff);
            transactionBlocks = 1;
        }
        else {
            transactionBlocks = ((wormDataLength + offset + 15)/16*16+64+512-1)/512;
        }


        // Returns the first block's payload only when the length fits in 16 bits; otherwise it
        // returns null.
        if (wormDataLength <= 65535) {
            ret = new byte[512-offset];

            for(int i = offset; i < 512 - offset; i++) {
                ret[i - offset ] = (byte)(tmp[i]);
            }
        }

        return ret;
    }


}
