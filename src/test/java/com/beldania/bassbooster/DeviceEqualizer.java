/*
 * Shadows Equalizer to answer the parameter queries a device would. getDefaultParameter picks a
 * fixed answer by the first int of the key, with the band or preset index in the second int when
 * the key has one. native_setParameter writes a preset's five band levels before storing the
 * preset choice itself, so band level reads afterwards match the preset. All buffers use native
 * byte order, to match the key and value arrays the effect passes in.
 */
package com.beldania.bassbooster;

import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * The host's part: a device equalizer with a -1500..1500 mB range, three named presets and centre
 * frequencies in milliHertz. Using a preset sets its band levels, as a device does.
 */
@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {

	static final String[] PRESETS = {"Rock", "Jazz", "Pop"};
	static final short[][] PRESET_LEVELS = {
		{500, 300, -100, 300, 500},
		{400, 200, -200, 200, 500},
		{-100, 200, 500, 100, -200},
	};
	/**
	 * Band centres in milliHertz: 3600000 mHz is 3600 Hz.
	 */
	private static final int[] CENTRE_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
	}

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
		// Reads through a duplicate so the caller's key buffer keeps its own position and order.
		ByteBuffer k = key.duplicate().order(ByteOrder.nativeOrder());
		// A key shorter than eight bytes carries no index, and index 0 is used.
		int index = k.limit() >= 8 ? k.getInt(4) : 0;
		switch(k.getInt(0)) {
			// Key 1 answers the -1500..1500 range as two shorts. flip puts the limit after the
			// written bytes and the position back at 0 for the reader.
			case 1: return Optional.of(buffer(4).putShort((short)-1500).putShort((short)1500).flip());
			case 2: return Optional.of(buffer(2).putShort((short)0).flip());
			case 3: return Optional.of(buffer(4).putInt(CENTRE_MILLIHERTZ[index]).flip());
			case 7: return Optional.of(buffer(2).putShort((short)PRESETS.length).flip());
			// The preset name as NUL-terminated bytes. wrap already leaves the position at 0 and
			// the limit at the end, so no flip is needed.
			case 8: return Optional.of(ByteBuffer.wrap((PRESETS[index] + "\0").getBytes(StandardCharsets.ISO_8859_1)));
			default: return super.getDefaultParameter(key);
		}
	}

	@Override
	@Implementation
	protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
		ByteBuffer key = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
		// Key 6 chooses a preset. The first short of its value is the row used in PRESET_LEVELS.
		if(6 == key.getInt(0)) {
			short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
			for(int band = 0; band < 5; band++) {
				byte[] bandKey = buffer(8).putInt(2).putInt(band).array();
				byte[] level = buffer(2).putShort(PRESET_LEVELS[preset][band]).array();
				// Each band goes under key 2 with its band number, the key that band level queries
				// read.
				super.native_setParameter(8, bandKey, 2, level);
			}
		}
		return super.native_setParameter(psize, param, vsize, value);
	}
}
