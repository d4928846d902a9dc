package vu.edu.battlefield;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.SecureRandom;
import java.util.Random;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The class representing the western portion of the GUI
 * with the control area components
 */

public class ControlArea extends JPanel implements ActionListener
{
    private static final long serialVersionUID = 4175482346935746510L;
    
    // timer for updating the time elapsed
    private java.util.Timer timer = null;

    // ports for the kit
    private Vector<String> validPorts = new Vector<String>(0);
    // holder for buttons
    private JPanel buttonHolder = new JPanel(new BorderLayout());
    // holder for the comm port controls
    private JPanel comPortArea = new JPanel(new BorderLayout());
    private JPanel comPortAreaTop = new JPanel();
    private JPanel comPortAreaBottom = new JPanel();
    // holders for the text
    private JPanel textArea = new JPanel();
    private JPanel textHolder = new JPanel(new BorderLayout());
    private JPanel textAreaTop = new JPanel();
    private JPanel textAreaBottom = new JPanel();

    // the buttons
    private JButton startButton = new JButton("Start");
    private JButton stopButton = new JButton("Stop");
    // the labels to be updated on the time and hit count
    private JLabel timerLabel = new JLabel("Time Elapsed: 0:00");
    private JLabel hitCountLabel = new JLabel("Hit Count: 0");

    // the combo box for the list of com ports
    private JComboBox comPorts = null;

    // the COM port to be used
    private SerialPort comPort = null;

    private int minutes;
    private int seconds;

    // the thread responsible for talking to the kit
    private CommThread commThread = null;

    public ControlArea(CommThread comThread)
    {
        // set the thread
        commThread = comThread;

        // creat the ControlArea
        setPreferredSize(new Dimension(270, Constants.FIELD_HEIGHT));

        // create the towers
        textArea.setPreferredSize(new Dimension(180, 380));
        buttonHolder.setPreferredSize(new Dimension(270, Constants.FIELD_HEIGHT));
        // get the COM ports
        locateComPorts();
        // The list holds descriptive names, which actionPerformed later matches against each
        // port's name again to find the port to open.
        comPorts = new JComboBox<String>(validPorts);
        comPorts.setPreferredSize(new Dimension(255, comPorts.getPreferredSize().height));
        
        JLabel comPortLabel = new JLabel("Com Port: ");
        comPortAreaTop.add(comPortLabel);
        comPortAreaTop.add(comPorts);
        comPortAreaTop.setPreferredSize(new Dimension(comPorts.getPreferredSize().width, 70));
        comPortAreaBottom.add(startButton);
        comPortAreaBottom.add(stopButton);
        comPortArea.add(comPortAreaTop, BorderLayout.NORTH);
        comPortArea.add(comPortAreaBottom, BorderLayout.SOUTH);

        comPortLabel.setVisible(true);
        comPorts.setVisible(true);
        startButton.setVisible(true);
        stopButton.setVisible(true);

        // add the top portion of this area
        buttonHolder.add(comPortArea, BorderLayout.NORTH);

        // add the labels
        textAreaTop.add(timerLabel);
        textAreaBottom.add(hitCountLabel);
        textHolder.add(textAreaTop, BorderLayout.NORTH);
        textHolder.add(textAreaBottom, BorderLayout.SOUTH);
        textArea.add(textHolder);
        timerLabel.setVisible(true);
        hitCountLabel.setVisible(true);

        buttonHolder.add(textArea, BorderLayout.SOUTH);
        
        // set the states of the buttons
        startButton.setEnabled(true);
        stopButton.setEnabled(false);
        
        // make the view listen for button clicks
        startButton.addActionListener(this);
        stopButton.addActionListener(this);   
        
        // add the button holder
        add(buttonHolder);

        setVisible(true);
    }

