package vu.edu.battlefield;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;

/**
 * This is the main application class and holds
 * the JFrame GUI component
 */

public class BattlefieldGUI extends JFrame
{
    private static final long serialVersionUID = 5559298059567425717L;
    // the thread handling the communications with the MASL kit
    private CommThread commThread = new CommThread();
    private PlayingField field = null;
    private ControlArea controls = null;

     /**
      * The main method creates a new <code>BattlefieldGUI</code>
      * @param args
      */
    public static void main( String[] args )
    {
          // Uses the platform window decorations instead of Swing-drawn ones.
          JFrame.setDefaultLookAndFeelDecorated(false);
          new BattlefieldGUI();
    }

    /**
     * Creates a new <code>BattlefieldGUI</code>
     */
    public BattlefieldGUI()
    {
         // set up the parent JFrame
         super("Battlefield GUI");
         setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
         setPreferredSize(new Dimension(Constants.GUI_WIDTH, Constants.GUI_HEIGHT));
         setSize(new Dimension(Constants.GUI_WIDTH, Constants.GUI_HEIGHT));
         setResizable(false);

         // create the subviews
          try
          {
             // make the playing field
             field = new PlayingField(commThread);
             // Both views share one CommThread, so start, stop and drawing all act on the same
             // connection.
             controls = new ControlArea(commThread);
             getContentPane().add(controls, BorderLayout.WEST);
             getContentPane().add(field, BorderLayout.CENTER);
          }
          catch(Exception e)
          {
              // Any failure building the views ends the process, since the frame is useless
              // without them.
              System.exit(-1);
          }
          
         // get the title bar in the middle and show the frame
          setLocationRelativeTo(null);
         // pack() resizes to the preferred sizes, replacing the setSize call above.
         pack();
         setVisible(true);
    }
}
