/*
 * A stand-in for the kit, not the kit: it keeps no game rules and makes up no values, it only
 * plays a game file to the Battlefield GUI in the kit's packet format.
 *
 * Run it with socat, which gives it a pseudo-terminal that jSerialComm lists as "PTY Device":
 *   socat pty,link=/dev/ttyKIT,raw,echo=0 EXEC:"java stubs/Kit.java stubs/game.txt"
 *
 * Each byte read from standard input is a start byte: it plays the game file from its top, one
 * packet per line, about 100 ms apart, on standard output. The game file's lines are
 *   names TEAM NAME [TEAM NAME ...]
 *   state HITS TANKS MISSILES, then ID TEAM HEALTH RADIUS X Y ANGLE per tank and X Y per missile
 * and blank lines and lines starting with '#' are skipped.
 */

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Kit
{
    // counts the start bytes; each one starts the game over
    private static volatile int starts = 0;

    /**
     * Encodes the game file, plays it on its own thread and counts the start bytes until
     * standard input ends.
     *
     * @param args the game file
     */
    public static void main(String[] args) throws IOException
    {
        // encode each line of the game file as one packet
        List<byte[]> packets = new ArrayList<byte[]>();
        for (String line : Files.readAllLines(Path.of(args[0])))
        {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#"))
                continue;
            packets.add(words[0].equals("names") ? namePacket(words) : statePacket(words));
        }

        // play the game on its own thread
        Thread player = new Thread(() -> play(packets));
        player.setDaemon(true);
        player.start();

        // each byte read is a start byte
        while (System.in.read() != -1)
            starts++;
    }

    /**
     * Writes the packets whole, about 100 ms apart, from the top on each start byte.
     *
     * @param packets the encoded game file
     */
    private static void play(List<byte[]> packets)
    {
        int played = 0;
        try
        {
            while (true)
            {
                // wait for a start byte
                if (played == starts)
                {
                    Thread.sleep(10);
                    continue;
                }
                played = starts;

                // send the packets until the game ends or starts over
                for (int i = 0; i < packets.size() && played == starts; i++)
                {
                    System.out.write(packets.get(i), 0, packets.get(i).length);
                    System.out.flush();
                    Thread.sleep(100);
                }
            }
        }
        catch (InterruptedException e)
        {
            // stop playing
        }
    }

    /**
     * Encodes "names TEAM NAME ..." as 'X', 'n', the count, then a 26-byte record per team:
     * the team number, the name, zero bytes to fill.
     *
     * @param words the line's words
     * @return the packet
     */
    private static byte[] namePacket(String[] words)
    {
        int count = (words.length - 1) / 2;
        ByteBuffer packet = ByteBuffer.allocate(3 + count * 26);
        packet.put((byte) 'X').put((byte) 'n').put((byte) count);
        for (int i = 0; i < count; i++)
        {
            // each record starts at its own 26-byte slot
            packet.position(3 + i * 26);
            packet.put(Byte.parseByte(words[1 + i * 2]));
            packet.put(words[2 + i * 2].getBytes(StandardCharsets.US_ASCII));
        }
        return packet.array();
    }

    /**
     * Encodes "state HITS TANKS MISSILES ..." as 'X', 'm', tanks, missiles, hits, then the
     * healths, ids and teams (a byte each), the radar radii (2 bytes), the centres (x then y),
     * the orientations (floats, radians) and the missiles (x then y), all little-endian.
     *
     * @param words the line's words
     * @return the packet
     */
    private static byte[] statePacket(String[] words)
    {
        int hits = Integer.parseInt(words[1]);
        int tanks = Integer.parseInt(words[2]);
        int missiles = Integer.parseInt(words[3]);
        ByteBuffer packet = ByteBuffer.allocate(5 + tanks * 17 + missiles * 8).order(ByteOrder.LITTLE_ENDIAN);
        packet.put((byte) 'X').put((byte) 'm').put((byte) tanks).put((byte) missiles).put((byte) hits);

        // the byte fields: health (word 2 of a tank), id (word 0), team (word 1)
        for (int field : new int[] { 2, 0, 1 })
            for (int i = 0; i < tanks; i++)
                packet.put((byte) Integer.parseInt(tank(words, i, field)));

        // the radar radii
        for (int i = 0; i < tanks; i++)
            packet.putShort(Short.parseShort(tank(words, i, 3)));

        // the centres
        for (int i = 0; i < tanks; i++)
            packet.putInt(Integer.parseInt(tank(words, i, 4))).putInt(Integer.parseInt(tank(words, i, 5)));

        // the orientations
        for (int i = 0; i < tanks; i++)
            packet.putFloat(Float.parseFloat(tank(words, i, 6)));

        // the missiles
        for (int i = 4 + tanks * 7; i < 4 + tanks * 7 + missiles * 2; i++)
            packet.putInt(Integer.parseInt(words[i]));
        return packet.array();
    }

    /**
     * Gives one of a tank's seven words on a state line.
     *
     * @param words the line's words
     * @param tank  the tank's place on the line
     * @param field 0 id, 1 team, 2 health, 3 radius, 4 x, 5 y, 6 angle
     * @return the word
     */
    private static String tank(String[] words, int tank, int field)
    {
        return words[4 + tank * 7 + field];
    }
}
