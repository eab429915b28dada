import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite loaded from a .bsprite resource: image sizes, part groups, frames and palettes are parsed
 * once, then turned into Images per palette by buildImages.
 */
final class Sprite
{
    int imageCount;
    byte[] imageSizes;
    byte[] groupPartCounts;
    short[] groupPartStarts;
    byte[] groupBoxes;
    byte[] partData;
    byte[] animFrameCounts;
    short[] animFrameStarts;
    private int currentPalette;
    byte[] frameData;
    short codec;
    int[] palette;
    int paletteCount;
    int lowMask;
    int lowBits;
    int bitMask;
    Image[] images;
    byte[] pixelData;
    short[] pixelOffsets;
    public static boolean mirrorX;
    public static boolean mirrorY;
    
    static {
        Sprite.mirrorX = false;
        Sprite.mirrorY = false;
    }
    
    Sprite() {
    }
    
    /**
     * Drops every table and image so the memory can be reclaimed; the sprite cannot be drawn
     * afterwards.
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
    
    Sprite(final int n) {
        try {
            final InputStream resourceAsStream = Engine.openResource(new StringBuffer().append("/").append(n).append(".bsprite").toString());
            final int available = resourceAsStream.available();
            final byte[] array = new byte[available];
            // The whole resource is read into one array and parsed from offset 0.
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
    
    private void parseData(final byte[] array, int n) {
        try {
            System.gc();
            // The first six bytes are skipped unread. Every count and 16-bit value below is
            // little-endian.
            ++n;
            ++n;
            ++n;
            ++n;
            ++n;
            ++n;
            final int imageCount = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            this.imageCount = imageCount;
            if (imageCount > 0) {
                // Two bytes per image: width then height, each 0 to 255.
                this.imageSizes = new byte[this.imageCount << 1];
                for (int i = 0; i < this.imageCount * 2; ++i) {
                    this.imageSizes[i] = array[n++];
                }
            }
            final int n2 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (n2 > 0) {
                // Six bytes per part record: image index, x and y as signed 16-bit offsets, then a
                // flag byte.
                this.partData = new byte[n2 * 6];
                System.arraycopy(array, n, this.partData, 0, this.partData.length);
                n += this.partData.length;
            }
            final int n3 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (n3 > 0) {
                this.groupPartCounts = new byte[n3];
                this.groupPartStarts = new short[n3];
                // Four bytes per group record: part count, an unused byte, then the 16-bit index
                // of its first part record.
                for (int j = 0; j < n3; ++j) {
                    this.groupPartCounts[j] = array[n++];
                    ++n;
                    this.groupPartStarts[j] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                }
                // A four-byte box per group follows: x and y signed, width and height unsigned, as
                // read by computeGroupCorners.
                final int n4 = n3 << 2;
                this.groupBoxes = new byte[n4];
                for (int k = 0; k < n4; ++k) {
                    this.groupBoxes[k] = array[n++];
                }
            }
            final int n5 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (n5 > 0) {
                // 7-byte records packed into 6 bytes; byte 1 holds both attribute and flags
                this.frameData = new byte[n5 * 6];
                final byte[] array2 = new byte[n5 * 7];
                System.arraycopy(array, n, array2, 0, array2.length);
                n += array2.length;
                for (int l = 0; l < n5; ++l) {
                    this.frameData[l * 6] = array2[l * 7];
                    this.frameData[l * 6 + 2] = array2[l * 7 + 2];
                    this.frameData[l * 6 + 3] = array2[l * 7 + 3];
                    this.frameData[l * 6 + 4] = array2[l * 7 + 4];
                    this.frameData[l * 6 + 5] = array2[l * 7 + 5];
                    // The shift keeps only the attribute's low five bits; the flag byte must be 0
                    // to 7 or it overwrites the attribute.
                    this.frameData[l * 6 + 1] = (byte)((array2[l * 7 + 1] << 3 & 0xFF) | array2[l * 7 + 6]);
                }
            }
            final int n6 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (n6 > 0) {
                this.animFrameCounts = new byte[n6];
                this.animFrameStarts = new short[n6];
                // Same four-byte layout: piece type, an unused byte, then the index of the piece's
                // first frame record.
                for (int n7 = 0; n7 < n6; ++n7) {
                    this.animFrameCounts[n7] = array[n++];
                    ++n;
                    this.animFrameStarts[n7] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                }
            }
            // Without images there is no palette or pixel data to read.
            if (this.imageCount <= 0) {
                System.gc();
                return;
            }
            final short n8 = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
            this.paletteCount = (array[n++] & 0xFF);
            final int n9 = array[n++] & 0xFF;
            this.palette = new int[this.paletteCount * n9];
            // n8 selects the pixel format of the palette entries
            for (int n10 = 0; n10 < this.paletteCount; ++n10) {
                // An unrecognised format leaves this block's entries at 0 and consumes no bytes.
                switch (n8) {
                    case 17476: {
                        for (int n11 = 0; n11 < n9; ++n11, n += 2) {
                            final int n12 = (array[n] & 0xFF) + ((array[n + 1] & 0xFF) << 8);
                            // Each 4-bit channel is doubled into 8 bits: 0xF0A5 becomes
                            // 0xFF00AA55.
                            this.palette[n10 * n9 + n11] = ((n12 & 0xF000) << 16 | (n12 & 0xF000) << 12 | (n12 & 0xF00) << 12 | (n12 & 0xF00) << 8 | (n12 & 0xF0) << 8 | (n12 & 0xF0) << 4 | (n12 & 0xF) << 4 | (n12 & 0xF));
                        }
                        continue;
                    }
                    case 21781: {
                        for (int n13 = 0; n13 < n9; ++n13, n += 2) {
                            final int n14 = (array[n] & 0xFF) + ((array[n + 1] & 0xFF) << 8);
                            int n15 = -16777216;
                            // Bit 15 set means opaque, clear means fully transparent; 5-bit
                            // channels fill the top of each byte, so 0xFFFF becomes 0xFFF8F8F8.
                            if ((n14 & 0x8000) != 0x8000) {
                                n15 = 0;
                            }
                            this.palette[n10 * n9 + n13] = (n15 | (n14 & 0x7C00) << 9 | (n14 & 0x3E0) << 6 | (n14 & 0x1F) << 3);
                        }
                        continue;
                    }
                    case 25861: {
                        for (int n16 = 0; n16 < n9; ++n16, n += 2) {
                            final int n17 = (array[n] & 0xFF) + ((array[n + 1] & 0xFF) << 8);
                            int n18 = -16777216;
                            // Only the value 63519 is transparent; channels are 5, 6 and 5 bits,
                            // so 0xFFFF becomes 0xFFF8FCF8.
                            if (n17 == 63519) {
                                n18 = 0;
                            }
                            this.palette[n10 * n9 + n16] = (n18 | (n17 & 0xF800) << 8 | (n17 & 0x7E0) << 5 | (n17 & 0x1F) << 3);
                        }
                        continue;
                    }
                    case -30584: {
                        for (int n19 = 0; n19 < n9; ++n19) {
                            // Four bytes per entry, taken as 0xAARRGGBB.
                            this.palette[n10 * n9 + n19] = ((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8) + ((array[n++] & 0xFF) << 16) + ((array[n++] & 0xFF) << 24));
                        }
                        continue;
                    }
                }
            }
            this.codec = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
            if (this.codec == 25840) {
                int n20 = n9 - 1;
                this.lowMask = 1;
                this.lowBits = 1;
                while (n20 != 0) {
                    n20 >>= 1;
                    this.lowMask <<= 1;
                    ++this.lowBits;
                }
                --this.lowMask;
            }
            if (this.codec == -1) {
                // bitMask covers the bits a colour index needs: 16 colours give 15, 5 colours give
                // 7.
                int bitMask = 1;
                for (int n21 = n9 - 1; n21 != 0; n21 >>= 1) {
                    bitMask <<= 1;
                }
                this.bitMask = bitMask - 1;
            }
            if (this.imageCount > 0) {
                // first pass measures the blocks, second pass copies them
                this.pixelOffsets = new short[this.imageCount];
                int n22 = 0;
                int n23 = n;
                for (int n24 = 0; n24 < this.imageCount; ++n24) {
                    final int n25 = (array[n23++] & 0xFF) + ((array[n23++] & 0xFF) << 8);
                    this.pixelOffsets[n24] = (short)n22;
                    n23 += n25;
                    n22 += n25;
                }
                this.pixelData = new byte[n22];
                for (int n26 = 0; n26 < this.imageCount; ++n26) {
                    final int n27 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
                    System.arraycopy(array, n, this.pixelData, this.pixelOffsets[n26] & 0xFFFF, n27);
                    n += n27;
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
     * Builds palette paletteIndex's Images for indexes first to n, -1 meaning the last,
     * stored at paletteIndex * imageCount + index. A non-negative copiedPalette first copies that
     * palette's references.
     */
    final void buildImages(final int paletteIndex, int first, int n, final int copiedPalette, final boolean b) {
        if (this.imageCount == 0) {
            return;
        }
        if (n == -1) {
            n = this.imageCount - 1;
        }
        if (this.images == null) {
            this.images = new Image[this.paletteCount * this.imageCount];
        }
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
        for (int j = first; j <= n; ++j) {
            final int n2 = this.imageSizes[j * 2] & 0xFF;
            final int n3 = this.imageSizes[j * 2 + 1] & 0xFF;
            if (n2 > 0 && n3 > 0) {
                final int[] decodePixels = this.decodePixels(j);
                if (decodePixels != null) {
                    // first is reused as a flag: 1 when any pixel has alpha 0, so the Image
                    // keeps its alpha channel.
                    first = 0;
                    final int n4 = n2 * n3;
                    for (int k = 0; k < n4; ++k) {
                        if ((decodePixels[k] & 0xFF000000) == 0x0) {
                            first = 1;
                        }
                    }
                    this.images[paletteIndex * this.imageCount + j] = Image.createRGBImage(decodePixels, n2, n3, first == 1);
                }
            }
        }
        System.gc();
        Thread.yield();
        this.setCurrentPalette(savedPalette);
        // After releasePixels, decodePixels returns null, so later calls only copy references and
        // build nothing new.
        if (b) {
            this.releasePixels();
        }
        System.gc();
    }
    
