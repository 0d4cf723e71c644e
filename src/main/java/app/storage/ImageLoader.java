/*
 * Loads images from resources, putting an 8-byte header in front of each one's bytes and splicing
 * in a shared chunk read by the constructor. The constructor must succeed first, because loadImage
 * relies on that chunk.
 */
package app.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    // simple buffer
    private ByteArrayOutputStream bout;
    /**
     * Static, so the chunk read by any one instance is used by every later loadImage call.
     */
    private static byte[] insertChunk;

    /**
     * Passing true stops readResource from writing the header or splicing, so only the resource's
     * raw bytes are stored.
     */
    public ImageLoader(String s) {
        try {
            this.bout = new ByteArrayOutputStream();
            this.readResource(s, true);
            // keep the raw bytes of this resource to splice into images loaded later
            ImageLoader.insertChunk = this.bout.toByteArray();
            this.bout.close();
        } catch (Exception ignored) {}
    }

    /**
     * Returns null if reading or decoding fails, including when the chunk was never loaded.
     */
    public final Image loadImage(String s) {
        this.bout = new ByteArrayOutputStream();
        try {
            this.readResource(s, false);
            Image img = Image.createImage(bout.toByteArray(), 0, bout.size());
            this.bout.close();
            return img;
        } catch (Exception re) {
            System.out.println(re);
            return null;
        }
    }

    // When building an image: write the PNG signature, copy the resource and
    // insert the shared chunk after its first 25 bytes
    private void readResource(String resourcePath, boolean spliced) {
        // Counts down the first 25 resource bytes; after the 25th byte the chunk is written, which
        // puts it 33 bytes into the output when the header is included.
        int counter = 25;
        try {
            InputStream in = this.getClass().getResourceAsStream(resourcePath);
            int read;
            if (!spliced) {
                bout.write(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 });
            }
            while ((read = in.read()) >= 0) {
                this.bout.write(read);
                // The counter stops moving once it passes zero and spliced becomes true, so the
                // chunk is inserted at most once.
                if (counter >= 0) --counter;
                if (counter == 0 && !spliced) {
                    this.bout.write(insertChunk, 0, insertChunk.length);
                    spliced = true;
                }
            }
            in.close();
        } catch (IOException ie) {
            System.out.println(ie);
        }
    }
}
