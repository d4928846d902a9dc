package vu.edu.battlefield;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Tests the window (needs a display)
 */
public class BattlefieldGUITest
{
    /**
     * Shows the controls at the west and the playing field in the center.
     */
    @Test
    public void showsControlsAndField() throws Exception
    {
        // build the window as main does
        BattlefieldGUI[] gui = new BattlefieldGUI[1];
        // Swing components are built on the event thread; the one-element array lets the lambda
        // hand the window out, since a lambda cannot assign a local.
        SwingUtilities.invokeAndWait(() -> gui[0] = new BattlefieldGUI());

        // check what it shows
        BorderLayout layout = (BorderLayout) gui[0].getContentPane().getLayout();
        assertTrue(gui[0].isVisible());
        assertInstanceOf(ControlArea.class, layout.getLayoutComponent(BorderLayout.WEST));
        assertInstanceOf(PlayingField.class, layout.getLayoutComponent(BorderLayout.CENTER));
        // Disposing on the event thread keeps the window from outliving the test.
        SwingUtilities.invokeAndWait(gui[0]::dispose);
    }
}