    public final void releasePixels() {
        this.pixelData = null;
        this.pixelOffsets = null;
        this.palette = null;
    }
    
    final int getFrameAttr(final int n, final int n2) {
        // The attribute sits in the upper five bits of byte 1, as packed by parseData.
        return (this.frameData[(this.animFrameStarts[n] + n2) * 6 + 1] & 0xFF) >> 3;
    }
    
    final int getFrameCount(final int n) {
        return this.animFrameCounts[n] & 0xFF;
    }
    
    final void fillQuadCorners(final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, int n6, int n7, final boolean mirrorX) {
        // mirrorX is static, so the value set here is what computeGroupCorners sees for every
        // sprite until the next call.
        Sprite.mirrorX = mirrorX;
        // Frame records are six bytes: part group, packed attribute and flags, then x and y
        // offsets as signed 16-bit values.
        final int n8 = (this.animFrameStarts[n] + n2) * 6;
        final int n9 = this.frameData[n8] & 0xFF;
        // Bit 0x20 applies the frame's own offset; flip bits 0 and 1 choose whether it is added or
        // subtracted.
        if ((n5 & 0x20) != 0x0) {
            if ((n5 & 0x1) != 0x0) {
                n6 += (short)((this.frameData[n8 + 2] & 0xFF) + ((this.frameData[n8 + 3] & 0xFF) << 8));
            }
            else {
                n6 -= (short)((this.frameData[n8 + 2] & 0xFF) + ((this.frameData[n8 + 3] & 0xFF) << 8));
            }
            if ((n5 & 0x2) != 0x0) {
                n7 += (short)((this.frameData[n8 + 4] & 0xFF) + ((this.frameData[n8 + 5] & 0xFF) << 8));
            }
            else {
                n7 -= (short)((this.frameData[n8 + 4] & 0xFF) + ((this.frameData[n8 + 5] & 0xFF) << 8));
            }
        }
        // The frame's three flag bits are XORed in, so a flipped frame drawn flipped again appears
        // unflipped.
        this.computeGroupCorners(array, n9, n3, n4, n5 ^ (this.frameData[n8 + 1] & 0x7), n6, n7);
    }
    
