/*
 * Streams the decoded audio of a track list to a remote device from a dedicated thread whose
 * looper runs every command through streamerHandler. SET_TRACKS leads to STREAM_TRACK, which opens
 * a TrackControler and starts three self-scheduling messages. GET_DATA sends one chunk or one
 * recalled range per tick. STATS retunes the tick delay once a second from the reported buffer
 * fill. FEEDBACK acts as a watchdog that pauses playback when position callbacks stop.
 * callbackPosition records the sample counters and raises END_OF_SONG, which moves to the next
 * track or ends the playlist.
 */
package com.teldatra.streamer;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.teldatra.debug.Debug;
import com.teldatra.medialibrary.Track;
import com.teldatra.remote.DeviceManager;
import com.teldatra.remote.Main;
import com.teldatra.remotecontrol.Teldatra;

import java.util.ArrayList;

/**
 * The thread must be started so that run creates the looper and the handler, because commands have
 * no handler to reach before that.
 */
public class LegacyStreamer extends Thread {
	Handler legacyStreamerHandler;
	Handler deviceManagerHandler;

	public static final int SET_TRACKS = 0;
	public static final int STREAM_TRACK = 1;
	public static final int GET_DATA = 2;
	public static final int PAUSE = 3;
	public static final int PLAY = 4;
	public static final int NEXT = 5;
	public static final int PREVIOUS = 6;
	public static final int SEEK = 7;
	public static final int END_OF_SONG = 8;
	public static final int FEEDBACK = 9;
	public static final int STATS = 10;
	public static final int FULL_STOP = 11;
	public static final int GIVE_HANDLER = 12;

	Track[] tracksToBePlayed = null;
	int trackIndex = 0;

	/**
	 * Buffer-fill thresholds in seconds that STATS compares against to pick the send delay.
	 */
	private static final int TARGET_SMALL_BURST_S = 1;
	private static final int TARGET_CRUISE_S = 6;
	private static final int TARGET_SLOW_DOWN_S = 15;

	/**
	 * Delays in milliseconds between GET_DATA ticks, where a shorter delay sends faster: from 3
	 * for a big burst up to 10 to slow down.
	 */
	private static final int TIMEOUT_BIG_BURST_MS = 3;
	private static final int TIMEOUT_SMALL_BURST_MS = 5;
	private static final int TIMEOUT_CRUISE_MS = 6;
	private static final int TIMEOUT_SLOW_DOWN_MS = 10;

	private static final int NUMBER_OF_SAMPLES_PER_PACKET = 200;

	/**
	 * Number of bytes asked from the extractor on each GET_DATA tick.
	 */
	private static final int PACKET_SIZE_16_441_STEREO = 1600;

	byte[] data = null;
	boolean shouldGetData = true;
	/**
	 * Set when the current track's last position is reported and cleared by newFormat. While it is
	 * set, position callbacks are ignored and some releases are skipped.
	 */
	boolean EOS;
	boolean streaming;
	int delay;

	int timeBetweenPackets;
	int nbPacketSentStat;
	int nbPacketSent;
	int nbFrameRecalledStat;
	int lastPositionPlayed;

	/**
	 * Sample counters from the last position callback. STATS divides their differences by 44100 to
	 * get seconds.
	 */
	double psn;
	double hpsn;
	double hrsn;
	double lastHPSN;

	TrackControler extractor;

	LegacyStreamer thiz;

	/**
	 * Ranges waiting to be resent, served first-in first-out ahead of new data.
	 */
	ArrayList<FrameRecalled> recalledFrames;

	/**
	 * The native streamer is created and opened here, before the thread starts.
	 */
	public LegacyStreamer(Teldatra teldatra, Handler deviceManagerHandler) {
		createStreamer(teldatra);
		nativeOpen(Main.ANDROID_ID);
		this.deviceManagerHandler = deviceManagerHandler;
	}

