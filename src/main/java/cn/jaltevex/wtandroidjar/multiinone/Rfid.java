/*
 * Drives an RFID reader over USB through static UsbIO calls, with each public command method doing
 * one request-and-reply exchange. Each command checks any argument ranges and has buildPacket
 * write a framed request with a CRC16 into the shared buffer. It then adds two to sequence, sends
 * the frame with UsbIO.sendDataRfid, and has parseResponse check the CRC and status bytes of what
 * the buffer holds and copy out the payload. Because request and reply share one buffer, one
 * exchange must finish before the next starts. A command returns false on a rejected argument, a
 * negative send result or a negative parse code.
 */
package cn.jaltevex.wtandroidjar.multiinone;

import android.util.Log;

import cn.jaltevex.wtandroidjar.UsbIO;

import java.util.Arrays;

public class Rfid {
   /**
    * Frame counter written modulo 256 into byte 5. Each command adds 2 after building, so starting
    * from 1 it runs 1, 3, ..., 255, then 257 % 256 = 1 again, and stays odd.
    */
   int sequence = 1;
   /**
    * Single working area: buildPacket clears it and writes the outgoing frame, and parseResponse
    * reads the reply from it, so whatever it holds after sending is what gets parsed.
    */
   int[] buffer = new int[9216];

   public Rfid(int vid, int pid) {
      // The IDs go to a static UsbIO setter, not into fields of this object.
      UsbIO.setVidAndPidRfid(vid, pid);
   }

   // Frame layout: STX, length, header, sequence, command, data length, data, CRC16 (low, high), ETX
   int buildPacket(int command, int[] data, int len) {
      // Clearing first leaves unused slots at zero, since frames differ in length.
      this.clearBuffer();
      this.buffer[0] = 2;
      this.buffer[1] = len + 11;
      this.buffer[2] = 2;
      this.buffer[3] = -127;
      this.buffer[4] = 1;
      this.buffer[5] = this.sequence % 256;
      this.buffer[6] = 32;
      this.buffer[7] = command;
      // The data length is split big-endian over bytes 8 and 9. A low byte of 17 is written as 23,
      // and every other value goes through unchanged.
      this.buffer[8] = len >> 8 & 255;
      int l = len & 255;
      if(l != 17) {
         this.buffer[9] = l;
      } else {
         this.buffer[9] = 23;
      }

      int i = 10;

      int dataBody;
      // Copies the len values to byte 10 onward, so i ends at 10 + len, the first slot after the
      // data.
      for(dataBody = 0; dataBody < len; ++i) {
         this.buffer[i] = data[dataBody];
         ++dataBody;
      }

      // The CRC covers len + 7 bytes, from index 3 through index 9 + len, each masked to its low
      // eight bits.
      dataBody = len + 7;
      byte[] body = new byte[dataBody];

      int crc;
      for(crc = 0; crc < dataBody; ++crc) {
         body[crc] = (byte)(this.buffer[crc + 3] & 255);
      }

      crc = this.crc16(body, dataBody);
      int[] buf = this.buffer;
      // The CRC low byte goes at i, the high byte at i + 1 and ETX at i + 2, and the returned i +
      // 3 is the frame size to send. Example: len 1 puts data at 10, CRC over bytes 3..10, CRC at
      // 11 and 12, ETX at 13, and returns 14.
      int pos = i + 1;
      buf[i] = crc & 255;
      this.buffer[pos++] = crc >> 8 & 255;
      this.buffer[pos] = 3;
      return pos + 1;
   }

   void clearBuffer() {
      Arrays.fill(this.buffer, 0);
   }

