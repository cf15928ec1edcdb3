/**
 * Plays a keyframe table stored in `samples`. Each tick wraps the time into the table's period,
 * decodes the matching row into `GameGlobals.flags`, and optionally blends it with the next row.
 * The result is copied into `bounds`. The owner is told through `onCommand` once with false on the
 * first tick, then with true whenever the first four values differ from the copy kept at
 * `bounds[8..11]`. `readState` loads the table.
 */
public final class ShapeAnimator extends AnimatedSprite
{
    public short[] samples;
    
    public final void onTick(final int time, final int delta) {
        if (this.owner == null) {
            return;
        }
        final short[] samples = this.samples;
        final int[] bounds = this.bounds;
        int position = time;
        // samples[1] gives how many values are copied, samples[4] is a shift applied to times,
        // samples[5] equal to 1 enables blending, and each row's key time sits at the clamped row
        // index plus 8.
        final short count = samples[1];
        // With samples[6] 25 and samples[4] 2, the period is 100; a period of 0 leaves time
        // unwrapped.
        final int period = samples[6] << samples[4];
        final int[] flags = GameGlobals.flags;
        if (period != 0) {
            int wrapped;
            // Java's % keeps the sign, so a time of -30 gives -30 and is corrected to 70.
            if ((wrapped = time % period) < 0) {
                wrapped += period;
            }
            position = wrapped;
        }
        final int row = RecordCache.findIndex(position, samples);
        RecordCache.decodeRow(row, flags, 0, samples);
        if (samples[5] == 1) {
            // blend the two decoded rows by where the position lies between their key times
            RecordCache.decodeRow(row + 1, flags, 4, samples);
            final int startIndex = RecordCache.clampIndex(row, samples);
            final int endIndex = RecordCache.clampIndex(row + 1, samples);
            final int start = samples[startIndex + 8] << samples[4];
            int end = samples[endIndex + 8] << samples[4];
            // When the next key time has wrapped past the end, it is moved one period later. With
            // start 80, end 10, period 100 and position 5, position becomes 105, end becomes 110,
            // and the span is 30.
            if (startIndex > endIndex) {
                if (position < end) {
                    position += period;
                }
                end += period;
            }
            final int span = end - start;
            if (span != 0) {
                // Half the span is added so the division rounds to nearest. The bias for negative
                // sums offsets Java's truncation toward zero. With keys at 0 and 10, values 0 and
                // 20 and position 4: (6*0 + 4*20 + 5) / 10 = 8.
                int rounding = span >> 1;
                if (rounding < 0) {
                    rounding = -rounding;
                }
                for (int i = 0; i < count; ++i) {
                    final int weighted = (end - position) * flags[i] + (position - start) * flags[i + 4];
                    int bias;
                    if (weighted < 0) {
                        bias = -rounding + 1;
                    }
                    else {
                        bias = rounding;
                    }
                    flags[i] = (weighted + bias) / span;
                }
            }
        }
        for (int j = 0; j < count; ++j) {
            bounds[j] = flags[j];
        }
        if (this.owner != null) {
            // The first tick sends false once and sets frame, so later ticks skip it.
            if (this.frame == 0) {
                this.owner.onCommand(this.slot, false, this);
                this.frame = 1;
            }
            boolean changed;
            // state 0 forces a notification; after that, only a change in the first four values
            // sends true and refreshes the saved copy.
            if (this.state != 0) {
                changed = false;
                int index = 0;
                while (index < 4) {
                    if (this.bounds[index + 8] != this.bounds[index]) {
                        changed = true;
                        break;
                    }
                    ++index;
                }
            }
            else {
                changed = true;
            }
            if (changed) {
                this.owner.onCommand(this.slot, true, this);
                for (int index = 0; index < 4; ++index) {
                    this.bounds[index + 8] = this.bounds[index];
                }
                this.state = 1;
            }
        }
    }
    
    public final void readState(final SerialObject input) {
        super.readState(input);
        // The table is read as a value of type 89 after the fields of the parent class.
        this.samples = (short[])input.readValue((byte)89, false);
    }
}
