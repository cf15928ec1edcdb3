/*
 * Full-screen canvas that forwards visibility changes, pointer input and key input to the host as
 * short event codes, and paints only the dirty regions listed on the loader surface. paint holds
 * the GameGlobals.obj lock: it takes the clip bounds from the loader once, hands over the
 * Graphics, merges regions whose bounding box wastes little area, paints the camera once per
 * region clipped to that region, then empties the list. After the lock it clears the running flag,
 * and a pending repaint request sets the flag again and invalidates the camera.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The loader's bounds are cached in left, top, width and height on the first paint; the renderer
 * is read from GameGlobals.loader once, in the constructor.
 */
public final class GameCanvas extends Canvas {
    private short left;
    private short top;
    private short width;
    private short height;
    private boolean initialized;
    private ClipRenderer renderer;
    public int pendingFrames;

    public GameCanvas() {
        setFullScreenMode(true);
        renderer = GameGlobals.loader;
    }

    /**
     * Hiding the canvas stops the host and marks it paused; showNotify resumes it and posts event
     * 7.
     */
    public final void hideNotify() {
        GameGlobals.midletHost.onStop();
        GameGlobals.midletHost.paused = true;
    }

    public final void showNotify() {
        GameGlobals.midletHost.onResume();
        GameGlobals.midletHost.postEvent((short) 7, (short) 0, (short) 0);
    }

    public final void sizeChanged(int w, int h) {
    }

    public final void pointerDragged(int x, int y) {
        // Pointer events use code 10 for a drag, 9 for a press and 11 for a release, with the
        // coordinates cast to short.
        GameGlobals.midletHost.postEvent((short) 10, (short) x,
                                         (short) y);
    }

    public final void pointerPressed(int x, int y) {
        GameGlobals.midletHost.postEvent((short) 9, (short) x,
                                         (short) y);
    }

    public final void pointerReleased(int x, int y) {
        GameGlobals.midletHost.postEvent((short) 11, (short) x,
                                         (short) y);
    }

    public final void keyPressed(int keyCode) {
        // The high 16 bits of the key code become the first event argument and the low 16 bits the
        // second; keyCode 53 gives 0 and 53, and -5 gives -1 and -5 because the shift keeps the
        // sign.
        GameGlobals.midletHost.postEvent((short) 1, (short) (keyCode >> 16),
                                         (short) keyCode);
    }

    public final void keyReleased(int keyCode) {
        GameGlobals.midletHost.postEvent((short) 2, (short) (keyCode >> 16),
                                         (short) keyCode);
    }

