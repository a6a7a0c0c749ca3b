/*
 * Draws a random four-digit number onto a small image and returns it as a base64 PNG data URI
 * under the key image.
 */
package com.branovik.base.manager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

import org.springframework.stereotype.Component;

@Component
public class CaptchaManager {

    public Map<String, String> generateImage() {
        // A TYPE_INT_RGB image starts out black, so the white digits stand on a black 100 by 40
        // background.
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        // nextInt(10000) yields 0 to 9999 and %04d pads it, so 42 is drawn as 0042; y=30 is the
        // text baseline.
        g.drawString(String.format("%04d", ThreadLocalRandom.current().nextInt(10000)), 15, 30);
        // Releases the graphics context before the image is encoded.
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Collections.singletonMap("image", "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray()));
    }
}
