/*
 * Loads a packed sprite resource and draws animation frames from it. parseData splits the bytes
 * into image sizes, parts, groups of parts with boxes, frames, animations, colour palettes and
 * run-length encoded pixel blocks. A part holds an image index, an offset and flip bits. A frame
 * holds a group, an offset, flip bits and an attribute, and an animation lists frames. buildImages
 * decodes the pixels through one palette into Images stored per palette, after which the encoded
 * data can be released. Drawing goes from animation and frame to a frame record, then to a group,
 * its parts and their images. Each level adds its offset and XORs its flip bits, and
 * currentPalette picks whose Images are drawn.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite
{
    /**
     * Number of image entries; imageSizes holds an unsigned width then height for each one.
     */
    int imageCount;
    byte[] imageSizes;
    /**
     * For each group, the number of parts and the index of its first six-byte record in partData.
     */
    byte[] groupPartCounts;
    short[] groupPartStarts;
    byte[] groupBoxes;
    /**
     * Six bytes per part: the image index, signed 16-bit little-endian x and y offsets, then flags
     * whose low four bits are XORed into the draw flags.
     */
    byte[] partData;
    /**
     * For each animation, the number of frames and the index of its first frame record.
     */
    byte[] animFrameCounts;
    short[] animFrameStarts;
    private int currentPalette;
    /**
     * Six bytes per frame: the group index, then the attribute in the high five bits above three
     * flip bits, then signed 16-bit x and y offsets.
     */
    byte[] frameData;
    /**
     * The pixel encoding read from the resource; decodePixels handles -1, 0x27F1 and 0x64F0, and
     * any other value gives all-zero, fully transparent pixels.
     */
    short codec;
    /**
     * paletteCount palettes of equal size, stored one after another as ARGB ints.
     */
    int[] palette;
    int paletteCount;
    /**
     * Used only by codec 0x64F0; bitMask serves codec -1.
     */
    int lowMask;
    int lowBits;
    int bitMask;
    /**
     * Holds paletteCount * imageCount slots, with palette p's image i at p * imageCount + i.
     */
    Image[] images;
    /**
     * The encoded pixels of all images, back to back; pixelOffsets gives the start of each block,
     * read as an unsigned 16-bit value.
     */
    byte[] pixelData;
    short[] pixelOffsets;
    /**
     * Shared by every Sprite; computeGroupCorners reads both to stretch a group's box vertically.
     */
    public static boolean mirrorX;
    public static boolean mirrorY;
    
    static {
        Sprite.mirrorX = false;
        Sprite.mirrorY = false;
    }
    
    Sprite() {
    }
    
    /**
     * Drops every array so the memory can be collected, leaving the Sprite with no data to draw or
     * rebuild from.
     */
    final void release() {
        this.imageSizes = null;
        this.groupPartCounts = null;
        this.groupPartStarts = null;
        this.groupBoxes = null;
        this.partData = null;
        this.animFrameCounts = null;
        this.animFrameStarts = null;
        this.frameData = null;
        this.palette = null;
        this.pixelData = null;
        this.pixelOffsets = null;
        if (this.images != null) {
            for (int i = 0; i < this.images.length; ++i) {
                this.images[i] = null;
            }
            this.images = null;
        }
        System.gc();
        Thread.yield();
    }
    
    /**
     * Loads /<id>.bsprite by reading available() bytes in a single read, then parses them. An
     * exception keeps whatever fields were filled before it.
     */
    Sprite(final int id) {
        try {
            final InputStream resourceAsStream = Engine.openResource(new StringBuffer().append("/").append(id).append(".bsprite").toString());
            final int available = resourceAsStream.available();
            final byte[] array = new byte[available];
            resourceAsStream.read(array, 0, available);
            Engine.closeStream(resourceAsStream);
            this.parseData(array, 0);
        }
        catch (Exception ex) {
            Engine.graphics.setClip(0, 0, 240, 320);
            Engine.graphics.setColor(0);
            Engine.graphics.fillRect(0, 0, 1, 1);
        }
        System.gc();
    }
    
    /**
     * Reads little-endian 16-bit counts, each followed by its section, in a fixed order: images,
     * parts, groups, frames and animations, then palettes, the codec and pixel blocks. A count of
     * 0 leaves that section's arrays null.
     */
    private void parseData(final byte[] data, int offset) {
        try {
            System.gc();
            // The first six bytes are skipped.
            offset += 6;
            final int imageCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
            this.imageCount = imageCount;
            if (imageCount > 0) {
                this.imageSizes = new byte[this.imageCount << 1];
                for (int i = 0; i < this.imageCount * 2; ++i) {
                    this.imageSizes[i] = data[offset++];
                }
            }
            final int partCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
            if (partCount > 0) {
                this.partData = new byte[partCount * 6];
                System.arraycopy(data, offset, this.partData, 0, this.partData.length);
                offset += this.partData.length;
            }
            final int groupCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
            if (groupCount > 0) {
                this.groupPartCounts = new byte[groupCount];
                this.groupPartStarts = new short[groupCount];
                for (int j = 0; j < groupCount; ++j) {
                    this.groupPartCounts[j] = data[offset++];
                    // The byte after each group's part count is skipped.
                    ++offset;
                    this.groupPartStarts[j] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                }
                // A four-byte box per group follows: x and y signed, width and height unsigned, as
                // read by computeGroupCorners.
                final int boxBytes = groupCount << 2;
                this.groupBoxes = new byte[boxBytes];
                for (int k = 0; k < boxBytes; ++k) {
                    this.groupBoxes[k] = data[offset++];
                }
            }
            final int frameCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
            if (frameCount > 0) {
                // 7-byte records packed into 6 bytes; byte 1 holds both attribute and flags
                this.frameData = new byte[frameCount * 6];
                // Record bytes 1 and 6 merge: 0x05 and 0x01 give 0x29, for which getFrameAttr
                // returns 5 and the flip bits are 1.
                final byte[] records = new byte[frameCount * 7];
                System.arraycopy(data, offset, records, 0, records.length);
                offset += records.length;
                for (int l = 0; l < frameCount; ++l) {
                    this.frameData[l * 6] = records[l * 7];
                    this.frameData[l * 6 + 2] = records[l * 7 + 2];
                    this.frameData[l * 6 + 3] = records[l * 7 + 3];
                    this.frameData[l * 6 + 4] = records[l * 7 + 4];
                    this.frameData[l * 6 + 5] = records[l * 7 + 5];
                    this.frameData[l * 6 + 1] = (byte)((records[l * 7 + 1] << 3 & 0xFF) | records[l * 7 + 6]);
                }
            }
            final int animCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
            if (animCount > 0) {
                this.animFrameCounts = new byte[animCount];
                this.animFrameStarts = new short[animCount];
                // Same four-byte layout: frame count, an unused byte, then the index of the
                // animation's first frame record.
                for (int a = 0; a < animCount; ++a) {
                    this.animFrameCounts[a] = data[offset++];
                    ++offset;
                    this.animFrameStarts[a] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                }
            }
            // Without images there are no palettes or pixel blocks to read.
            if (this.imageCount <= 0) {
                System.gc();
                return;
            }
            final short paletteFormat = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            // The palette and colour counts are single unsigned bytes, so each is at most 255.
            this.paletteCount = data[offset++] & 0xFF;
            final int colorCount = data[offset++] & 0xFF;
            this.palette = new int[this.paletteCount * colorCount];
            // paletteFormat selects the pixel format of the palette entries
            for (int p = 0; p < this.paletteCount; ++p) {
                switch (paletteFormat) {
                    // Four bits per channel with alpha in the top nibble, each widened by
                    // repeating it, so 0xF08C becomes 0xFF0088CC.
                    case 0x4444: {
                        for (int c = 0; c < colorCount; ++c, offset += 2) {
                            final int value = (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8);
                            this.palette[p * colorCount + c] = ((value & 0xF000) << 16 | (value & 0xF000) << 12 | (value & 0xF00) << 12 | (value & 0xF00) << 8 | (value & 0xF0) << 8 | (value & 0xF0) << 4 | (value & 0xF) << 4 | (value & 0xF));
                        }
                        continue;
                    }
                    // Bit 15 turns alpha fully on or off, and the channels are 5 bits each, moved
                    // to the top of their bytes: 0xFFFF becomes 0xFFF8F8F8 and 0x7FFF becomes
                    // 0x00F8F8F8.
                    case 0x5515: {
                        for (int c = 0; c < colorCount; ++c, offset += 2) {
                            final int value = (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8);
                            int alpha = 0xFF000000;
                            if ((value & 0x8000) != 0x8000) {
                                alpha = 0;
                            }
                            this.palette[p * colorCount + c] = (alpha | (value & 0x7C00) << 9 | (value & 0x3E0) << 6 | (value & 0x1F) << 3);
                        }
                        continue;
                    }
                    case 0x6505: {
                        for (int c = 0; c < colorCount; ++c, offset += 2) {
                            final int value = (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8);
                            int alpha = 0xFF000000;
                            // Only the value 0xF81F is transparent; channels are 5, 6 and 5 bits,
                            // so 0xFFFF becomes 0xFFF8FCF8.
                            if (value == 0xF81F) {
                                alpha = 0;
                            }
                            this.palette[p * colorCount + c] = (alpha | (value & 0xF800) << 8 | (value & 0x7E0) << 5 | (value & 0x1F) << 3);
                        }
                        continue;
                    }
                    // paletteFormat is a short, so this case must use the negative short value of
                    // 0x8888. The four bytes are taken little-endian as a whole ARGB int.
                    case (short)0x8888: {
                        for (int c = 0; c < colorCount; ++c) {
                            this.palette[p * colorCount + c] = ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24));
                        }
                        continue;
                    }
                }
            }
            // Codec -1 is the value 0xFFFF read into a short.
            this.codec = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            // lowMask becomes one less than the next power of two above colorCount - 1, and
            // lowBits one more than the number of shifts, so 16 colours give lowMask 15 and
            // lowBits 5.
            if (this.codec == 0x64F0) {
                int highest = colorCount - 1;
                this.lowMask = 1;
                this.lowBits = 1;
                while (highest != 0) {
                    highest >>= 1;
                    this.lowMask <<= 1;
                    ++this.lowBits;
                }
                --this.lowMask;
            }
            if (this.codec == -1) {
                // bitMask becomes the smallest all-ones mask that covers colorCount - 1: 16
                // colours give 15, 5 colours give 7 and 1 colour gives 0.
                int bitMask = 1;
                for (int highest = colorCount - 1; highest != 0; highest >>= 1) {
                    bitMask <<= 1;
                }
                this.bitMask = bitMask - 1;
            }
            if (this.imageCount > 0) {
                // first pass measures the blocks, second pass copies them
                this.pixelOffsets = new short[this.imageCount];
                // Each block starts with its own 16-bit length. Offsets are stored as shorts and
                // read back with & 0xFFFF, so the total must stay below 65536 bytes.
                int total = 0;
                int scan = offset;
                for (int i = 0; i < this.imageCount; ++i) {
                    final int length = (data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8);
                    this.pixelOffsets[i] = (short)total;
                    scan += length;
                    total += length;
                }
                this.pixelData = new byte[total];
                for (int i = 0; i < this.imageCount; ++i) {
                    final int length = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                    System.arraycopy(data, offset, this.pixelData, this.pixelOffsets[i] & 0xFFFF, length);
                    offset += length;
                }
            }
            System.gc();
        }
        catch (Exception ex) {
            Engine.graphics.setClip(0, 0, 240, 320);
            Engine.graphics.setColor(0);
            Engine.graphics.fillRect(0, 0, 1, 1);
        }
    }
    
    /**
     * Builds palette paletteIndex's Images for indexes first to last, -1 meaning the last,
     * stored at paletteIndex * imageCount + index. A non-negative copiedPalette first copies that
     * palette's references.
     */
    final void buildImages(final int paletteIndex, int first, int last, final int copiedPalette, final boolean releaseAfter) {
        // A sprite without images never allocates the images array.
        if (this.imageCount == 0) {
            return;
        }
        if (last == -1) {
            last = this.imageCount - 1;
        }
        // The first build sizes the slots for every palette, and later builds keep them.
        if (this.images == null) {
            this.images = new Image[this.paletteCount * this.imageCount];
        }
        // The copied references are replaced below for each index from first to last that has a
        // nonzero size and decodes; the others keep the copy.
        if (copiedPalette >= 0) {
            for (int i = 0; i <= this.imageCount - 1; ++i) {
                this.images[paletteIndex * this.imageCount + i] = this.images[copiedPalette * this.imageCount + i];
            }
        }
        // decodePixels reads this.currentPalette, so it is switched for the build and
        // restored afterwards.
        final int savedPalette = this.currentPalette;
        this.setCurrentPalette(paletteIndex);
        System.gc();
        // An image with a zero width or height keeps whatever its slot already held.
        for (int j = first; j <= last; ++j) {
            final int width = this.imageSizes[j * 2] & 0xFF;
            final int height = this.imageSizes[j * 2 + 1] & 0xFF;
            if (width > 0 && height > 0) {
                // decodePixels returns null once releasePixels has run, so later builds leave
                // those slots unchanged.
                final int[] pixels = this.decodePixels(j);
                if (pixels != null) {
                    // first is reused as a flag: 1 when any pixel has alpha 0, so the Image
                    // keeps its alpha channel.
                    first = 0;
                    final int size = width * height;
                    for (int k = 0; k < size; ++k) {
                        if ((pixels[k] & 0xFF000000) == 0x0) {
                            first = 1;
                        }
                    }
                    // The slots are per palette, so building palette 1 of a 10-image sprite fills
                    // slots 10 to 19.
                    this.images[paletteIndex * this.imageCount + j] = Image.createRGBImage(pixels, width, height, first == 1);
                }
            }
        }
        System.gc();
        Thread.yield();
        this.setCurrentPalette(savedPalette);
        if (releaseAfter) {
            this.releasePixels();
        }
        System.gc();
    }
    
    /**
     * Drops the encoded pixels and palettes. Built Images stay usable, but later buildImages calls
     * decode nothing.
     */
    public final void releasePixels() {
        this.pixelData = null;
        this.pixelOffsets = null;
        this.palette = null;
    }
    
    /**
     * The frame record index is animFrameStarts[animation] + frame, and the attribute is the top
     * five bits of that record's second byte.
     */
    final int getFrameAttr(final int animation, final int frame) {
        return (this.frameData[(this.animFrameStarts[animation] + frame) * 6 + 1] & 0xFF) >> 3;
    }
    
    final int getFrameCount(final int animation) {
        return this.animFrameCounts[animation] & 0xFF;
    }
    
    /**
     * Fills corners with the frame's box as left, top, right and bottom in 8.8 fixed point. The
     * frame's x and y offsets apply only when flags has bit 0x20: added on a flipped axis,
     * subtracted otherwise. The frame's flip bits are then XORed into flags before the box is
     * placed.
     */
    final void fillQuadCorners(final int[] corners, final int animation, final int frame, final int x, final int y, final int flags, int offsetX, int offsetY, final boolean mirrorX) {
        // mirrorX is static, so the value set here is what computeGroupCorners sees for every
        // sprite until the next call.
        Sprite.mirrorX = mirrorX;
        final int record = (this.animFrameStarts[animation] + frame) * 6;
        final int group = this.frameData[record] & 0xFF;
        if ((flags & 0x20) != 0x0) {
            if ((flags & 0x1) != 0x0) {
                offsetX += (short)((this.frameData[record + 2] & 0xFF) + ((this.frameData[record + 3] & 0xFF) << 8));
            }
            else {
                offsetX -= (short)((this.frameData[record + 2] & 0xFF) + ((this.frameData[record + 3] & 0xFF) << 8));
            }
            if ((flags & 0x2) != 0x0) {
                offsetY += (short)((this.frameData[record + 4] & 0xFF) + ((this.frameData[record + 5] & 0xFF) << 8));
            }
            else {
                offsetY -= (short)((this.frameData[record + 4] & 0xFF) + ((this.frameData[record + 5] & 0xFF) << 8));
            }
        }
        this.computeGroupCorners(corners, group, x, y, flags ^ (this.frameData[record + 1] & 0x7), offsetX, offsetY);
    }
    
    /**
     * Reads the group's box from groupBoxes and places it against x and y, which work in 8.8 fixed
     * point because the offsets and box sizes are shifted left by 8 before use.
     */
    private void computeGroupCorners(final int[] corners, final int group, final int x, final int y, final int flags, int offsetX, int offsetY) {
        int i = group << 2;
        int boxX = this.groupBoxes[i++];
        int boxY = this.groupBoxes[i++];
        int boxWidth = this.groupBoxes[i++] & 0xFF;
        int boxHeight = this.groupBoxes[i] & 0xFF;
        // With mirrorX set, the box is stretched vertically by 320. With mirrorY the height
        // becomes exactly 320; otherwise a box at y -10 with height 20 becomes y -330 with height
        // 340.
        if (Sprite.mirrorX) {
            if (Sprite.mirrorY) {
                boxHeight = 320;
            }
            else {
                boxY -= 320;
                boxHeight += 320;
            }
        }
        int left;
        // Flipping X mirrors the box around the anchor. For a box at x -2 with width 8 and x
        // 0x1000, left is 2 and the corners run 0xE00 to 0x1600 without the flip; with the flip
        // left is 6 and they run 0xA00 to 0x1200.
        if ((flags & 0x1) != 0x0) {
            left = offsetX + (boxX + boxWidth);
        }
        else {
            left = offsetX - boxX;
        }
        int top;
        if ((flags & 0x2) != 0x0) {
            top = offsetY + (boxY + boxHeight);
        }
        else {
            top = offsetY - boxY;
        }
        // corners in 8.8 fixed point
        corners[0] = x - (left << 8);
        corners[1] = y - (top << 8);
        corners[2] = corners[0] + (boxWidth << 8);
        corners[3] = corners[1] + (boxHeight << 8);
    }
    
    /**
     * Unlike fillQuadCorners, this always applies the frame's offsets, adding them on a flipped
     * axis and subtracting otherwise, then draws the group at x - offsetX, y - offsetY. With
     * offsetX 0 and a frame x offset of 5, the group is drawn at x + 5, or at x - 5 when flipped.
     */
    final void drawFrame(final Graphics graphics, final int animation, final int frame, final int x, final int y, final int flags, int offsetX, int offsetY) {
        final int record = (this.animFrameStarts[animation] + frame) * 6;
        final int group = this.frameData[record] & 0xFF;
        if ((flags & 0x1) != 0x0) {
            offsetX += (short)((this.frameData[record + 2] & 0xFF) + ((this.frameData[record + 3] & 0xFF) << 8));
        }
        else {
            offsetX -= (short)((this.frameData[record + 2] & 0xFF) + ((this.frameData[record + 3] & 0xFF) << 8));
        }
        if ((flags & 0x2) != 0x0) {
            offsetY += (short)((this.frameData[record + 4] & 0xFF) + ((this.frameData[record + 5] & 0xFF) << 8));
        }
        else {
            offsetY -= (short)((this.frameData[record + 4] & 0xFF) + ((this.frameData[record + 5] & 0xFF) << 8));
        }
        this.drawFrameParts(graphics, group, x - offsetX, y - offsetY, flags ^ (this.frameData[record + 1] & 0x7), offsetX, offsetY);
    }
    
    /**
     * Draws the group's parts in record order, so later parts appear over earlier ones.
     */
    final void drawFrameParts(final Graphics graphics, final int group, final int x, final int y, final int flags, final int offsetX, final int offsetY) {
        for (int part = 0; part < (this.groupPartCounts[group] & 0xFF); ++part) {
            this.drawPartAt(graphics, group, part, x, y, flags);
        }
    }
    
    /**
     * Places a part by its signed offsets. On a flipped axis the offset is subtracted and the
     * image's stored size is taken off as well, so the part lands mirrored. A part with x offset 3
     * and width 10 covers x + 3 to x + 13 unflipped, and x - 13 to x - 3 flipped.
     */
    private void drawPartAt(final Graphics graphics, final int group, final int part, int x, int y, final int flags) {
        final int record = (this.groupPartStarts[group] + part) * 6;
        final int partFlags = this.partData[record + 5] & 0xFF;
        final int index = this.partData[record] & 0xFF;
        if ((flags & 0x1) != 0x0) {
            x -= (short)((this.partData[record + 1] & 0xFF) + ((this.partData[record + 2] & 0xFF) << 8));
        }
        else {
            x += (short)((this.partData[record + 1] & 0xFF) + ((this.partData[record + 2] & 0xFF) << 8));
        }
        if ((flags & 0x2) != 0x0) {
            y -= (short)((this.partData[record + 3] & 0xFF) + ((this.partData[record + 4] & 0xFF) << 8));
        }
        else {
            y += (short)((this.partData[record + 3] & 0xFF) + ((this.partData[record + 4] & 0xFF) << 8));
        }
        if ((flags & 0x1) != 0x0) {
            x -= (this.imageSizes[index << 1] & 0xFF);
        }
        if ((flags & 0x2) != 0x0) {
            y -= (this.imageSizes[(index << 1) + 1] & 0xFF);
        }
        // The part's low four flag bits are XORed in, and drawImageRegion reads only bits 0 and 1.
        this.drawImageRegion(graphics, index, x, y, flags ^ (partFlags & 0xF));
    }
    
    /**
     * Draws nothing for a zero-sized entry or when the current palette's Images are not built.
     */
    private void drawImageRegion(final Graphics graphics, final int index, final int x, final int y, final int flags) {
        final int storedWidth = this.imageSizes[index << 1] & 0xFF;
        final int storedHeight = this.imageSizes[(index << 1) + 1] & 0xFF;
        if (storedWidth <= 0 || storedHeight <= 0) {
            return;
        }
        Image image = null;
        // Only the palette's first slot is tested, so a palette whose image 0 is missing draws
        // none of its images.
        if (this.images != null && this.images[this.currentPalette * this.imageCount] != null) {
            image = this.images[this.currentPalette * this.imageCount + index];
        }
        if (image == null) {
            return;
        }
        // The Image's own size is used for the region, not the stored size.
        final int width = image.getWidth();
        final int height = image.getHeight();
        // bit 0 flips horizontally, bit 1 vertically
        if ((flags & 0x1) != 0x0) {
            // Both flips together make a half turn; anchor 0 is top-left.
            if ((flags & 0x2) != 0x0) {
                graphics.drawRegion(image, 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_ROT180, x, y, 0);
            }
            else {
                graphics.drawRegion(image, 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, 0);
            }
        }
        else if ((flags & 0x2) != 0x0) {
            // TRANS_MIRROR_ROT180 is a mirror followed by a half turn, which flips the image
            // vertically.
            graphics.drawRegion(image, 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, x, y, 0);
        }
        else {
            graphics.drawRegion(image, 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, 0);
        }
    }
    
    /**
     * The size of the image used by the group's first part, not the group's box.
     */
    final int getWidth(final int group) {
        final int record = this.groupPartStarts[group] * 6;
        return this.imageSizes[(this.partData[record] & 0xFF) << 1] & 0xFF;
    }
    
    final int getHeight(final int group) {
        final int record = this.groupPartStarts[group] * 6;
        return this.imageSizes[((this.partData[record] & 0xFF) << 1) + 1] & 0xFF;
    }
    
    /**
     * Expands one image's encoded block into width * height ARGB values through the current
     * palette. It returns null after releasePixels, and an unknown codec gives an all-zero array.
     */
    private int[] decodePixels(final int index) {
        if (this.pixelData == null || this.pixelOffsets == null) {
            return null;
        }
        final int width = this.imageSizes[index << 1] & 0xFF;
        final int height = this.imageSizes[(index << 1) + 1] & 0xFF;
        final int[] pixels = new int[width * height];
        // currentPalette selects a palette block: with 16 colours per palette, palette 2 starts at
        // entry 32.
        final int paletteStart = this.currentPalette * this.palette.length / this.paletteCount;
        final byte[] pixelData = this.pixelData;
        int position = this.pixelOffsets[index] & 0xFFFF;
        int count = 0;
        final int size = width * height;
        // A byte of 0x23 with bitMask 15 writes colour 3 three times: the high bits give 2, and
        // the loop writes run + 1 pixels.
        if (this.codec == -1) {
            // low bits pick the colour, high bits hold the extra repeat count
            int colorBits = 0;
            try {
                // colorBits becomes the number of colour bits, 4 for a mask of 15.
                for (; (this.bitMask & 1 << colorBits) != 0; ++colorBits) {
                }
                while (count < size) {
                    final int value = pixelData[position++] & 0xFF;
                    final int color = this.palette[paletteStart + (value & this.bitMask)];
                    int run = value >> colorBits;
                    while (run-- >= 0) {
                        pixels[count++] = color;
                    }
                }
            }
            catch (Exception ex) {
                // An index past either array ends decoding, keeping the pixels written so far.
                Engine.graphics.setClip(0, 0, 240, 320);
                Engine.graphics.setColor(0);
                Engine.graphics.fillRect(0, 0, 1, 1);
            }
        }
        else if (this.codec == 0x27F1) {
            // values above 127 give a run length, followed by the colour index
            while (count < size) {
                // The bytes 0x85 then 0x02 write colour 2 five times, while 0x80 uses up two bytes
                // and writes nothing.
                int value = pixelData[position++] & 0xFF;
                if (value > 127) {
                    final int color = this.palette[paletteStart + (pixelData[position++] & 0xFF)];
                    value -= 128;
                    while (value-- > 0) {
                        pixels[count++] = color;
                    }
                    continue;
                }
                pixels[count++] = this.palette[paletteStart + value];
            }
        }
        else if (this.codec == 0x64F0) {
            // lowMask picks the colour, the bits from lowBits up hold the extra repeat count
            while (count < size) {
                final int value = pixelData[position++] & 0xFF;
                final int color = this.palette[paletteStart + (value & this.lowMask)];
                // With two colours lowBits is 2, so 0x08 writes three pixels of colour 0.
                int run = value >> this.lowBits;
                while (run-- >= 0) {
                    pixels[count++] = color;
                }
            }
        }
        return pixels;
    }
    
    /**
     * Selects the palette that decodePixels reads and whose Images drawImageRegion draws;
     * buildImages switches it for the build and restores it afterwards.
     */
    final void setCurrentPalette(final int currentPalette) {
        this.currentPalette = currentPalette;
    }
}
