/*
 * Builds scaled, mirrored and stretched drawings of sprite frames from a static cache of
 * pre-assembled frames and copied palettes. prepareFrame composes a frame's modules into one
 * buffer, palette indices when the modules carry packed data and ARGB otherwise, and stores it
 * with its bounds in the parallel keys and values arrays under a key packed from sprite id, frame
 * and two flags. renderFrame, drawFrame, drawStretchedH and drawStretchedV look that entry up,
 * take the palette picked by currentIndex, resample into the shared SpriteStore.rgbTemp with
 * 12-bit fixed-point steps and hand it to Engine.drawRGB. A frame must be prepared before it can
 * be drawn.
 */
import javax.microedition.lcdui.Image;

public final class SpriteCache {

    private int pixelsPalette; // ピクセルデータを作成したときのパレット番号
    private int[] pixels; // スプライトフレームのピクセルRGBデータ
    /**
     * Palette indices of the whole frame, one byte per pixel, row-major with the width in
     * bounds[0]; set when the frame's modules were decoded from packed data. Readers mask each
     * entry with & 255, so indices 0 to 255 survive the byte cast.
     */
    private byte[] indices;
    /**
     * Per sprite slot, one copy of each palette, filled lazily by preparePalette; the renderers
     * read it first. Texture sprites use slot id + 237 within the 355 slots made by initCaches.
     */
    public static int[][][] zoomPaletteCache;
    /**
     * Same layout and filling as zoomPaletteCache; the renderers fall back to it only when the
     * zoom slot for the sprite is null.
     */
    private static int[][][] paletteCache;
    private short[] bounds; // ピクセルゾームスプライトフレームの境界
    private short[] frameData; // アニメーション情報
    private int frameCount; // アニメーションフレーム数
    /**
     * Number of live entries in keys and values; lookups only scan indices 0 to size - 1.
     */
    private static int size = 0;
    /**
     * Cache keys from makeKey, paired by index with values. Both arrays hold 300 slots and put and
     * remove shift entries inside them, so size must stay below 300 for those shifts to stay in
     * bounds.
     */
    private static int[] keys = new int[300];
    private static SpriteCache[] values = new SpriteCache[300];
    /**
     * Palette slot read by every renderer; renderFrame and drawFrame also compare it with
     * pixelsPalette to decide whether a frame's ARGB pixels can be used directly.
     */
    private static int currentIndex;
    private static boolean ready;
    private static int pendingKey;
    /**
     * Counts type 1 modules met while this frame is prepared; prepareFrame increments it and
     * nothing shown here resets it.
     */
    private int animCount = 0;
    /**
     * Index of the first fully transparent palette entry, as returned by preparePalette. It fills
     * the frame buffer before modules are drawn, and indexed module pixels equal to it are not
     * copied.
     */
    private int transparentColor;
    private static boolean enabled = true;

    /**
     * Leaves every field at its Java default; prepareFrame and prepareAnimation fill in the fields
     * they need after construction.
     */
    private SpriteCache(int spriteID, int frameID, int paletteIndex,
            boolean isTexture) {
    }

    /**
     * Allocates empty per-sprite palette tables of 355 slots and sets size to 0. keys and values
     * are not touched, so old entries remain in the arrays but fall outside the range that get,
     * put and remove search.
     */
    public static void initCaches(int count) {
        zoomPaletteCache = new int[355][][];
        paletteCache = new int[355][][];
        size = 0;
    }

    /**
     * Marks all 300 keys as -1 and drops every cached frame, so nothing prepared earlier is found
     * until it is prepared again. Palette tables are left as they are; clearPalette empties those.
     */
    public static void clearCaches() {
        for (int i = 0; i < keys.length; i++) {
            keys[i] = -1;
            values[i] = null;
        }
        size = 0;
    }

