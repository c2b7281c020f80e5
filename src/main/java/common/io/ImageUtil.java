/*
 * Reads the system icon from the classpath the first time getInstance is called and hands the same
 * image out after that; an IOException while reading becomes an IllegalStateException thrown from
 * getInstance.
 */
package common.io;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Loads the application's images once from the classpath.
 */
public class ImageUtil
{
    private static ImageUtil instance = null;

    private final BufferedImage systemIcon;

    private ImageUtil()
    {
        // The name is relative to this class's package, common/io.
        try (InputStream in = ImageUtil.class.getResourceAsStream("system_icon.png"))
        {
            systemIcon = ImageIO.read(in);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("The system icon cannot be read.", e);
        }
    }

    public static synchronized ImageUtil getInstance()
    {
        if (instance == null)
        {
            instance = new ImageUtil();
        }
        return instance;
    }

    public BufferedImage getSystemIcon()
    {
        return systemIcon;
    }
}
