/*
 * Loads classpath resources into byte arrays and turns them into AWT images and Swing icons. Bytes
 * flow from makeBytes into the byte-based makeImage, which decodes them through ImageIO over an
 * in-memory stream, and from there into icons that draw the image directly. The Icon and Image
 * overloads of makeImage copy pixels into fresh ARGB buffers, and makeDisabledIcon chains them
 * with a gray filter to build disabled icons.
 */
package com.fenvetro.tos.gui.util;

import com.fenvetro.logging.Logging;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStreamImpl;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.plaf.IconUIResource;

public class IconFactory {
    private static final Logging log = Logging.getLogging(IconFactory.class);

    private IconFactory() {}

    /**
     * Returns the whole resource, looked up relative to base_class, or null when it is missing or
     * reading fails; that null then makes the byte-based makeImage throw.
     */
    public static byte[] makeBytes(Class base_class, String file) {
        try {
            InputStream in = base_class.getResourceAsStream(file);

            if (in == null)
                return null;

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8000];
            int n;
            // Copies in chunks of up to 8000 bytes until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);

            in.close();
            out.flush();
            return out.toByteArray();
        } catch (IOException e) {
            log.error("Error loading resource " + base_class.getName() + "/" + file, e);
            return null;
        }
    }

    public static Image makeImage(Class base_class, String file) {
        return makeImage(makeBytes(base_class, file));
    }

    /**
     * Throws IllegalArgumentException, wrapping the cause, when bytes is null, when no ImageIO
     * reader recognises the format, or when decoding fails.
     */
    public static Image makeImage(byte[] bytes) {
        try {
            ByteArrayImageInputStream baiis = new ByteArrayImageInputStream(bytes);

            // Takes the first reader that claims the format, then gives it the same stream as
            // input.
            ImageReader reader = (ImageReader)ImageIO.getImageReaders(baiis).next();
            reader.setInput(baiis);

            // A count of exactly one frame is decoded directly by the reader; any other count
            // sends the original bytes to ImageIcon instead.
            if (reader.getNumImages(true) == 1)
                return reader.read(0);
            else
                //Fallback to ImageIcon loading
                return new ImageIcon(bytes).getImage();

        } catch (Exception e) {
            log.error("Error loading image", e);
            throw new IllegalArgumentException(e);
        }
    }

    public static Image makeImage(Icon icon) {
        // Paints the icon with no component into a transparent ARGB buffer of the icon's size; a
        // width or height of zero or less makes the BufferedImage constructor throw.
        BufferedImage buffered = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        icon.paintIcon(null, buffered.getGraphics(), 0, 0);

        return buffered;
    }

    public static Image makeImage(Image image) {
        // The image's size must already be known, because getWidth(null) returns -1 for an image
        // still loading and the constructor then throws.
        BufferedImage buffered = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        buffered.getGraphics().drawImage(image, 0, 0, null);

        return buffered;
    }

    public static Icon makeIcon(Class base_class, String file) {
        return makeIcon(makeBytes(base_class, file));
    }

    public static Icon makeIcon(byte[] bytes) {
        return makeIcon(makeImage(bytes));
    }

    public static Icon makeIcon(Image image) {
        return new DelegateImageIcon(image);
    }

    public static Icon makeDisabledIcon(Icon icon) {
        // Goes from icon to image, then through the gray filter, an ARGB copy and a delegate icon;
        // the IconUIResource wrapper marks the result as a look-and-feel resource.
        return icon == null ? null : new IconUIResource(makeIcon(makeImage(GrayFilter.createDisabledImage(makeImage(icon)))));
    }

    public static ImageIcon makeImageIcon(Class base_class, String file) {
        return new ImageIcon(makeImage(base_class, file));
    }

    /**
     * Draws the wrapped image at its natural size, passing the component as image observer so that
     * it is repainted as asynchronous image data arrives.
     */
    private static class DelegateImageIcon implements Icon {
        private final Image image;

        private DelegateImageIcon(Image image) {
            this.image = image;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.drawImage(image, x, y, c);
        }

        public int getIconWidth() {
            return image.getWidth(null);
        }

        public int getIconHeight() {
            return image.getHeight(null);
        }
    }

    /**
     * Serves an in-memory byte array to ImageIO, using the base class's streamPos as the read
     * cursor.
     */
    private static class ByteArrayImageInputStream extends ImageInputStreamImpl {
        private final byte[] data;

        private ByteArrayImageInputStream(byte[] data) {
            if(data == null)
                throw new IllegalArgumentException("data is null");
            this.data = data;
        }

        public int read() throws IOException {
            // Masks to the range 0 to 255, so bytes above 127 are not returned as negative values
            // that could be mistaken for -1.
            return (streamPos >= data.length) ? -1 : (data[(int)streamPos++] & 0xFF);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if ((off < 0)||(len < 0)||(off + len < 0)||(off + len > b.length))
                throw new IndexOutOfBoundsException("offset or length out of limits");
            // Clamps to what remains: with 10 bytes and streamPos at 8, a request for 5 copies 2.
            // A request for 0 bytes also returns -1.
            len = Math.min(len, data.length - (int)streamPos);
            if (len <= 0)
                return -1;
            System.arraycopy(data, (int)streamPos, b, off, len);
            streamPos += len;
            return len;
        }

        public long length() {
            return data.length;
        }

        /**
         * All data is in memory, so readers may seek backwards freely.
         */
        public boolean isCached() {
            return true;
        }

        public boolean isCachedMemory() {
            return true;
        }
    }
}
