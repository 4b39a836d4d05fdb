package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Blocks reader for chunked inputs. The data is subdivided into chunks, each
 * starting with a tag and a length. The tag 0x454F4621 (1162823201) marks the
 * end of the data and has no length.
 */
public final class ChunkedInputStream extends DataInputStream {
	/** Stream position where the current chunk ends. */
	private int chunkEnd = 0;

	private int chunkSize;

	private boolean ended;

	private long lastPosition = -1;

	/**
	 * Starts at the end tag; lastPosition of -1 keeps it from being returned until a peek sets it.
	 */
	private int cachedTag = 1162823201;

	/**
	 * Creates tag reader and skips the stream header.
	 * 
	 * @param input
	 *            stream source for tags.
	 * @throws IOException
	 *             if the header cannot be read.
	 */
	public ChunkedInputStream(CountingInputStream input) throws IOException {
		super(input);
		// skip the header
		readInt();
		readShort();
		chunkEnd = position();
	}

	/** 
	 * Reads the next tag. If the current chunk was not fully read, the rest
	 * of it is skipped first.
	 * 
	 * @return next tag to process from this stream.
	 * @throws java.io.IOException if an exception occurs
	 * @throws CodecException if the stream is past the end of the chunk.
	 */
	public int readTag() throws IOException, CodecException {
		return readTagInternal(false);
	}

	/** 
	 * Reads or peeks the next tag. A peeked tag is returned again by the next
	 * read if the stream has not moved since.
	 * 
	 * @param peek if the tag should be kept for the next call
	 * 
	 * @return next tag to process from this stream.
	 * @throws java.io.IOException if an exception occurs
	 * @throws CodecException if the stream is past the end of the chunk.
	 */
	private int readTagInternal(boolean peek) throws IOException, CodecException {
		if (peek) {
			// A peek only reads when the stream has moved since the last peek, so repeated peeks
			// give the same tag.
			if (lastPosition != position()) {
				cachedTag = readTagInternal(false);
				lastPosition = position();
			}
			return cachedTag;
		} else {
			if (lastPosition == position()) {
				// The cached tag is given out once, then reading starts again from the stream.
				lastPosition = -1;
				return cachedTag;
			}
		}
		if (ended) {
			// End tag already read
			return 1162823201;
		}
		// Reading beyond the current chunk means the caller overran the chunk length.
		if (position() > chunkEnd) {
			throw new CodecException();
		} else if (position() < chunkEnd) {
			// Skip the rest of the current chunk
			StreamUtil.skipFully(in, chunkEnd - position());
			// Fewer bytes skipped means the stream ended early inside the chunk.
			if (chunkEnd != position()) {
				throw new IOException(
						"Could not advance to the next chunk.");
			}
		}
		final int tag = readInt();
		if (tag != 1162823201) {
			chunkSize = readInt();
			// The chunk length is counted from after the length field; the end tag has no length
			// field.
			chunkEnd = position() + chunkSize;
		} else {
			ended = true;
			chunkSize = 0;
		}
		return tag;
	}

	/**
	 * Skip to next tag. Throws exception when the end tag is reached without finding.
	 * 
	 * @param tagId
	 *            tag that reader wants to read.
	 * 
	 * @throws IOException
	 *             if IO failed or the end tag was reached first.
	 * @throws CodecException
	 *             if the stream is past the end of the chunk.
	 */
	public void skipToTag(int tagId) throws IOException, CodecException {
		int tag;
		do {
			tag = readTag();
			// Reaching the end tag before tagId throws; the stream then stays at the end.
			if (tag == 1162823201) {
				throw new IOException();
			}
		} while (tag != tagId);
	}

	/**
	 * Number of bytes read from the underlying stream.
	 */
	private int position() {
		return ((CountingInputStream) in).getCount();
	}

	/**
	 * Returns the next tag without consuming it.
	 */
	public int peekTag() throws IOException, CodecException {
		return readTagInternal(true);
	}

	public void close() {
		// Does not close the underlying stream
	}
}
