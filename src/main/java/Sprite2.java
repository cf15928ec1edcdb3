/**
 * Abstract drawing surface that shifts local coordinates by offsetX/offsetY, clips against an
 * absolute clip rectangle and keeps up to three dirty regions. paintTiles repeats an image across
 * a span in tile-sized cells, trims each cell to the span and the clip, and passes each remaining
 * piece to the subclass's paintFrame. drawLayer tests text against the clip before letting a
 * TextLayout draw it, and addRegion folds changed rectangles into the region slots. paintTiles
 * raises drawing while it paints; drawLayer raises it only for text wholly inside the clip; both
 * clear it at the end.
 */
public abstract class Sprite2 {

    public int state = -1;
    public boolean active = true;
    public short[] regionXs = new short[3], regionYs = new short[3];
    public short[] regionWidths = new short[3], regionHeights = new short[3];
    /**
     * Cached width*height of each used region, which addRegion reads to measure how much empty
     * area a merge would add.
     */
    public int[] regionAreas = new int[3];
    /**
     * Number of used region slots, 0 to 3; addRegion only appends while it is below 3.
     */
    public int regionCount;

    public short offsetX, offsetY;
    /**
     * Largest extra area addRegion accepts when growing a region to cover a new rectangle; seeded
     * from size[0].
     */
    public int limit;
    /**
     * Clip rectangle in absolute coordinates, with offsetX/offsetY already added, as setClipOffset
     * does.
     */
    public short clipX, clipY, clipWidth, clipHeight;
    public boolean drawing;

    public int frame;
    public short[] bounds;
    public int[] extent;

    /**
     * size needs at least three entries: all three go into extent, the first two give the bounds
     * quad from the origin, and the first also seeds limit.
     */
    public Sprite2(int[] size) {
        int[] ext = new int[3];
        ext[0] = size[0];
        ext[1] = size[1];
        ext[2] = size[2];
        extent = ext;
        bounds = RecordCache.newShortQuad((short) 0, (short) 0, (short) size[0], (short) size[1]);
        limit = size[0];
    }

    public abstract void drawFrame(short x, short y, short width, short height, int r, int g, int b);

    public abstract void applyBounds(short[] rgb);