	@Override
	public void run() {
		// The looper must be prepared before the handler is created so that the handler binds to
		// this thread.
		Looper.prepare();
		getFeedback(pointer);
		setPriority(Thread.MAX_PRIORITY);
		legacyStreamerHandler = new streamerHandler();
		// Queued now but handled only once Looper.loop runs, so the device manager gets the
		// handler when it can take messages.
		legacyStreamerHandler.sendEmptyMessage(GIVE_HANDLER);
		// The recall list exists only from here on, so recalledFrames must not be called before
		// the thread runs.
		recalledFrames = new ArrayList<FrameRecalled>();
		thiz = this;
		Looper.loop();
	}

	public class streamerHandler extends Handler {

		@Override
		public synchronized void handleMessage(Message msg) {
			switch (msg.what) {

			case SET_TRACKS:
				// The loop messages of the previous list are dropped so they cannot act on the new
				// one.
				removeMessages(LegacyStreamer.GET_DATA);
				removeMessages(LegacyStreamer.FEEDBACK);
				removeMessages(LegacyStreamer.STATS);

				// Only a track that is still playing is stopped and has its extractor released.
				if (tracksToBePlayed != null && !EOS) {
					nativeStop();
					extractor.release();
				}
				tracksToBePlayed = (Track[]) msg.obj;
				// arg1 picks the first track, and arg2 is the start position in seconds, carried
				// into STREAM_TRACK as obj.
				trackIndex = msg.arg1;
				// Sending starts slow until the first STATS measures the buffer.
				delay = TIMEOUT_SLOW_DOWN_MS;
				obtainMessage(LegacyStreamer.STREAM_TRACK, Integer.valueOf(msg.arg2)).sendToTarget();
				break;

			case STREAM_TRACK:

				extractor = new TrackControler();

				try {
					extractor.initTrackController(tracksToBePlayed[trackIndex].getUri(),
							thiz);
				} catch (Exception e) {
					Log.e("LegacyStreamer", e.toString());
					// A track that cannot be opened is skipped as if it had ended.
					obtainMessage(LegacyStreamer.END_OF_SONG).sendToTarget();
					break;
				}

				// seekTo moves to the closest sync point and returns that position in whole
				// seconds, which the native side then seeks to.
				nativeSeek(extractor.seekTo((Integer) msg.obj));
				streaming = true;
				deviceManagerHandler.obtainMessage(DeviceManager.NEW_TRACK, (Integer) msg.obj, 0,
								tracksToBePlayed[trackIndex]).sendToTarget();
				sendEmptyMessage(LegacyStreamer.GET_DATA);
				sendEmptyMessageDelayed(LegacyStreamer.STATS, 1000);
				// FEEDBACK gets 5 s here, more than the 2 s that callbackPosition rearms it with,
				// to leave time for playback to start.
				sendEmptyMessageDelayed(LegacyStreamer.FEEDBACK, 5000);
				break;

			case GET_DATA:
				nbPacketSent = 0;
				int result = 0;
				
				// A pending recall takes the whole tick, so new data waits until the queue is
				// empty.
				if (recalledFrames.size() != 0) {
					FrameRecalled tmp = recalledFrames.get(0);
					recalledFrames.remove(0);
					result = sendRecall(tmp.firstFrame(), tmp.lastFrame());
					if (result != -1) {
						nbPacketSent +=  result;
						nbPacketSentStat +=  result;
					}
				} else {
					data = extractor.getData(PACKET_SIZE_16_441_STEREO);
					// A null chunk means the decoder had no output yet; the tick is spent and
					// retried after the delay.
					if (data != null) {
						result = sendData(data);
						if (result != -1) {
							nbPacketSent +=  result;
							nbPacketSentStat +=  result;
						}
					}
				}

				// A result of -1 is a failed native send. The slow delay is held for a full second
				// by restarting the STATS timer, which would otherwise soon overwrite it.
				if (result == -1) {
					Debug.LOG_INFO("StreamerThread", "Slowing down sending speed as we are failing sendto");
					delay = TIMEOUT_SLOW_DOWN_MS;
					removeMessages(STATS);
					sendEmptyMessageDelayed(STATS, 1000);
				}
				sendEmptyMessageDelayed(GET_DATA, delay);
				break;

			case STATS:
				Debug.LOG_INFO("StreamerThread", nbPacketSentStat + " packets/s, recalled = "
						+ nbFrameRecalledStat);
				Debug.LOG_INFO("StreamerThread", "psn = " + psn + " hpsn = " + hpsn + " hrsn = " + hrsn);
				Debug.LOG_INFO("StreamerThread", "Buffer filled with " + ((hrsn - psn) / 44100) + "s");
				Debug.LOG_INFO("StreamerThread", "Seconds playable = " + ((hpsn - psn) / 44100));
				// Seconds buffered ahead of playback. For example, hrsn - psn = 300000 gives about
				// 6.8 s, which selects the 6 ms cruise delay.
				double buffersize = ((hrsn - psn) / 44100);
				// Less than one playable second forces the fastest rate, whatever is buffered.
				if ((hpsn - psn) / 44100 < 1) {
					delay = TIMEOUT_BIG_BURST_MS;
				} else if (TARGET_SLOW_DOWN_S <= buffersize) {
					delay = TIMEOUT_SLOW_DOWN_MS;
				} else if (TARGET_CRUISE_S <= buffersize) {
					delay = TIMEOUT_CRUISE_MS;
				} else if (TARGET_SMALL_BURST_S <= buffersize) {
					delay = TIMEOUT_SMALL_BURST_MS;
				} else {
					delay = TIMEOUT_BIG_BURST_MS;
				}

				// The counter restarts so that each log line shows the packets of the last second.
				nbPacketSentStat = 0;
				sendEmptyMessageDelayed(STATS, 1000);
				break;

			case PAUSE:
				// The loops are removed so that nothing is sent while paused.
				removeMessages(LegacyStreamer.GET_DATA);
				removeMessages(LegacyStreamer.STATS);
				removeMessages(LegacyStreamer.FEEDBACK);
				nativePause(true);
				break;

			case PLAY:

				// After the end of a track, play restarts the current track from 0; otherwise the
				// stopped loops resume.
				if (EOS) {
					obtainMessage(LegacyStreamer.STREAM_TRACK, Integer.valueOf(0)).sendToTarget();
				} else {
					sendEmptyMessage(LegacyStreamer.GET_DATA);
					sendEmptyMessage(LegacyStreamer.STATS);
					sendEmptyMessageDelayed(LegacyStreamer.FEEDBACK, 3000);
				}
				break;

			case LegacyStreamer.NEXT:

				// NEXT does nothing on the last track.
				if (trackIndex < tracksToBePlayed.length - 1) {
					removeMessages(LegacyStreamer.GET_DATA);
					removeMessages(LegacyStreamer.STATS);
					removeMessages(LegacyStreamer.FEEDBACK);

					trackIndex++;

					extractor.release();

					obtainMessage(LegacyStreamer.STREAM_TRACK, Integer.valueOf(0)).sendToTarget();
				}
				break;

			case PREVIOUS:
				if (trackIndex > 0) {
					removeMessages(LegacyStreamer.GET_DATA);
					removeMessages(LegacyStreamer.STATS);
					removeMessages(LegacyStreamer.FEEDBACK);

					trackIndex--;

					// While EOS is set, the extractor is not released here.
					if (!EOS) {
						extractor.release();
					}

					obtainMessage(LegacyStreamer.STREAM_TRACK, Integer.valueOf(0)).sendToTarget();
				}
				break;

			case SEEK:
				// obj is the target in seconds and goes through seekTo, as in STREAM_TRACK.
				nativeSeek(extractor.seekTo((Integer) msg.obj));
				break;

			case END_OF_SONG:
				// Reached from callbackPosition at the front of the queue, or from a track that
				// fails to open.
				removeMessages(LegacyStreamer.GET_DATA);
				removeMessages(LegacyStreamer.STATS);
				removeMessages(LegacyStreamer.FEEDBACK);
				Debug.LOG_INFO(" End of Song " + tracksToBePlayed[trackIndex].getTitle() + " Recall : "
						+ nbFrameRecalledStat);
				// The recall count is kept per track.
				nbFrameRecalledStat = 0;
				// Release the ended track and advance to the next one. On the last track, notify the
				// end of the playlist, then release and stop.
				if (trackIndex < tracksToBePlayed.length - 1) {
					trackIndex++;

					extractor.release();
					obtainMessage(LegacyStreamer.STREAM_TRACK, Integer.valueOf(0)).sendToTarget();
				} else {
					deviceManagerHandler.sendEmptyMessage(DeviceManager.END_OF_PLAYLIST);
					extractor.release();
					nativeStop();
				}
				break;

			// No position callback arrived in time, so pause and report it.
			case FEEDBACK:
				Debug.LOG_DEBUG("LOST FEEDBACK");
				// Sent through the queue, so PAUSE clears the loops just as a user pause does.
				sendEmptyMessage(PAUSE);
				deviceManagerHandler.sendEmptyMessage(DeviceManager.LOST_FEEDBACK);
				break;

			case FULL_STOP:
				removeMessages(LegacyStreamer.GET_DATA);
				removeMessages(LegacyStreamer.STATS);
				removeMessages(LegacyStreamer.FEEDBACK);
				nativeStop();
				// None is held before the first track is streamed.
				if (extractor != null) {
					extractor.release();
				}
				// Quitting the looper lets run return and the thread end.
				Looper.myLooper().quit();
				break;

			case GIVE_HANDLER:
				// The handler itself is passed as obj.
				deviceManagerHandler.obtainMessage(DeviceManager.RECEIVE_HANDLER, this).sendToTarget();
				break;
			}
		}
	}

