/*
 * Fixed pixel sizes shared by the frame, the playing field and the drawing canvas.
 */
package vu.edu.battlefield;

public class Constants
{
     // fixed dimensions for easy changing
    public final static int FIELD_WIDTH = 820;
    public final static int FIELD_HEIGHT = 720;

    public final static int GUI_WIDTH = 1100;
    public final static int GUI_HEIGHT = 760;
}
