package com.teldatra.streamer;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Pulls decoded PCM from MediaCodec in chunks of a caller-chosen size and keeps a partly read
 * output buffer across calls.
 */
@TargetApi(16)
public class TrackControler {
	MediaExtractor extractor;
	MediaCodec codec;
	ByteBuffer[] codecInputBuffers;
	ByteBuffer[] codecOutputBuffers;
	MediaCodec.BufferInfo info;
	boolean isEOS;
	boolean seek;
	/**
	 * True when no output buffer is held and a new one must be dequeued.
	 */
	boolean EOB;
	boolean stop;
	boolean started;
	int inIndex;
	int sampleSize;
	int outIndex;
	int nbSent;
	LegacyStreamer streamer;

	byte[] returnedData;

	public static final int OUTPUT_FORMAT_CHANGED = 0;
	public static final int END_OF_SONG = 1;

	public TrackControler() {

	}

	public void initTrackController(String filePath, LegacyStreamer streamer) throws Exception {

		extractor = new MediaExtractor();
		try {
			extractor.setDataSource(filePath);
			// Only the file's first track is decoded.
			extractor.selectTrack(0);

			MediaFormat format = extractor.getTrackFormat(0);
			String mime = format.getString(MediaFormat.KEY_MIME);

			codec = MediaCodec.createDecoderByType(mime);
			codec.configure(format, null, null, 0);
			codec.start();
		} catch (Exception e) {
			// What was created is freed here, so release() has nothing left to free.
			if (codec != null) {
				codec.release();
			}
			extractor.release();
			extractor = null;
			throw e;
		}
		codecInputBuffers = codec.getInputBuffers();
		codecOutputBuffers = codec.getOutputBuffers();

		this.streamer = streamer;

		info = new MediaCodec.BufferInfo();
		isEOS = false;
		nbSent = 0;
		EOB = true;
		stop = false;
		started = false;
	}

	/**
	 * Returns null while the decoder has no output or reports a buffer or format change. Once
	 * stopped, or while seek holds no output buffer, it returns a zero-filled chunk.
	 */
	public byte[] getData(int sizeExpected) {

		started = true;
		
		// Feeds one compressed sample per call while no output buffer is held, with a 100 µs
		// timeout.
		if (EOB && !isEOS && !seek && !stop) {
			inIndex = codec.dequeueInputBuffer(100);

			if (inIndex >= 0) {
				sampleSize = extractor.readSampleData(codecInputBuffers[inIndex], 0);
				// A negative size means there are no samples left, so an empty end-of-stream
				// buffer is queued.
				if (sampleSize < 0) {
					codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					isEOS = true;
				} else {
					codec.queueInputBuffer(inIndex, 0, sampleSize, extractor.getSampleTime(), 0);
					extractor.advance();
				}

			}
		}

		if (EOB && !seek && !stop) {
			outIndex = codec.dequeueOutputBuffer(info, 100);
			EOB = false;
			switch (outIndex) {
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				codecOutputBuffers = codec.getOutputBuffers();
				EOB = true;
				returnedData = null;
				break;
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				MediaFormat newFormat = codec.getOutputFormat();
				streamer.newFormat(newFormat);
				EOB = true;
				returnedData = null;
				break;
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				EOB = true;
				returnedData = null;
				break;
			default:

				// check if bytes available to get >= expected size

				if (info.size - nbSent > sizeExpected) {
					nbSent += sizeExpected;

					returnedData = new byte[sizeExpected];
					codecOutputBuffers[outIndex].get(returnedData);
				} else {
					returnedData = new byte[info.size - nbSent];

					nbSent = 0;

					EOB = true;
					codecOutputBuffers[outIndex].get(returnedData);
					((Buffer) codecOutputBuffers[outIndex]).clear();
					codec.releaseOutputBuffer(outIndex, false);
				}
			}
		} else if (!EOB && !stop) { // There's bytes to get in current packet
			if (info.size - nbSent > sizeExpected) {
				nbSent += sizeExpected;

				returnedData = new byte[sizeExpected];
				try {
					codecOutputBuffers[outIndex].get(returnedData);
				} catch (BufferUnderflowException e) {
					// The buffer held less than reported: the rest is handed out and the buffer
					// given back.
					int totalSize = codecOutputBuffers[outIndex].capacity();
					int currentPosition = codecOutputBuffers[outIndex].position();
					returnedData = new byte[totalSize - currentPosition];
					codecOutputBuffers[outIndex].get(returnedData);
					((Buffer) codecOutputBuffers[outIndex]).clear();
					nbSent = 0;
					EOB = true;
					codec.releaseOutputBuffer(outIndex, false);
				}
			} else {
				returnedData = new byte[info.size - nbSent];

				nbSent = 0;

				EOB = true;
				codecOutputBuffers[outIndex].get(returnedData);
				((Buffer) codecOutputBuffers[outIndex]).clear();
				codec.releaseOutputBuffer(outIndex, false);
			}
		} else {
			returnedData = new byte[sizeExpected];
			Arrays.fill(returnedData, (byte) 0);
		}

		// Stop only once the end-of-stream buffer has been fully handed out.
		if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 && EOB && !stop) {
			stop = true;
		}

		return returnedData;
	}

	public void seek(boolean dontSend) {
		nbSent = 0;
		seek = dontSend;
		codec.flush();
		// The flush gives back any output buffer held.
		EOB = true;
	}

	public int seekTo(int trackPosition) {
		int result = 0;

		if (extractor != null) {
			// Seconds are converted to microseconds, and the extractor lands on the nearest sync
			// sample.
			extractor.seekTo(trackPosition * 1000L * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			nbSent = 0;
			// Input and output start again from the new position, even after the end of stream.
			isEOS = false;
			stop = false;
			info.flags = 0;

			if (started) {
				codec.flush();
			}

			EOB = true;

			// Whole second of the sample actually reached; for example, 12.7 s gives 12.
			result = (int) (extractor.getSampleTime() / 1000000);
		}

		return result;
	}

	public void release() {
		// The extractor is nulled so that a later seekTo returns 0, and a second release frees
		// nothing.
		if (extractor == null) {
			return;
		}
		codec.flush();
		codec.stop();
		codec.release();
		extractor.release();
		extractor = null;
	}
}
