/*
 * Contract for sending one control value, tagged with a value type and a control id, and getting
 * back an int status.
 */
package com.teldatra.remotecontrol;

public interface AudioControler
{
	static final int VOLUME = 0;
	static final int MUTE = 1;

	static final int TYPE_FLOAT = 0;
	static final int TYPE_INT = 1;
	static final int TYPE_BOOLEAN = 2;

	public int sendCommand(Object value, int type, int controlID);
}
