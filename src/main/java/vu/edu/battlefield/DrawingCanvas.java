package vu.edu.battlefield;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * The class representing the drawing component
 * that rests within the PlayingField
 */

public class DrawingCanvas extends JComponent
{
    private static final long serialVersionUID = -5352357992935557927L;
    
    // The colors to display the health
    private final Color healthColors[] = new Color[] { new Color(0,0,0,25),
                                                      new Color(255,0,0,25),
                                                      new Color(255,51,0,25),
                                                      new Color(255,102,0,25),
                                                      new Color(255,170,0,25),
                                                      new Color(255,255,0,25),
                                                      new Color(204,255,0,25),
                                                      new Color(204,255,51,25),
                                                      new Color(153,255,51,25),
                                                      new Color(153,255,0,25),
                                                      new Color(102,204,0,25)};
    
    // The thread for updating the drawing
    private UpdateThread updateThread = new UpdateThread();
    
    // the thread handling the comms with the MASL kit
    private CommThread commThread = null;
    
    // the number of tanks and missiles
    private int numTanks = 0;
    private int numMissiles = 0;
    
    // the health values and the tank ids of the tanks
    private int[] healths = null;
    private int[] tankIDs = null;
    private int[] teamNumbers = null;
    
    // the radii of the radar area around all of the tanks
    private short[] radarRadii = null;
    
    // the orientations of the tanks as radians
    private float[] tankOrientations = null;
    
    // the points representing the center of the tanks
    private Point []tankCenters = null;
    
    // the points representing the location of the missiles
    private Point []missilePoints = null;

    private Color team1Color = new Color(238,154,73);
    private Color team2Color = new Color(116,187,251);

    private GeneralPath tankBounds = new GeneralPath();
    /**
     * Indexed by team number from the name packet; slot 0 is unused by the two teams drawn below.
     */
    private String []teamNames = new String[] { "Unknown", "Unknown", "Unknown"};

     public class Point
     {
          int x;
          int y;
     }

    public DrawingCanvas(CommThread comThread)
    {
         // set up the drawing canvas
         commThread= comThread;
         setOpaque(true);
         setPreferredSize(new Dimension(Constants.FIELD_WIDTH, Constants.FIELD_HEIGHT));
         setVisible(true);
         
         // start the update thread
         updateThread.start();
    }

     public synchronized void paintComponent(Graphics g)
     {
          // create the graphics and fill the background all white
          super.paintComponent(g);
          Graphics2D g2d = (Graphics2D)g;
          Stroke oldStroke = g2d.getStroke();
          g2d.setColor(Color.WHITE);
          g2d.fillRect(0, 0, getSize().width, getSize().height);

          // draw the health and visibility circles
          for(int i = 0; i < numTanks; i++)
          {
              // create a radar around each tank
              Ellipse2D.Double radarEllipse = new Ellipse2D.Double(tankCenters[i].x-radarRadii[i], tankCenters[i].y-radarRadii[i],
                                                                   radarRadii[i]<<1, radarRadii[i]<<1);

              // color the radar with health
              g2d.setColor(Color.BLACK);
              g2d.draw(radarEllipse);
              
              // healths was clamped to 0..100 when parsed, keeping this index within the 11
              // colors.
              g2d.setColor(healthColors[healths[i]/10]);
              g2d.fill(radarEllipse);
          }

        // draw the tanks
         FontMetrics fm = g2d.getFontMetrics();
         for(int i = 0; i < numTanks; i++)
         {
             // draw the outline
             g2d.setColor(Color.GRAY);
             tankBounds.reset();
             Rectangle2D.Double tankRect = new Rectangle2D.Double(tankCenters[i].x-16, tankCenters[i].y-8, 32, 16);
             // The 32x16 rectangle is rotated about the tank center by the negated angle, since
             // screen y grows downward.
             tankBounds.append(tankRect.getPathIterator(AffineTransform.getRotateInstance(-tankOrientations[i], tankCenters[i].x, tankCenters[i].y)), false);
             g2d.draw(tankBounds);
             
             // fill in with the team color
             g2d.setColor(teamNumbers[i] == 1 ? team1Color : team2Color);
             g2d.fill(tankBounds);
         }

         // draw the tank names and health
         for(int i = 0; i < numTanks; i++)
         {
             // The team number indexes teamNames directly, so it must be 0, 1 or 2.
             String thisTankName = "Team" + teamNames[teamNumbers[i]];
             String thisTankHealth = "Health: " + healths[i] + "%";
             
             // set the team color
             if(teamNumbers[i] == 1)
                 g2d.setColor(Color.RED);
             else
                 g2d.setColor(Color.BLUE);
   
             // draw the text information
             g2d.drawString(thisTankName, tankCenters[i].x-fm.stringWidth(thisTankName)/2, tankCenters[i].y-38);
             // Name and health text sit 38 and 23 pixels above the tank center, centered by string
             // width.
             g2d.drawString(thisTankHealth, tankCenters[i].x-fm.stringWidth(thisTankHealth)/2, tankCenters[i].y-23);
         }
         
         // draw the missiles (4x4 squares)
         g2d.setColor(Color.RED);
         for(int i = 0; i < numMissiles; i++)
         {
             // draw the square
             g2d.fillRect(missilePoints[i].x-2, missilePoints[i].y-2, 4, 4);
         }
         
         // restore the old stroke
         g2d.setStroke(oldStroke);
     }

