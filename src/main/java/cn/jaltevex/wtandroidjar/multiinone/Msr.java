/*
 * Talks to the device through UsbIO.sendDataMsr using one 9216-int buffer per instance:
 * buildCommand writes a frame into it, the send is made, and readResponse then reads the reply
 * from the same buffer, treating flag 0x30 as success. Because every command reuses that buffer,
 * calls on one instance must not overlap. protoWriteConfig takes its payload from the static
 * layers in MSRProto.
 */
package cn.jaltevex.wtandroidjar.multiinone;

import android.util.Log;

import cn.jaltevex.wtandroidjar.UsbIO;

import java.util.Arrays;

public class Msr {
	public static final int MSR_LAYER1_LEN = 30;

	int[] buffer = new int[9 * 1024];

	/**
	 * Passes the ids straight to the native layer; no instance field records them.
	 */
	public Msr(int vid, int pid) {
		UsbIO.setVidAndPidMsr(vid, pid);
	}

	/**
	 * Frame layout is 0x08, cmd, length high byte, length low byte, then the payload; e.g. cmd
	 * 0x27 with 3 values gives 7 values. Without params, other commands return 2, so only 0x08 and
	 * cmd are sent.
	 */
	int buildCommand(int cmd, int[] params, int paramLen) {
		clearBuffer();

		buffer[0] = 0x08;
		buffer[1] = cmd;
		buffer[2] = ((paramLen >> 8) & 0xff);
		buffer[3] = (paramLen & 0xff);
		// A 100-value config payload gives length 101, 0x7e at position 4 and a return of 105.
		if (cmd == 0x2a || cmd == 0x29) {
			// config commands carry an extra 0x7e marker byte before the payload
			paramLen += 1;
			buffer[3] = (paramLen & 0xff);
			buffer[2] = ((paramLen >> 8) & 0xff);
			buffer[4] = 0x7e;
			if (params != null && paramLen > 1) {
				System.arraycopy(params, 0, buffer, 5, paramLen - 1);
			}
			return paramLen + 4;
		} else {
			if (params == null || paramLen <= 0) {
				return 2;
			} else {
				System.arraycopy(params, 0, buffer, 4, paramLen);
				return paramLen + 4;
			}
		}
	}

	void clearBuffer() {
		Arrays.fill(buffer, 0);
	}

