/**
 * Stores eight shorts per frame: source x, y, width and height, then draw offsets x and y, then
 * the frame's corner extents. drawFrame folds the flip and clip options into one flag word. It
 * hands clip or offset draws to paintTiles. Plain draws are clipped here against the target's clip
 * rectangle, and the skipped source pixels are worked out before paintFrame.
 */
public final class SpriteFrames
{
    public ImageResource owner;
    public short frameData[]; // packed transform data (8 shorts per frame)

    public final short getCornerX(int frame) { return frameData[(frame << 3) + 6]; }
    public final short getCornerY(int frame) { return frameData[(frame << 3) + 7]; }
    /**
     * Slot 5, the vertical draw offset.
     */
    public final short getOffsetY(int frame) { return frameData[(frame << 3) + 5]; }

    public final void drawFrame(int frame, Sprite2 target, short x, short y, short opacity, short palette, boolean flipH, boolean flipV, boolean clip, boolean offset) {
        // Build paint-op flags bitmask
        int flags = 0xFF;
        // Flip H and V give 0x30000, H alone 0x20000 and V alone 0x10000, on top of the low 0xFF.
        flags |= (flipH ? (flipV ? 196608 : 131072) : (flipV ? 65536 : 0));
        int srcOffset = 0;
        if (clip) srcOffset |= 0x80000;
        if (offset) srcOffset |= 0x100000;
        flags = (flags & ~0x180000) | srcOffset;

        int baseIdx = frame << 3;
        short adjX, adjY;
        if (flipH) {
            // Flipping mirrors the offset across the corner width. Example: corner 40, offset 5
            // and width 20 draw at x + 5 unflipped and at x + 15 flipped.
            adjX = (short)(x + getCornerX(frame) - frameData[(frame << 3) + 4] - frameData[(frame << 3) + 2]);
        } else {
            adjX = (short)(x + frameData[(frame << 3) + 4]);
        }
        if (flipV) {
            adjY = (short)(y + getCornerY(frame) - frameData[(frame << 3) + 5] - frameData[(frame << 3) + 3]);
        } else {
            adjY = (short)(y + frameData[(frame << 3) + 5]);
        }

        if (clip || offset) {
            target.paintTiles(owner, getCornerX(frame), getCornerY(frame),
                    (short)(adjX - x), (short)(adjY - y),
                    frameData[baseIdx], frameData[baseIdx + 1], frameData[baseIdx + 2], frameData[baseIdx + 3],
                    x, y, opacity, palette, flags);
        } else {
            ImageResource img = owner;
            short rx = frameData[baseIdx];
            short ry = frameData[baseIdx + 1];
            short rw = frameData[baseIdx + 2];
            short rh = frameData[baseIdx + 3];
            short destX = (short)(adjX + target.offsetX);
            short destY = (short)(adjY + target.offsetY);
            int op = flags & 0x70000;
            boolean rotated = (op == 327680 || op == 393216 || op == 458752 || op == 262144);

            // Rotated frames swap width and height; clip the drawn area against the target
            short drawX = destX;
            short drawY = destY;
            short fw = rotated ? rh : rw;
            short fh = rotated ? rw : rh;
            // Clipping happens only when target.drawing is false. The area shrinks to the overlap
            // of the draw rectangle and the clip rectangle.
            if (!target.drawing) {
                int clipR = target.clipX + target.clipWidth;
                int drawR = destX + fw;
                int clipB = target.clipY + target.clipHeight;
                int drawB = destY + fh;
                if (target.clipX > destX) drawX = target.clipX;
                if (target.clipY > destY) drawY = target.clipY;
                if (clipR < drawR) drawR = clipR;
                if (clipB < drawB) drawB = clipB;
                // Example: clip from 0 to 100, destX 90 and width 20 give drawR 110, cut to 100,
                // so 10 columns are drawn.
                fw = (short)(drawR - drawX);
                fh = (short)(drawB - drawY);
            }
            // A rectangle fully outside the clip area draws nothing.
            if (fw <= 0 || fh <= 0) return;

            boolean flipXFlag = RecordCache.isSecondFlagSet(flags);
            boolean flipYFlag = RecordCache.isFlagSet(flags);
            int srcOffX, srcOffY;
            if (rotated) {
                srcOffX = flipXFlag ? (rx + (destY + rw - (drawY + fh))) : (rx + (drawY - destY));
                srcOffY = flipYFlag ? (ry + (destX + rh - (drawX + fw))) : (ry + (drawX - destX));
            } else {
                // Columns cut on the left are skipped in the source. Example: destX -5 clipped to
                // 0 starts at rx + 5. When the flag test reports a mirrored axis, the offset is
                // taken from the far side instead.
                srcOffX = flipXFlag ? (rx + (destX + rw - (drawX + fw))) : (rx + (drawX - destX));
                srcOffY = flipYFlag ? (ry + (destY + rh - (drawY + fh))) : (ry + (drawY - destY));
            }
            target.paintFrame(img, drawX, drawY, srcOffX, srcOffY, fw, fh, flags);
        }
    }
}
