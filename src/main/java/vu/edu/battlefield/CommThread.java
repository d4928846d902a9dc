package vu.edu.battlefield;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This thread manages the communications with the MASL kit
 */

public class CommThread extends Thread
{
    // The streams to read/write the data
    private InputStream inStream = null;
    private DataInputStream dataIn = null;
    private OutputStream outStream = null;
    private DataOutputStream dataOut = null;
    
    // flags telling the state of this thread
    private volatile boolean isRunning = false;
    /**
     * The flag hands one packet at a time to the reader: run() fills dataPacket only while it is
     * false, and receiveMessage() clears it after copying.
     */
    private volatile boolean hasNewData = false;
    
    // packet for the game data packet
    private byte[] dataPacket = null;
    
    // the number of hits on the human team thus far
    private volatile int numHits = 0;
    
    /**
     * The thread starts at construction and idles, sleeping 1 ms per pass, until open() supplies
     * streams and sets isRunning.
     */
    public CommThread()
    {
        // start the thread
        start();
    }
    
    /**
     * Opens a connection with the MASL kit using these streams.
     * The assumption is a 115200 baud rate.
     * 
     * @param in  the InputStream to use to read data from the kit
     * @param out the OutputStream to use to send data to the kit
     */
    public void open(InputStream in, OutputStream out)
    {
        // if we are already running, just stop.
        if(isRunning == true)
            return;
        
        // set the streams
        inStream = in;
        dataIn = new DataInputStream(inStream);
        outStream = out;
        dataOut = new DataOutputStream(outStream);
        
        // set the flags
        hasNewData = false;
        // isRunning is set last so run() never sees it true before dataIn exists.
        isRunning = true;
    }
    
    /**
     * Closes the connection to the MASL kit.
     */
    public void close()
    {
        // if we are already stopped, just return
        if(isRunning == false)
            return;
        
        // try to shut down and clean up the streams
        try
        {
            // close the streams
            dataIn.close();
            inStream.close();
            dataOut.close();
            outStream.close();
            // Nulling dataOut makes sendByte and sendBytes return early after close, even if a
            // close call above threw.
            dataOut = null;
        }
        catch (Exception e)
        {
            // ignore anything going wrong
        }
        
        // set the flags
        isRunning = false;
        hasNewData = false;
    }
    
    /**
     * Sends a byte to the MASL kit. Attempts safety.
     * 
     * @param message the byte to be sent
     */
    public void sendByte(byte message)
    {
        if (dataOut == null)
            return;
        
        // try to send the byte
        try
        {
            dataOut.writeByte(message);
            dataOut.flush();
        }
        catch(Exception e)
        {
            // ignore anything going wrong
        }
    }
    
    /**
     * Sends a byte[] to the MASL kit. Attempts safety.
     * 
     * @param message the byte[] to be sent
     */
    public void sendBytes(byte[] message)
    {
        if(dataOut == null)
            return;
        
        // try to send the byte[]
        try
        {
            dataOut.write(message);
            dataOut.flush();
        }
        catch(Exception e)
        {
            // ignore anything going wrong
        } 
    }
    
    /**
     * Receives a message from the MASL kit if any is available.
     * Blocks until a message is available to receive.
     * 
     * @return a byte[] containing the message
     */
    public byte[] receiveMessage()
    {
        // if there is no packet, wait until there is one
        while(hasNewData == false)
        {
            try
            {
                // Polls every 1 ms; the flag is volatile, so the packet that run() filled before
                // setting it is seen whole here.
                Thread.sleep(1);
            }
            catch(Exception e)
            {
                // ignore anything going wrong
            }
        }
        
        // get the new data
        byte[] newMessage = dataPacket.clone();
        
        // clear the flag and leave
        hasNewData = false;
        // The caller gets a clone, so the next packet cannot overwrite data it is still parsing.
        return newMessage; 
    }
    
    /**
     * Allows another class to see how many hits are on the player
     * 
     * @return the number of hits on the human team thus far
     */
    public int getNumHits()
    {
        // return the number of hits
        return numHits;
    }
    
    /**
     * Any exception, including a short read, drops the current packet and resynchronises on the
     * next 'X' start byte.
     */
    public void run()
    {
        /*
         * The thread's main method responsible for receiving data packets from the kit
         */
        while(true)
        {
            try
            {
                // if we are running and there isn't any new data, get the new data
                if(isRunning == true && hasNewData == false)
                {
                    // get the available bytes and wait a bit if no new data 
                    if(dataIn.available() <= 0)
                    {
                        Thread.sleep(1);
                        continue;
                    }
                    
                    // read the start byte, reading sporadic 'X' until one is found
                    while(dataIn.read() != 'X')
                        Thread.sleep(1);

                    // an uninterruptible watch dog should be created right about here

                    // get the packet type
                    int messageType = dataIn.read(), numTanks, numMissiles;
                    // Bytes of any other type after 'X' are discarded and the search for 'X'
                    // restarts.
                    if(messageType == 'm' || messageType == 'n')
                    {
                        // create a packet
                        if(messageType == 'n')
                        {
                            // gather the number of tanks from which names are to be sent
                            numTanks = dataIn.read();
                            // A name packet is 'N', the tank count, then 26 bytes per tank; 3
                            // tanks gives 3*26+2 = 80 bytes.
                            dataPacket = new byte[numTanks*26 + 2];
                            dataPacket[0] = 'N';
                            dataPacket[1] = (byte)numTanks;

                            // read the packet
                            dataIn.readFully(dataPacket, 2, dataPacket.length-2);
                        }
                        else
                        {
                            // gather the number of tanks and missiles from which data is to be sent
                            numTanks = dataIn.read();
                            numMissiles = dataIn.read();
                            // numHits is updated before the body is read, so the timer label can
                            // show it ahead of the matching drawing.
                            numHits = dataIn.read();
                            // A state packet carries 17 bytes per tank and 8 per missile after a
                            // 4-byte header; 2 tanks and 5 missiles give 2*17+5*8+4 = 78 bytes.
                            dataPacket = new byte[numTanks*17 + numMissiles*8 + 4];
                            dataPacket[0] = 'M';
                            dataPacket[1] = (byte)numTanks;
                            dataPacket[2] = (byte)numMissiles;
                            dataPacket[3] = (byte)numHits;

                            // read the packet
                            dataIn.readFully(dataPacket, 4, dataPacket.length-4);
                        }

                        // set the flag and start the loop over
                        hasNewData = true;
                    }
                }
                else
                    // it's awkward that I'm sleeping twice but the other call is three statements above.
                    Thread.sleep(1);
            }
            catch(Exception e)
            {
                // ignore anything going wrong
            }
            
        }
    }
}
