/*
 * Turns raw Bluetooth LE advertisement bytes into a beacon record and can flatten that record into
 * ten ints. fromScanData looks for a marker at bytes 2 to 5 of the scan data and then reads the
 * UUID, major, minor and signed Tx power at fixed offsets after it. It fills the address from the
 * device and stamps the current time. getIntData parses the 12-hex-digit address and 32-hex-digit
 * UUID that fromScanData produces back into numbers.
 */
package com.zalmevex.bluetooth.ibeacon;

import android.bluetooth.BluetoothDevice;

public class iBeaconClass {

	public static class iBeacon {

		/**
		 * The placeholder "null", like the default UUID, is too short for getIntData's substrings,
		 * so getIntData throws unless real values were filled in.
		 */
		public String bluetoothAddress = "null";//Mac地址
		public String name;
		public int major = 0;
		public int minor = 0;
		public String proximityUuid = "null";
		public int txPower;
		/**
		 * -200 stays as the RSSI when fromScanData returns early for the two fixed byte patterns.
		 */
		public int rssi = -200;
		public long time;
		public iBeacon(){}
		public int[] getIntData() throws Exception{
			int d[] = new int[10];
			// The first 8 hex digits of the address go into d[0] and the last 4 into d[1].
			d[0] = OxStringtoInt(bluetoothAddress.substring(0, 8));
			d[1] = OxStringtoInt(bluetoothAddress.substring(8, 12));
			for(int i=0;i<4;i++){
				d[i+2] = OxStringtoInt(proximityUuid.substring(i*8, (i+1)*8));
			}
			d[6] = major;
			d[7] = minor;
			d[8] = txPower;
			d[9] = rssi;
			return d;
		}
		private static int OxStringtoInt(String onlyHex) throws Exception{
	        // Input is lowercased first, and an optional "0x" prefix is stripped. At most 8 digits
	        // are accepted, which fills exactly 32 bits.
	        onlyHex = onlyHex.toLowerCase();
	        if (onlyHex.startsWith("0x")){
	            onlyHex = onlyHex.substring(2, onlyHex.length());
	        }
	        int result = 0;
	        int len = onlyHex.length();
	        if (len>8 ){
	        	throw new Exception("too lang");
	        }
	        for (int i = 0; i < len; i++)
	        {
	            char c = onlyHex.charAt(i);
	            int m;
	            if ('0' <= c && c <= '9')
	            {
	                m = c - '0';
	            }
	            else if ('a' <= c && c <= 'f')
	            {
	                m = 10+ c - 'a';
	            }
	            else if ('A' <= c && c <= 'F' )
	            {
	                m = 10+ c - 'A';
	            }
	            else{
	            	throw new Exception("not a integer ");
	            }
	            // Each digit is shifted to its place and ORed in, so "1a2b" gives 4096 + 2560 + 32
	            // + 11 = 6699. Eight digits starting with 8 to f set the sign bit, and "ffffffff"
	            // gives -1.
	            m = m << (4* (len-i-1));
	            result |=  m;
	        }
	        return result;
	    }
	}

	private static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking stops sign extension. Byte 0x0a gives "a", which is padded to "0a", so every
			// byte adds exactly two characters.
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	public static iBeacon fromScanData(BluetoothDevice device, int rssi, byte[] scanData) {
		int startByte = 2;
		boolean patternFound = false;
		// The loop tries marker offsets 2 to 5 and stops early when fewer than four bytes remain
		// from the current offset.
		while (startByte <= 5 && startByte + 3 < scanData.length) {
			if ((scanData[startByte + 2] & 0xff) == 0x02 && (scanData[startByte + 3] & 0xff) == 0x15) { // identifies an iBeacon
				patternFound = true;
				break;
			} else if ((scanData[startByte] & 0xff) == 0x2d && (scanData[startByte + 1] & 0xff) == 0x24 && (scanData[startByte + 2] & 0xff) == 0xbf
					&& (scanData[startByte + 3] & 0xff) == 0x16) {
				iBeacon iBeacon = new iBeacon();
				iBeacon.major = 0;
				iBeacon.minor = 0;
				iBeacon.proximityUuid = "00000000-0000-0000-0000-000000000000";
				iBeacon.txPower = -55;
				// This returns a fixed placeholder beacon with no address, RSSI or time set.
				return iBeacon;
			} else if ((scanData[startByte] & 0xff) == 0xad && (scanData[startByte + 1] & 0xff) == 0x77 && (scanData[startByte + 2] & 0xff) == 0x00
					&& (scanData[startByte + 3] & 0xff) == 0xc6) {
				iBeacon iBeacon = new iBeacon();
				iBeacon.major = 0;
				iBeacon.minor = 0;
				iBeacon.proximityUuid = "00000000-0000-0000-0000-000000000000";
				iBeacon.txPower = -55;
				return iBeacon;
			}
			startByte++;
		}

		if (patternFound == false) {
			// This is not an iBeacon
			return null;
		}

		// The record needs the marker, 16 UUID bytes, 4 major/minor bytes and 1 Tx byte, so 25
		// bytes from startByte. In the sample below the marker is found at 5, so at least 30 bytes
		// are required.
		if (scanData.length < startByte + 25) {
			return null;
		}

		iBeacon iBeacon = new iBeacon();

		// Major and minor are big-endian unsigned 16-bit values, so bytes 0x01 0x02 give 258.
		iBeacon.major = (scanData[startByte + 20] & 0xff) * 0x100 + (scanData[startByte + 21] & 0xff);
		iBeacon.minor = (scanData[startByte + 22] & 0xff) * 0x100 + (scanData[startByte + 23] & 0xff);
		// The byte is read as signed, so 0xc5 becomes -59.
		iBeacon.txPower = scanData[startByte + 24]; // this one is signed
		iBeacon.rssi = rssi;

		// AirLocate:
		// 02 01 1a 1a ff 4c 00 02 15 # Apple's fixed iBeacon advertising
		// prefix
		// e2 c5 6d b5 df fb 48 d2 b0 60 d0 f5 a7 10 96 e0 # iBeacon profile
		// uuid
		// 00 00 # major
		// 00 00 # minor
		// c5 # The 2's complement of the calibrated Tx Power

		byte[] proximityUuidBytes = new byte[16];
		System.arraycopy(scanData, startByte + 4, proximityUuidBytes, 0, 16);
		String hexString = bytesToHexString(proximityUuidBytes);
		// The pieces are joined without separators, so the result is the same 32 hex digits that
		// getIntData splits into four groups of 8.
		iBeacon.proximityUuid = hexString.substring(0, 8) + hexString.substring(8, 12) + hexString.substring(12, 16)
				+ hexString.substring(16, 20) + hexString.substring(20, 32);
		if(device != null){
			// The address is assumed to have six colon-separated parts; joining them gives the 12
			// hex digits that getIntData expects.
			String[] addressParts = device.getAddress().split(":");
			iBeacon.bluetoothAddress = addressParts[0] + addressParts[1] + addressParts[2] + addressParts[3] + addressParts[4] + addressParts[5];
			iBeacon.name = device.getName();
		}
		iBeacon.time = System.currentTimeMillis();
		return iBeacon;
	}
}
