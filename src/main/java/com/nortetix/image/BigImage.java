/*
 * Splits an image file into a grid of tiles and decodes each tile only when asked, through one
 * shared ImageIO reader, so a region can be drawn without decoding the whole image. The lazy _init
 * step opens the reader and reads the size. tiles() then builds the grid once, and each Tile reads
 * its own region and keeps it behind a soft reference the collector may clear. scaledImage draws
 * the tiles that overlap a full-resolution rectangle into a smaller RGB image and reports progress
 * to property-change listeners. close drops the tiles, disposes the reader and closes the file.
 */
package com.nortetix.image;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Class used to break up a large image into tiles, so it can be worked on without keeping an
 * entire uncompressed image in memory, and also so smaller amounts of the image can be worked
 * on if necessary.
 */
public class BigImage implements Closeable {
    private static final Logger log = Logger.getLogger(BigImage.class.getName());

    /**
     * setTileSize may replace this only before tiles() builds the grid, because every Tile takes
     * its bounds and read region from it.
     */
    Dimension tileSize = new Dimension(1024, 1024);

    final RandomAccessFile file;
    private String formatName;
    private int width;
    private int height;
    /**
     * Null until tiles() fills it and null again after close; getTileCount reports 0 while it is
     * null.
     */
    private ArrayList<Tile> tiles;
    private transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private ImageReader reader;
    private String name;


    /**
     * Reads nothing yet; the name serves only to pick the reader in _init, so it need not be a
     * real path.
     */
    public BigImage(RandomAccessFile file, String name) throws IOException {
        this.file = file;
        this.name = name;
    }

    /**
     * Opens the file read-only; close() closes it.
     */
    public BigImage(File input) throws IOException {
        this(new RandomAccessFile(input, "r"), input.getName());
    }

    /**
     * Opens the stream and picks a reader on the first call only: a stream left behind would
     * close the file when it is collected. The file extension chooses the reader: .gif and .png
     * by name, and anything else, including a null name, is treated as JPG. Only image index 0 is
     * used.
     */
    private void _init() throws IOException {
        if (reader != null) return;
        file.seek(0);
        ImageInputStream iis = ImageIO.createImageInputStream(file);
        if (name != null && name.toLowerCase().endsWith(".gif")) {
            this.formatName = "GIF";

        } else if (name != null && name.toLowerCase().endsWith(".png")) {
            this.formatName = "PNG";
        } else {
            this.formatName = "JPG";
        }

        Iterator<ImageReader> allReaders = ImageIO.getImageReadersByFormatName(formatName);
        reader = allReaders.next();

        reader.setInput(iis);
        // The format name becomes whatever the chosen reader reports, so getFormatName need not
        // return the literal set above.
        this.formatName = reader.getFormatName();

        this.width = reader.getWidth(0);
        this.height = reader.getHeight(0);
    }

    public int getTileCount() {
        return tiles == null ? 0 : tiles.size();
    }

    public int getWidth() throws IOException {
        _init();
        return width;
    }

    public int getHeight() throws IOException {
        _init();
        return height;
    }

    public String getFormatName() throws IOException {
        _init();
        return formatName;
    }

    public Iterable<Tile> tiles() throws IOException {
        _init();
        if (tiles == null) {
            tiles = new ArrayList<Tile>();

            // Rows and columns are counted by rounding up: a 2500x1500 image with 1024 tiles gets
            // rows at y 0 and 1024 and columns at x 0, 1024 and 2048, so six tiles, added row by
            // row.
            for (int row = 0; row * tileSize.height < height; row++) {
                for (int col = 0; col * tileSize.width < width; col++) {
                    Tile eachTile = new Tile(row, col);
                    tiles.add(eachTile);
                }
            }
        }
        return tiles;
    }

