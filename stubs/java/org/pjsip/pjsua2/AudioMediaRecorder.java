/* Stand-in for the pjsip pjsua2 Java binding (native SIP stack and sound device), written from the calls com.lanbedex.sip.Sip makes; no native code. */
package org.pjsip.pjsua2;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A WAV file recorder port (PCM 16-bit mono 8000 Hz). What it receives is silence: delete()
 * appends silent samples for the time since a port first transmitted to it, then writes the final
 * sizes into the header.
 */
public class AudioMediaRecorder extends AudioMedia {
	private static final int SAMPLE_RATE = 8000;

	private String fileName;
	private long receivingSince;
	private boolean finished;

	public AudioMediaRecorder() {
	}

	public synchronized void createRecorder(String file_name) throws Exception {
		if (fileName != null)
			throw new Exception("createRecorder: recorder already created for " + fileName);
		if (file_name == null || !file_name.toLowerCase(Locale.ROOT).endsWith(".wav"))
			throw new Exception("createRecorder: only .wav files are supported: " + file_name);
		try (FileOutputStream out = new FileOutputStream(file_name)) {
			out.write(header(0));
		}
		fileName = file_name;
	}

	/** The path given to createRecorder, or null before it. */
	public synchronized String getFileName() {
		return fileName;
	}

	@Override
	synchronized void sourceAdded() {
		if (receivingSince == 0)
			receivingSince = System.nanoTime();
	}

	public void delete() {
		remove();
		long samples;
		synchronized (this) {
			if (fileName == null || finished)
				return;
			finished = true;
			samples = receivingSince == 0 ? 0 : (System.nanoTime() - receivingSince) * SAMPLE_RATE / 1000000000L;
		}
		try (RandomAccessFile file = new RandomAccessFile(fileName, "rw")) {
			byte[] silence = new byte[2 * SAMPLE_RATE];
			long left = samples * 2;
			file.seek(44);
			while (left > 0) {
				int n = (int) Math.min(left, silence.length);
				file.write(silence, 0, n);
				left -= n;
			}
			file.setLength(44 + samples * 2);
			file.seek(0);
			file.write(header(samples * 2));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] header(long dataBytes) {
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataBytes));
		b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
		b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
		b.putShort((short) 1);                 // PCM
		b.putShort((short) 1);                 // mono
		b.putInt(SAMPLE_RATE);
		b.putInt(SAMPLE_RATE * 2);             // byte rate
		b.putShort((short) 2);                 // block align
		b.putShort((short) 16);                // bits per sample
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataBytes);
		return b.array();
	}
}
