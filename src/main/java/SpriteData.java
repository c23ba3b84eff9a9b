/*
 * Parses sprite definitions from a text resource into flat parallel arrays, then draws frames from
 * them. load splits the resource into one block per sprite, and the constructor reads each block
 * twice: a counting pass sizes every array, and a filling pass writes them. A frame is a run of
 * consecutive cells found through frameModuleStart and its cell count, and an animation is a run
 * of consecutive aframes found through animFrameStart. Drawing uses the palette chosen by
 * setPalette, and each module is turned into an Image the first time it is drawn in that palette.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A sprite: modules (rectangles of packed palette indices), frames (lists of modules with offsets
// and flip flags), animations (lists of frames with times and offsets), palettes, anchors and
// parts. The loader keeps module pixels raw, one palette index per byte (dataFormat 22018).
public final class SpriteData {

    public int flags;
    public int dataFormat = 22018;
    public int[] pixelShifts;
    public int[] pixelMasks;

    private int[] moduleWidths;
    private int[] moduleHeights;
    private int[] moduleTypes;
    byte[][] moduleData;
    public Image[][] moduleImages;

    public int frameCount;
    public byte[] frameModuleCounts;
    public short[] frameModuleCountsWide;
    public int[] frameModuleStart;
    public byte[] frameModuleFlags;
    private int[] cellModules;
    private int[] cellX;
    private int[] cellY;

    public int[] animFrameStart;
    private int[] animFrameCounts;
    private int[] aframeFrames;
    private int[] aframeTimes;
    private int[] aframeX;
    private int[] aframeY;
    private int[] aframeFlags;

    public int[][][] palettes;
    public int paletteCount;
    private int currentPalette;

    private int[][] anchors;
    private int[][] parts;

    /**
     * Reads the sprites of a text resource into table, indexed by sprite id. Each sprite starts
     * with "sprite id frames anims" and is followed by its palette, module, frame, anim, anchors
     * and part lines; a frame line covers a range of frames with the same cells.
     */
    static void load(String resource, SpriteData[] table) {
        String[][] lines = SpriteStore.readLines(resource);
        for (int i = 0; i < lines.length;) {
            // The block's first line is the "sprite" line with id, frame count and anim count, so
            // the resource must begin with one; a repeated id replaces the earlier entry in table.
            int id = Integer.parseInt(lines[i][1]);
            int frames = Integer.parseInt(lines[i][2]);
            int anims = Integer.parseInt(lines[i][3]);
            int end = i + 1;
            // The block runs up to the next "sprite" line or the end of the resource.
            while (end < lines.length && !lines[end][0].equals("sprite")) {
                end++;
            }
            table[id] = new SpriteData(lines, i + 1, end, frames, anims);
            i = end;
        }
    }

    private SpriteData(String[][] lines, int first, int end, int frames, int anims) {
        int palettesSeen = 0;
        int modules = 0;
        int cells = 0;
        int aframes = 0;
        // The first pass only counts, so every array below can be allocated once at its exact
        // size.
        for (int i = first; i < end; i++) {
            String key = lines[i][0];
            if (key.equals("palette")) {
                palettesSeen++;
            } else if (key.equals("module")) {
                modules++;
            } else if (key.equals("frame")) {
                // A frame line covers frames token 1 through token 2, and each of those frames
                // gets (tokens - 3) / 3 cells; "frame 2 4 0 0 0 1 8 0" gives 3 frames of 2 cells,
                // so 6 cells, and leftover tokens that do not make a full triple are dropped.
                cells += (num(lines[i], 2) - num(lines[i], 1) + 1) * ((lines[i].length - 3) / 3);
            } else if (key.equals("anim")) {
                // An anim line is "anim index frame time frame time ...", so (tokens - 2) / 2
                // aframes.
                aframes += (lines[i].length - 2) / 2;
            }
        }
        // All palettes sit in the single outer slot 0; moduleImages below has one row per palette.
        palettes = new int[1][palettesSeen][];
        paletteCount = palettesSeen;
        moduleWidths = new int[modules];
        moduleHeights = new int[modules];
        moduleTypes = new int[modules];
        moduleData = new byte[modules][];
        frameCount = frames;
        // The counts are stored as bytes and read back masked to 0..255; flags starts at 0, which
        // leaves bit 0x100000 clear, so cellCount uses these byte counts.
        frameModuleCounts = new byte[frames];
        frameModuleStart = new int[frames];
        // The loader never writes frameModuleFlags, aframeX, aframeY or aframeFlags, so they stay
        // 0 and add no flip or offset.
        frameModuleFlags = new byte[cells];
        cellModules = new int[cells];
        cellX = new int[cells];
        cellY = new int[cells];
        animFrameStart = new int[anims];
        animFrameCounts = new int[anims];
        aframeFrames = new int[aframes];
        aframeTimes = new int[aframes];
        aframeX = new int[aframes];
        aframeY = new int[aframes];
        aframeFlags = new int[aframes];
        anchors = new int[frames][];
        parts = new int[frames][];
        int palette = 0;
        int module = 0;
        int cell = 0;
        int aframe = 0;
        for (int i = first; i < end; i++) {
            String[] t = lines[i];
            String key = t[0];
            if (key.equals("palette")) {
                palettes[0][palette] = new int[t.length - 1];
                for (int c = 1; c < t.length; c++) {
                    // Parsing as a long lets an 8-digit hex ARGB value above Integer.MAX_VALUE be
                    // read, and the cast keeps its low 32 bits.
                    palettes[0][palette][c - 1] = (int) Long.parseLong(t[c], 16);
                }
                palette++;
            } else if (key.equals("module")) {
                // A placeholder module is a flat box of one palette index.
                moduleWidths[module] = num(t, 1);
                moduleHeights[module] = num(t, 2);
                // A module has width * height bytes, one palette index per pixel in row order.
                moduleData[module] = new byte[num(t, 1) * num(t, 2)];
                for (int p = 0; p < moduleData[module].length; p++) {
                    moduleData[module][p] = (byte) num(t, 3);
                }
                module++;
            } else if (key.equals("frame")) {
                // Each frame in the range gets its own copy of the cells, so cell runs stay
                // consecutive; a frame that no line names keeps start 0 and count 0 and draws
                // nothing.
                for (int f = num(t, 1); f <= num(t, 2); f++) {
                    frameModuleStart[f] = cell;
                    frameModuleCounts[f] = (byte) ((t.length - 3) / 3);
                    for (int c = 3; c + 2 < t.length; c += 3) {
                        cellModules[cell] = num(t, c);
                        cellX[cell] = num(t, c + 1);
                        cellY[cell] = num(t, c + 2);
                        cell++;
                    }
                }
            } else if (key.equals("anim")) {
                int a = num(t, 1);
                animFrameStart[a] = aframe;
                animFrameCounts[a] = (t.length - 2) / 2;
                for (int c = 2; c + 1 < t.length; c += 2) {
                    aframeFrames[aframe] = num(t, c);
                    aframeTimes[aframe] = num(t, c + 1);
                    aframe++;
                }
            } else if (key.equals("anchors")) {
                // One array is shared by every pose in the range, so a change made through
                // getAnchors shows up in all of them.
                int[] pairs = new int[t.length - 3];
                for (int c = 3; c < t.length; c++) {
                    pairs[c - 3] = num(t, c);
                }
                for (int pose = num(t, 1); pose <= num(t, 2); pose++) {
                    anchors[pose] = pairs;
                }
            } else if (key.equals("part")) {
                // Only one part per frame is kept, as x, y, w and h; a later part line for the
                // same frame replaces it.
                parts[num(t, 1)] = new int[] {num(t, 2), num(t, 3), num(t, 4), num(t, 5)};
            }
        }
        // Every entry starts null and is filled by moduleImage on first draw.
        moduleImages = new Image[paletteCount][modules];
    }

    private static int num(String[] tokens, int index) {
        return Integer.parseInt(tokens[index]);
    }

    public int getModuleWidth(int module) {
        return moduleWidths[module];
    }

    public int getModuleHeight(int module) {
        return moduleHeights[module];
    }

    public int getModuleType(int module) {
        return moduleTypes[module];
    }

    /**
     * index counts within the frame, whereas getFrameModuleX and getFrameModuleY take an absolute
     * cell index.
     */
    public int getFrameModule(int frame, int index) {
        return cellModules[frameModuleStart[frame] + index];
    }

    public int getFrameModuleX(int cell) {
        return cellX[cell];
    }

    public int getFrameModuleY(int cell) {
        return cellY[cell];
    }

    private int cellCount(int frame) {
        if ((flags & 0x100000) != 0) {
            return frameModuleCountsWide[frame] & 65535;
        }
        return frameModuleCounts[frame] & 255;
    }

    /**
     * Puts left, top, right and bottom of the frame drawn at (x, y) with the flip flags into rect.
     * An empty frame gives the point (x, y).
     */
    public void getFrameRect(int[] rect, int frame, int x, int y, int flipFlags) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // The box is the union of the cells' module rectangles; cells 8x8 at (0,0) and 4x4 at
        // (-4,2) give left -4, top 0, right 8, bottom 8.
        for (int j = 0; j < cellCount(frame); j++) {
            int cell = frameModuleStart[frame] + j;
            int module = cellModules[cell];
            int l = cellX[cell];
            int t = cellY[cell];
            int r = l + moduleWidths[module];
            int b = t + moduleHeights[module];
            // The first cell seeds all four edges, so frames lying wholly off the origin still get
            // a tight box.
            if (j == 0 || l < left) {
                left = l;
            }
            if (j == 0 || t < top) {
                top = t;
            }
            if (j == 0 || r > right) {
                right = r;
            }
            if (j == 0 || b > bottom) {
                bottom = b;
            }
        }
        // Mirroring about the origin swaps and negates the edges: the box above becomes left -8,
        // right 4, and drawn at x = 10 it spans 2 to 14.
        if ((flipFlags & 1) != 0) {
            int swap = left;
            left = -right;
            right = -swap;
        }
        if ((flipFlags & 2) != 0) {
            int swap = top;
            top = -bottom;
            bottom = -swap;
        }
        rect[0] = x + left;
        rect[1] = y + top;
        rect[2] = x + right;
        rect[3] = y + bottom;
    }

    public void getBounds(int[] rect, int frame, int x, int y, int flipFlags) {
        getFrameRect(rect, frame, x, y, flipFlags);
    }

    public int getWidth(int frame) {
        int[] rect = new int[4];
        getFrameRect(rect, frame, 0, 0, 0);
        // An empty frame gives 0.
        return rect[2] - rect[0];
    }

    public int getHeight(int frame) {
        int[] rect = new int[4];
        getFrameRect(rect, frame, 0, 0, 0);
        return rect[3] - rect[1];
    }

    public int getPartCount(int frame) {
        // At most one part is stored per frame, so the answer is 0 or 1.
        return parts[frame] == null ? 0 : 1;
    }

    // Puts x, y, w and h of the frame's part into out, starting at offset.
    public void getOffset(int frame, int part, int[] out, int offset) {
        // Copies four ints starting at part * 4; with one stored part only part 0 is in range.
        System.arraycopy(parts[frame], part * 4, out, offset, 4);
    }

    public int[] getAnchors(int pose) {
        return anchors[pose];
    }

    /**
     * The number of animations the sprite's header declared.
     */
    public int sequenceCount() {
        return animFrameStart.length;
    }

    public int getAnimFrameCount(int anim) {
        return animFrameCounts[anim];
    }

    public int getAnimFrame(int anim, int index) {
        return aframeFrames[animFrameStart[anim] + index];
    }

    public int getAnimFrameTime(int anim, int index) {
        return aframeTimes[animFrameStart[anim] + index];
    }

    public int getAnimFrameFlags(int anim, int index) {
        return aframeFlags[animFrameStart[anim] + index];
    }

    public int getAFrameOffsetX(int aframe) {
        return aframeX[aframe];
    }

    public int getAFrameOffsetY(int aframe) {
        return aframeY[aframe];
    }

    public void setPalette(int palette) {
        currentPalette = palette;
    }

    public int getCurrentPalette() {
        return currentPalette;
    }

    /**
     * Draws a frame with the current palette so that its origin is at (x, y). Flag bit 0 mirrors
     * it horizontally and bit 1 vertically, both about the origin.
     */
    public void draw(Graphics g, int frame, int x, int y, int flipFlags) {
        for (int j = 0; j < cellCount(frame); j++) {
            int cell = frameModuleStart[frame] + j;
            int module = cellModules[cell];
            int w = moduleWidths[module];
            int h = moduleHeights[module];
            // The cell's own flags are combined with the requested flip; bit 0 is a horizontal
            // mirror, bit 1 a vertical one, and both together equal a half turn.
            int flip = (frameModuleFlags[cell] ^ flipFlags) & 3;
            // A mirrored cell must land on the other side of the origin, with its far edge at the
            // mirrored offset: cellX 2 and width 4 at x = 10 give dx = 4, covering 4 to 8.
            int dx = (flipFlags & 1) != 0 ? x - cellX[cell] - w : x + cellX[cell];
            int dy = (flipFlags & 2) != 0 ? y - cellY[cell] - h : y + cellY[cell];
            // A vertical mirror is a horizontal mirror plus a half turn, which is why flip 2 maps
            // to TRANS_MIRROR_ROT180.
            int transform = flip == 1 ? Sprite.TRANS_MIRROR
                    : flip == 2 ? Sprite.TRANS_MIRROR_ROT180 : flip == 3 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
            g.drawRegion(moduleImage(module), 0, 0, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws frame index of an animation, moved by its offset and flipped by its flags as well.
    public void drawFrame(Graphics g, int anim, int index, int x, int y, int flipFlags) {
        int aframe = animFrameStart[anim] + index;
        // The aframe's offset is added to the position, and its flags are combined with the
        // caller's by exclusive or.
        draw(g, aframeFrames[aframe], x + aframeX[aframe], y + aframeY[aframe], flipFlags ^ aframeFlags[aframe]);
    }

    // The module's pixels in the current palette, made the first time they are drawn.
    private Image moduleImage(int module) {
        // Images are cached per palette, so switching palettes builds a second image of the same
        // module the first time it is drawn.
        Image image = moduleImages[currentPalette][module];
        if (image == null) {
            int[] palette = palettes[0][currentPalette];
            int[] argb = new int[moduleData[module].length];
            for (int p = 0; p < argb.length; p++) {
                // The mask reads indices 128 to 255 as positive array positions instead of
                // negative ones.
                argb[p] = palette[moduleData[module][p] & 255];
            }
            // processAlpha is true, so the alpha byte of each palette entry is kept.
            image = Image.createRGBImage(argb, moduleWidths[module], moduleHeights[module], true);
            moduleImages[currentPalette][module] = image;
        }
        return image;
    }
}