    public BufferedImage scaledImage(Rectangle fullResBounds, float scale) throws IOException {
        // Only a scale in (0, 1] is accepted, and this is checked before the file is opened.
        if (scale <= 0 || scale > 1) throw new IllegalStateException("Invalid scale: " + scale);
        _init();
        // The output is the requested size times scale, rounded: a width of 3000 at scale 0.3
        // gives 900 pixels.
        BufferedImage result = new BufferedImage(Math.round(fullResBounds.width * scale), Math.round(fullResBounds.height * scale), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        int xOffset = Math.round(fullResBounds.x * scale);
        int yOffset = Math.round(fullResBounds.y * scale);
        ArrayList<Tile> tilesUsedInRendering = new ArrayList<Tile>();
        for (Tile eachTile : tiles()) {
            // Only tiles whose area overlaps the rectangle are decoded; the others stay unread.
            if (fullResBounds.intersects(eachTile.getBounds())) {
                tilesUsedInRendering.add(eachTile);
            }
        }

        for (int i = 0; i < tilesUsedInRendering.size(); i++) {

            Tile eachTile = tilesUsedInRendering.get(i);
            // Each tile is placed at its rounded scaled origin minus the scaled origin of the
            // region, and its size is rounded up so that neighbours cannot leave a one-pixel gap:
            // at scale 0.5 with the region at x 1000, a tile at 1024 lands at 512 - 500 = 12 with
            // width 512.
            int eachX = Math.round(eachTile.getBounds().x * scale);
            int eachY = Math.round(eachTile.bounds.y * scale);

            g.drawImage(eachTile.getImage(), eachX - xOffset, eachY - yOffset, (int) Math.ceil(eachTile.bounds.width * scale), (int) Math.ceil(eachTile.bounds.height * scale), null);

            // Testing the interrupt flag after each tile lets another thread stop a long render:
            // the call then ends with a RuntimeException and returns no image.
            if (Thread.interrupted()) throw new RuntimeException("Interrupted");
            // Progress is reported as the fraction of tiles rendered so far
            pcs.firePropertyChange("renderProgress", ((float) i) / tilesUsedInRendering.size(), ((float) i + 1) / tilesUsedInRendering.size());

        }

        g.dispose();

        return result;


    }

    /**
     * Releases the reader only if _init ever ran, then closes the file this object owns.
     */
    public void close() throws IOException {
        tiles = null;
        if (reader != null) reader.dispose();
        file.close();
    }

    public void setTileSize(Dimension tileSize) {
        if (tiles != null) {
            throw new IllegalStateException("You must set tile size before tiles are initialized");
        }
        this.tileSize = tileSize;
    }

    /**
     * Inner class, so each tile reads the width, height, tileSize and reader of the image that
     * made it.
     */
    public class Tile {
        private final int row;
        private final int col;
        private final Rectangle bounds;

        /**
         * Starts empty so the first getImage call decodes; once the collector clears it, the next
         * call decodes the region again.
         */
        SoftReference<BufferedImage> bufferedImageRef = new SoftReference<BufferedImage>(null);

        private Tile(int row, int col) {
            this.row = row;
            this.col = col;
            // Bounds are clipped at the image edge: with width 2500 and 1024 tiles, column 2
            // starts at 2048 and is 452 wide.
            int x = col * tileSize.width;
            int y = row * tileSize.height;
            int rightEdge = Math.min(width, x + tileSize.width);
            int bottomEdge = Math.min(height, y + tileSize.height);
            this.bounds = new Rectangle(x, y, rightEdge - x, bottomEdge - y);
        }


        /**
         * Tiles exist only after tiles() has run _init, so the reader is set whenever this is
         * reached.
         */
        BufferedImage getImage() throws IOException {
            BufferedImage result = bufferedImageRef.get();
            if (result == null) {
                log.log(Level.INFO, "Reading " + this + " from master image");


                // Uses the reader that the first _init() set up.
                final ImageReadParam param = reader.getDefaultReadParam();
                // The region starts at the tile's origin and takes the full tile size, not the
                // clipped bounds.
                Rectangle sourceRegion = new Rectangle(new Point(col * tileSize.width, row * tileSize.height), tileSize);
                param.setSourceRegion(sourceRegion);
                bufferedImageRef = new SoftReference<BufferedImage>(result = reader.read(0, param));

            }
            return result;

        }

        public int getRow() {
            return row;
        }

        public int getCol() {
            return col;
        }

        public Rectangle getBounds() {
            return bounds;
        }

        @Override
        public String toString() {
            return "Tile{" +
                    "bounds=" + bounds +
                    ", row=" + row +
                    ", col=" + col +
                    '}';
        }
    }

    /**
     * Listeners get the renderProgress events that scaledImage fires on the thread that calls it.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
    }
}