    private void computeGroupCorners(final int[] array, final int n, final int n2, final int n3, final int n4, int n5, int n6) {
        int n7 = n << 2;
        int n8 = this.groupBoxes[n7++];
        int n9 = this.groupBoxes[n7++];
        int n10 = this.groupBoxes[n7++] & 0xFF;
        int n11 = this.groupBoxes[n7] & 0xFF;
        if (Sprite.mirrorX) {
            if (Sprite.mirrorY) {
                n11 = 320;
            }
            else {
                n9 -= 320;
                n11 += 320;
            }
        }
        int n12;
        // With a flip bit set the box is measured from its far edge, mirroring it about the
        // anchor: x -4 and width 10 give 6 instead of 4.
        if ((n4 & 0x1) != 0x0) {
            n12 = n5 + (n8 + n10);
        }
        else {
            n12 = n5 - n8;
        }
        int n13;
        if ((n4 & 0x2) != 0x0) {
            n13 = n6 + (n9 + n11);
        }
        else {
            n13 = n6 - n9;
        }
        // corners in 8.8 fixed point
        array[0] = n2 - (n12 << 8);
        array[1] = n3 - (n13 << 8);
        array[2] = array[0] + (n10 << 8);
        array[3] = array[1] + (n11 << 8);
    }
    
