package com.zalrebex.zangi.core.media.video;

import java.nio.ByteBuffer;

public class YuvFrameSplitter { 

	/**
	 * Expects planar Y, U, V: width*height bytes of Y, then two quarter-size planes. For 640x480,
	 * Y is 307200 bytes, U 76800 at 307200, V 76800 at 384000. The frame must be at least
	 * 1.5*width*height bytes, or wrap throws.
	 */
	public YuvFrameSplitter(byte[] yuvFrame, int width, int height) {
		
		byte copy[] = new byte[yuvFrame.length];
		System.arraycopy( yuvFrame, 0, copy, 0, yuvFrame.length);

		// Y, U and V plane slices; the results are not kept
		ByteBuffer.wrap(copy,0,width*height).slice();
		ByteBuffer.wrap(copy,width*height,(width*height)/4).slice();
		ByteBuffer.wrap(copy,(int)((width*height)*1.25),(width*height)/4).slice();

	}
}