    private class UpdateThread extends Thread
    {
        /**
         * The thread responsible for parsing the packets and triggering the drawing
         */
        
        // the packet to be parsed
        private byte[] data = null;
        
        private int index = 0;
        private int messageType;
        private byte nextByte;

        public UpdateThread()
        {
            super("Drawing-Update-Thread");
        }

        /**
         * Each loop blocks until CommThread hands over a packet; the tank and missile fields are
         * written here holding the canvas's lock, which paintComponent holds while reading them.
         */
        public void run()
        {
            /*
             * The thread's main method parsing the main packet from the kit
             */
            while(true)
            {
                // get the data from the COM thread.
                data = commThread.receiveMessage();
    
                // get the packet type
                messageType = data[0];
    
                // get the team names if type 'n'
                if(messageType == 'N')
                {
                    // count the names from the packet; numTanks stays the count the arrays hold
                    for(int i = 0; i < data[1]; i++)
                    {
                        index = 1;
                        // Each 26-byte name record starts with its team number, and the name text
                        // is read from the next byte up to a zero byte.
                        teamNames[data[i*26+2]] = "";
                        while((nextByte = data[i*26+2+index++]) != 0)
                            teamNames[data[i*26+2]] += (char)nextByte;
                    }
                }
                else synchronized (DrawingCanvas.this)
                {
                    // otherwise, with paintComponent kept out until the packet is parsed...
                    
                    // The tank count is a signed byte, so values above 127 come out negative and the
                    // loops skip all tanks.
                    numTanks = data[1];

                    // get num missiles
                    numMissiles = data[2];
                    
                    // initialize the arrays
                    healths = new int[numTanks];
                    tankIDs = new int[numTanks];
                    teamNumbers = new int[numTanks];
                    
                    // go to the start of the tank radar radii field
                    index = numTanks * 3 + 4;
        
                    // parse the packet and put it all in the data structures
                    for(int i = 0; i < numTanks; i++)
                    {
                        // Healths outside 0..100 become 0 so the color lookup stays in range.
                        healths[i] = (0 <= data[i + 4] && data[i + 4] <= 100 ? data[i + 4] : 0);
                        tankIDs[i] = data[i + numTanks + 4];
                        teamNumbers[i] = data[i + (numTanks<<1) + 4];
                    }
                    
                    radarRadii = new short[numTanks];
                    for(int i = 0; i < numTanks;)
                    {
                        // Radii are 2-byte little-endian; bytes 0x2C 0x01 give 300.
                        radarRadii[i++] = (short)((data[index+1]&0xFF) << 8 | (data[index]&0xFF));
                        index += 2;
                    }
        
                    tankCenters = new Point[numTanks];
                    for(int i = 0; i < numTanks;)
                    {
                        tankCenters[i] = new Point();
                        // Coordinates are 4-byte little-endian signed ints, x then y, 8 bytes per
                        // point; bytes 64 00 00 00 give 100.
                        tankCenters[i].x = data[index+3] << 24 | (data[index+2]&0xFF) << 16 | (data[index+1]&0xFF) << 8 | (data[index]&0xFF);
                        tankCenters[i++].y = data[index+7] << 24 | (data[index+6]&0xFF) << 16 | (data[index+5]&0xFF) << 8 | (data[index+4]&0xFF);
                        index += 8;
                    }
        
                    tankOrientations = new float[numTanks];
                    for(int i = 0; i < numTanks;)
                    {
                        // Orientations are little-endian IEEE 754 floats in radians, 4 bytes each.
                        tankOrientations[i++] = Float.intBitsToFloat(data[index+3] << 24 | (data[index+2]&0xFF) << 16 | (data[index+1]&0xFF) << 8 | (data[index]&0xFF));
                        index += 4;
                    }
        
                    missilePoints = new Point[numMissiles];
                    for(int i = 0; i < numMissiles;)
                    {
                        missilePoints[i] = new Point();
                        missilePoints[i].x = data[index+3] << 24 | (data[index+2]&0xFF) << 16 | (data[index+1]&0xFF) << 8 | (data[index]&0xFF);
                        missilePoints[i++].y = data[index+7] << 24 | (data[index+6]&0xFF) << 16 | (data[index+5]&0xFF) << 8 | (data[index+4]&0xFF);
                        index += 8;
                    }
    
                    // force the paint event
                    repaint();
                }
            }
        }
    }
}