    /*
     * Finds all of the valid ComPorts on the system and adds
     * them to a list.
     */
    public void locateComPorts()
    {
        for (SerialPort port : SerialPort.getCommPorts())
            validPorts.add(port.getDescriptivePortName());
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        /*
         * Handles the clicks on the buttons
         */
        
        if (e.getActionCommand().equals("Start"))
        {
            // change the button's text and enable the stop button
            startButton.setText("Restart");
            stopButton.setEnabled(true);

            // restart the time
            seconds = 0;
            minutes = 0;

            // start the timer to update the time (every second)
            timer = new java.util.Timer();
            // First tick after one second, then every second, on the timer's own thread rather
            // than the Swing event thread.
            timer.schedule(new TimeUpdate(), 1000, 1000);

            // try to open the ComPort that was chosen
            for (SerialPort port : SerialPort.getCommPorts())
            {
                // If no port matches, nothing is opened but the start byte is still sent; sendByte
                // then returns early while no connection is open.
                if (port.getDescriptivePortName().equals(comPorts.getSelectedItem()))
                {
                    try
                    {
                        // initialize the port
                        comPort = port;
                        // 115200 baud, 8 data bits, 1 stop bit, no parity, the rate CommThread
                        // assumes.
                        comPort.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY); // default connection settings
                        // Read timeout 100 ms and write timeout 0.
                        comPort.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, 100, 0); // write blocking; timeout
                        // open it; a port that will not open is handled as one already open
                        if (!comPort.openPort())
                            throw new Exception("The COM port could not be opened");

                        // set up the CommThread
                        commThread.open(comPort.getInputStream(), comPort.getOutputStream());
                    }
                    catch (Exception ex)
                    {
                        // tell the user and bail out
                        JOptionPane.showMessageDialog(null, "The COM port already appears to be open. Make sure another instance of this GUI is not running.",
                                                      "COM Port Error", JOptionPane.ERROR_MESSAGE);

                        // clean up gracefully and leave
                        startButton.setText("Start");
                        stopButton.setEnabled(false);
                        // Undo the state set above so the next click is read as "Start" again.
                        timer.cancel();
                        commThread.close();
                        comPort.closePort();
                        return;
                    }
                }
            }
            
            // make a random seed using the JDK default SecureRandom
            Random randomNumber = new SecureRandom();
            byte[] randomNumbers = new byte[7];
            // Only one of the seven random bytes is sent; it is the start message and starts a new
            // game on each Start or Restart.
            randomNumber.nextBytes(randomNumbers);
            
            // send the starting message
            commThread.sendByte(randomNumbers[3]);
        }
        else if (e.getActionCommand().equals("Restart"))
        {
            // cancel the old timer and create a new one
            timer.cancel();
            // The counters are reset after cancel so the old task cannot tick them again.
            seconds = 0;
            minutes = 0;
            timer = new java.util.Timer();
            timer.schedule(new TimeUpdate(), 1000, 1000);
            
            // make a random seed using the JDK default SecureRandom
            Random randomNumber = new SecureRandom();
            byte[] randomNumbers = new byte[7];
            randomNumber.nextBytes(randomNumbers);
            
            // send the starting message
            commThread.sendByte(randomNumbers[3]);
        }
        else if (e.getActionCommand().equals("Stop"))
        {
            // update the buttons and stop the timer
            startButton.setText("Start");
            stopButton.setEnabled(false);
            // Stop only follows a Start that created the timer; the stop button is disabled
            // otherwise. comPort stays null if that Start found no matching port.
            timer.cancel();
            
            // tell the thread to stop. it ensures safety.
            commThread.close();
            
            // close the com port, if one was found
            if (comPort != null)
                comPort.closePort();
        }
    }

    private class TimeUpdate extends TimerTask
    {
        /*
         * Updates the elapsed time and hit count every second
         */
        
        public void run()
        {
            // update the time
            if (++seconds == 60)
            {
                seconds = 0;
                minutes++;
            }

            // format the minutes and seconds with zero's 
            timerLabel.setText("                    Time Elapsed: " + minutes + ":" + 
                                String.format("%1$02d", seconds) + "                    ");

            // update hit count
            hitCountLabel.setText("Hit Count: " + commThread.getNumHits());
        }
    }
}