    public final void paintTiles(ImageResource sheet, short tileW, short tileH, short destW, short destH, short srcX, short srcY, short w, short h,
            short flipLeft, short flipTop, short spanX, short spanY, int transform) {
        // Bits 16-18 of transform choose the orientation: 0x30000 flips both axes, 0x20000 only
        // horizontally, 0x10000 only vertically, and 0x40000 to 0x70000 swap width and height
        // further down.
        int turn = transform & 0x70000;
        boolean flipH = (turn == 196608 || turn == 131072);
        boolean flipV = (turn == 196608 || turn == 65536);
        // The span is made absolute and intersected with the clip, e.g. flipLeft 10, offsetX 5 and
        // spanX 100 give 15..115, which a clip of 0..100 trims to 15..100, so visW is 85.
        short x0 = (short)(flipLeft + offsetX); short y0 = (short)(flipTop + offsetY);
        int clipR = clipX + clipWidth; int spanR = x0 + spanX;
        int clipB = clipY + clipHeight; int spanB = y0 + spanY;
        if (clipX > x0) x0 = clipX;
        if (clipY > y0) y0 = clipY;
        if (clipR < spanR) spanR = clipR;
        if (clipB < spanB) spanB = clipB;
        short visW = (short)(spanR - x0), visH = (short)(spanB - y0);
        // No part of the span is inside the clip, so nothing is painted and drawing is never set.
        if (visW <= 0 || visH <= 0) return;
        // The loop bounds return to local coordinates so the tile phase can be measured from
        // flipLeft/flipTop.
        int srcRight = x0 - offsetX + visW;
        int srcBottom = y0 - offsetY + visH;
        int stepY;
        for (int rowY = y0 - offsetY; rowY < srcBottom; rowY += stepY) {
            // rowY never starts above flipTop, so tileBy stays in 0..tileH-1 and stepY is
            // positive; each step ends at the next tile edge or at srcBottom, e.g. rowY 50,
            // flipTop 10 and tileH 16 give tileBy 8 and a step of at most 8, to row 58.
            int tileBy = (rowY - flipTop) % tileH;
            int cellEndY = srcBottom - rowY + tileBy;
            if (tileH < cellEndY) cellEndY = tileH;
            stepY = cellEndY - tileBy;
            // Within each tile the image of height h starts destH below the tile top: insetY is
            // the blank space still above it in this piece, skipY the image rows already passed,
            // hh the rows shown. With tileH 16, destH 4 and h 8, tileBy 0 gives inset 4, skip 0,
            // hh 8; tileBy 6 gives inset 0, skip 2, hh 6; tileBy 14 gives hh 0.
            int insetY = destH - tileBy;
            if (insetY < 0) insetY = 0;
            int skipY = tileBy - destH;
            if (skipY < 0) skipY = 0;
            int h2 = cellEndY - destH;
            if (h < h2) h2 = h;
            int hh = h2 - skipY;
            if (hh < 0) hh = 0;
            // A vertical flip takes the source rows from the opposite end of the image, at h - h2.
            if (flipV) skipY = h - h2;
            int stepX;
            for (int colX = x0 - offsetX; colX < srcRight; colX += stepX) {
                // The same phase and inset arithmetic as for rows, using tileW, destW and w.
                int tileBx = (colX - flipLeft) % tileW;
                int cellEndX = srcRight - colX + tileBx;
                if (tileW < cellEndX) cellEndX = tileW;
                stepX = cellEndX - tileBx;
                int insetX = destW - tileBx;
                if (insetX < 0) insetX = 0;
                int skipX = tileBx - destW;
                if (skipX < 0) skipX = 0;
                int w2 = cellEndX - destW;
                if (w < w2) w2 = w;
                int ww = w2 - skipX;
                if (ww < 0) ww = 0;
                // A horizontal flip likewise takes the source columns from the far end of the
                // image.
                if (flipH) skipX = w - w2;
                drawing = true;
                // cellX/cellY locate the piece in the sheet; dstX/dstY put the destination back
                // into absolute coordinates.
                short cellX = (short)(srcX + skipX);
                short cellY = (short)(srcY + skipY);
                short cellW = (short) ww;
                short cellH = (short) hh;
                short dstX = (short)((short)(colX + insetX) + offsetX);
                short dstY = (short)(offsetY + (short)(rowY + insetY));
                // Turns 0x40000 to 0x70000 rotate the piece, so the drawn width is the source
                // height and the drawn height the source width.
                boolean swapDims = turn == 327680 || turn == 393216 || turn == 458752 || turn == 262144;
                short drawX = dstX, drawY = dstY;
                short drawW = swapDims ? cellH : cellW;
                short drawH = swapDims ? cellW : cellH;
                if (!drawing) {
                    int cx = clipX + clipWidth;
                    int endX = dstX + drawW;
                    int cy = clipY + clipHeight;
                    int endY = dstY + drawH;
                    if (clipX > dstX) drawX = clipX;
                    if (clipY > dstY) drawY = clipY;
                    if (cx < endX) endX = cx;
                    if (cy < endY) endY = cy;
                    drawW = (short) (endX - drawX);
                    drawH = (short) (endY - drawY);
                }
                // Pieces with no width or height, such as the tileBy 14 case above, are skipped.
                if (drawW > 0 && drawH > 0) {
                    // The source origin moves by any offset between the draw and cell rectangles,
                    // measured from the far edge when the matching mirror flag in transform is
                    // set; with swapped dimensions the x offset comes from the y axis and the y
                    // offset from the x axis.
                    boolean mirrorX = RecordCache.isSecondFlagSet(transform);
                    boolean mirrorY = RecordCache.isFlagSet(transform);
                    int frameX, frameY;
                    if (swapDims) {
                        frameX = mirrorX ? cellX + (dstY + cellW - (drawY + drawH)) : cellX + (drawY - dstY);
                        frameY = mirrorY ? cellY + (dstX + cellH - (drawX + drawW)) : cellY + (drawX - dstX);
                    } else {
                        frameX = mirrorX ? cellX + (dstX + cellW - (drawX + drawW)) : cellX + (drawX - dstX);
                        frameY = mirrorY ? cellY + (dstY + cellH - (drawY + drawH)) : cellY + (drawY - dstY);
                    }
                    paintFrame(sheet, drawX, drawY, frameX, frameY, drawW, drawH, transform);
                }
            }
        }
        // Cleared once every piece has been handed to paintFrame.
        drawing = false;
    }

    /**
     * Called once per visible piece with the absolute destination, the source origin in the sheet,
     * the drawn size and the unchanged transform.
     */
    public abstract void paintFrame(ImageResource sheet, int x, int y, int srcX, int srcY, int width, int height, int transform);

    public final void setClipOffset(short x, short y, short width, short height) {
        // Shifts a local clip by the current offset so that clipX/clipY stay absolute.
        setClip((short) (x + offsetX), (short) (y + offsetY), width, height);
    }

    public final void setClip(short x, short y, short width, short height) {
        clipX = x; clipY = y; clipWidth = width; clipHeight = height;
    }

