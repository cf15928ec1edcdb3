/*
 * Reads one logical byte stream split into numbered blocks named "/" + path + "_" + index. Each
 * block comes from a jar resource, or from the record store when no resource exists. The first
 * four bytes of block 0 hold the big-endian total size. Every block holds blockSize bytes except
 * the last, which holds the remainder. pos is the offset within the current block; readBytes,
 * readByte and seek open the next or target block as needed, and any stream failure surfaces as an
 * OutOfMemoryError.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamBlockReader extends BaseHandler {
	public InputStream stream;
	private NullTermString path;
	private int blockSize;
	public int blockIndex;
	public int pos;
	public int blockEnd;
	public byte scratch[] = new byte[4];
	private boolean inMemory;
	private int totalSize;

	public StreamBlockReader(NullTermString path, int minBlockSize) {

		this.blockSize = minBlockSize;
		this.path = new NullTermString('\0');
		this.path.append(RecordCache.charToString((byte) '/').concat(path)
				.concat(RecordCache.charToString((byte) '_')));
		this.openBlock(0);
		if (this.stream != null) {
			// openBlock(0) ran while totalSize was still 0, so blockEnd is widened temporarily to
			// stop the four-byte header read from rolling over to block 1.
			this.totalSize = 0x1000;
			this.blockEnd = this.totalSize;
			byte[] buf = scratch;
			this.readBytes(buf, 4);
			int totalSize = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8)
					| (buf[3] & 0xff);
			this.pos += 4;
			int blockSize = 0;
			// A nonzero minimum that fits the total becomes the block size; otherwise the whole
			// stream is one block. For example, a minimum of 1024 and a total of 3000 give blocks
			// of 1024, 1024 and 952.
			if (minBlockSize != blockSize && totalSize >= minBlockSize) {
				blockSize = minBlockSize;
			} else {
				blockSize = totalSize;
			}
			this.blockEnd = blockSize;
			this.totalSize = totalSize;
			this.blockSize = blockSize;
			if (this.inMemory) {
				this.close();
				// Ceiling division: 3000 / 1024 gives 2, and since 2 * 1024 < 3000 the count
				// becomes 3, so block 2 is opened.
				int lastBlock = totalSize / this.blockSize;
				if (lastBlock * this.blockSize < totalSize)
					++lastBlock;
				this.openBlock(lastBlock - 1);
				if (this.stream != null) {
					this.close();
				}
				this.openBlock(0);
			}
			// Reopens block 0 so that reading restarts at position 0, which is the header's first
			// byte.
			this.seek(0);
		}
	}

	/**
	 * Copies len bytes and crosses block boundaries as needed. With blockEnd 1024 and pos 1020, a
	 * read of 10 takes 4 bytes, opens the next block and then takes 6.
	 */
	public final int readBytes(byte[] dst, int len) {
		int copied = 0;
		int end = len;
		int remaining = len;
		do {
			int available = this.blockEnd - this.pos;
			if (available <= 0) {
				this.close();
				++this.blockIndex;
				this.openBlock(this.blockIndex);
				available = this.blockEnd;
			}
			int count = available;
			if (remaining < available)
				count = remaining;
			try {
				int read = 0;
				// The inner loop keeps reading until this chunk of count bytes is filled.
				while ((read += this.stream.read(dst, end - remaining + read, count - read)) != count) {
					if (read < 0)
						throw new OutOfMemoryError();
				}
			} catch (Exception ex) {
				throw new OutOfMemoryError();
			}
			this.pos += count;
			copied += count;
			remaining -= count;
		} while (remaining > 0);

		return copied;
	}

	/**
	 * Moves to a logical position. A target at or beyond the total is clamped to the end of the
	 * last block: with a total of 3000 and blocks of 1024, seek(5000) lands at block 2 offset 952,
	 * and seek(1500) lands at block 1 offset 476.
	 */
	public final void seek(int targetPos) {
		int bytesSkipped = 0;
		int blockSize = this.blockSize;
		int totalSize = this.totalSize;
		int targetBlockIndex;
		int blockOffset;
		if (targetPos >= totalSize) {
			targetBlockIndex = (totalSize - 1) / blockSize;
			blockOffset = totalSize - targetBlockIndex * blockSize;
		} else {
			targetBlockIndex = targetPos / blockSize;
			blockOffset = targetPos % blockSize;
		}

		// Streams only move forward, so a different block or a backward move reopens the block;
		// otherwise only the gap beyond pos is skipped.
		if (targetBlockIndex != this.blockIndex || blockOffset < this.pos) {
			this.blockIndex = targetBlockIndex;
			this.close();
			this.openBlock(this.blockIndex);
		} else {
			blockOffset -= this.pos;
		}
		int step = -1;
		try {
			while (bytesSkipped < blockOffset) {
				// Stops once skip returns 0, so a short stream ends the loop.
				if (step == 0)
					break;
				long toSkip = blockOffset - bytesSkipped;
				step = (int) this.stream.skip(toSkip);
				bytesSkipped += step;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new OutOfMemoryError();
		}

		this.pos += bytesSkipped;
	}

	/**
	 * Marks the position and block as unknown and closes the stream.
	 */
	public final void reset() {
		this.pos = this.blockEnd = this.blockIndex = -1;
		this.close();
	}

	public final int readInt() {
		byte[] buf = scratch;
		readBytes(buf, 4);
		return ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
	}

	/**
	 * Reads one byte through scratch, opening the next block first when the current one is
	 * exhausted.
	 */
	public final byte readByte() {
		if (pos >= blockEnd) {
			close();
			blockIndex++;
			openBlock(blockIndex);
		}

		byte[] buf = scratch;

		read: {
			try {
				int bytesRead;
				do {
					bytesRead = stream.read(buf, 0, 1);
					if (bytesRead > 0) {
						break read;
					}
				} while (bytesRead >= 0);

				throw new IOException();
			} catch (Exception ex) {
			}
		}
		++pos;

		return buf[0];
	}

	public final void close() {
		if (this.stream != null) {
			try {
				this.stream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			this.stream = null;
		}

	}

	/**
	 * Sets blockEnd to blockSize for full blocks and to the remainder for the last one, then opens
	 * the stream for that block.
	 */
	public final void openBlock(int blockIndex) {
		int blockEnd;
		int blockSize = this.blockSize;
		if (blockSize > 0) {
			int numBlocks = (this.totalSize / blockSize);
			if (blockIndex < numBlocks) {
				blockEnd = blockSize;
			} else {
				blockEnd = this.totalSize - numBlocks * blockSize;
			}
			this.blockEnd = blockEnd;
		}
		this.pos = 0;
		NullTermString fullPath = this.path.concat(new NullTermString(blockIndex));
		String javaPath = RecordCache.toJavaString(fullPath);
		InputStream inputStream = GameGlobals.midlet.getClass().getResourceAsStream(javaPath);

		// When no jar resource exists, the block is taken from the record store and inMemory is
		// set; a failure there becomes an OutOfMemoryError.
		if (inputStream == null) {

			try {
				this.inMemory = true;

				byte[] record = RecordCache.accessRecordStore(this.path.concat(new NullTermString(blockIndex)),
						null, 0, false);
				inputStream = new ByteArrayInputStream(record);
			} catch (Exception ex) {

				throw new OutOfMemoryError();
			}
		}

		this.stream = inputStream;

	}
}