    /**
     * Linear scan of a[0] through a[max] for key. It returns the first matching index, or 0 when
     * nothing matches, so every caller checks a[index] == key itself before trusting the result.
     */
    private static int indexOf(int[] a, int min, int max, int key) {
        for (int i = 0; i <= max; i++) {
            if (a[i] == key) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Adds or replaces the entry for key. A key already present keeps its slot and receives the
     * new value with size unchanged; a new key is placed at the slot found by indexOf, one further
     * right when the key there is smaller, after the entries from that slot on move up one place.
     */
    private static void put(int key, SpriteCache value) {
        if (keys == null) {
            logError(-1, 0);
            return;
        }

        // A null value is never stored, so a null from get means the key is absent rather than
        // stored as null.
        if (value == null) {
            logError(key, 1);
            return;
        }

        if (size > 0) {
            int index = indexOf(keys, 0, size - 1, key);
            if (keys[index] != key) {
                // Example: keys 10 and 20 with size 2, then put 15. indexOf finds no match and
                // returns 0; keys[0] is 10, below 15, so index becomes 1, 20 moves to slot 2 and
                // 15 goes into slot 1.
                if (keys[index] < key) {
                    index++;
                }
                // Walks down from the end so each entry is copied before its old slot is
                // overwritten; the first write goes to keys[size], which needs size below 300.
                for (int i = size; i > index; i--) {
                    keys[i] = keys[i - 1];
                    values[i] = values[i - 1];
                }

                keys[index] = key;
                values[index] = value;
                size++;
                return;
            } else {
                // Duplicate key: the entry is overwritten in place and size stays the same.
                logError(key, 2);
                values[index] = value;
            }
        } else {
            // An empty table takes its first entry straight into slot 0, since indexOf would have
            // nothing to scan.
            keys[0] = key;
            values[0] = value;
            size++;
        }
    }

    /**
     * Returns the value stored under key, or null when the table is empty or the slot indexOf
     * returns holds a different key.
     */
    private static SpriteCache get(int key) {
        if (size > 0) {
            int index;
            if (keys[index = indexOf(keys, 0, size - 1, key)] != key) {
                return null;
            }

            return values[index];
        } else {
            return null;
        }
    }

    /**
     * Deletes the entry for key by shifting every later entry down one place and returns it, or
     * returns null when the key is absent. The copy reads keys[size], so size must be below 300;
     * the copy left in the former last slot falls outside the new size.
     */
    private static SpriteCache remove(int key) {
        if (size > 0) {
            int index;
            if (keys[index = indexOf(keys, 0, size - 1, key)] != key) {
                return null;
            }

            SpriteCache value = values[index];
            for (int i = index; i < size; i++) {
                keys[i] = keys[i + 1];
                values[i] = values[i + 1];
            }

            size--;
            return value;
        } else {
            return null;
        }
    }

    // スプライトID・フレーム・フラグを1つのキーにまとめる
    private static int makeKey(int id, int frame, boolean anim, boolean bTex) {
        // Frame fills bits 0 to 9 and id starts at bit 10, with bit 30 marking animation records
        // and bit 31 textures. For example id 5, frame 3 and no flags give 5 * 1024 + 3 = 5123;
        // the texture flag sets the sign bit, so texture keys are negative. A frame of 1024 or
        // more would carry into the id bits.
        return ((id << 10) + frame + ((anim ? 1 : 0) << 30) + ((bTex ? 1 : 0) << 31));
    }

    /**
     * Splits key back into its fields unless it is the -1 sentinel; 5123 gives id 5 and frame 3
     * with both flags 0. The id is masked to 10 bits, so ids of 1024 or more are reported modulo
     * 1024. Kind 0 returns at once.
     */
    private static void logError(int key, int errorKind) {
        int id = -1;
        int frame = -1;
        int anim = -1;
        int bTex = -1;
        if (key != -1) {
            id = key >> 10 & 0x3ff;
            frame = key & 0x3ff;
            anim = key >> 30 & 1;
            bTex = key >> 31 & 1;
        }

        switch (errorKind) {
            case 0:
                return;

            case 1: {
                StringBuffer message = new StringBuffer();
                message.append("sprite:").append(id).append(" frame:").append(frame)
                        .append(" isAnim:").append(anim).append(" isTexture:").append(bTex)
                        .append(" value == null");
                return;
            }

            case 2: {
                StringBuffer message = new StringBuffer();
                message.append("sprite:").append(id).append(" frame:").append(frame)
                        .append(" isAnim:").append(anim).append(" isTexture:").append(bTex)
                        .append(" already in the hashtable!");
                break;
            }

            default:
                break;
        }
    }

    /**
     * Makes sure palette index of the sprite in slot id is copied into both palette tables and
     * returns the index of that palette's first entry whose alpha byte is 0, or 0 when it has
     * none. For textures id must already include the 237 offset, which is subtracted again to find
     * the sprite. Entries 0xFF102030, 0x00000000 give 1.
     */
    private static int preparePalette(int id, int index, boolean bTex) {
        SpriteData sprite;
        if (bTex) {
            sprite = SpriteStore.textureSprites[id - 237];
        } else {
            sprite = SpriteStore.sprites[id];
        }
        // Per-sprite tables are sized by paletteCount on first use, so index must be below that
        // count.
        if (paletteCache[id] == null) {
            paletteCache[id] = new int[sprite.paletteCount][];
        }
        if (zoomPaletteCache[id] == null) {
            zoomPaletteCache[id] = new int[sprite.paletteCount][];
        }
        int transparentIndex = 0;
        // Both branches search the source palette for the transparent entry, so the result is the
        // same whether or not the copy already existed.
        if (paletteCache[id][index] == null) {
            paletteCache[id][index] = new int[sprite.palettes[0][index].length];
            System.arraycopy(sprite.palettes[0][index], 0, paletteCache[id][index], 0,
                    sprite.palettes[0][index].length);
            for (int i = 0; i < sprite.palettes[0][index].length; i++) {
                if ((sprite.palettes[0][index][i] & 0xff000000) == 0) {
                    transparentIndex = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < sprite.palettes[0][index].length; i++) {
                if ((sprite.palettes[0][index][i] & 0xff000000) == 0) {
                    transparentIndex = i;
                    break;
                }
            }
        }

        // Fills the zoom copy only when that palette slot is still empty; an existing copy is left
        // as it is.
        if (zoomPaletteCache[id].length > index && zoomPaletteCache[id][index] == null) {
            zoomPaletteCache[id][index] = new int[sprite.palettes[0][index].length];
            System.arraycopy(sprite.palettes[0][index], 0, zoomPaletteCache[id][index], 0,
                    sprite.palettes[0][index].length);
        }

        return transparentIndex;
    }

    /**
     * Composes every module of frameID into one frame-sized buffer and stores it under the key for
     * spriteID, frameID, no animation flag and isTexture. Palettes listed in palettesID, or all of
     * them when it is null, are copied into the palette tables first. An existing entry is reused
     * with its pixelsPalette and indices; a new one starts with pixelsPalette -1 so no palette
     * slot matches it yet.
     */
    private static void prepareFrame(int spriteID, int frameID, int[] palettesID, boolean isTexture) {
        SpriteCache spriteZoomData;
        if ((spriteZoomData = get(makeKey(spriteID, frameID, false, isTexture))) == null) {
            spriteZoomData = new SpriteCache(spriteID, frameID, -1, isTexture);
            spriteZoomData.pixelsPalette = -1;
        }

        // The sprite is fetched with the unshifted id; only the palette tables use the 237 offset,
        // and it is taken off again before the key is built at the end.
        SpriteData sprite;
        if (isTexture) {
            sprite = SpriteStore.textureSprites[spriteID];
        } else {
            sprite = SpriteStore.sprites[spriteID];
        }

        if (isTexture) {
            spriteID += 237;
        }

        spriteZoomData.transparentColor = 0;
        // Each call overwrites transparentColor, so when several palettes are prepared the value
        // from the last one processed is kept.
        if (palettesID == null) {
            for (int i = 0; i < sprite.paletteCount; i++) {
                spriteZoomData.transparentColor = preparePalette(spriteID, i, isTexture);
            }

        } else {
            for (int i = 0; i < palettesID.length; i++) {
                spriteZoomData.transparentColor = preparePalette(spriteID, palettesID[i], isTexture);
            }

        }

        boolean bModuleData = false;
        int rect[] = new int[4];
        // rect is read as left, top, right and bottom; w and h are the frame size, and the two
        // offsets move module positions so the frame's top-left corner becomes buffer pixel 0.
        sprite.getFrameRect(rect, frameID, 0, 0, 0);
        int x_offset = rect[0];
        int y_offset = rect[1];
        int w = rect[2] - rect[0];
        int h = rect[3] - rect[1];
        Engine.collectGarbage();
        int pixelBuffer[] = new int[w * h];
        // Every pixel starts at the transparent index. Read as ARGB that value has a zero alpha
        // byte for any index below 2^24, so uncovered pixels stay transparent in both the indexed
        // and the ARGB result.
        for (int i = 0; i < pixelBuffer.length; i++) {
            pixelBuffer[i] = spriteZoomData.transparentColor;
        }

        int num_cell;
        // Sprites with flag bit 0x100000 read the module count as 16 bits from the wide array,
        // others as 8 bits; the masks strip sign extension.
        if ((sprite.flags & 0x100000) != 0) {
            num_cell = sprite.frameModuleCountsWide[frameID] & 65535;
        } else {
            num_cell = sprite.frameModuleCounts[frameID] & 255;
        }
        // cellIndex walks the frame's module entries in step with j, so it must advance on every
        // path, which is why the skip path increments it before continue.
        int cellIndex = sprite.frameModuleStart[frameID];
        for (int j = 0; j < num_cell; j++) {
            int cellId = sprite.getFrameModule(frameID, j);
            int offsetX = sprite.getFrameModuleX(cellIndex) - x_offset;
            int offsetY = sprite.getFrameModuleY(cellIndex) - y_offset;
            int flip = sprite.frameModuleFlags[cellIndex];
            int sizeX = sprite.getModuleWidth(cellId);
            int sizeY = sprite.getModuleHeight(cellId);
            // Type 0 modules carry pixels and are drawn; type 1 modules are only counted in
            // animCount; other types are passed over.
            if (sprite.getModuleType(cellId) == 0) {
                byte a_cell_data[];
                // Packed data is decoded to palette indices in rgbTemp. Otherwise the module image
                // is read as ARGB into rgbTemp for the current palette, and pixelsPalette records
                // which palette those pixels belong to.
                if ((a_cell_data = SpriteStore.getModuleData(sprite, cellId)) != null) {
                    decodeModule(sprite, cellId, a_cell_data);
                    bModuleData = true;
                } else if (sprite.moduleImages == null || sprite.moduleImages[sprite.getCurrentPalette()] == null
                        || sprite.moduleImages[sprite.getCurrentPalette()][cellId] == null) {
                    StringBuffer message = new StringBuffer();
                    message.append("PrepareZoomedSprite: module data not avaible spriteID=")
                            .append(spriteID).append(" frameID=").append(frameID)
                            .append(" isTexture=").append(isTexture);
                    cellIndex++;
                    continue;
                } else {
                    // sizeX is passed as the scan length, so rgbTemp holds the module row-major
                    // with stride sizeX, the same layout decodeModule produces.
                    SpriteStore.getRGB(sprite.moduleImages[sprite.getCurrentPalette()][cellId], SpriteStore.rgbTemp,
                            0, sizeX, 0, 0, sizeX, sizeY);
                    bModuleData = false;
                    spriteZoomData.pixelsPalette = sprite.getCurrentPalette();
                }
                // The low 3 bits of the module flags place source pixel (row k, column l). 0
                // copies as is, 1 mirrors columns, 2 mirrors rows, 3 does both. 4 to 7 swap rows
                // and columns, so the module covers sizeY columns by sizeX rows: 4 turns it a
                // quarter clockwise, 5 transposes, 6 transposes across the other diagonal, 7 turns
                // it a quarter anticlockwise. Indexed pixels equal to the transparent index and
                // ARGB pixels with alpha 0 are skipped, so earlier modules show through.
                switch (flip & 7) {
                    case 0:
                        for (int k = 0; k < sizeY; k++) {
                            for (int l = 0; l < sizeX; l++) {
                                int src = k * sizeX + l;
                                int dst = (offsetY + k) * w + offsetX + l;
                                if (bModuleData) {
                                    if (SpriteStore.rgbTemp[src] != spriteZoomData.transparentColor) {
                                        pixelBuffer[dst] = SpriteStore.rgbTemp[src];
                                    }
                                } else if ((SpriteStore.rgbTemp[src] & 0xff000000) != 0) {
                                    pixelBuffer[dst] = SpriteStore.rgbTemp[src];
                                }
                            }

                        }

                        break;

                    case 1:
                        for (int k = 0; k < sizeY; k++) {
                            for (int l = 0; l < sizeX; l++) {
                                int src = k * sizeX + l;
                                int dst = (offsetY + k) * w + offsetX + (sizeX - l - 1);
                                if (bModuleData) {
                                    if (SpriteStore.rgbTemp[src] != spriteZoomData.transparentColor) {
                                        pixelBuffer[dst] = SpriteStore.rgbTemp[src];
                                    }
                                } else if ((SpriteStore.rgbTemp[src] & 0xff000000) != 0) {
                                    pixelBuffer[dst] = SpriteStore.rgbTemp[src];
                                }
                            }

                        }

                        break;

                    case 2:
                        for (int k = 0; k < sizeY; k++) {
                            for (int l = 0; l < sizeX; l++) {
                                int src = k * sizeX + l;
                                int dst = (offsetY + (sizeY - k - 1)) * w + offsetX + l;
                                if (bModuleData) {
                                    if (SpriteStore.rgbTemp[src] != spriteZoomData.transparentColor) {
                                        pixelBuffer[dst] = SpriteStore.rgbTemp[src];
                                    }
                                } else if ((SpriteStore.rgbTemp[src] & 0xff000000) != 0) {
                                    pixelBuffer[dst] = SpriteStore.rgbTemp[src];
                                }
                            }

                        }

                        break;

                    case 3:
                        for (int k = 0; k < sizeY; k++) {
                            for (int l = 0; l < sizeX; l++) {
                                int src = k * sizeX + l;
                                int dst = (offsetY + (sizeY - k - 1)) * w + offsetX
                                        + (sizeX - l - 1);
                                if (bModuleData) {
                                    if (SpriteStore.rgbTemp[src] != spriteZoomData.transparentColor) {
                                        pixelBuffer[dst] = SpriteStore.rgbTemp[src];
                                    }
                                } else if ((SpriteStore.rgbTemp[src] & 0xff000000) != 0) {
                                    pixelBuffer[dst] = SpriteStore.rgbTemp[src];
                                }
                            }

                        }

                        break;

                    case 4:
                        for (int k = 0; k < sizeY; k++) {
                            for (int l = 0; l < sizeX; l++) {
                                int src = k * sizeX + l;
                                // Example for a module with sizeX 2 and sizeY 3: source pixel k 0,
                                // l 1 lands at row offsetY + 1 and column offsetX + 3 - 0 - 1 =
                                // offsetX + 2.
                                int dst = (offsetY + l) * w + offsetX + (sizeY - k - 1);
                                if (bModuleData) {
                                    if (SpriteStore.rgbTemp[src] != spriteZoomData.transparentColor) {
                                        pixelBuffer[dst] = SpriteStore.rgbTemp[src];
                                    }
                                } else if ((SpriteStore.rgbTemp[src] & 0xff000000) != 0) {
                                    pixelBuffer[dst] = SpriteStore.rgbTemp[src];
                                }
                            }

                        }

                        break;

                    case 5:
                        for (int k = 0; k < sizeY; k++) {
                            for (int l = 0; l < sizeX; l++) {
                                int src = k * sizeX + l;
                                int dst = (offsetY + l) * w + offsetX + k;
                                if (bModuleData) {
                                    if (SpriteStore.rgbTemp[src] != spriteZoomData.transparentColor) {
                                        pixelBuffer[dst] = SpriteStore.rgbTemp[src];
                                    }
                                } else if ((SpriteStore.rgbTemp[src] & 0xff000000) != 0) {
                                    pixelBuffer[dst] = SpriteStore.rgbTemp[src];
                                }
                            }

                        }

                        break;

                    case 6:
                        for (int k = 0; k < sizeY; k++) {
                            for (int l = 0; l < sizeX; l++) {
                                int src = k * sizeX + l;
                                int dst = (offsetY + (sizeX - l - 1)) * w + offsetX
                                        + (sizeY - k - 1);
                                if (bModuleData) {
                                    if (SpriteStore.rgbTemp[src] != spriteZoomData.transparentColor) {
                                        pixelBuffer[dst] = SpriteStore.rgbTemp[src];
                                    }
                                } else if ((SpriteStore.rgbTemp[src] & 0xff000000) != 0) {
                                    pixelBuffer[dst] = SpriteStore.rgbTemp[src];
                                }
                            }

                        }

                        break;

                    case 7:
                        for (int k = 0; k < sizeY; k++) {
                            for (int l = 0; l < sizeX; l++) {
                                int src = k * sizeX + l;
                                int dst = (offsetY + (sizeX - l - 1)) * w + offsetX + k;
                                if (bModuleData) {
                                    if (SpriteStore.rgbTemp[src] != spriteZoomData.transparentColor) {
                                        pixelBuffer[dst] = SpriteStore.rgbTemp[src];
                                    }
                                } else if ((SpriteStore.rgbTemp[src] & 0xff000000) != 0) {
                                    pixelBuffer[dst] = SpriteStore.rgbTemp[src];
                                }
                            }

                        }

                        break;

                    default:
                        break;
                }
            } else if (sprite.getModuleType(cellId) == 1) {
                spriteZoomData.animCount++;
            }
            cellIndex++;
        }

        // bModuleData reflects the last type 0 module drawn and decides whether the frame is kept
        // as indices or as ARGB pixels; indices are built only when the entry has none yet.
        if (bModuleData) {
            if (spriteZoomData.indices == null) {
                spriteZoomData.indices = new byte[pixelBuffer.length];
                for (int i = 0; i < pixelBuffer.length; i++) {
                    // The cast keeps the low 8 bits of each index; readers undo the sign with &
                    // 255.
                    spriteZoomData.indices[i] = (byte) pixelBuffer[i];
                }

            }
            // Runs palette preparation again for the same palettes; copies made on the first pass
            // are kept, so only slots still empty are filled.
            if (palettesID == null) {
                for (int i = 0; i < sprite.paletteCount; i++) {
                    preparePalette(spriteID, i, isTexture);
                }

            } else {
                for (int i = 0; i < palettesID.length; i++) {
                    preparePalette(spriteID, palettesID[i], isTexture);
                }

            }
        } else {
            spriteZoomData.pixels = pixelBuffer;
        }
        // Width, height, x offset and y offset are stored as shorts; readers mask the sizes with
        // 65535 and keep the offsets signed.
        spriteZoomData.bounds = new short[4];
        spriteZoomData.bounds[0] = (short) w;
        spriteZoomData.bounds[1] = (short) h;
        spriteZoomData.bounds[2] = (short) x_offset;
        spriteZoomData.bounds[3] = (short) y_offset;
        if (isTexture) {
            spriteID -= 237;
        }
        put(makeKey(spriteID, frameID, false, isTexture), spriteZoomData);
    }

    public static int[] loadFrame(int spriteID, int frameID, int scale, int x,
            int y, int clipWidth, int clipHeight, int flags, boolean isTexture,
            boolean returnBuffer, boolean toImage) {
        return renderFrame(213, 4, scale, 0, 0, clipWidth, clipHeight, 0, false, true, null, true);
    }

    // 拡大率は12ビット固定小数点
    private static int[] renderFrame(int spriteID, int frameID, int scale, int posX, int posY,
            int clipWidth, int clipHeight, int modifiers, boolean isTexture,
            boolean returnBuffer, int hash_color_p[], boolean toImage) {
        // Looks up the prepared frame, scales it by the fixed-point scale, clips it to clipWidth
        // by clipHeight around (posX, posY) and resamples the visible part into
        // SpriteStore.rgbTemp. The result goes to SpriteStore.createdImage when toImage is set, is
        // returned when returnBuffer is set, and is drawn otherwise; every other outcome returns
        // null. Bit 1 of modifiers mirrors about posX and bit 2 about posY.
        SpriteCache spriteZoomData;
        if ((spriteZoomData = get(makeKey(spriteID, frameID, false, isTexture))) == null) {
            StringBuffer message = new StringBuffer();
            message.append("Not prepare spriteID:").append(spriteID).append(" frameID:")
                    .append(frameID).append(" yet!");
            return null;
        }

        // Palette tables for textures live at id + 237.
        if (isTexture) {
            spriteID += 237;
        }
        int index = currentIndex;
        int[] p_palette = null;
        byte[] pIndices = null;
        int[] pixelBuffer = null;
        // Indices are used when they exist and either there are no ARGB pixels or currentIndex
        // differs from the palette the pixels were made with; in every other case the stored ARGB
        // pixels are used unchanged.
        if (spriteZoomData.indices != null && (spriteZoomData.pixels == null || index != spriteZoomData.pixelsPalette)) {
            if (zoomPaletteCache[spriteID] != null) {
                if (zoomPaletteCache[spriteID] != null) {
                    p_palette = zoomPaletteCache[spriteID][index];
                } else {
                    p_palette = paletteCache[spriteID][index];
                }
            }
            pIndices = spriteZoomData.indices;
        } else {
            pixelBuffer = spriteZoomData.pixels;
        }
        int frameW = spriteZoomData.bounds[0] & 65535;
        int frameH = spriteZoomData.bounds[1] & 65535;
        short frameX = spriteZoomData.bounds[2];
        short frameY = spriteZoomData.bounds[3];
        int clipLeft = 0;
        int clipTop = 0;
        int clipRight = 0;
        int clipBottom = 0;
        // Each edge is scaled on its own and the size is their difference, so the scaled size
        // follows the rounding of both edges. With scale 8192 (2.0), frameX -5 and frameW 10: left
        // -10, right 10, scaledW 20.
        int left = Engine.fromFixed(frameX * scale);
        int top = Engine.fromFixed(frameY * scale);
        int right = Engine.fromFixed((frameW + frameX) * scale);
        int bottom = Engine.fromFixed((frameH + frameY) * scale);
        int scaledW = right - left;
        int scaledH = bottom - top;
        // A frame that scales to zero width or height draws nothing.
        if (scaledW == 0) {
            return null;
        }
        if (scaledH == 0) {
            return null;
        }
        int xStart;
        int xEnd;
        int xDir;
        int dest_x;
        // Unmirrored, the frame spans posX + left to posX + right; clipRight is how far it passes
        // clipWidth and clipLeft how far it starts before 0. Output columns run from xStart up to
        // but not including xEnd, increment columns in all.
        if ((modifiers & 1) == 0) {
            if (posX + right > clipWidth) {
                clipRight = posX + right - clipWidth;
            }
            if (posX + left < 0) {
                clipLeft = -(posX + left);
                posX += clipLeft;
            }
            xStart = clipLeft;
            xEnd = scaledW - clipRight;
            xDir = 1;
            dest_x = posX + left;
        } else {
            // Mirrored, the frame spans posX - right to posX - left. Output is still written left
            // to right, while x counts down from scaledW - 1 - clipRight to clipLeft, again
            // increment columns.
            if (posX - left > clipWidth) {
                clipLeft = posX - left - clipWidth;
            }
            if (posX - right < 0) {
                clipRight = -(posX - right);
                posX += clipRight;
            }
            xStart = scaledW - 1 - clipRight;
            xEnd = clipLeft - 1;
            xDir = -1;
            dest_x = posX - right;
        }
        int yStart;
        int yEnd;
        int yDir;
        int dest_y;
        // Rows follow the same scheme using bit 2, clipHeight, top and bottom.
        if ((modifiers & 2) == 0) {
            if (posY + bottom > clipHeight) {
                clipBottom = posY + bottom - clipHeight;
            }
            if (posY + top < 0) {
                clipTop = -(posY + top);
                posY += clipTop;
            }
            yStart = clipTop;
            yEnd = scaledH - clipBottom;
            yDir = 1;
            dest_y = posY + top;
        } else {
            if (posY - top > clipHeight) {
                clipTop = posY - top - clipHeight;
            }
            if (posY - bottom < 0) {
                clipBottom = -(posY - bottom);
                posY += clipBottom;
            }
            yStart = scaledH - 1 - clipBottom;
            yEnd = clipTop - 1;
            yDir = -1;
            dest_y = posY - bottom;
        }
        // The visible rectangle must fit in rgbTemp, which receives the output on every path.
        if ((scaledW - clipLeft - clipRight) * (scaledH - clipTop - clipBottom) >= SpriteStore.rgbTemp.length) {
            return null;
        }

        if ((scaledW - clipLeft - clipRight) > 0 && (scaledH - clipTop - clipBottom) > 0) {
            // 16777216 is 2^24, so 2^24 / scale is 1 / scale in 12-bit fixed point: the source
            // distance covered by one output pixel. Scale 8192 (2.0) gives 2048, half a source
            // pixel; the same step serves both axes.
            int xFixedDelta = 16777216 / scale;
            int yFixedDelta = xFixedDelta;
            int xFixed;
            // Forward scans start at the first visible output column times the step. Mirrored
            // scans start just under the frame's right edge: with fixedOne as 4096 and frameW 10,
            // 9 * 4096 + 4095 = 40959 shifts down to column 9, then backs off by clipRight steps.
            if (xDir > 0) {
                xFixed = xStart * xFixedDelta;
            } else {
                xFixed = Engine.toFixed(frameW - 1) - clipRight * xFixedDelta + Engine.fixedOne - 1;
            }
            int yFixed;
            if (yDir > 0) {
                yFixed = yStart * xFixedDelta;
            } else {
                yFixed = Engine.toFixed(frameH - 1) - clipBottom * xFixedDelta + Engine.fixedOne - 1;
            }
            int xStep = xFixedDelta * xDir;
            int yStep = yFixedDelta * yDir;
            int offset = 0;
            // increment is the visible width and also the row stride in rgbTemp, so rows are
            // packed without padding.
            int increment = scaledW - clipLeft - clipRight;
            int rgb_buffer[] = SpriteStore.rgbTemp;
            int skippedRows = 0;

            if (pIndices != null) {
                // Each output row reads one source row yPos and steps xPos across it; xPos >> 12
                // is the source column and p_palette turns the index into ARGB.
                for (int y = yStart; y != yEnd; y += yDir) {
                    int yPos = Engine.fromFixed(yFixed);
                    int xPos = xFixed;
                    int linePos = yPos * frameW;
                    int lineStart = offset;
                    // Rows that sample past the frame bottom are not written. They are counted in
                    // skippedRows so the reported height leaves them out, though their stride is
                    // still skipped.
                    if (yPos >= 0 && yPos < frameH) {
                        for (int x = xStart; x != xEnd; x += xDir) {
                            rgb_buffer[offset] = p_palette[pIndices[(xPos >> 12) + linePos] & 255];
                            offset++;
                            xPos += xStep;
                        }
                    } else if (yPos >= 0) {
                        skippedRows++;
                    }
                    // offset is reset from lineStart, so a row that is not written still takes its
                    // slot in the buffer.
                    offset = lineStart + increment;
                    yFixed += yStep;
                }

            } else {
                for (int y = yStart; y != yEnd; y += yDir) {
                    int yPos = Engine.fromFixed(yFixed);
                    int xPos = xFixed;
                    int linePos = yPos * frameW;
                    int lineStart = offset;
                    if (yPos >= 0 && yPos < frameH) {
                        for (int x = xStart; x != xEnd; x += xDir) {
                            rgb_buffer[offset] = pixelBuffer[(xPos >> 12) + linePos];
                            offset++;
                            xPos += xStep;
                        }
                    } else if (yPos >= 0) {
                        skippedRows++;
                    }
                    offset = lineStart + increment;
                    yFixed += yStep;
                }

            }

            // With processAlpha true the alpha byte is kept, so transparent entries stay
            // transparent in the image.
            if (toImage) {
                SpriteStore.createdImage = Image.createRGBImage(SpriteStore.rgbTemp,
                        scaledW - clipLeft - clipRight, scaledH - clipTop - clipBottom - skippedRows, true);
                return null;
            }
            // The caller receives SpriteStore.rgbTemp itself, whose contents last only until the
            // next routine writes into it.
            if (returnBuffer) {
                return SpriteStore.rgbTemp;
            }
            // Draws at the clipped top-left (dest_x, dest_y) with a scan length equal to the
            // visible width.
            Engine.drawRGB(Engine.graphics, SpriteStore.rgbTemp, 0, scaledW - clipLeft - clipRight, dest_x,
                    dest_y, scaledW - clipLeft - clipRight, scaledH - clipTop - clipBottom - skippedRows, true);
            return null;
        }
        return null;
    }

    /**
     * Draws a prepared texture frame stretched to width by height pixels, with its top-left corner
     * at (offsetX, offsetY). Clipping is to 400 by 240. An unprepared frame draws
     * nothing.
     */
    public static void drawFrame(int spriteID, int frameID, int width, int height,
            int offsetX, int offsetY, int modifiers) {
        SpriteCache spriteZoomData;
        // Only texture entries are looked up here, and their palette tables sit at id + 237.
        if ((spriteZoomData = get(makeKey(spriteID, frameID, false, true))) == null) {
            StringBuffer message = new StringBuffer();
            message.append("Not prepare spriteID:").append(spriteID).append(" frameID:")
                    .append(frameID).append(" yet!");
            return;
        }
        spriteID += 237;
        int index = currentIndex;
        int p_palette[] = null;
        byte[] pIndices = null;
        int[] pixelBuffer = null;
        if (spriteZoomData.indices != null && (spriteZoomData.pixels == null || index != spriteZoomData.pixelsPalette)) {
            if (zoomPaletteCache[spriteID] != null) {
                p_palette = zoomPaletteCache[spriteID][index];
            } else {
                p_palette = paletteCache[spriteID][index];
            }
            pIndices = spriteZoomData.indices;
        } else {
            pixelBuffer = spriteZoomData.pixels;
        }
        int frameW = spriteZoomData.bounds[0] & 65535;
        int frameH = spriteZoomData.bounds[1] & 65535;
        short frameX = spriteZoomData.bounds[2];
        short frameY = spriteZoomData.bounds[3];
        int clipLeft = 0;
        int clipTop = 0;
        int clipRight = 0;
        int clipBottom = 0;
        // 指定サイズに合わせる拡大率（12ビット固定小数点）
        int scaleX = Engine.fixedDiv(Engine.toFixed(width), Engine.toFixed(frameW));
        int scaleY = Engine.fixedDiv(Engine.toFixed(height), Engine.toFixed(frameH));
        int left = Engine.fromFixed(frameX * scaleX);
        int top = Engine.fromFixed(frameY * scaleY);
        int right = Engine.fromFixed((frameW + frameX) * scaleX);
        int bottom = Engine.fromFixed((frameH + frameY) * scaleY);
        int scaledW = right - left;
        int scaledH = bottom - top;
        if (scaledW == 0) {
            return;
        }
        if (scaledH == 0) {
            return;
        }
        int xStart;
        int xEnd;
        int xDir;
        int dest_x;
        // Clipping is against the 400 pixel width: clipLeft is the part left of 0 measured from
        // offsetX, clipRight the part past offsetX + right.
        if ((modifiers & 1) == 0) {
            if (offsetX + right > 400) {
                clipRight = offsetX + right - 400;
            }
            if (offsetX < 0) {
                clipLeft = -offsetX;
                offsetX += clipLeft;
            }
            xStart = clipLeft;
            xEnd = scaledW - clipRight;
            xDir = 1;
            dest_x = offsetX;
        } else {
            // Mirrored, xRight marks the right edge; dest_x comes back to offsetX, moved right by
            // clipRight when the frame would start before 0.
            int xRight = offsetX + right;
            if (xRight > 400) {
                clipLeft = xRight - 400;
            }
            if (xRight - right < 0) {
                clipRight = -(xRight - right);
                xRight += clipRight;
            }
            xStart = scaledW - 1 - clipRight;
            xEnd = clipLeft - 1;
            xDir = -1;
            dest_x = xRight - right;
        }

        int yStart;
        int yEnd;
        int yDir;
        int dest_y;
        if ((modifiers & 2) == 0) {
            if (offsetY + bottom > 240) {
                clipBottom = offsetY + bottom - 240;
            }
            if (offsetY < 0) {
                clipTop = -offsetY;
                offsetY += clipTop;
            }
            yStart = clipTop;
            yEnd = scaledH - clipBottom;
            yDir = 1;
            dest_y = offsetY;
        } else {
            // Mirrored vertically, offsetY is first moved to the bottom edge; dest_y comes back to
            // the original offsetY, moved down by clipBottom when the frame would start above 0.
            offsetY += bottom;
            if (offsetY > 240) {
                clipTop = offsetY - 240;
            }
            if (offsetY - bottom < 0) {
                clipBottom = -(offsetY - bottom);
                offsetY += clipBottom;
            }
            yStart = scaledH - 1 - clipBottom;
            yEnd = clipTop - 1;
            yDir = -1;
            dest_y = offsetY - bottom;
        }
        // Same rgbTemp capacity rule as renderFrame.
        if ((scaledW - clipLeft - clipRight) * (scaledH - clipTop - clipBottom) >= SpriteStore.rgbTemp.length) {
            return;
        }
        if ((scaledW - clipLeft - clipRight) > 0 && (scaledH - clipTop - clipBottom) > 0) {
            // Each axis gets its own step: scaleX 8192 (2.0) and scaleY 2048 (0.5) give
            // xFixedDelta 2048 and yFixedDelta 8192, so half a source column per pixel across and
            // two source rows per pixel down.
            int xFixedDelta = 16777216 / scaleX;
            int yFixedDelta = 16777216 / scaleY;
            int xFixed;
            if (xDir > 0) {
                xFixed = xStart * xFixedDelta;
            } else {
                xFixed = Engine.toFixed(frameW - 1) - clipRight * xFixedDelta + Engine.fixedOne - 1;
            }

            int yFixed;
            if (yDir > 0) {
                yFixed = yStart * yFixedDelta;
            } else {
                yFixed = Engine.toFixed(frameH - 1) - clipBottom * yFixedDelta + Engine.fixedOne - 1;
            }

            int xStep = xFixedDelta * xDir;
            int yStep = yFixedDelta * yDir;
            int offset = 0;
            int increment = scaledW - clipLeft - clipRight;
            int rgb_buffer[] = SpriteStore.rgbTemp;
            int skippedRows = 0;

            if (pIndices != null) {
                for (int y = yStart; y != yEnd; y += yDir) {
                    int yPos = Engine.fromFixed(yFixed);
                    int xPos = xFixed;
                    int linePos = yPos * frameW;
                    int lineStart = offset;
                    if (yPos >= 0 && yPos < frameH) {
                        for (int x = xStart; x != xEnd; x += xDir) {
                            rgb_buffer[offset] = p_palette[pIndices[(xPos >> 12) + linePos] & 255];
                            offset++;
                            xPos += xStep;
                        }
                    } else if (yPos >= 0) {
                        skippedRows++;
                    }
                    offset = lineStart + increment;
                    yFixed += yStep;
                }

            } else {
                for (int y = yStart; y != yEnd; y += yDir) {
                    int yPos = Engine.fromFixed(yFixed);
                    int xPos = xFixed;
                    int linePos = yPos * frameW;
                    int lineStart = offset;
                    if (yPos >= 0 && yPos < frameH) {
                        for (int x = xStart; x != xEnd; x += xDir) {
                            rgb_buffer[offset] = pixelBuffer[(xPos >> 12) + linePos];
                            offset++;
                            xPos += xStep;
                        }
                    } else if (yPos >= 0) {
                        skippedRows++;
                    }
                    offset = lineStart + increment;
                    yFixed += yStep;
                }

            }
            // The visible result is drawn directly; this routine has no buffer or image output.
            Engine.drawRGB(Engine.graphics, SpriteStore.rgbTemp, 0, scaledW - clipLeft - clipRight, dest_x,
                    dest_y, scaledW - clipLeft - clipRight, scaledH - clipTop - clipBottom - skippedRows, true);
        }
    }

    /**
     * Expands one module's packed data into SpriteStore.rgbTemp as palette indices, row-major with
     * width sizeX, choosing the scheme by s.dataFormat. Each branch loops until pixelCount values
     * are written; the bit-packed branches write whole bytes, so up to 7 slots past pixelCount can
     * be filled too. An unlisted format writes nothing.
     */
    private static void decodeModule(SpriteData s, int moduleID, byte[] data) {
        int srcIndex = 0;
        int sizeX = s.getModuleWidth(moduleID);
        int sizeY = s.getModuleHeight(moduleID);
        int outIndex = 0;
        int pixelCount = 0;
        if ((pixelCount += sizeX * sizeY) > SpriteStore.rgbTemp.length) {
            StringBuffer message = new StringBuffer();
            message.append("ERROR: sizeX x sizeY > s_rgbTemp.length (").append(sizeX)
                    .append(" x ").append(sizeY).append(" = ").append(pixelCount).append(" > ")
                    .append(SpriteStore.rgbTemp.length).append(") !!!");
        }
        int outBuffer[] = SpriteStore.rgbTemp;
        // Run-length bytes: the bits above pixelShifts[0] give a count and the bits in
        // pixelMasks[0] the index, and count + 1 copies are written. With shift 4 and mask 15,
        // byte 0x35 gives four pixels of index 5.
        if (s.dataFormat == 25840) {
            for (; outIndex < pixelCount;) {
                int value = data[srcIndex++] & 255;
                int count = value >> s.pixelShifts[0];
                value &= s.pixelMasks[0];
                for (; count-- >= 0; outBuffer[outIndex++] = value)
                    ;
            }

        } else if (s.dataFormat == 10225) {
            // A byte above 127 starts a run: the next byte is repeated (byte - 128) times, so 0x83
            // 0x07 gives three pixels of 7. A byte up to 127 is itself a single index.
            for (; outIndex < pixelCount;) {
                int count;
                if ((count = data[srcIndex++] & 255) > 127) {
                    int value = data[srcIndex++] & 255;
                    for (count -= 128; count-- > 0; outBuffer[outIndex++] = value)
                        ;
                } else {
                    outBuffer[outIndex++] = count;
                }
            }

        } else if (s.dataFormat == 22258) {
            // A byte above 127 is followed by (byte - 128) literal indices; a byte up to 127
            // repeats the next byte that many times. So 0x82 0x04 0x09 gives 4, 9 and 0x03 0x06
            // gives 6, 6, 6.
            for (; outIndex < pixelCount;) {
                int count;
                if ((count = data[srcIndex++] & 255) > 127) {
                    for (count -= 128; count-- > 0; outBuffer[outIndex++] = data[srcIndex++] & 255)
                        ;
                } else {
                    int value = data[srcIndex++] & 255;
                    for (; count-- > 0; outBuffer[outIndex++] = value)
                        ;
                }
            }

        } else if (s.dataFormat == 5632) {
            // Two 4-bit indices per byte, high nibble first; the masks drop the sign the byte
            // carries.
            for (; outIndex < pixelCount;) {
                int value = data[srcIndex++];
                outBuffer[outIndex++] = value >> 4 & 15;
                outBuffer[outIndex++] = value & 15;
            }

        } else if (s.dataFormat == 1024) {
            // Four 2-bit indices per byte, most significant pair first.
            for (; outIndex < pixelCount;) {
                int value = data[srcIndex++];
                outBuffer[outIndex++] = value >> 6 & 3;
                outBuffer[outIndex++] = value >> 4 & 3;
                outBuffer[outIndex++] = value >> 2 & 3;
                outBuffer[outIndex++] = value & 3;
            }

        } else if (s.dataFormat == 512) {
            // Eight 1-bit indices per byte, most significant bit first.
            for (; outIndex < pixelCount;) {
                int value = data[srcIndex++];
                outBuffer[outIndex++] = value >> 7 & 1;
                outBuffer[outIndex++] = value >> 6 & 1;
                outBuffer[outIndex++] = value >> 5 & 1;
                outBuffer[outIndex++] = value >> 4 & 1;
                outBuffer[outIndex++] = value >> 3 & 1;
                outBuffer[outIndex++] = value >> 2 & 1;
                outBuffer[outIndex++] = value >> 1 & 1;
                outBuffer[outIndex++] = value & 1;
            }

        } else if (s.dataFormat == 22018) {
            // One byte per index, masked to 0 to 255.
            for (; outIndex < pixelCount; outBuffer[outIndex++] = data[srcIndex++] & 255)
                ;
        } else {
            StringBuffer message = new StringBuffer();
            message.append("ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : ")
                    .append(s.dataFormat);
        }
    }

    /**
     * Prepares a regular sprite's frame with all of its palettes.
     */
    public static void prepare(int spriteID, int frameID) {
        prepareSprite(spriteID, frameID, null, false);
    }

    public static void prepare(int spriteID, int frameID, int palette) {
        prepareSprite(spriteID, frameID, null, false);
    }

    private static void prepareSprite(int spriteID, int frameID, int[] palettesID,
            boolean isTexture) {
        prepareFrame(spriteID, frameID, palettesID, isTexture);
    }

    public static void prepareSprite(int spriteID, int frameID, int[] palettesID,
            boolean isTexture, int mode) {
        prepareFrame(spriteID, frameID, palettesID, isTexture);
    }

    /**
     * Prepares every frame of a texture sprite's animation and stores a record under
     * makeKey(sprite, 0, true, true), whose animation bit keeps it apart from frame 0's key.
     * frameData holds five shorts per animation frame, starting at i * 5: time, x offset, y
     * offset, flags and the frame id that unprepareAnimation later reads.
     */
    public static void prepareAnimation(int sprite, int anim,
            int[] palettesID, boolean isTexture) {
        SpriteCache spriteZoomData = new SpriteCache(sprite, -1, 0, true);
        SpriteData spriteData = SpriteStore.textureSprites[sprite];
        int animFrames = spriteData.getAnimFrameCount(0);
        spriteZoomData.frameCount = animFrames;
        spriteZoomData.frameData = new short[animFrames * 5];
        for (int i = 0; i < animFrames; i++) {
            int frame = spriteData.getAnimFrame(0, i);
            // Each frame is prepared as a texture with every palette, so the texture renderers can
            // find it.
            prepareSprite(sprite, frame, null, true);
            spriteZoomData.frameData[i * 5] = (short) spriteData.getAnimFrameTime(0, i);
            spriteZoomData.frameData[i * 5 + 1] = (short) spriteData
                    .getAFrameOffsetX(spriteData.animFrameStart[0] + i);
            spriteZoomData.frameData[i * 5 + 2] = (short) spriteData
                    .getAFrameOffsetY(spriteData.animFrameStart[0] + i);
            spriteZoomData.frameData[i * 5 + 3] = (short) spriteData
                    .getAnimFrameFlags(0, i);
            spriteZoomData.frameData[i * 5 + 4] = (short) frame;
        }

        put(makeKey(sprite, 0, true, true), spriteZoomData);
    }

    /**
     * Drops a regular sprite's frame entry; its palette tables are kept.
     */
    public static void unprepare(int sprite, int frame) {
        unprepareFrame(sprite, frame, false);
    }

    public static void unprepareFrame(int sprite, int frame,
            boolean isTexture) {
        // Removing a key that is not cached does nothing.
        remove(makeKey(sprite, frame, false, isTexture));
    }

    /**
     * Empties and drops both palette tables for slot sprite; the next preparePalette for that slot
     * rebuilds them from sprite data. Texture palettes sit at id + 237, so clearing one takes the
     * shifted id.
     */
    public static void clearPalette(int sprite) {
        if (paletteCache[sprite] != null) {
            for (int i = 0; i < paletteCache[sprite].length; i++) {
                paletteCache[sprite][i] = null;

            }

        }

        if (zoomPaletteCache[sprite] != null) {
            for (int i = 0; i < zoomPaletteCache[sprite].length; i++) {
                zoomPaletteCache[sprite][i] = null;

            }

        }

        paletteCache[sprite] = null;
        zoomPaletteCache[sprite] = null;

    }

    /**
     * Removes each frame listed in the animation record, using the frame id stored at i * 5 + 4,
     * and then the record itself. A frame id listed twice does no harm, because the second remove
     * finds nothing.
     */
    public static void unprepareAnimation(int sprite, int anim,
            boolean isTexture) {
        SpriteCache spriteZoomData;
        if ((spriteZoomData = get(makeKey(sprite, 0, true, true))) == null) {
            StringBuffer message = new StringBuffer();
            message.append("Not prepare spriteID:").append(sprite).append(" frameID:")
                    .append(0).append(" yet!");
            return;
        }
        for (int i = 0; i < spriteZoomData.frameCount; i++) {
            remove(makeKey(sprite, spriteZoomData.frameData[i * 5 + 4], false, true));
        }

        remove(makeKey(sprite, 0, true, true));
    }

    public static void drawFrameAt(int spriteID, int frameID, int scale,
            int x, int y, int modifiers) {
        drawFrameAt(spriteID, frameID, scale, x, y, modifiers, false);
    }

    /**
     * Renders straight to Engine.graphics, clipped to 400 by 240.
     */
    public static void drawFrameAt(int spriteID, int frameID, int scale,
            int x, int y, int modifiers, boolean isTexture) {
        renderFrame(spriteID, frameID, scale, x, y, 400, 240, modifiers, isTexture, false, null, false);
    }

    /**
     * Draws a texture frame as a trapezoid of horizontal spans: screen row y0 spans sx0 to ex0 and
     * row y1 spans sx1 to ex1, with the rows between interpolated. Each row stretches one source
     * row across its span; bit 1 of modifiers mirrors the columns and bit 2 the rows. Spans are
     * assembled in a bounding rectangle of rgbTemp, clipped to 400 by 240, and drawn with alpha.
     */
    public static void drawStretchedH(int spriteID, int frameID, int y0, int y1, int sx0,
            int ex0, int sx1, int ex1, int modifiers, boolean is_no_modify_graphics) {
        // Empty or inverted ranges draw nothing, as do spans wholly above or below the screen.
        if ((y0 >= y1) || (sx0 > ex0) || (sx1 > ex1)) {
            return;
        }

        if ((y1 <= 0) || (y0 >= 240)) {
            return;
        }
        SpriteCache spriteZoomData;
        if ((spriteZoomData = get(makeKey(spriteID, frameID, false, true))) == null) {
            StringBuffer message = new StringBuffer();
            message.append("Not prepare spriteID:").append(spriteID).append(" frameID:")
                    .append(frameID).append(" yet!");
            return;
        }
        spriteID += 237;
        int index = currentIndex;
        boolean bFlipH = (modifiers & 1) != 0;
        boolean bFlipV = (modifiers & 2) != 0;
        int sizeX = spriteZoomData.bounds[0] & 65535;
        int sizeY = spriteZoomData.bounds[1] & 65535;
        int rows = y1 - y0;
        int sizeYFixed = Engine.toFixed(sizeY);
        // dv is the source distance per screen row: sizeY 64 over 32 rows gives 64 * 4096 / 32 =
        // 8192, two source rows per screen row. Mirrored, v starts one step above the bottom and
        // dv runs negative.
        int dv = sizeYFixed / rows;
        int v = 0;
        if (bFlipV) {
            v = sizeYFixed - dv;
            dv = -dv;
        }
        int sizeXFixed = Engine.toFixed(sizeX);
        // dsx and dex move the span ends a fixed amount per row: sx0 0 to sx1 100 over 100 rows
        // gives 4096, one pixel per row.
        int dsx = Engine.toFixed(sx1 - sx0) / rows;
        int dex = Engine.toFixed(ex1 - ex0) / rows;
        int sxIntp = Engine.toFixed(sx0);
        int exIntp = Engine.toFixed(ex0);
        // Rows above the screen are skipped by advancing v and both span ends by the number of
        // hidden rows.
        if (y0 < 0) {
            int offsetY = 0 - y0;
            rows -= offsetY;
            if (rows <= 0)
                return;
            v += dv * offsetY;
            if (v < 0 || v >= sizeYFixed)
                return;
            sxIntp += dsx * offsetY;
            exIntp += dex * offsetY;
            sx0 = Engine.fromFixed(sxIntp);
            ex0 = Engine.fromFixed(exIntp);
            y0 = 0;
        }
        int srcY = Engine.fromFixed(v);
        if (srcY < 0 || srcY >= sizeY)
            return;
        // Rows below 240 are dropped; sx1 and ex1 are pulled back to the last visible row so the
        // bounding rectangle matches it.
        if (y1 > 240) {
            int offsetY = y1 - 240;
            rows -= offsetY;
            if (rows <= 0)
                return;
            sx1 = Engine.fromFixed(Engine.toFixed(sx1) - dsx * offsetY);
            ex1 = Engine.fromFixed(Engine.toFixed(ex1) - dex * offsetY);
            y1 = 240;
        }
        // The rectangle covers the widest extent of the first and last span, clamped to 0 to 400;
        // its width rectW is the row stride in rgbTemp.
        int rectX = Math.min(sx0, sx1);
        if (rectX < 0)
            rectX = 0;
        int rectXEnd = Math.max(ex0, ex1);
        if (rectXEnd > 400)
            rectXEnd = 400;
        int rectW = rectXEnd - rectX;
        if (rectW <= 0)
            return;
        int rectH = rows;
        int rectSize = rectW * rectH;
        if (rectSize >= SpriteStore.rgbTemp.length)
            return;
        // Each row below writes only its own span, so the rest of the rectangle keeps whatever
        // clearBuffer leaves in rgbTemp.
        SpriteStore.clearBuffer(SpriteStore.rgbTemp, 0, rectSize);
        int p_palette[] = null;
        byte[] pIndices = null;
        int[] pixelBuffer = null;
        // Indices are used whenever the entry has them, whatever pixelsPalette holds.
        if (spriteZoomData.indices != null) {
            if (zoomPaletteCache[spriteID] != null) {
                p_palette = zoomPaletteCache[spriteID][index];
            } else {
                p_palette = paletteCache[spriteID][index];
            }
            pIndices = spriteZoomData.indices;
        } else {
            pixelBuffer = spriteZoomData.pixels;
        }
        int spriteStartX = Engine.fromFixed(sxIntp);
        int spriteEndX = Engine.fromFixed(exIntp);
        int spriteLine = srcY;
        int offset = 0;
        int rgb_buffer[] = SpriteStore.rgbTemp;
        if (p_palette != null) {
            for (int y = y0; y < y1; y++) {
                if (spriteStartX < spriteEndX) {
                    if ((spriteStartX < rectXEnd) && (spriteEndX > rectX)) {
                        int pixel = 0;
                        int x_last = 0;
                        int o = offset;
                        int srcIndex = spriteLine * sizeX;
                        // du is the source step per screen pixel across this span: sizeX 32 over a
                        // 64 pixel span gives 2048, half a column.
                        int du = sizeXFixed / (spriteEndX - spriteStartX);
                        int u = 0;
                        if (bFlipH) {
                            u = sizeXFixed - du;
                            du = -du;
                        }

                        // A span starting left of the rectangle advances u past its hidden pixels;
                        // otherwise the write position o moves right to the span's start.
                        if (spriteStartX < rectX) {
                            u += du * (rectX - spriteStartX);
                            spriteStartX = rectX;
                        } else {
                            o += spriteStartX - rectX;
                        }

                        if (spriteEndX > rectXEnd) {
                            spriteEndX = rectXEnd;
                        }

                        // srcIndex starts at column 0 of the source row and moves by the change in
                        // u >> 12, so a pixel is fetched again only when the source column
                        // changes.
                        pixel = p_palette[(pIndices[srcIndex] & 255)];
                        for (int x = spriteStartX; x < spriteEndX; x++) {
                            int x_next = u >> 12;
                            if (x_last != x_next) {
                                int delta = x_next - x_last;
                                srcIndex += delta;
                                pixel = p_palette[(pIndices[srcIndex] & 255)];
                                x_last = x_next;

                            }

                            rgb_buffer[o] = pixel;
                            o++;
                            u += du;
                        }

                    }
                }
                // The interpolants advance once per row whether or not the row was drawn, keeping
                // later rows in step.
                offset += rectW;
                sxIntp += dsx;
                exIntp += dex;
                v += dv;
                spriteStartX = sxIntp >> 12;
                spriteEndX = exIntp >> 12;
                spriteLine = v >> 12;
            }

        } else {
            for (int y = y0; y < y1; y++) {
                if (spriteStartX < spriteEndX) {
                    if ((spriteStartX < rectXEnd) && (spriteEndX > rectX)) {
                        int pixel = 0;
                        int x_last = 0;
                        int o = offset;
                        int srcIndex = spriteLine * sizeX;
                        int du = sizeXFixed / (spriteEndX - spriteStartX);
                        int u = 0;
                        if (bFlipH) {
                            u = sizeXFixed - du;
                            du = -du;
                        }

                        if (spriteStartX < rectX) {
                            u += du * (rectX - spriteStartX);
                            spriteStartX = rectX;
                        } else {
                            o += spriteStartX - rectX;
                        }

                        if (spriteEndX > rectXEnd) {
                            spriteEndX = rectXEnd;
                        }

                        pixel = pixelBuffer[(srcIndex)];
                        for (int x = spriteStartX; x < spriteEndX; x++) {
                            int x_next = u >> 12;
                            if (x_last != x_next) {
                                int delta = x_next - x_last;
                                srcIndex += delta;
                                pixel = pixelBuffer[(srcIndex)];
                                x_last = x_next;

                            }

                            rgb_buffer[o] = pixel;
                            o++;
                            u += du;
                        }

                    }
                }
                offset += rectW;
                sxIntp += dsx;
                exIntp += dex;
                v += dv;
                spriteStartX = sxIntp >> 12;
                spriteEndX = exIntp >> 12;
                spriteLine = v >> 12;
            }

        }
        Engine.drawRGB(Engine.graphics, SpriteStore.rgbTemp, 0, rectW, rectX, y0, rectW, rectH, true);

    }

    /**
     * Draws a texture frame as a trapezoid of vertical spans: column x0 runs from u0 down to eu1
     * and column x1 from eu0 down to u1, with the columns between interpolated. Each column
     * stretches one source column over its span, and bit 1 of modifiers mirrors the source
     * columns. The result is clipped to 400 by 240, built in rgbTemp and drawn with alpha.
     */
    public static void drawStretchedV(int spriteID, int frameID, int x0, int x1, int u0, int eu0,
            int u1, int eu1, int modifiers, boolean bTextured2V2) {
        // Nothing is drawn for an empty column range, a bottom above the top at either end, or
        // columns wholly off screen.
        if (x1 <= x0 || eu1 < u0 || u1 < eu0) {
            return;
        }
        if (x1 <= 0 || x0 >= 400) {
            return;
        }

        SpriteCache spriteZoomData;
        if ((spriteZoomData = get(makeKey(spriteID, frameID, false, true))) == null) {
            StringBuffer message = new StringBuffer();
            message.append("Not prepare spriteID:").append(spriteID).append(" frameID:")
                    .append(frameID).append(" yet!");
            return;
        }
        spriteID += 237;
        int index = currentIndex;
        boolean bFlipH = (modifiers & 1) != 0;
        int sizeX = spriteZoomData.bounds[0] & 65535;
        int sizeY = spriteZoomData.bounds[1] & 65535;
        int columns = x1 - x0;
        int sizeXFixed = Engine.toFixed(sizeX);
        // du is the source step per screen column: sizeX 32 over 64 columns gives 2048, half a
        // source column.
        int du = sizeXFixed / columns;
        int u = 0;
        // 上端・下端の1列ごとの変化量
        int topStep = Engine.toFixed(eu0 - u0) / columns;
        int bottomStep = Engine.toFixed(u1 - eu1) / columns;
        int dy = 0;
        if (u0 != eu0) {
            // dy is screen columns per pixel of top movement, used to skip columns whose top lies
            // below row 239. 100 columns with the top moving from 250 to 150 give dy 4096, and
            // then 11 leading columns are dropped so the top starts at 239.
            dy = Engine.toFixed(columns) / Engine.abs(eu0 - u0);
        }
        int topFixed = Engine.toFixed(u0);
        int bottomFixed = Engine.toFixed(eu1);
        // Columns left of the screen are skipped by advancing u and both span ends by the hidden
        // count.
        if (x0 < 0) {
            int offsetX = 0 - x0;
            columns -= offsetX;
            u = 0 + du * offsetX;
            if (u < 0 || u >= sizeXFixed)
                return;
            topFixed += topStep * offsetX;
            bottomFixed += bottomStep * offsetX;
            u0 = Engine.fromFixed(topFixed);
            eu1 = Engine.fromFixed(bottomFixed);
            x0 = 0;
        }
        int spriteLine = Engine.fromFixed(u);
        if (spriteLine < 0 || spriteLine >= sizeX || columns <= 0)
            return;
        // Columns past 400 are dropped; eu0 and u1 are pulled back to the last visible column for
        // the bounding rectangle.
        if (x1 > 400) {
            int offsetX = x1 - 400;
            columns -= offsetX;
            eu0 = Engine.fromFixed(Engine.toFixed(eu0) - topStep * offsetX);
            u1 = Engine.fromFixed(Engine.toFixed(u1) - bottomStep * offsetX);
            x1 = 400;
        }
        if (u0 >= 240) {
            int offsetV = u0 - 240 + 1;
            int offsetX = Engine.fromFixed(offsetV * dy);
            columns -= offsetX;
            x0 += offsetX;
            if ((u += du * offsetX) < 0 || u >= sizeXFixed)
                return;
            eu1 = Engine.fromFixed(bottomFixed += bottomStep * offsetX);
            u0 = 239;
            topFixed = Engine.toFixed(239);
        }
        // A top below the screen at the right end trims trailing columns, using dy the same way.
        if (eu0 >= 240) {
            int offsetV = eu0 - 240 + 1;
            int offsetX = Engine.fromFixed(offsetV * dy);
            columns -= offsetX;
            x1 = x0 + columns;
            u1 = Engine.fromFixed(Engine.toFixed(u1) - bottomStep * offsetX);
            eu0 = 239;
        }
        if (columns <= 0)
            return;
        // The rectangle runs from the higher top to the lower bottom of both ends, clamped to 0 to
        // 240; rgbTemp is row-major with one slot per remaining column.
        int rectY = Math.min(u0, eu0);
        if (rectY < 0)
            rectY = 0;
        int rectYEnd = Math.max(u1, eu1);
        if (rectYEnd > 240)
            rectYEnd = 240;
        int rectH = rectYEnd - rectY;
        if (rectH <= 0)
            return;
        int rectW = columns;
        int rectSize = rectH * rectW;
        if (rectSize >= SpriteStore.rgbTemp.length)
            return;
        int p_palette[] = null;
        byte[] pIndices = null;
        int[] pixelBuffer = null;
        if (spriteZoomData.indices != null) {
            if (zoomPaletteCache[spriteID] != null) {
                p_palette = zoomPaletteCache[spriteID][index];
            } else {
                p_palette = paletteCache[spriteID][index];
            }
            pIndices = spriteZoomData.indices;
        } else {
            pixelBuffer = spriteZoomData.pixels;
        }
        int spriteStartY = Engine.fromFixed(topFixed);
        int spriteEndY = Engine.fromFixed(bottomFixed);
        int rgb_buffer[] = SpriteStore.rgbTemp;

        if (p_palette != null) {
            for (int x = x0; x < x1; x++) {
                if (spriteEndY >= rectY && spriteStartY < rectYEnd) {
                    int o = x - x0;
                    // Pixels above and below each column's span are zeroed individually, because
                    // this routine does not clear the buffer in advance. A column whose span misses
                    // the rectangle is zeroed whole.
                    for (int y = spriteStartY - rectY - 1; y >= 0; y--) {
                        rgb_buffer[o] = 0;
                        o += rectW;
                    }

                    // o restarts at the last row of this column and walks up to clear the rows
                    // below the span.
                    o = (rectH - 1) * rectW + x - x0;
                    for (int y = rectYEnd - spriteEndY - 1; y >= 0; y--) {
                        rgb_buffer[o] = 0;
                        o -= rectW;
                    }

                    if (spriteStartY < spriteEndY) {
                        o = x - x0;
                        int v = 0;
                        int y_last = 0;
                        // srcIndex starts at row 0 of source column spriteLine, or of its mirror
                        // sizeX - 1 - spriteLine, and moves by whole rows of sizeX as v >> 12
                        // changes.
                        int srcIndex = spriteLine;
                        if (bFlipH) {
                            srcIndex = sizeX - 1 - spriteLine;
                        }
                        int spriteSizeY = Engine.toFixed(sizeY);
                        // dv is the source distance per screen pixel of this column's span: sizeY
                        // 64 over 32 pixels gives 8192, two source rows per pixel.
                        int dv = spriteSizeY / (spriteEndY - spriteStartY);
                        if (spriteStartY < rectY) {
                            v = dv * (rectY - spriteStartY) + 0;
                            spriteStartY = rectY;
                        } else {
                            o += rectW * (spriteStartY - rectY);
                        }

                        if (spriteEndY > rectYEnd) {
                            spriteEndY = rectYEnd;
                        }

                        int pixel = p_palette[(pIndices[(srcIndex)] & 255)];
                        for (int y = spriteStartY; y < spriteEndY; y++) {
                            int y_next = v >> 12;
                            if (y_last != y_next) {
                                int delta = y_next - y_last;
                                srcIndex += delta * sizeX;
                                pixel = p_palette[(pIndices[(srcIndex)] & 255)];
                                y_last = y_next;

                            }

                            rgb_buffer[o] = pixel;
                            // Adding rectW steps down one row in the same column.
                            o += rectW;
                            v += dv;
                        }

                    }
                } else {
                    for (int o = x - x0; o < rectSize; o += rectW) {
                        rgb_buffer[o] = 0;
                    }
                }
                // The span ends and source column advance once per screen column whether or not it
                // was drawn.
                topFixed += topStep;
                bottomFixed += bottomStep;
                u += du;
                spriteStartY = topFixed >> 12;
                spriteEndY = bottomFixed >> 12;
                spriteLine = u >> 12;
            }

        } else {
            for (int x = x0; x < x1; x++) {
                if (spriteEndY >= rectY && spriteStartY < rectYEnd) {
                    int o = x - x0;
                    for (int y = spriteStartY - rectY - 1; y >= 0; y--) {
                        rgb_buffer[o] = 0;
                        o += rectW;
                    }

                    o = (rectH - 1) * rectW + x - x0;
                    for (int y = rectYEnd - spriteEndY - 1; y >= 0; y--) {
                        rgb_buffer[o] = 0;
                        o -= rectW;
                    }

                    if (spriteStartY < spriteEndY) {
                        o = x - x0;
                        int v = 0;
                        int y_last = 0;
                        int srcIndex = spriteLine;
                        if (bFlipH) {
                            srcIndex = sizeX - 1 - spriteLine;
                        }
                        int spriteSizeY = Engine.toFixed(sizeY);
                        int dv = spriteSizeY / (spriteEndY - spriteStartY);
                        if (spriteStartY < rectY) {
                            v = dv * (rectY - spriteStartY) + 0;
                            spriteStartY = rectY;
                        } else {
                            o += rectW * (spriteStartY - rectY);
                        }

                        if (spriteEndY > rectYEnd) {
                            spriteEndY = rectYEnd;
                        }

                        int pixel = pixelBuffer[(srcIndex)];
                        for (int y = spriteStartY; y < spriteEndY; y++) {
                            int y_next = v >> 12;
                            if (y_last != y_next) {
                                int delta = y_next - y_last;
                                srcIndex += delta * sizeX;
                                pixel = pixelBuffer[(srcIndex)];

                                y_last = y_next;

                            }

                            rgb_buffer[o] = pixel;
                            o += rectW;
                            v += dv;
                        }

                    }
                } else {
                    for (int o = x - x0; o < rectSize; o += rectW) {
                        rgb_buffer[o] = 0;
                    }
                }
                topFixed += topStep;
                bottomFixed += bottomStep;
                u += du;
                spriteStartY = topFixed >> 12;
                spriteEndY = bottomFixed >> 12;
                spriteLine = u >> 12;
            }

        }
        Engine.drawRGB(Engine.graphics, SpriteStore.rgbTemp, 0, rectW, x0, rectY, rectW, rectH, true);

    }

    public static int getScaledDimension(int spriteID, int frameID, int idx,
            int scale) {
        return getScaledDimension(spriteID, frameID, 1, scale, false);
    }

    /**
     * Returns bounds[idx] multiplied by the fixed-point factor scale and converted to whole pixels.
     * Index 0 is the width, 1 the height, 2 the x origin and 3 the y origin. An unprepared frame
     * returns 0.
     */
    public static int getScaledDimension(int spriteID, int frameID, int idx, int scale, boolean isTexture) {
        SpriteCache spriteZoomData;
        if ((spriteZoomData = get(makeKey(spriteID, frameID, false, isTexture))) == null) {
            StringBuffer message = new StringBuffer();
            message.append("Not prepare spriteID:").append(spriteID).append(" frameID:")
                    .append(frameID).append(" yet!");
            return 0;
        }
        // With bounds[0] 40 and scale 6144 (1.5), 40 * 6144 = 245760 converts to 60 pixels.
        return Engine.fromFixed(spriteZoomData.bounds[idx] * scale);
    }

    /**
     * Puts the renderers back on palette slot 0 and resets ready and pendingKey.
     */
    public static void clearCachesState() {
        currentIndex = 0;
        ready = false;
        pendingKey = -1;
    }

    /**
     * Selects the palette slot the renderers read, which must be below the drawn sprite's
     * paletteCount. A frame kept in both forms is drawn from its ARGB pixels by renderFrame and
     * drawFrame only while this equals its pixelsPalette.
     */
    public static void setCurrentIndex(int i) {
        currentIndex = i;
    }
}
