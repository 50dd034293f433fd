/*
 * Walks a record's AD structures, each made of a length byte, a type byte and data. It looks for
 * the first structure of a wanted type whose data opens with a given prefix and still has enough
 * bytes after it. getBeaconId reads the 20 bytes after the iBeacon prefix as a UUID and two
 * unsigned 16-bit numbers. getBatteryLevel reads the one byte after the battery prefix and accepts
 * only 0 to 100.
 */
package net.pelvevik.android.ips;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * Reads a BLE advertisement's AD structures: an iBeacon frame gives the beacon's id, the Battery Service's
 * service data its battery level.
 */
final class BeaconDataParser {

	/**
	 * Shared with BeaconScanner, which builds its scan filters from these two values.
	 */
	static final int APPLE_COMPANY_ID = 0x004C;
	// iBeacon type and length, after Apple's company id
	static final byte[] IBEACON_HEADER = {0x02, 0x15};

	private static final int MANUFACTURER_DATA = 0xFF;
	private static final int SERVICE_DATA = 0x16;
	private static final byte[] IBEACON_PREFIX = {0x4C, 0x00, 0x02, 0x15};
	private static final byte[] BATTERY_SERVICE_PREFIX = {0x0F, 0x18};
	// UUID, major and minor
	private static final int IBEACON_ID_LENGTH = 20;

	private BeaconDataParser() {
	}

	/**
	 * The beacon's id, "uuid:major:minor" (the form of Beacon's rfid), or null when the data holds no iBeacon frame.
	 */
	static String getBeaconId(byte[] data) {
		int start = findPayload(data, MANUFACTURER_DATA, IBEACON_PREFIX, IBEACON_ID_LENGTH);
		if (start < 0) {
			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap(data, start, IBEACON_ID_LENGTH);
		UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
		// The shorts are masked to unsigned, so bytes FF FF read as 65535 rather than -1;
		// ByteBuffer's default big-endian order reads 00 01 as 1.
		return uuid + ":" + (buffer.getShort() & 0xFFFF) + ":" + (buffer.getShort() & 0xFFFF);
	}

	/**
	 * The battery level, 0 to 100, or -1 when the data holds none.
	 */
	static int getBatteryLevel(byte[] data) {
		int start = findPayload(data, SERVICE_DATA, BATTERY_SERVICE_PREFIX, 1);
		// The byte is signed, so values over 127 come out negative and are refused together with
		// those over 100; 100 is kept, while 101 gives -1.
		return start < 0 || data[start] < 0 || data[start] > 100 ? -1 : data[start];
	}

	// Where the payload after the prefix starts, in the first AD structure of the type that begins with the
	// prefix and holds length bytes after it; -1 when there is none or a structure runs past the data.
	private static int findPayload(byte[] data, int type, byte[] prefix, int length) {
		int index = 0;
		// A null record finds nothing, and a zero length byte ends the walk.
		while (data != null && index < data.length && data[index] != 0) {
			// The length byte counts the type byte and the data, so a structure at index i ends at
			// i + 1 + length; for example, length 26 at index 0 ends at 27.
			int end = index + 1 + (data[index] & 0xFF);
			if (end > data.length) {
				return -1;
			}
			int start = index + 2 + prefix.length;
			// The length here is at least 1, so the type byte lies inside the data. A match also
			// needs the prefix and payload to fit in this structure: with the 4-byte iBeacon
			// prefix, the payload starts at 6 and needs 6 + 20 = 26 ≤ 27.
			if ((data[index + 1] & 0xFF) == type && start + length <= end
					&& Arrays.equals(Arrays.copyOfRange(data, index + 2, start), prefix)) {
				return start;
			}
			index = end;
		}
		return -1;
	}
}
