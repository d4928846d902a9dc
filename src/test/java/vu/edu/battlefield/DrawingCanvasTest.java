package vu.edu.battlefield;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * Tests the drawing of the kit's packets by a DrawingCanvas fed by a CommThread
 */
public class DrawingCanvasTest
{
    /**
     * Makes a canvas whose CommThread reads these bytes.
     */
    private static DrawingCanvas canvasReading(byte[] packets)
    {
        CommThread commThread = new CommThread();
        // The canvas only reads, so bytes it sends are thrown away.
        commThread.open(new ByteArrayInputStream(packets), new ByteArrayOutputStream());
        DrawingCanvas canvas = new DrawingCanvas(commThread);
        // Without a parent to lay it out, the canvas is sized to the field by hand.
        canvas.setSize(Constants.FIELD_WIDTH, Constants.FIELD_HEIGHT);
        return canvas;
    }

    /**
     * Paints the canvas into an image.
     */
    private static BufferedImage paint(DrawingCanvas canvas)
    {
        BufferedImage image = new BufferedImage(Constants.FIELD_WIDTH, Constants.FIELD_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        canvas.paintComponent(g);
        g.dispose();
        return image;
    }

    /**
     * Asserts that a pixel is this colour, give or take 2 on each channel.
     */
    private static void assertColor(Color expected, int rgb)
    {
        Color actual = new Color(rgb);
        assertEquals(expected.getRed(), actual.getRed(), 2, actual.toString());
        assertEquals(expected.getGreen(), actual.getGreen(), 2, actual.toString());
        assertEquals(expected.getBlue(), actual.getBlue(), 2, actual.toString());
    }

    /**
     * Draws each tank in its team colour, a missile in red and the radar circles by health,
     * a health outside 0..100 as 0.
     */
    @Test
    public void drawsTanksMissilesAndRadarByHealth() throws Exception
    {
        // a team 1 tank at full health, a team 2 tank at health 150, a missile
        DrawingCanvas canvas = canvasReading(CommThreadTest.statePacket(0,
            new int[][] { { 1, 1, 100, 60, 100, 100 }, { 2, 2, 150, 60, 400, 300 } }, new int[][] { { 250, 500 } }));

        // paint until the packet has been parsed
        BufferedImage image = paint(canvas);
        // The packet is parsed apart from this thread, so paint again for up to 500 × 10 ms = 5 s
        // until the missile's pixel is red.
        for (int i = 0; i < 500 && image.getRGB(250, 500) != Color.RED.getRGB(); i++)
        {
            Thread.sleep(10);
            image = paint(canvas);
        }

        // tanks and missile
        assertColor(new Color(238, 154, 73), image.getRGB(100, 100));
        assertColor(new Color(116, 187, 251), image.getRGB(400, 300));
        assertColor(Color.RED, image.getRGB(250, 500));
        // radar fills over white: health 100 light green, health 0 grey
        assertColor(new Color(240, 250, 230), image.getRGB(140, 100));
        assertColor(new Color(230, 230, 230), image.getRGB(440, 300));
    }

    /**
     * Takes a team's name from after the team number in its record.
     */
    @Test
    public void readsTeamNames() throws Exception
    {
        // a name packet for team 1 "Alpha", then a state packet
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        packets.write(CommThreadTest.namePacket(1, "Alpha"));
        packets.write(CommThreadTest.statePacket(0, new int[][] { { 1, 1, 90, 50, 100, 100 } }, new int[0][]));
        DrawingCanvas canvas = canvasReading(packets.toByteArray());

        // wait until both have been parsed
        Field healths = DrawingCanvas.class.getDeclaredField("healths");
        Field teamNames = DrawingCanvas.class.getDeclaredField("teamNames");
        healths.setAccessible(true);
        teamNames.setAccessible(true);
        for (int i = 0; i < 500 && healths.get(canvas) == null; i++)
            Thread.sleep(10);
        // Names are indexed by team number, and the zero bytes filling the record must not end up
        // in the name.
        assertEquals("Alpha", ((String[]) teamNames.get(canvas))[1]);
    }

    /**
     * Paints whole frames while packets with another tank count are being parsed.
     */
    @Test
    public void paintsWhileTankCountChanges() throws Exception
    {
        // packets alternating between forty tanks and one
        int[][] tanks = new int[40][];
        // Tanks at x = 0, 20, ..., 780 with teams alternating 1 and 2.
        for (int i = 0; i < tanks.length; i++)
            tanks[i] = new int[] { i, 1 + i % 2, 50, 30, 20 * i, 100 };
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        // 200 packets switching between 40 tanks and 1, so the arrays change length while frames
        // are painted.
        for (int i = 0; i < 200; i++)
            packets.write(CommThreadTest.statePacket(0, i % 2 == 0 ? tanks : new int[][] { tanks[0] }, new int[0][]));
        DrawingCanvas canvas = canvasReading(packets.toByteArray());

        // paint over and over for a second while they are parsed
        Graphics2D g = new BufferedImage(Constants.FIELD_WIDTH, Constants.FIELD_HEIGHT, BufferedImage.TYPE_INT_RGB).createGraphics();
        // There is no assertion: the test fails only if painting throws during the second.
        for (long end = System.nanoTime() + 1_000_000_000L; System.nanoTime() < end;)
            canvas.paintComponent(g);
    }
}
