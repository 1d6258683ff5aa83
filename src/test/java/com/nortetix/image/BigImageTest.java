/*
 * Checks that BigImage reads a PNG's size and format and scales it tile by tile. The source is 300
 * by 200 red with a 20-pixel blue square in the bottom-right corner, so sampled colours show
 * whether each region landed in place. With 128-pixel tiles, the image splits into columns of 128,
 * 128 and 44 and rows of 128 and 72, making six tiles, each reporting one sixth of progress. After
 * scaling, the image rejects a different scale factor and a new tile size.
 */
package com.nortetix.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BigImageTest {
    @TempDir File dir;

    @Test
    void scalesAPngTileByTile() throws Exception {
        BufferedImage source = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = source.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 300, 200);
        g.setColor(Color.BLUE);
        g.fillRect(280, 180, 20, 20);
        g.dispose();
        File png = new File(dir, "big.png");
        ImageIO.write(source, "png", png);

        try (BigImage image = new BigImage(png)) {
            image.setTileSize(new Dimension(128, 128));
            assertEquals(300, image.getWidth());
            assertEquals(200, image.getHeight());
            assertEquals("png", image.getFormatName());
            for (int i = 0; i < 3; i++) {
                System.gc();
                Thread.sleep(100);
            }
            List<Object> progress = new ArrayList<>();
            image.addPropertyChangeListener("renderProgress", e -> progress.add(e.getNewValue()));

            BufferedImage half = image.scaledImage(new Rectangle(0, 0, 300, 200), 0.5f);
            assertEquals(150, half.getWidth());
            assertEquals(100, half.getHeight());
            assertEquals(6, image.getTileCount());
            assertEquals(List.of(1 / 6f, 2 / 6f, 3 / 6f, 4 / 6f, 5 / 6f, 1f), progress);
            assertEquals(Color.RED.getRGB(), half.getRGB(120, 80));
            // At half scale the blue square covers 140 to 149 by 90 to 99, so 145,95 is blue only
            // if the narrow last column and row are scaled at their own size.
            assertEquals(Color.BLUE.getRGB(), half.getRGB(145, 95), "edge tiles keep their own size");

            // At scale 1, the 100 by 100 region starting at 200,100 maps pixel for pixel; blue
            // begins at 80,80 in it, so 70,70 stays red.
            BufferedImage corner = image.scaledImage(new Rectangle(200, 100, 100, 100), 1f);
            assertEquals(Color.RED.getRGB(), corner.getRGB(70, 70));
            assertEquals(Color.BLUE.getRGB(), corner.getRGB(90, 90));
            assertThrows(IllegalStateException.class, () -> image.scaledImage(new Rectangle(0, 0, 10, 10), 2f));
            assertThrows(IllegalStateException.class, () -> image.setTileSize(new Dimension(64, 64)));
        }
    }
}
