/**
 * Holds one colour as three components in the range 0 to 255 and paints it as a frame over the
 * widget's bounds. The colour comes from serialized state after the base widget fields, from
 * setRgb, or from property command 8, which also lets an animation read the current colour back.
 */
public final class GradientRecord extends Widget {
    private short[] rgb;

    public GradientRecord() {
        rgb = new short[3];
    }

    public GradientRecord(Sprite parent) {
        rgb = new short[3];
        setParent(parent);
    }

    public final void paint(Sprite2 canvas) {
        canvas.drawFrame(left, top, width, height, rgb[0], rgb[1], rgb[2]);
    }

    /**
     * Copies the three values into the existing array, so callers may reuse their own array;
     * invalidate runs only when at least one component differs.
     */
    public final void setRgb(short[] values) {
        short[] current = rgb;
        if (!(current[0] == values[0] && current[1] == values[1] && current[2] == values[2])) {
            current[0] = values[0];
            current[1] = values[1];
            current[2] = values[2];
            invalidate();
        }
    }

    public final void readState(SerialObject input) {
        super.readState(input);
        // Each component is read as one unsigned byte, so a stored 0xC8 becomes 200, not -56.
        rgb[0] = (short)(input.reader.readByte() & 0xFF);
        rgb[1] = (short)(input.reader.readByte() & 0xFF);
        rgb[2] = (short)(input.reader.readByte() & 0xFF);
    }

    public final void onCommand(int property, boolean fromAnimation, AnimatedSprite animation) {
        switch (property) {
            case 8:
                if (fromAnimation) {
                    int[] bounds = animation.bounds;
                    short[] newRgb = new short[3];
                    // When flipped is set the colour is base plus delta, wrapped to one byte: 200
                    // + 100 = 300 becomes 44.
                    if (animation.flipped != 0) {
                        newRgb[0] = (short)((byte)(bounds[0] + bounds[4]) & 0xFF);
                        newRgb[1] = (short)((byte)(bounds[1] + bounds[5]) & 0xFF);
                        newRgb[2] = (short)((byte)(bounds[2] + bounds[6]) & 0xFF);
                    } else {
                        newRgb[0] = (short)((byte)bounds[0] & 0xFF);
                        newRgb[1] = (short)((byte)bounds[1] & 0xFF);
                        newRgb[2] = (short)((byte)bounds[2] & 0xFF);
                    }
                    setRgb(newRgb);
                } else {
                    // Without fromAnimation the flow is reversed, and the current colour is
                    // written into bounds slots 4 to 6 for the animation to use.
                    int[] bounds = animation.bounds;
                    bounds[4] = rgb[0];
                    bounds[5] = rgb[1];
                    bounds[6] = rgb[2];
                }
                return;
            default:
                super.onCommand(property, fromAnimation, animation);
        }
    }
}
