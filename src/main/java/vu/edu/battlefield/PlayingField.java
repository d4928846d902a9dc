/*
 * Wraps a DrawingCanvas in a bevelled panel; building it hands the shared CommThread to the
 * canvas, whose constructor starts the thread that parses packets and repaints.
 */
package vu.edu.battlefield;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The class representing the playing field
 * within the GUI
 */

public class PlayingField extends JPanel
{
    private static final long serialVersionUID = 4175482346935746510L;
    
    private DrawingCanvas canvas = null;

    public PlayingField(CommThread comThread)
    {
        // create the panel
        canvas = new DrawingCanvas(comThread);
        add(canvas, BorderLayout.CENTER);
        canvas.setBorder(BorderFactory.createLoweredBevelBorder());
        canvas.setVisible(true);
        // Panel and canvas share the same 820 by 720 field size.
        setPreferredSize(new Dimension(Constants.FIELD_WIDTH, Constants.FIELD_HEIGHT));
        setVisible(true);
    }
}