   // Table-driven CRC-16
   int crc16(byte[] aData, int aSize) {
      int[] rctTable = new int[]{0, 49345, 49537, 320, 49921, 960, 640, 49729, 50689, 1728, 1920, 51009, 1280, 50625, 50305, 1088, 52225, 3264, 3456, 52545, 3840, 53185, 52865, 3648, 2560, 51905, 52097, 2880, 51457, 2496, 2176, 51265, 55297, 6336, 6528, 55617, 6912, 56257, 55937, 6720, 7680, 57025, 57217, 8000, 56577, 7616, 7296, 56385, 5120, 54465, 54657, 5440, 55041, 6080, 5760, 54849, 53761, 4800, 4992, 54081, 4352, 53697, 53377, 4160, 61441, 12480, 12672, 61761, 13056, 62401, 62081, 12864, 13824, 63169, 63361, 14144, 62721, 13760, 13440, 62529, 15360, 64705, 64897, 15680, 65281, 16320, 16000, 65089, 64001, 15040, 15232, 64321, 14592, 63937, 63617, 14400, 10240, 59585, 59777, 10560, 60161, 11200, 10880, 59969, 60929, 11968, 12160, 61249, 11520, 60865, 60545, 11328, 58369, 9408, 9600, 58689, 9984, 59329, 59009, 9792, 8704, 58049, 58241, 9024, 57601, 8640, 8320, 57409, 40961, 24768, 24960, 41281, 25344, 41921, 41601, 25152, 26112, 42689, 42881, 26432, 42241, 26048, 25728, 42049, 27648, 44225, 44417, 27968, 44801, 28608, 28288, 44609, 43521, 27328, 27520, 43841, 26880, 43457, 43137, 26688, 30720, 47297, 47489, 31040, 47873, 31680, 31360, 47681, 48641, 32448, 32640, 48961, 32000, 48577, 48257, 31808, 46081, 29888, 30080, 46401, 30464, 47041, 46721, 30272, 29184, 45761, 45953, 29504, 45313, 29120, 28800, 45121, 20480, 37057, 37249, 20800, 37633, 21440, 21120, 37441, 38401, 22208, 22400, 38721, 21760, 38337, 38017, 21568, 39937, 23744, 23936, 40257, 24320, 40897, 40577, 24128, 23040, 39617, 39809, 23360, 39169, 22976, 22656, 38977, 34817, 18624, 18816, 35137, 19200, 35777, 35457, 19008, 19968, 36545, 36737, 20288, 36097, 19904, 19584, 35905, 17408, 33985, 34177, 17728, 34561, 18368, 18048, 34369, 33281, 17088, 17280, 33601, 16640, 33217, 32897, 16448};
      // Starts at 0. Each data byte is XORed with the low byte of the running value to pick a
      // table entry, which is XORed with the high byte shifted down. Held as a short, a result
      // above 32767 comes back negative, but callers only mask out its low and high bytes, which
      // are unchanged. Empty input returns 0.
      short rCRC16 = 0;

      for(int i = 0; i < aSize; ++i) {
         int j = (rCRC16 & 255) ^ aData[i] & 255;
         rCRC16 = (short)((rCRC16 >> 8 & 255) ^ rctTable[j]);
      }

      return rCRC16;
   }

   // Checks the CRC and status bytes of the response in the buffer and copies its payload into data
   int parseResponse(int[] data) {
      // The length in bytes 8 and 9 counts four status bytes plus the payload. A value of 32 is
      // treated as 20.
      int l = this.buffer[8] << 8 | this.buffer[9];
      if(l == 32) {
         l = 20;
      }

      // The reply spans l + 13 bytes. A length under 4, a frame larger than buffer, or a payload
      // larger than data is rejected as -1001.
      int len = l + 13;
      if(l < 4 || len > this.buffer.length || l - 4 > data.length) {
         return -1001;
      }

      int[] tmpints = new int[len];
      int[] tmpints1 = new int[2];
      Log.i("RfidDebug", "PACKET tmpints: " + UsbIO.convert2String(this.buffer, 64));
      System.arraycopy(this.buffer, 0, tmpints, 0, len);
      // The CRC is recomputed over the same l + 7 bytes from index 3 that buildPacket covers, and
      // compared with the bytes at len - 3 and len - 2. Example: l = 20 gives len 33, CRC at 30
      // and 31, and 16 payload bytes from index 14.
      byte[] body = new byte[l + 7];

      int crc;
      for(crc = 0; crc < body.length; ++crc) {
         body[crc] = (byte)(tmpints[crc + 3] & 255);
      }

      crc = this.crc16(body, body.length);
      Log.i("RfidDebug", "resolveConfigData tmpints: " + UsbIO.convert2String(tmpints, len));
      tmpints1[0] = crc & 255;
      tmpints1[1] = crc >> 8 & 255;
      Log.i("RfidDebug", "tmpints1 tmpints: " + UsbIO.convert2String(tmpints1, 2));
      if(tmpints1[0] == tmpints[len - 3] && tmpints1[1] == tmpints[len - 2]) {
         // Bytes 10 to 13 must all be zero. Any other value gives -1002, while a CRC mismatch
         // gives -1001.
         if(tmpints[10] == 0 && tmpints[11] == 0 && tmpints[12] == 0 && tmpints[13] == 0) {
            // The payload follows the status bytes, and the return value is its count, so 0 means
            // success with no payload.
            System.arraycopy(this.buffer, 14, data, 0, l - 4);
            return l - 4;
         }
         return -1002;
      } else {
         return -1001;
      }
   }