	/**
	 * Same parsing as UsbIO.convertStringToIntArr: odd length gains a trailing 0, and any non-hex
	 * pair gives null.
	 */
	int[] parseHexString(String hexString) {
		int hexLen = hexString.length();
		boolean b = hexLen % 2 == 0 ? true : false;
		int retLen = hexLen / 2;
		if (b == false) {
			retLen++;
		}
		int[] ret = new int[retLen];
		if (b == false) {
			hexString += "0";
		}
		for (int index = 0; index < retLen; index++) {
			String hex2 = hexString.substring(index * 2, index * 2 + 2);
			try {
				ret[index] = Integer.parseInt(hex2, 0x10);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return ret;
	}

	int readResponse(int[] dest) {
		// Big-endian length from positions 2 and 3, e.g. 0x01, 0x02 gives 258 values copied from
		// position 4; dest must hold that many.
		int len = buffer[2] << 8 | buffer[3];
		if (len > 0 && dest != null) {
			System.arraycopy(buffer, 4, dest, 0, len);
		}
		return buffer[1];
	}

	public boolean protoAPDU(String apduString, DataChangeListener callback) {
		int[] apduArray = parseHexString(apduString);
		int apduLen;
		if (apduArray == null) {
			return false;
		}
		apduLen = buildCommand(0x27, apduArray, apduArray.length);
		// The callback sees the sent frame in hex before the send, then the received values and
		// the flag byte.
		if (callback != null) {
			callback.dataSndChanged(UsbIO.convert2String(buffer, apduLen));
		}
		int ret = UsbIO.sendDataMsr(buffer, apduLen);
		if (ret < 0) {
			return false;
		} else if (callback != null) {
			callback.dataRcvChanged(UsbIO.convert2String(buffer, ret));
			callback.dataFlagChanged(Integer.toHexString(buffer[1]));
		}
		return readResponse(null) == 0x30;
	}

	public boolean protoICPowerdown(DataChangeListener callback) {
		// Sends a single 0 parameter.
		int flagLen = buildCommand(0x25, new int[1], 1);
		if (callback != null) {
			callback.dataSndChanged(UsbIO.convert2String(buffer, flagLen));
		}
		int ret = UsbIO.sendDataMsr(buffer, flagLen);
		if (ret < 0) {
			return false;
		} else if (callback != null) {
			callback.dataRcvChanged(UsbIO.convert2String(buffer, ret));
			callback.dataFlagChanged(Integer.toHexString(buffer[1]));
		}
		return readResponse(null) == 0x30;
	}

	public boolean protoICPowerup(DataChangeListener callback) {
		int flagLen = buildCommand(0x26, new int[1], 1);
		if (callback != null) {
			callback.dataSndChanged(UsbIO.convert2String(buffer, flagLen));
		}
		int ret = UsbIO.sendDataMsr(buffer, flagLen);
		if (ret < 0) {
			return false;
		} else if (callback != null) {
			callback.dataRcvChanged(UsbIO.convert2String(buffer, ret));
			callback.dataFlagChanged(Integer.toHexString(buffer[1]));
		}
		return readResponse(null) == 0x30;
	}

	public boolean protoReadConfig(int[] dest) {
		// A null params array still yields the 0x7e marker, so the frame is 5 long.
		int cmdLen = buildCommand(0x29, null, 0);
		if (cmdLen < 0) {
			return false;
		}

		int sndLen = UsbIO.sendDataMsr(buffer, cmdLen);
		if (sndLen < 0) {
			return false;
		}

		int flag = readResponse(dest);

		if (flag == 0x30) {
			return true;
		}

		return false;
	}

	public boolean protoTestMode(boolean testMode) {
		int b;
		// testMode true sends 0, false sends 1.
		if (testMode == true) {
			b = 0;
		} else {
			b = 1;
		}
		int[] params = new int[1];
		params[0] = b;

		int cmdLen = buildCommand(0x2e, params, 1);

		int sndLen = UsbIO.sendDataMsr(buffer, cmdLen);

		if (sndLen < 0) {
			return false;
		}

		int flag = readResponse(null);

		if (flag == 0x30) {
			return true;
		}
		return false;
	}

	public int protoVersion(int[] dest) {
		int cmdLen = buildCommand(0x2d, null, 0);

		int sndLen = UsbIO.sendDataMsr(buffer, cmdLen);

		if (sndLen < 0) {
			return sndLen;
		}
		// Returns -1 when the reply is empty or dest is null, otherwise the number of values
		// copied.
		int len = buffer[2] << 8 | buffer[3];
		if (len > 0 && dest != null) {
			System.arraycopy(buffer, 4, dest, 0, len);
		} else {
			return -1;
		}
		return len;
	}

	public boolean protoWriteConfig() {
		// Gathers every valid layer from MSRProto as num, length, data records.
		int[] confArray = new int[9 * 1024];
		int confLen = MSRProto.constructMSRConfigData(confArray);
		Log.e("msrlog", "protoWriteConfig configLen: " + confLen);

		int cmdLen = buildCommand(0x2a, confArray, confLen);
		Log.e("msrlog", "protoWriteConfig buildLen: " + cmdLen);

		int sndLen = UsbIO.sendDataMsr(buffer, cmdLen);
		Log.e("msrlog", "protoWriteConfig ret: " + sndLen);

		if (sndLen < 0) {
			return false;
		}

		int flag = readResponse(null);

		if (flag == 0x30) {
			return true;
		}

		return false;
	}
}
