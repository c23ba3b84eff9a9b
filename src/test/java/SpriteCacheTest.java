import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class SpriteCacheTest {

    private static final int ID = 100;
    private SpriteData sprite;
    private Image image;

    @Before
    public void setUp() throws Exception {
        Phone.start();
        SpriteData[] table = new SpriteData[1];
        SpriteData.load("test-sprites.txt", table);
        sprite = table[0];
        // Registers the sprite under id 100 so SpriteCache finds it through SpriteStore.sprites.
        SpriteStore.sprites[ID] = sprite;
        image = Image.createImage(100, 40);
    }

    private int[] draw(int frame, int scale, int x, int y, int flags) {
        return draw(() -> SpriteCache.drawFrameAt(ID, frame, scale, x, y, flags));
    }

    // Draws with SpriteCache into the test image, on white, and returns its pixels.
    private int[] draw(Runnable drawing) {
        Graphics screen = Engine.graphics;
        Graphics g = image.getGraphics();
        // A white fill means any pixel the sprite leaves untouched reads 0xffffff.
        g.setColor(0xffffff);
        g.fillRect(0, 0, 100, 40);
        // SpriteCache draws through Engine.graphics, so it is pointed at the test image for the
        // call and then restored to the screen.
        Engine.graphics = g;
        drawing.run();
        Engine.graphics = screen;
        int[] pixels = new int[100 * 40];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 40);
        return pixels;
    }

    @Test
    public void aPreparedFrameDrawsScaledAndMirroredWithTheChosenPalette() {
        SpriteCache.prepare(ID, 1);
        // Palette 1 must be both prepared and selected before the draw uses it.
        SpriteCache.setCurrentIndex(1);
        // Frame 1 covers x -10..-6; doubled and mirrored about x 50 it covers 62..70 and y 20..28.
        int[] pixels = draw(1, 8192, 50, 20, 1);
        assertEquals(0xff00ff, pixels[24 * 100 + 62] & 0xffffff);
        assertEquals(0xff00ff, pixels[27 * 100 + 69] & 0xffffff);
        assertEquals(0xffffff, pixels[24 * 100 + 70] & 0xffffff);
        assertEquals(0xffffff, pixels[24 * 100 + 35] & 0xffffff);
        // The five-argument form prepares the listed palettes of a plain sprite.
        SpriteCache.unprepare(ID, 1);
        SpriteCache.prepareSprite(ID, 1, new int[] {1}, false, 0);
        pixels = draw(1, 4096, 50, 20, 0);
        assertEquals(0xff00ff, pixels[21 * 100 + 41] & 0xffffff);
        // Selects palette 0 again, since the selection is static and shared with later tests.
        SpriteCache.setCurrentIndex(0);
    }

    @Test
    public void textureFramesDrawFlippedInTheirBoxAndStretchedByColumns() {
        SpriteStore.textureSprites[5] = sprite;
        // Unprepares first so a frame prepared by an earlier test is not reused.
        SpriteCache.unprepareFrame(5, 0, true);
        SpriteCache.prepareSprite(5, 0, null, true, 0);
        // Frame 0 fitted to 16 x 4 at (10, 10) and flipped vertically stays in that box.
        int[] pixels = draw(() -> SpriteCache.drawFrame(5, 0, 16, 4, 10, 10, 2));
        assertEquals(0xff0000, pixels[11 * 100 + 12] & 0xffffff);
        assertEquals(0xffffff, pixels[7 * 100 + 12] & 0xffffff);
        // An image module, red left and blue right, is drawn from its pixels; mirrored, blue comes
        // first.
        Image module = Image.createImage(8, 2);
        Graphics g = module.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 4, 2);
        g.setColor(0x0000ff);
        g.fillRect(4, 0, 4, 2);
        // With no module data, the module's pixels come from its image.
        sprite.moduleData[0] = null;
        sprite.moduleImages = new Image[][] {{module, null}};
        SpriteCache.unprepareFrame(5, 0, true);
        SpriteCache.prepareSprite(5, 0, null, true, 0);
        pixels = draw(() -> SpriteCache.drawStretchedV(5, 0, 0, 16, 0, 0, 4, 4, 1, false));
        assertEquals(0x0000ff, pixels[100 + 2] & 0xffffff);
        assertEquals(0xff0000, pixels[100 + 13] & 0xffffff);
        // Columns whose span lies wholly above the screen draw nothing, whatever the buffer held.
        pixels = draw(() -> SpriteCache.drawStretchedV(5, 0, 0, 16, -20, 0, 10, -10, 0, false));
        assertEquals(0xffffff, pixels[100 + 2] & 0xffffff);
        assertEquals(0x0000ff, pixels[5 * 100 + 15] & 0xffffff);
        SpriteCache.unprepareFrame(5, 0, true);
    }

    @Test
    public void anAnimationPreparesEveryFrameAndUnpreparesThem() {
        SpriteStore.textureSprites[5] = sprite;
        SpriteCache.prepareAnimation(5, 0, null, true);
        // Frames 0 and 1 are 8 and 4 wide at scale 4096. After unpreparing, both report 0.
        assertEquals(8, SpriteCache.getScaledDimension(5, 0, 0, 4096, true));
        assertEquals(4, SpriteCache.getScaledDimension(5, 1, 0, 4096, true));
        SpriteCache.unprepareAnimation(5, 0, true);
        assertEquals(0, SpriteCache.getScaledDimension(5, 0, 0, 4096, true));
        assertEquals(0, SpriteCache.getScaledDimension(5, 1, 0, 4096, true));
    }

    /**
     * Casting to byte keeps the low 8 bits, so 0xff becomes -1. Shift 4 and mask 15 set up the
     * nibble formats. The 16 pixels checked are an 8 x 2 block: row i / 8, column i % 8.
     */
    private void assertDecodes(int format, int[] expected, int... packed) {
        byte[] data = new byte[packed.length];
        for (int i = 0; i < packed.length; i++) {
            data[i] = (byte) packed[i];
        }
        sprite.dataFormat = format;
        sprite.pixelShifts = new int[] {4};
        sprite.pixelMasks = new int[] {15};
        sprite.moduleData[0] = data;
        SpriteCache.unprepare(ID, 0);
        SpriteCache.prepare(ID, 0);
        SpriteCache.setCurrentIndex(0);
        int[] pixels = draw(0, 4096, 0, 0, 0);
        int[] colors = {0xffffff, 0xff0000, 0x00ff00, 0x0000ff};
        for (int i = 0; i < 16; i++) {
            assertEquals("format " + format + " pixel " + i, colors[expected[i]], pixels[i / 8 * 100 + i % 8] & 0xffffff);
        }
    }

    @Test
    public void decodeModuleReadsEveryPackedFormat() {
        int[] pattern = {1, 1, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 0, 1, 2, 3};
        // One byte per pixel index.
        assertDecodes(22018, pattern, 1, 1, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 0, 1, 2, 3);
        // Two indexes per byte, high nibble first.
        assertDecodes(5632, pattern, 0x11, 0x11, 0x22, 0x33, 0x33, 0x33, 0x01, 0x23);
        // Four 2-bit indexes per byte, high bits first: 0x55 gives 1,1,1,1 and 0xaf gives 2,2,3,3.
        assertDecodes(1024, pattern, 0x55, 0xaf, 0xff, 0x1b);
        // One bit per pixel, so 0xf0 gives four 1s and then four 0s.
        assertDecodes(512, new int[] {1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1}, 0xf0, 0x0f);
        // A count in the high nibble writes count + 1 pixels of the low nibble.
        assertDecodes(25840, pattern, 0x31, 0x12, 0x13, 0x33, 0x00, 0x01, 0x02, 0x03);
        // Above 127 a run of (byte - 128) copies of the next byte, else one literal index.
        assertDecodes(10225, pattern, 0x84, 1, 0x82, 2, 0x82, 3, 0x84, 3, 0, 1, 2, 3);
        // Above 127 (byte - 128) literal bytes, else a run of byte copies of the next byte.
        assertDecodes(22258, pattern, 4, 1, 2, 2, 2, 3, 4, 3, 0x84, 0, 1, 2, 3);
    }
}