   public boolean protoAntenna(boolean type) {
      int len = 64;
      // A 64-slot scratch for the reply payload, which this method discards after the check.
      int[] data = new int[len];
      // true is sent as 1 and false as 0.
      int[] src = new int[]{type?1:0};
      int len1 = this.buildPacket(1, src, 1);
      this.sequence += 2;
      if(UsbIO.sendDataRfid(this.buffer, len1) < 0) {
         return false;
      } else {
         Log.i("RfidDebug", "protoAntenna data: " + UsbIO.convert2String(data, len));
         return this.parseResponse(data) >= 0;
      }
   }

   public boolean protoBalance(int balanceAddress, int[] data) {
      // Only addresses 0 to 64 inclusive are sent. The payload lands in data, so a reply payload
      // longer than data.length makes this return false.
      if(balanceAddress >= 0 && balanceAddress <= 64) {
         int[] src = new int[]{balanceAddress};
         int len = this.buildPacket(10, src, src.length);
         this.sequence += 2;
         if(UsbIO.sendDataRfid(this.buffer, len) < 0) {
            return false;
         } else {
            return this.parseResponse(data) >= 0;
         }
      } else {
         return false;
      }
   }

   public boolean protoDecrease(int balanceAddress, int[] data) {
      int len = 64;
      int[] tmps = new int[len];
      // The body is the address followed by the first four values of data, so data needs at least
      // four elements. The reply payload only goes to the scratch tmps.
      int[] newData = new int[5];
      if(balanceAddress >= 0 && balanceAddress <= 64) {
         newData[0] = balanceAddress;
         System.arraycopy(data, 0, newData, 1, 4);
         int len1 = this.buildPacket(12, newData, newData.length);
         this.sequence += 2;
         if(UsbIO.sendDataRfid(this.buffer, len1) < 0) {
            return false;
         } else {
            return this.parseResponse(tmps) >= 0;
         }
      } else {
         return false;
      }
   }

   public boolean protoIncrease(int balanceAddress, int[] data) {
      int len = 64;
      int[] tmps = new int[len];
      // Same five-value body as protoDecrease, sent with command 11 instead of 12.
      int[] newData = new int[5];
      if(balanceAddress >= 0 && balanceAddress <= 64) {
         newData[0] = balanceAddress;
         System.arraycopy(data, 0, newData, 1, 4);
         int len1 = this.buildPacket(11, newData, newData.length);
         this.sequence += 2;
         if(UsbIO.sendDataRfid(this.buffer, len1) < 0) {
            return false;
         } else {
            return this.parseResponse(tmps) >= 0;
         }
      } else {
         return false;
      }
   }

   public boolean protoInitialize(int balanceAddress, int[] data) {
      int len = 64;
      int[] tmps = new int[len];
      // Same body layout as protoDecrease, under command 9.
      int[] newData = new int[5];
      if(balanceAddress >= 0 && balanceAddress <= 64) {
         newData[0] = balanceAddress;
         System.arraycopy(data, 0, newData, 1, 4);
         int len1 = this.buildPacket(9, newData, 5);
         this.sequence += 2;
         if(UsbIO.sendDataRfid(this.buffer, len1) < 0) {
            return false;
         } else {
            return this.parseResponse(tmps) >= 0;
         }
      } else {
         return false;
      }
   }

