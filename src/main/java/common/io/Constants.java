/*
 * Shared constants for scene dimensions, a tooltip style class name and date formats used in
 * display.
 */
package common.io;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Constants
{
    // Scene config.
    public static final int SCENE_WIDTH = 1000;
    public static final int SCENE_HEIGHT = 700;
    public static final String TOOLTIP_SIZE_STYLE_CLASS = "tooltipSize";

    // Formats.
    public static final DateFormat DATE_TIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
    /**
     * Formats a 12-hour time with an AM/PM marker, so 15:07:09 prints as 03:07:09 PM.
     */
    public static final DateFormat TIME_FORMATTER = new SimpleDateFormat("hh:mm:ss a");
}
