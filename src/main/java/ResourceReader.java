/*
 * Reads a resource stored as numbered block resources as if it were one continuous byte stream.
 * The constructor builds a base path from the name, opens block 0 and reads an 8-byte big-endian
 * header holding the block size and the total length. Each block k is then loaded as the base path
 * followed by k, through the midlet's class. readBytes and readByte open the next block when
 * blockPos reaches blockEnd. seek works out the target block and offset, and reopens a block only
 * when it cannot skip forward inside the open one.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader extends BaseHandler {
	private InputStream stream;
	private NullTermString path;
	private int blockSize;
	private int fileLength;
	private int blockIndex;
	private int blockPos;
	private int blockEnd;
	private byte[] scratch;

	public ResourceReader(NullTermString name) {
		scratch = new byte[4];
		path = new NullTermString('\0');
		path.append(RecordCache.charToString((byte)47)
				.concat(name).concat(RecordCache.charToString((byte)46)));
		openBlock(0);
		// If block 0 is missing, the sizes stay zero and no stream is held.
		if(stream != null) {
			// header: block size and total length
			blockEnd = fileLength = 4096;
			// The temporary 4096 limits keep both header reads inside block 0.
			int size = readInt();
			int length = readInt();
			blockPos += 8;
			// A zero or oversized block size makes the whole file a single block; for example,
			// size 0 with length 3000 gives blockSize 3000.
			if(size == 0 || length < size) {
				size = length;
			}
			blockEnd = size;
			fileLength = length;
			blockSize = size;
			// blockPos has already passed offset 0, so seek(0) reopens block 0 under the real
			// limits.
			seek(0);
		}
	}

	public final int readBytes(byte[] dest, int offset, int count) {
		int remaining = count;
		// end - remaining is the write position, that is, offset plus the bytes already copied.
		int end = offset + count;
		int chunk;
		do {
			int available;
			// A drained block is closed and the next one is opened, and its blockEnd becomes the
			// available count.
			if((available = blockEnd - blockPos) <= 0) {
				closeStream();
				blockIndex++;
				openBlock(blockIndex);
				available = blockEnd;
			}
			chunk = available;
			if(remaining < available) {
				chunk = remaining;
			}
			try {
				int read = 0;
				while((read += stream.read(dest, end - remaining + read, chunk - read)) != chunk) {
					if(read < 0) {
						throw new IOException();
					}
				}
			} catch(Exception e) {
			}
			blockPos += chunk;
		} while((remaining -= chunk) > 0);

		// Returns count as requested; exceptions during a chunk are caught, and blockPos still
		// advances by chunk.
		return count;
	}

	public final int readInt() {
		byte[] buffer = scratch;
		readBytes(buffer, 0, 4);
		// Big-endian: the bytes 00 00 10 00 give 4096.
		return (buffer[0] & 0xff) << 24 | (buffer[1] & 0xff) << 16 | (buffer[2] & 0xff) << 8 | buffer[3] & 0xff;
	}

	public final byte readByte() {
		if(blockPos >= blockEnd) {
			closeStream();
			blockIndex++;
			openBlock(blockIndex);
		}
		byte[] buffer = scratch;
		try {
			int read;
			while((read = stream.read(buffer, 0, 1)) <= 0) {
				if(read < 0) {
					throw new IOException();
				}
			}
		} catch(Exception e) {
		}
		blockPos++;
		return buffer[0];
	}

	public final void seek(int idx) {
		int length = fileLength;
		int size = blockSize;
		int block;
		int offset;
		// A position at or past the end clamps to the end of the last block; for example, length
		// 8192 with size 4096 gives block 1, offset 4096.
		if(idx >= length) {
			block = (length - 1) / size;
			offset = length - block * size;
		} else {
			block = idx / size;
			offset = idx % size;
		}
		// A forward seek inside the open block skips only the difference; any other target reopens
		// that block from its start.
		if(block == blockIndex && offset >= blockPos) {
			offset -= blockPos;
		} else {
			blockIndex = block;
			closeStream();
			openBlock(blockIndex);
		}
		int skipped = 0;
		int step = -1;
		try {
			// The loop stops when skip returns 0, so blockPos can end short of the target.
			while(skipped < offset && step != 0) {
				skipped += step = (int)stream.skip(offset - skipped);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		blockPos += skipped;
	}

	public final void reset() {
		closeStream();
	}

	private void closeStream() {
		try {
			stream.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		stream = null;
	}

	private void openBlock(int idx) {
		int size;
		if((size = blockSize) > 0) {
			// Full blocks end at blockSize and the last block ends at the remainder; for example,
			// length 10000 with size 4096 makes block 2 end at 1808.
			int fullBlocks = fileLength / size;
			int end;
			if(idx < fullBlocks) end = size;
			else end = fileLength - fullBlocks * size;
			blockEnd = end;
		}
		blockPos = 0;
		// A missing resource leaves stream null.
		InputStream input = GameGlobals.midlet.getClass().getResourceAsStream(
				RecordCache.toJavaString(path.concat(new NullTermString(idx))));
		if(input == null) {
			stream = null;
			return;
		}
		stream = input;
	}
}
