/*
 * Builds a beacon group from bytes in its stream format and checks Match on one batch of three
 * readings. It checks the group key, the chosen point's coordinates, the rate and the distance. It
 * also checks getContainBeaconsSimirity, which gives the share of a batch's beacons found in the
 * group's label: 1 of 2 gives 0.5, and an empty batch gives 0.
 */
package com.zalmevex.bluetooth.cobject;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The beacon matching rules: the group chosen by its label, the position by the nearest points. */
public class MatchTest {

    @Test
    public void aBatchIsPlacedAtTheNearestSurveyedPointsOfItsGroup() throws IOException {
        BluetoothPointManagerGroup group = new BluetoothPointManagerGroup();
        group.readFromStream(new ByteArrayInputStream(floor()));
        LiBeaconData[] near2 = {new LiBeaconData(1, 1, -71), new LiBeaconData(1, 2, -57), new LiBeaconData(1, 3, -100)};

        Match match = new Match(near2, group);
        assertEquals("ALL,1,11", match.getKey());
        // The second point wins. Its readings (-70, -56, and -100 for the absent 1:3) differ from
        // the batch by 1, 1 and 0, while the first point's (-55, -68, -79) differ by 16, 11 and
        // 21.
        assertEquals(114.0002, match.getLongtitude(), 2e-6);
        assertEquals(33.0100, match.getLatitude(), 2e-6);
        // beacon 1:3 is not in the nearest point's fingerprint; it counts there as unheard (-100 dBm)
        assertEquals(2f / 3, match.getRate(), 1e-6);
        // Rate: 2 of the 3 batch beacons are in the point's fingerprint. Distance: the squared
        // differences 1, 1 and 0 are averaged over 3 beacons and rooted, giving sqrt(2/3).
        assertEquals(Math.sqrt(2 / 3.0), match.getDistance(), 1e-6);

        assertEquals(1f, Match.getContainBeaconsSimirity(near2, group.getLabel()), 0);
        LiBeaconData[] halfForeign = {new LiBeaconData(1, 1, -70), new LiBeaconData(7, 1, -70)};
        assertEquals(0.5f, Match.getContainBeaconsSimirity(halfForeign, group.getLabel()), 0);
        assertEquals(0f, Match.getContainBeaconsSimirity(new LiBeaconData[0], group.getLabel()), 0);
    }

    /** A floor of two points in the group file format (as the location server writes it). */
    private static byte[] floor() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The label, which the match reports as its key.
        out.writeUTF("ALL,1,11");
        // Three beacons are in the label, each packed as major << 16 | minor: here 1:1, 1:2 and
        // 1:3.
        out.writeInt(3);
        out.writeInt(1 << 16 | 1);
        out.writeInt(1 << 16 | 2);
        out.writeInt(1 << 16 | 3);
        // Two points follow. Each is longitude, latitude, a reading count, then that many (beacon,
        // rssi) pairs.
        out.writeInt(2);
        out.writeDouble(113.9999);
        out.writeDouble(33.0100);
        out.writeInt(3);
        out.writeInt(1 << 16 | 1);
        out.writeInt(-55);
        out.writeInt(1 << 16 | 2);
        out.writeInt(-68);
        out.writeInt(1 << 16 | 3);
        out.writeInt(-79);
        out.writeDouble(114.0002);
        out.writeDouble(33.0100);
        // The second point has only two readings, so beacon 1:3 is absent from its fingerprint.
        out.writeInt(2);
        out.writeInt(1 << 16 | 1);
        out.writeInt(-70);
        out.writeInt(1 << 16 | 2);
        out.writeInt(-56);
        return bytes.toByteArray();
    }
}