	public boolean hasTracks() {
		return tracksToBePlayed != null;
	}

	/**
	 * The range is inclusive, so 100 and 149 count 50 frames. A range already queued is ignored
	 * and not counted again.
	 */
	public void recalledFrames(long firstFrame, long lastFrame) {
		FrameRecalled tmp = new FrameRecalled(firstFrame, lastFrame);
		if (!recalledFrames.contains(tmp)) {
			recalledFrames.add(tmp);
			nbFrameRecalledStat += lastFrame - firstFrame + 1;
		}
	}

	/**
	 * Rearms the 2 s FEEDBACK watchdog on each call. A track of 180 s ends when 181 is reported,
	 * which sets EOS and puts END_OF_SONG at the front of the queue so it runs before pending
	 * sends. Later calls are ignored until newFormat clears EOS.
	 */
	public void callbackPosition(int position, long psn, long hpsn /* head of playable samples */, long hrsn) {
		if (!EOS) {

			legacyStreamerHandler.removeMessages(FEEDBACK);
			legacyStreamerHandler.sendEmptyMessageDelayed(FEEDBACK, 2000);
			lastPositionPlayed = position;
			this.psn = psn;
			this.hpsn = hpsn;
			this.hrsn = hrsn;

			if (position == tracksToBePlayed[trackIndex].getTotalSeconds() + 1) {
				EOS = true;
				legacyStreamerHandler.sendMessageAtFrontOfQueue(legacyStreamerHandler
						.obtainMessage(LegacyStreamer.END_OF_SONG));

			} else {
				deviceManagerHandler.obtainMessage(DeviceManager.POSITION, Integer.valueOf(position)).sendToTarget();
			}
		}
	}

	@TargetApi(16)
	public void newFormat(MediaFormat format) {
		// The decoded output is 16-bit, so that value goes with the decoder's channel count and
		// sample rate. Clearing EOS lets position callbacks count again.
		setFormat(16, format.getInteger("channel-count"), format.getInteger("sample-rate"));
		EOS = false;
	}

	private void waitFor(int millis) {
		try {
			sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public void playbackEnabled() {
	}

	private native void createStreamer(Teldatra teldatra);

	public native void nativeOpen(int androidID);

	public native long getOwnerID();

	public native int sendData(byte[] data);

	public native int sendRecall(long firstFrame, long lastFrame);

	private native void getFeedback(long pointer);

	public native void nativePause(boolean b);

	private native void setFormat(int sampleFormat, int channelCount, int sampleRate);

	public native void nativeSeek(int positionToSeek);

	public native void nativeStop();

	public native void release();

	public long getPointer() {
		return pointer;
	}

	long pointer;

	/**
	 * The native streamer is released when the object is collected, after super.finalize.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		release();
	}

}
