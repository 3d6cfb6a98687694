/*
 * Holds an inclusive range of frame numbers to resend. Two ranges are equal only when both bounds
 * match, and the hash uses only the first bound, so equal ranges hash alike.
 */
package com.teldatra.streamer;

class FrameRecalled {
	public long _firstFrame;
	public long _lastFrame;

	public FrameRecalled(long firstFrame, long lastFrame) {
		_firstFrame = firstFrame;
		_lastFrame = lastFrame;
	}

	public long firstFrame() {
		return _firstFrame;
	}

	public long lastFrame() {
		return _lastFrame;
	}

	@Override
	public int hashCode() {
		return Long.valueOf(_firstFrame).hashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean r = o instanceof FrameRecalled;
		if (r && o != this)
			r = _firstFrame == ((FrameRecalled) o)._firstFrame && _lastFrame == ((FrameRecalled) o)._lastFrame;
		return r;
	}
}
