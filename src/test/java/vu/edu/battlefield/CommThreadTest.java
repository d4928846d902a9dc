package vu.edu.battlefield;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Tests the reading of the kit's packets by CommThread
 */
public class CommThreadTest
{
    /**
     * Encodes a name packet as the kit sends it: 'X', 'n', the count, a 26-byte record a team.
     */
    static byte[] namePacket(int team, String name)
    {
        // Allocate zero-fills, so the rest of the 26-byte record after the name stays zero; a name
        // over 25 bytes throws BufferOverflowException.
        ByteBuffer packet = ByteBuffer.allocate(3 + 26);
        packet.put((byte) 'X').put((byte) 'n').put((byte) 1).put((byte) team).put(name.getBytes());
        return packet.array();
    }

    /**
     * Encodes a state packet as the kit sends it, with tanks given as
     * {id, team, health, radius, x, y} at angle 0 and missiles as {x, y}.
     */
    static byte[] statePacket(int hits, int[][] tanks, int[][] missiles)
    {
        // 5 header bytes, 17 per tank (3 single bytes, a 2-byte radius, two 4-byte ints, a 4-byte
        // float) and 8 per missile: two tanks and one missile give 5 + 34 + 8 = 47.
        ByteBuffer packet = ByteBuffer.allocate(5 + tanks.length * 17 + missiles.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        // The counts and the hit count go out as single bytes, so the byte order does not touch
        // them.
        packet.put((byte) 'X').put((byte) 'm').put((byte) tanks.length).put((byte) missiles.length).put((byte) hits);
        // healths, ids and teams, a byte each
        for (int field : new int[] { 2, 0, 1 })
            for (int[] tank : tanks)
                packet.put((byte) tank[field]);
        // radar radii, centres and orientations
        for (int[] tank : tanks)
            packet.putShort((short) tank[3]);
        for (int[] tank : tanks)
            packet.putInt(tank[4]).putInt(tank[5]);
        for (int[] tank : tanks)
            packet.putFloat(0f);
        // missiles
        for (int[] missile : missiles)
            packet.putInt(missile[0]).putInt(missile[1]);
        return packet.array();
    }

    /**
     * Skips noise and unknown packets, hands out name and state packets whole and in order,
     * keeps the hit count, and sends bytes only while open.
     */
    @Test
    public void readsPacketsAndSendsBytes() throws Exception
    {
        // noise, an unknown packet, a name packet and a state packet
        byte[] names = namePacket(1, "Alpha");
        byte[] state = statePacket(7, new int[][] { { 1, 1, 90, 50, 100, 100 }, { 2, 2, 40, 50, 300, 300 } },
                                   new int[][] { { 200, 200 } });
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // 1, 2 and 'Y' are not 'X', and 'X' 'q' heads no known packet; the reader must skip all
        // six bytes and find the 'X' 'n' after them.
        stream.write(new byte[] { 1, 2, 'Y', 'X', 'q', 3 });
        stream.write(names);
        stream.write(state);
        ByteArrayOutputStream kit = new ByteArrayOutputStream();

        // read both packets
        CommThread commThread = new CommThread();
        commThread.open(new ByteArrayInputStream(stream.toByteArray()), kit);
        // Run preemptively, so a reader that loses a packet fails after 5 s instead of blocking
        // forever.
        byte[] first = assertTimeoutPreemptively(Duration.ofSeconds(5), commThread::receiveMessage);
        byte[] second = assertTimeoutPreemptively(Duration.ofSeconds(5), commThread::receiveMessage);

        // each comes whole, headed 'N' or 'M', without the 'X'
        assertEquals(26 + 2, first.length);
        assertEquals('N', first[0]);
        assertArrayEquals(Arrays.copyOfRange(names, 2, names.length), Arrays.copyOfRange(first, 1, first.length));
        // 'M' plus the three count and hit bytes, then 2 × 17 tank bytes and 8 missile bytes: 46,
        // the 47-byte packet less its 'X'.
        assertEquals(2 * 17 + 8 + 4, second.length);
        assertEquals('M', second[0]);
        assertArrayEquals(Arrays.copyOfRange(state, 2, state.length), Arrays.copyOfRange(second, 1, second.length));
        // The 7 comes from the fifth byte of the state packet.
        assertEquals(7, commThread.getNumHits());

        // a byte is sent while open, none after close
        commThread.sendByte((byte) 42);
        commThread.close();
        // Sent after close, this byte must not reach the kit.
        commThread.sendByte((byte) 43);
        assertArrayEquals(new byte[] { 42 }, kit.toByteArray());
    }
}
