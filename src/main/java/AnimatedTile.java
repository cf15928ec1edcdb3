public final class AnimatedTile extends BorderedSprite {

	public SpriteFrames frame;
	public int frameIndex;
	private int[] scratch = new int[1];

	public final void paint(Sprite2 context) {
		if (frame == null) {
			return;
		}
		frame.drawFrame(frameIndex, context, left, top, width, height, turned, tinted, flipH, flipV);
	}

	public final void setFrame(int i) {
		SpriteFrames frames;
		if ((frames = frame) != null) {
			// each frame takes eight bytes of frame data
			int index = i % (frames.frameData.length >> 3);
			frameIndex = index;
			short frameWidth = frames.getCornerX(index);
			short frameHeight = frames.getCornerY(index);

			// A flipped axis keeps the current size instead of the frame's corner size.
			if (flipH) {
				frameWidth = width;
			}

			if (flipV) {
				frameHeight = height;
			}

			setSize(frameWidth, frameHeight);
		}
	}

	public final void onCommand(int command, boolean apply, AnimatedSprite source) {
		if (command == 7) {
			// command 7 either applies the sender's frame index or stores the current one back
			if (apply) {
				int[] holder = scratch;
				holder[0] = source.bounds[0];
				// Relative commands add bounds[4] as an offset to the frame index.
				if (source.flipped != 0) {
					holder[0] += source.bounds[4];
				}
				setFrame(holder[0]);
				return;
			}
			// With apply false, the current frame index is written back into bounds[4].
			source.bounds[4] = frameIndex;
		} else {
			super.onCommand(command, apply, source);
		}
	}

	public final void readState(SerialObject state) {
		target = null;
		super.readState(state);

		frame = (SpriteFrames) state.readValue((byte) 37, true);
		frameIndex = state.reader.readInt();

		setFrame(frameIndex);
	}
}