    // Merges the rectangle into one of up to three regions; when all are used,
    // either grows the cheapest region or merges the cheapest pair to free a slot.
    public final void addRegion(short x, short y, short w, short h) {
        // Empty or negative-sized rectangles add no region.
        if (w <= 0 || h <= 0) return;
        short bestX = 0, bestY = 0, bestW = 0, bestH = 0;
        // Only unions smaller than 2000000 replace bestArea; bestSlot and otherSlot default to
        // slots 0 and 1.
        int bestArea = 2000000; int bestSlot = 0; int otherSlot = 1; boolean pairMerged = false;
        int newArea = w * h;
        int[] slots = regionAreas;
        int count = regionCount;
        // Joins the new rectangle to the first region whose bounding union wastes no more than
        // limit beyond the two areas, e.g. with limit 10 a 10x10 region at 0,0 and a 10x10
        // rectangle at 10,0 unite into 20x10, waste 200 - 200 = 0, so they merge.
        for (int i = 0; i < count; i++) {
            short rx = regionXs[i];
            short ry = regionYs[i];
            short rw = regionWidths[i];
            short rh = regionHeights[i];
            short ox = x;
            if (rx < x) ox = rx;
            short oy = y;
            if (ry < y) oy = ry;
            short right = (short) (x + w);
            short regionRight = (short) (rx + rw);
            if (regionRight > right) right = regionRight;
            short ow = (short) (right - ox);
            short bottom = (short) (y + h);
            short regionBottom = (short) (ry + rh);
            if (regionBottom > bottom) bottom = regionBottom;
            short oh = (short) (bottom - oy);
            int oa = ow * oh;
            if (oa - (regionAreas[i] + newArea) <= limit) {
                regionXs[i] = ox;
                regionYs[i] = oy;
                regionWidths[i] = ow;
                regionHeights[i] = oh;
                slots[i] = oa;
                return;
            }
            // Otherwise the smallest union seen so far is kept as the fallback for when all three
            // slots are full.
            if (oa < bestArea) { bestArea = oa; bestX = ox; bestY = oy; bestW = ow; bestH = oh; bestSlot = i; }
        }
        // A free slot takes the rectangle unchanged.
        if (count < 3) {
            regionXs[count] = x;
            regionYs[count] = y;
            regionWidths[count] = w;
            regionHeights[count] = h;
            slots[count] = newArea;
            regionCount++;
            return;
        }
        // With all slots full, if some pair of existing regions has a smaller union than any
        // region joined with the new rectangle, that pair is merged into the first slot of the
        // pair and the new rectangle takes the second; otherwise the new rectangle is joined to
        // its best region.
        for (int i = 0; i < 2; i++)
            for (int j = i + 1; j < 3; j++) {
                short rx0 = regionXs[i], ry0 = regionYs[i], rw0 = regionWidths[i], rh0 = regionHeights[i];
                short rx1 = regionXs[j], ry1 = regionYs[j], rw1 = regionWidths[j], rh1 = regionHeights[j];
                short ox = rx1; if (rx0 < rx1) ox = rx0;
                short oy = ry1; if (ry0 < ry1) oy = ry0;
                short right = (short) (rx1 + rw1);
                short firstRight = (short) (rx0 + rw0);
                if (firstRight > right) right = firstRight;
                short ow = (short) (right - ox);
                short bottom = (short) (ry1 + rh1);
                short firstBottom = (short) (ry0 + rh0);
                if (firstBottom > bottom) bottom = firstBottom;
                short oh = (short) (bottom - oy);
                int oa = ow * oh;
                if (oa < bestArea) {
                    pairMerged = true; bestArea = oa; bestX = ox; bestY = oy; bestW = ow; bestH = oh; bestSlot = i; otherSlot = j;
                }
            }
        regionXs[bestSlot] = bestX;
        regionYs[bestSlot] = bestY;
        regionWidths[bestSlot] = bestW;
        regionHeights[bestSlot] = bestH;
        slots[bestSlot] = bestArea;
        if (pairMerged) {
            regionXs[otherSlot] = x; regionYs[otherSlot] = y; regionWidths[otherSlot] = w; regionHeights[otherSlot] = h;
            slots[otherSlot] = newArea;
        }
    }

    public final void drawLayer(NullTermString text, short xs, short ys, short w, short h, TextLayout anchor, byte align, int start,
            int dirVal, short lineH) {
        // Text that is empty from start draws nothing.
        if (text.bytes[start] == 0) return;
        // x/y are absolute for the clip tests, while the TextLayout still receives the local
        // xs/ys.
        short x = (short)(xs + offsetX); short y = (short)(ys + offsetY);
        // Uses inclusive right and bottom edges: true when the text lies wholly inside the clip.
        boolean clipHit = x >= clipX && y >= clipY && (short) (x + w - 1) <= (short) (clipX + clipWidth - 1)
                && (short) (y + h - 1) <= (short) (clipY + clipHeight - 1);
        if (clipHit) {
            drawing = true;
        } else {
            // A partial overlap draws with drawing left as it was; no overlap returns without
            // drawing.
            boolean hits = x + w > clipX && y + h > clipY && (clipX + clipWidth) > x && (clipY + clipHeight) > y;
            if (!hits) return;
        }
        // Alignment shifts only x, by alignOffset of align, w and lineH.
        anchor.draw(this, text,
                (short)(xs + RecordCache.alignOffset(align, w, lineH)),
                ys, lineH, start, dirVal);
        drawing = false;
    }
}
