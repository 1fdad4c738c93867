package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia tone player, which no registry serves. It keeps the tone data
 * and whether it is playing, but does not decode or sound the tones: that is the phone's device.
 */
public class Sound
{
	public static final int FORMAT_TONE = 1;

	private byte[] data;
	private boolean playing;

	public Sound(byte[] data, int type)
	{
		init(data, type);
	}

	public void init(byte[] data, int type)
	{
		if (data == null || type != FORMAT_TONE) {
			throw new IllegalArgumentException();
		}
		this.data = data;
		this.playing = false;
	}

	public void play(int loop)
	{
		if (data == null) {
			throw new IllegalStateException();
		}
		playing = true;
	}

	public void stop()
	{
		playing = false;
	}

	public void release()
	{
		data = null;
		playing = false;
	}
}