   public boolean protoRequest(int type, int[] data) {
      // Type 0 sends 38 and any other type sends 82. The reply payload goes into data.
      int snr = type == 0?38:82;
      int[] src = new int[]{snr};
      int len = this.buildPacket(3, src, 1);
      this.sequence += 2;
      return UsbIO.sendDataRfid(this.buffer, len) < 0?false:this.parseResponse(data) >= 0;
   }

   public boolean protoType(int type) {
      // Only 66 passes through, and every other value is sent as 65.
      int newType = type == 66?66:65;
      int len = 64;
      int[] data = new int[len];
      int[] src = new int[]{newType};
      int len1 = this.buildPacket(2, src, 1);
      this.sequence += 2;
      return UsbIO.sendDataRfid(this.buffer, len1) < 0?false:this.parseResponse(data) >= 0;
   }

   public boolean protoanticoll(int bitCount, int[] data) {
      // Only bitCount 1 to 32 is sent, and the reply payload is copied into data.
      if(bitCount >= 1 && bitCount <= 32) {
         int[] src = new int[]{bitCount};
         int len = this.buildPacket(4, src, src.length);
         this.sequence += 2;
         if(UsbIO.sendDataRfid(this.buffer, len) < 0) {
            return false;
         } else {
            return this.parseResponse(data) >= 0;
         }
      } else {
         return false;
      }
   }

   public boolean protoauthentication(int keyType, int blockAddress, int keyLen, int[] key) {
      int len = 64;
      int[] tmps = new int[len];
      Log.i("RfidDebug", "in yanzheng ");
      // Only a six-value key is accepted. The body is the key-type value, the block address and
      // the key, eight values in all.
      if(keyLen != 6) {
         return false;
      } else {
         int[] newData = new int[keyLen + 2];
         // keyType 66 sends 'b', and any other value sends 'a'.
         if(keyType == 66) {
            newData[0] = 'b';
         } else {
            newData[0] = 'a';
         }

         if(blockAddress >= 0 && blockAddress <= 64) {
            newData[1] = blockAddress;
            System.arraycopy(key, 0, newData, 2, keyLen);
            int len1 = this.buildPacket(6, newData, newData.length);
            this.sequence += 2;
            if(UsbIO.sendDataRfid(this.buffer, len1) < 0) {
               return false;
            } else {
               return this.parseResponse(tmps) >= 0;
            }
         } else {
            return false;
         }
      }
   }

   public boolean protoread(int blockAddress, int[] outData, int[] data) {
      if(blockAddress >= 0 && blockAddress <= 64) {
         int[] src = new int[]{blockAddress};
         int len = this.buildPacket(7, src, src.length);
         this.sequence += 2;
         if(UsbIO.sendDataRfid(this.buffer, len) < 0) {
            return false;
         } else {
            // On success the payload count goes to outData[0] and the payload itself is in data. A
            // negative parse code returns false and leaves outData untouched.
            int r = this.parseResponse(data);
            if(r < 0) {
               return false;
            } else {
               outData[0] = r;
               return true;
            }
         }
      } else {
         return false;
      }
   }

   public boolean protoselect(int num, int[] data) {
      int[] tmps = new int[64];
      // num, from 1 to 32, sets how many leading values of data are sent as the body.
      if(num >= 1 && num <= 32) {
         int[] newData = new int[num];
         System.arraycopy(data, 0, newData, 0, num);
         int len = this.buildPacket(5, newData, newData.length);
         this.sequence += 2;
         if(UsbIO.sendDataRfid(this.buffer, len) < 0) {
            return false;
         } else {
            return this.parseResponse(tmps) >= 0;
         }
      } else {
         return false;
      }
   }

   public boolean protowrite(int blockAddress, int datalen, int[] data) {
      int[] tmps = new int[64];
      // newData is sized before the address check, so datalen must be non-negative and data must
      // hold at least datalen values. The body is the address followed by those values.
      int[] newData = new int[datalen + 1];
      if(blockAddress >= 0 && blockAddress <= 64) {
         newData[0] = blockAddress;
         System.arraycopy(data, 0, newData, 1, datalen);
         int len = this.buildPacket(8, newData, newData.length);
         this.sequence += 2;
         return UsbIO.sendDataRfid(this.buffer, len) < 0?false:this.parseResponse(tmps) >= 0;
      } else {
         return false;
      }
   }
}
