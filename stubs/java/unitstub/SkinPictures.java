// Part of the stand-in for the skin-analysis unit (a device): the synthetic skin pictures it serves.
package unitstub;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class SkinPictures {
    static final int WIDTH = 640;
    static final int HEIGHT = 480;

    /**
     * A new 640x480 JPEG for the light: 0 off, 1 white, 2 UV, 3 polarised.
     */
    public static byte[] jpeg(int light) {
        Random rnd = new Random();
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (light == 1) {
            int[] skin = {212 + rnd.nextInt(20), 168 + rnd.nextInt(20), 148 + rnd.nextInt(20)};
            background(image, rnd, skin, 6, 0);
            g.setColor(new Color(skin[0] * 74 / 100, skin[1] * 74 / 100, skin[2] * 74 / 100));
            g.setStroke(new BasicStroke(2f));
            for (int i = 30 + rnd.nextInt(130); i > 0; i--) {
                double angle = rnd.nextDouble() * Math.PI, len = 15 + rnd.nextInt(45);
                int x = rnd.nextInt(WIDTH), y = rnd.nextInt(HEIGHT);
                g.drawLine(x, y, x + (int) (len * Math.cos(angle)), y + (int) (len * Math.sin(angle)));
            }
            g.setColor(new Color(skin[0] * 62 / 100, skin[1] * 55 / 100, skin[2] * 50 / 100));
            for (int i = 1 + rnd.nextInt(4); i > 0; i--) {
                blob(g, rnd, 40, 60);
            }
            g.setColor(new Color(skin[0] * 40 / 100, skin[1] * 38 / 100, skin[2] * 38 / 100));
            for (int i = 60 + rnd.nextInt(170); i > 0; i--) {
                double d = 3 + Math.pow(rnd.nextDouble(), 2) * 17;
                g.fill(new Ellipse2D.Double(rnd.nextInt(WIDTH), rnd.nextInt(HEIGHT), d, d));
            }
        } else if (light == 2) {
            background(image, rnd, new int[] {68 + rnd.nextInt(10), 36 + rnd.nextInt(8), 106 + rnd.nextInt(12)}, 5, 0);
            g.setColor(new Color(30, 15, 45));
            for (int i = 3 + rnd.nextInt(8); i > 0; i--) {
                blob(g, rnd, 40, 80);
            }
            for (int i = 20 + rnd.nextInt(70); i > 0; i--) {
                g.setColor(new Color(240, 60 + rnd.nextInt(70), 30 + rnd.nextInt(30)));
                spot(g, rnd, 5, 8);
            }
            g.setColor(new Color(235, 235, 240));
            for (int i = 3 + rnd.nextInt(18); i > 0; i--) {
                spot(g, rnd, 4, 6);
            }
        } else if (light == 3) {
            background(image, rnd, new int[] {190 + rnd.nextInt(40), 140 + rnd.nextInt(30), 120 + rnd.nextInt(30)}, 2, 20);
        } else {
            background(image, rnd, new int[] {8, 8, 8}, 0, 0);
        }
        g.dispose();
        return encode(image);
    }

    // Fills the picture with the colour, random noise of +-noise and a left-to-right shade of +-shade.
    private static void background(BufferedImage image, Random rnd, int[] color, int noise, int shade) {
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int d = (noise > 0 ? rnd.nextInt(2 * noise + 1) - noise : 0) + shade * (2 * x - WIDTH) / WIDTH;
                image.setRGB(x, y, new Color(clamp(color[0] + d), clamp(color[1] + d), clamp(color[2] + d)).getRGB());
            }
        }
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static void blob(Graphics2D g, Random rnd, int min, int range) {
        g.fillOval(rnd.nextInt(WIDTH - min), rnd.nextInt(HEIGHT - min), min + rnd.nextInt(range), min + rnd.nextInt(range));
    }

    private static void spot(Graphics2D g, Random rnd, int min, int range) {
        int d = min + rnd.nextInt(range);
        g.fillOval(rnd.nextInt(WIDTH), rnd.nextInt(HEIGHT), d, d);
    }

    private static byte[] encode(BufferedImage image) {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.9f);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }
}
