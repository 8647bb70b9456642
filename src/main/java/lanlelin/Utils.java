/*
 * Static helpers for turning change intervals to and from text, scaling and writing images,
 * reading whole text streams, cutting substrings out between markers, and building strings.
 * drawBorders stretches a framed image to any size by cutting it into nine parts.
 */
package lanlelin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

public class Utils {

    /**
     * Splits on spaces and uses only the first letter of the unit: "3 minutes" gives 3 * 60 = 180
     * and "1 hour" gives 3600; any other first letter throws NumberFormatException.
     */
    public static int readTime(String time) {
        String timeParts[] = time.split(" ");
        int t = Integer.parseInt(timeParts[0]);
        switch (timeParts[1].charAt(0)) {
            case 's':
                return t;
            case 'm':
                return t * 60;
            case 'h':
                return t * 60 * 60;
        }
        throw new NumberFormatException();
    }
    
    /**
     * Integer division truncates: 150 gives "2 minutes" and 5400 gives "1 hours".
     */
    public static String readTime(int time) {
        if(time < 60){
            return time+" seconds";
        }else if(time < 3600){
            return time/60+" minutes";
        }else{
            return time/60/60+" hours";
        }
    }

    /**
     * A null image writes nothing and creates no file.
     */
    public static void saveImage(final File f, BufferedImage bi, boolean scaleImage, final int width, final int height, final float imageQuality, final String imageFormat) throws IOException {
        if (bi != null) {
            Image i = bi;
            if (scaleImage) {
                // The larger ratio makes the image cover both target sides; a 1000x500 image for a
                // 1920x1080 target gives zoom 2.16, so it becomes 2160x1080.
                double zoom = Math.max(height / (double) bi.getHeight(), width / (double) bi.getWidth());
                i = i.getScaledInstance((int) (bi.getWidth() * zoom), (int) (bi.getHeight() * zoom), BufferedImage.SCALE_AREA_AVERAGING);
            }
            // The result is always redrawn into an RGB image without alpha before it is written.
            bi = new BufferedImage(i.getWidth(null), i.getHeight(null), BufferedImage.TYPE_INT_RGB);
            bi.getGraphics().drawImage(i, 0, 0, null);
            // The first writer registered for the format is used; next throws
            // NoSuchElementException if there is none.
            ImageWriter writer = ImageIO.getImageWritersByFormatName(imageFormat).next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            // Quality is applied only by writers that support compression; the others ignore it.
            if (param.canWriteCompressed()) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(imageQuality);
            }
            try (FileImageOutputStream output = new FileImageOutputStream(f)) {
                writer.setOutput(output);
                IIOImage image = new IIOImage(bi, null, null);
                writer.write(null, image, param);
                writer.dispose();
            }

        }
    }

    /**
     * Each line gets "\n" appended, so line endings are unified and the text ends with a newline;
     * an empty stream gives "". The reader uses the platform's default charset.
     */
    public static String downloadWebpage(URL url) throws IOException {
        String page = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                page += line + "\n";
            }
        }
        return page;
    }
    
    public static String downloadWebpage(InputStream urlStream) throws IOException {
        String page = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                page += line + "\n";
            }
        }
        return page;
    }

    /**
     * Returns the text between the first start marker and the next end marker after it, e.g.
     * ("a[b]c", "[", "]") gives "b".
     */
    public static String extract(String text, String start, String end) {
        try {
            int startIndex = text.indexOf(start);
            // A missing start marker yields "".
            if (startIndex < 0) {
                return "";
            }
            if ("".equals(start)) {
                startIndex = 0;
            }
            int endIndex = text.indexOf(end, startIndex + start.length());
            // An empty end marker takes everything to the end of the text.
            if ("".equals(end)) {
                endIndex = text.length();
            }
            return text.substring(startIndex + start.length(), endIndex);
        } catch (IndexOutOfBoundsException ex) {
            return "";
        }
    }

    /**
     * Each listed character becomes a space, so the length is unchanged: "a/b:c" becomes "a b c".
     */
    public static String filenameEscape(String filename) {
        char escapeChars[] = "/\\:*?<>|\"\r\n".toCharArray();
        for (char c : escapeChars) {
            filename = filename.replace(c, ' ');
        }
        return filename;
    }

    public static String stringArrayToString(String[] list) {
        return stringArrayToString(list, ", ");
    }

    /**
     * ["a", "b"] with ", " gives "a, b"; an empty array gives "".
     */
    public static String stringArrayToString(String[] list, String delimiter) {
        if (list.length == 0) {
            return "";
        }
        String r = list[0];
        for (int i = 1; i < list.length; i++) {
            r += delimiter + list[i];
        }
        return r;
    }
    
    /**
     * Subtracts half the image size so that (x, y) becomes the image's center.
     */
    public static void drawImageCentered(Image image, int x, int y, Graphics2D g){
        g.drawImage(image, x-image.getWidth(null)/2, y-image.getHeight(null)/2, null);
    }

    /**
     * Corners are copied at their own size, edge strips are stretched along one axis, and the
     * center is stretched along both; with a 60x60 source, insets 14,14,17,14 and bounds 300x200
     * at the origin, source columns 14 to 46 fill destination columns 14 to 286.
     */
    public static void drawBorders(Image source, Color bgColor, Insets borderSize, Rectangle bounds, Graphics2D g) {
        int w = source.getWidth(null);
        int h = source.getHeight(null);
        int width = bounds.width;
        int height = bounds.height;
        int x0 = bounds.x;
        int y0 = bounds.y;

        // Source Insets
        int sTop = borderSize.top;
        int sLeft = borderSize.left;
        int sRight = w - borderSize.right;
        int sBottom = h - borderSize.bottom;

        // Dest Insets
        int dLeft = x0 + borderSize.left;
        int dTop = y0 + borderSize.top;
        int dRight = x0 + width - borderSize.right;
        int dBottom = y0 + height - borderSize.bottom;

        // Top
        g.drawImage(source,
                x0, y0, dLeft, dTop,
                0, 0, sLeft, sTop,
                null);
        g.drawImage(source,
                dLeft, y0, dRight, dTop,
                sLeft, 0, sRight, sTop,
                null);
        g.drawImage(source,
                dRight, y0, x0 + width, dTop,
                sRight, 0, w, sTop,
                null);

        // Middle
        g.drawImage(source,
                x0, dTop, dLeft, dBottom,
                0, sTop, sLeft, sBottom,
                null);
        g.drawImage(source,
                dLeft, dTop, dRight, dBottom,
                sLeft, sTop, sRight, sBottom,
                null);
        g.drawImage(source,
                dRight, dTop, x0 + width, dBottom,
                sRight, sTop, w, sBottom,
                null);

        // Bottom
        g.drawImage(source,
                x0, dBottom, dLeft, y0 + height,
                0, sBottom, sLeft, h,
                null);
        g.drawImage(source,
                dLeft, dBottom, dRight, y0 + height,
                sLeft, sBottom, sRight, h,
                null);
        g.drawImage(source,
                dRight, dBottom, x0 + width, y0 + height,
                sRight, sBottom, w, h,
                null);
    }
}
