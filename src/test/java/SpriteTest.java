/*
 * Loads the test sprites and builds their images for every palette. It compares pixels read back
 * with Image.getRGB against the colours, runs, offsets and flips the class comment gives. It also
 * checks fillQuadCorners boxes, frame attributes and sizes. Finally it presses LEFT and RIGHT on
 * the running Engine and watches the centre pixel of its buffer change palette. The host is
 * started first because that last test uses GloftAS44.engine.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprites loaded from src/main/resources/0.bsprite and the small sprites of src/test/resources:
 * 1 (0x4444, codec 0xFFFF, a 6x1 image of four pixels of colour 5 and two of 6, one part at 2, 3,
 * a box x -4, y -2, 10 x 5, frame 0 at 5, 7 lasting 20 ticks, frame 1 flipped), 2 (0x5515, codec
 * 0x27F1, a 5x1 image of one run, a 200x1 and a 1x200 image), 3 (0x6505, 0xFFFF and 0xF81F)
 * and 4 (3's palette, codec 0x64F0, a 6x1 image of three pixels of colour 0, one of 1, two of 0).
 */
public class SpriteTest
{
    @BeforeClass
    public static void startTheHostForImages() throws Exception {
        GloftAS44Test.start();
    }

    /**
     * Builds every palette's images with false as the last argument, whereas Engine.run passes
     * true for its last palette.
     */
    static Sprite load(final int n) {
        final Sprite sprite = new Sprite(n);
        for (int i = 0; i < sprite.paletteCount; ++i) {
            sprite.buildImages(i, 0, -1, -1, false);
        }
        return sprite;
    }

    /**
     * Returns one row of width ARGB pixels, starting at x, y.
     */
    static int[] pixels(final Image image, final int x, final int y, final int width) {
        final int[] rgb = new int[width];
        image.getRGB(rgb, 0, width, x, y, width, 1);
        return rgb;
    }

    @Test
    public void paletteFormatsAndCodecsGiveTheColoursAndRunsTheyState() {
        final int c5 = 0xFF00AA55;
        final int c6 = 0xFFFF0000;
        assertArrayEquals(new int[] { c5, c5, c5, c5, c6, c6 }, pixels(load(1).images[0], 0, 0, 6));
        final int white = 0xFFF8F8F8;
        assertArrayEquals(new int[] { white, white, white, white, white }, pixels(load(2).images[0], 0, 0, 5));
        final int[] rgb = pixels(load(3).images[0], 0, 0, 2);
        assertEquals(0xFFF8FCF8, rgb[0]);
        // Only the alpha byte is checked here, and it must be 0.
        assertEquals("0xF81F is transparent", 0, rgb[1] >>> 24);
        final int[] runs = pixels(load(4).images[0], 0, 0, 6);
        // The fourth pixel comes back with alpha 0, and the other five are opaque.
        assertArrayEquals(new int[] { 0xFFF8FCF8, 0xFFF8FCF8, 0xFFF8FCF8, 0x00F800F8, 0xFFF8FCF8, 0xFFF8FCF8 }, runs);
        final Sprite placeholder = load(0);
        // Sprite 0 is the one Engine draws. images[imageCount] is read as the first image of its
        // second palette.
        assertEquals(0xFFE03020, pixels(placeholder.images[0], 0, 0, 1)[0]);
        assertEquals("one Image set a palette", 0xFF2050E0, pixels(placeholder.images[placeholder.imageCount], 0, 0, 1)[0]);
    }

