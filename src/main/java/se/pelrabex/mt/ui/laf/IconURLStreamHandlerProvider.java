package se.pelrabex.mt.ui.laf;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The handler of "icon:" URLs, such as "icon:o24/color1=ffffff/user_message.png": the first path
 * part that holds a number gives the size. The program's icon art is not part of it, so each
 * such URL gives a blank placeholder image of that size. Registered at start through
 * META-INF/services.
 */
public class IconURLStreamHandlerProvider extends URLStreamHandlerProvider {

    private static final Pattern SIZE = Pattern.compile("^[a-z]?(\\d+)$");

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"icon".equals(protocol)) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    @Override
                    public void connect() {
                        connected = true;
                    }

                    @Override
                    public String getContentType() {
                        return "image/png";
                    }

                    @Override
                    public InputStream getInputStream() throws IOException {
                        return new ByteArrayInputStream(placeholder(size(url.getPath())));
                    }
                };
            }
        };
    }

    private static int size(String path) {
        for (String part : path.split("/")) {
            Matcher matcher = SIZE.matcher(part);
            if (matcher.matches()) {
                return Integer.parseInt(matcher.group(1));
            }
        }
        return 16;
    }

    private static byte[] placeholder(int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(UIColorScheme.PELRABEX_GRAY_LIGHT);
        g.fillRect(1, 1, size - 2, size - 2);
        g.setColor(UIColorScheme.PELRABEX_GRAY_DARK);
        g.drawRect(1, 1, size - 3, size - 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