    public final void paint(Graphics graphics) {
        // The region lists and clip are read and rewritten while holding GameGlobals.obj, so code
        // that takes the same lock can't interleave with a paint.
        synchronized (GameGlobals.obj) {
            if (!initialized) {
                short[] bounds = GameGlobals.loader.bounds;
                left = bounds[0];
                top = bounds[1];
                width = bounds[2];
                height = bounds[3];
                initialized = true;
            }
            renderer.setClipRect(left, top, width, height);
            renderer.graphics = graphics;
            Sprite2 surface = GameGlobals.loader;
            // An inactive surface repaints fully: its region list is replaced by one region
            // covering the whole extent.
            if (!surface.active) {
                surface.regionCount = 0;
                surface.addRegion((short) 0, (short) 0,
                                  (short) surface.extent[0],
                                  (short) surface.extent[1]);
            }
            int[] areas = surface.regionAreas;
            // Merge two dirty regions when their bounding box wastes no more than the limit.
            for (int i = 0; i < surface.regionCount - 1; i++) {
                short x = surface.regionXs[i];
                short y = surface.regionYs[i];
                // These locals shadow the cached width and height fields.
                short width = surface.regionWidths[i];
                short height = surface.regionHeights[i];
                for (int j = i + 1; j < surface.regionCount; j++) {
                    short x2 = surface.regionXs[j];
                    short y2 = surface.regionYs[j];
                    short width2 = surface.regionWidths[j];
                    short height2 = surface.regionHeights[j];
                    short nx = x2;
                    if (x < x2)
                        nx = x;
                    short ny = y2;
                    if (y < y2)
                        ny = y;
                    short right = (short) (x + width);
                    short right2 = (short) (x2 + width2);
                    if (right > right2)
                        right2 = right;
                    short nw = (short) (right2 - nx);
                    short bottom
                        = (short) (y + height);
                    short bottom2
                        = (short) (y2 + height2);
                    if (bottom > bottom2)
                        bottom2 = bottom;
                    short nh = (short) (bottom2 - ny);
                    int area = nw * nh;
                    if (area - (areas[i] + areas[j]) <= surface.limit) {
                        surface.regionXs[i] = nx;
                        surface.regionYs[i] = ny;
                        surface.regionWidths[i] = nw;
                        surface.regionHeights[i] = nh;
                        areas[i] = area;
                        // Region j is removed by shifting the later entries down; i's locals are
                        // refreshed and j is decremented so the entry now at j is compared with
                        // the grown region.
                        for (int k = j + 1; k < surface.regionCount; k++) {
                            surface.regionXs[k - 1]
                                = surface.regionXs[k];
                            surface.regionYs[k - 1]
                                = surface.regionYs[k];
                            surface.regionWidths[k - 1]
                                = surface.regionWidths[k];
                            surface.regionHeights[k - 1]
                                = surface.regionHeights[k];
                            areas[k - 1] = areas[k];
                        }
                        x = surface.regionXs[i];
                        y = surface.regionYs[i];
                        width = surface.regionWidths[i];
                        height = surface.regionHeights[i];
                        surface.regionCount--;
                        j--;
                    }
                }
            }
            // While frame is positive, each paint uses up one count and applies a zero triple of
            // bounds to the surface.
            if (surface.frame > 0) {
                surface.frame--;
                surface.applyBounds
                    (RecordCache.newShortArray3((short) 0,
                                                (short) 0,
                                                (short) 0));
            }
            // state serves as the region cursor during painting and is set to -1 afterwards.
            surface.state = 0;
            // The clip is saved and restored around every region, so each region is intersected
            // with the original clip rather than with the previous region.
            short savedX = surface.clipX;
            short savedY = surface.clipY;
            short savedWidth = surface.clipWidth;
            short savedHeight = surface.clipHeight;
            while (surface.state < surface.regionCount) {
                int index = surface.state;
                short regionX = surface.regionXs[index];
                short regionY = surface.regionYs[index];
                int regionRight = (regionX + surface.regionWidths[index]);
                int clipRight = surface.clipX + surface.clipWidth;
                int regionBottom = (regionY + surface.regionHeights[index]);
                int clipBottom = surface.clipY + surface.clipHeight;
                // Example: clip (0,0,240,320) and region (10,300,50,40) give the clip
                // (10,300,50,20).
                if (regionX > surface.clipX)
                    surface.clipX = regionX;
                if (regionY > surface.clipY)
                    surface.clipY = regionY;
                if (regionRight < clipRight)
                    clipRight = regionRight;
                if (regionBottom < clipBottom)
                    clipBottom = regionBottom;
                surface.clipWidth
                    = (short) (clipRight - surface.clipX);
                surface.clipHeight
                    = (short) (clipBottom - surface.clipY);
                surface.state++;
                // An empty intersection skips the camera paint but still restores the clip.
                if (surface.clipWidth > 0 && surface.clipHeight > 0) {
                    GameGlobals.state.camera
                        .paint(surface);
                    surface.setClip(savedX, savedY, savedWidth,
                                    savedHeight);
                } else
                    surface.setClip(savedX, savedY, savedWidth,
                                    savedHeight);
            }
            surface.state = -1;
            // The region list is emptied so the next paint starts from newly added dirty areas.
            surface.regionCount = 0;
        }
        // running ends up true only when the host had requested a repaint; that request is cleared
        // after the camera is invalidated.
        GameGlobals.running = false;
        if (GameGlobals.midletHost.repaintRequested) {
            GameGlobals.running = true;
            GameGlobals.state.camera.invalidate();
            GameGlobals.midletHost.repaintRequested = false;
        }
    }
}