    @Test
    public void drawFramePlacesPartsByTheirOffsetsAndMirrorsFlippedFrames() {
        final Sprite sprite = load(1);
        final Image image = Image.createImage(100, 100);
        final int blank = 0xFFFFFFFF;
        final int c5 = 0xFF00AA55;
        final int c6 = 0xFFFF0000;
        // Frame 0 of action 0, anchored at 50, 50 on a new 100x100 image that reads back white.
        sprite.drawFrame(image.getGraphics(), 0, 0, 50, 50, 0, 0, 0);
        // anchor 50, 50 + frame offset 5, 7 + part offset 2, 3
        assertArrayEquals(new int[] { blank, c5, c5, c5, c5, c6, c6, blank }, pixels(image, 56, 60, 8));
        final Image flipped = Image.createImage(100, 100);
        sprite.drawFrame(flipped.getGraphics(), 0, 1, 50, 50, 0, 0, 0);
        // The flipped frame gives the same six pixels in reverse colour order, at x 47 to 52.
        assertArrayEquals(new int[] { blank, c6, c6, c5, c5, c5, c5, blank }, pixels(flipped, 46, 60, 8));
    }

    @Test
    public void fillQuadCornersMeasuresTheBoxFromTheAnchor() {
        final Sprite sprite = load(1);
        final int[] corners = new int[4];
        // Corners come back as left, top, right, bottom, scaled by 256. A box at x -4, 10 wide,
        // gives -4 to 6, and one at y -2, 5 high, gives -2 to 3.
        sprite.fillQuadCorners(corners, 0, 0, 0, 0, 0, 0, 0, false);
        assertArrayEquals(new int[] { -4 << 8, -2 << 8, 6 << 8, 3 << 8 }, corners);
        // Argument 1 mirrors about the anchor, so -4 to 6 becomes -6 to 4.
        sprite.fillQuadCorners(corners, 0, 0, 0, 0, 1, 0, 0, false);
        assertArrayEquals("flipped", new int[] { -6 << 8, -2 << 8, 4 << 8, 3 << 8 }, corners);
        sprite.fillQuadCorners(corners, 0, 1, 0, 0, 1, 0, 0, false);
        assertArrayEquals("a flipped frame flipped again", new int[] { -4 << 8, -2 << 8, 6 << 8, 3 << 8 }, corners);
        // 0x20 adds frame 0's offset 5, 7: -4 + 5 = 1, 6 + 5 = 11, -2 + 7 = 5 and 3 + 7 = 10.
        sprite.fillQuadCorners(corners, 0, 0, 0, 0, 0x20, 0, 0, false);
        assertArrayEquals("with the frame's offset", new int[] { 1 << 8, 5 << 8, 11 << 8, 10 << 8 }, corners);
        // Both bits together mirror the offset box, so 1 to 11 becomes -11 to -1.
        sprite.fillQuadCorners(corners, 0, 0, 0, 0, 0x21, 0, 0, false);
        assertArrayEquals("with the frame's offset, flipped", new int[] { -11 << 8, 5 << 8, -1 << 8, 10 << 8 }, corners);
    }

    @Test
    public void attributesOf16AndSizesOf128AndMoreStayPositive() {
        // Frame 0's attribute is its 20-tick length.
        assertEquals(20, load(1).getFrameAttr(0, 0));
        final Sprite wide = load(2);
        // Read as a signed byte, 200 would be -56, so these check sizes above 127.
        assertEquals(200, wide.getWidth(0));
        assertEquals(200, wide.getHeight(1));
    }

    @Test
    public void leftAndRightTurnThroughThePalettesOnScreen() throws Exception {
        final Engine engine = GloftAS44.engine;
        // The expected colours alternate. Starting from palette 0, RIGHT gives 0xFF2050E0, RIGHT
        // again gives 0xFFE03020, and the two LEFT presses retrace them.
        final int[] expected = { 0xFF2050E0, 0xFFE03020, 0xFF2050E0, 0xFFE03020 };
        final int[] keys = { Canvas.RIGHT, Canvas.RIGHT, Canvas.LEFT, Canvas.LEFT };
        for (int k = 0; k < keys.length; ++k) {
            engine.keyPressed(engine.getKeyCode(keys[k]));
            int centre = 0;
            // Polls up to 100 times at 10 ms for the drawing thread to redraw with the new
            // palette.
            for (int i = 0; i < 100 && centre != expected[k]; ++i) {
                Thread.sleep(10);
                centre = pixels(engine.buffer, 120, 160, 1)[0];
            }
            assertEquals("after key " + k, expected[k], centre);
        }
    }
}