    final void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, int n6, int n7) {
        final int n8 = (this.animFrameStarts[n] + n2) * 6;
        final int n9 = this.frameData[n8] & 0xFF;
        // When flipped the offset is applied in the opposite direction, so the frame mirrors about
        // its anchor.
        if ((n5 & 0x1) != 0x0) {
            n6 += (short)((this.frameData[n8 + 2] & 0xFF) + ((this.frameData[n8 + 3] & 0xFF) << 8));
        }
        else {
            n6 -= (short)((this.frameData[n8 + 2] & 0xFF) + ((this.frameData[n8 + 3] & 0xFF) << 8));
        }
        if ((n5 & 0x2) != 0x0) {
            n7 += (short)((this.frameData[n8 + 4] & 0xFF) + ((this.frameData[n8 + 5] & 0xFF) << 8));
        }
        else {
            n7 -= (short)((this.frameData[n8 + 4] & 0xFF) + ((this.frameData[n8 + 5] & 0xFF) << 8));
        }
        this.drawFrameParts(graphics, n9, n3 - n6, n4 - n7, n5 ^ (this.frameData[n8 + 1] & 0x7), n6, n7);
    }
    
    final void drawFrameParts(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // Parts are drawn in order, so later parts cover earlier ones.
        for (int n7 = 0; n7 < (this.groupPartCounts[n] & 0xFF); ++n7) {
            this.drawPartAt(graphics, n, n7, n2, n3, n4);
        }
    }
    
    private void drawPartAt(final Graphics graphics, final int n, final int part, int n2, int n3, final int n4) {
        final int n5 = (this.groupPartStarts[n] + part) * 6;
        final int n6 = this.partData[n5 + 5] & 0xFF;
        final int n7 = this.partData[n5] & 0xFF;
        if ((n4 & 0x1) != 0x0) {
            n2 -= (short)((this.partData[n5 + 1] & 0xFF) + ((this.partData[n5 + 2] & 0xFF) << 8));
        }
        else {
            n2 += (short)((this.partData[n5 + 1] & 0xFF) + ((this.partData[n5 + 2] & 0xFF) << 8));
        }
        if ((n4 & 0x2) != 0x0) {
            n3 -= (short)((this.partData[n5 + 3] & 0xFF) + ((this.partData[n5 + 4] & 0xFF) << 8));
        }
        else {
            n3 += (short)((this.partData[n5 + 3] & 0xFF) + ((this.partData[n5 + 4] & 0xFF) << 8));
        }
        // A flipped image is also shifted back by its own width or height so it covers the same
        // area mirrored.
        if ((n4 & 0x1) != 0x0) {
            n2 -= (this.imageSizes[n7 << 1] & 0xFF);
        }
        if ((n4 & 0x2) != 0x0) {
            n3 -= (this.imageSizes[(n7 << 1) + 1] & 0xFF);
        }
        this.drawImageRegion(graphics, n7, n2, n3, n4 ^ (n6 & 0xF));
    }
    
    private void drawImageRegion(final Graphics graphics, final int n, int n2, int n3, final int n4) {
        final int n5 = this.imageSizes[n << 1] & 0xFF;
        final int n6 = this.imageSizes[(n << 1) + 1] & 0xFF;
        if (n5 <= 0 || n6 <= 0) {
            return;
        }
        Image image = null;
        // Nothing is drawn for a palette whose first image was never built, even if its other
        // images were.
        if (this.images != null && this.images[this.currentPalette * this.imageCount] != null) {
            image = this.images[this.currentPalette * this.imageCount + n];
        }
        if (image == null) {
            return;
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        n2 += 0;
        n3 += 0;
        // bit 0 flips horizontally, bit 1 vertically
        if ((n4 & 0x1) != 0x0) {
            // In MIDP, transforms 3, 2 and 1 are rotate 180, mirror and mirror-rotate-180, so both
            // flips together make a half turn; anchor 0 is top-left.
            if ((n4 & 0x2) != 0x0) {
                graphics.drawRegion(image, 0, 0, width, height, 3, n2, n3, 0);
            }
            else {
                graphics.drawRegion(image, 0, 0, width, height, 2, n2, n3, 0);
            }
        }
        else if ((n4 & 0x2) != 0x0) {
            graphics.drawRegion(image, 0, 0, width, height, 1, n2, n3, 0);
        }
        else {
            graphics.drawRegion(image, 0, 0, width, height, 0, n2, n3, 0);
        }
    }
    
    final int getWidth(final int n) {
        final int n2 = (this.groupPartStarts[n] + 0) * 6;
        return this.imageSizes[(this.partData[n2] & 0xFF) << 1] & 0xFF;
    }
    
    final int getHeight(final int n) {
        final int n2 = (this.groupPartStarts[n] + 0) * 6;
        return this.imageSizes[((this.partData[n2] & 0xFF) << 1) + 1] & 0xFF;
    }
    
    private int[] decodePixels(final int n) {
        if (this.pixelData == null || this.pixelOffsets == null) {
            return null;
        }
        final int n2 = this.imageSizes[n << 1] & 0xFF;
        final int n3 = this.imageSizes[(n << 1) + 1] & 0xFF;
        final int[] array = new int[n2 * n3];
        // currentPalette selects a palette block: with 16 colours per palette, palette 2 starts at
        // entry 32.
        final int n4 = this.currentPalette * this.palette.length / this.paletteCount;
        final byte[] pixelData = this.pixelData;
        int n5 = this.pixelOffsets[n] & 0xFFFF;
        int n6 = 0;
        final int n7 = n2 * n3;
        if (this.codec == -1) {
            // low bits pick the colour, high bits hold the extra repeat count
            int n8 = 0;
            try {
                // n8 becomes the number of colour bits, 4 for a mask of 15.
                for (; (this.bitMask & 1 << n8) != 0; ++n8) {
                }
                while (n6 < n7) {
                    final int value = pixelData[n5++] & 0xFF;
                    final int color = this.palette[n4 + (value & this.bitMask)];
                    int run = value >> n8;
                    // Each byte writes run + 1 pixels: with mask 15, 0x35 writes four pixels of
                    // colour 5.
                    while (run-- >= 0) {
                        array[n6++] = color;
                    }
                }
            }
            catch (Exception ex) {
                Engine.graphics.setClip(0, 0, 240, 320);
                Engine.graphics.setColor(0);
                Engine.graphics.fillRect(0, 0, 1, 1);
            }
        }
        else if (this.codec == 10225) {
            // values above 127 give a run length, followed by the colour index
            while (n6 < n7) {
                int k = pixelData[n5++] & 0xFF;
                // 0x85 followed by 0x02 writes five pixels of colour 2.
                if (k > 127) {
                    final int color = this.palette[n4 + (pixelData[n5++] & 0xFF)];
                    k -= 128;
                    while (k-- > 0) {
                        array[n6++] = color;
                    }
                    continue;
                }
                array[n6++] = this.palette[n4 + k];
            }
        }
        else if (this.codec == 25840) {
            // lowMask picks the colour, the bits from lowBits up hold the extra repeat count
            while (n6 < n7) {
                final int value = pixelData[n5++] & 0xFF;
                final int color = this.palette[n4 + (value & this.lowMask)];
                // With two colours lowBits is 2, so 0x08 writes three pixels of colour 0.
                int run = value >> this.lowBits;
                while (run-- >= 0) {
                    array[n6++] = color;
                }
            }
        }
        return array;
    }
    
    final void setCurrentPalette(final int currentPalette) {
        this.currentPalette = currentPalette;
    }
}
