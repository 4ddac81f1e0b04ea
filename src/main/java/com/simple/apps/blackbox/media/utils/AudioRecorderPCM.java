package com.simple.apps.blackbox.media.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.simple.apps.blackbox.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records raw PCM from AudioRecord, writing each period's buffer to a file and to the listener
 * while tracking the peak amplitude. The state flow is INITIALIZING, setOutputFile, prepare
 * (READY), start (RECORDING), stop (STOPPED); reset returns to INITIALIZING, and ERROR needs a new
 * instance.
 */
public class AudioRecorderPCM {
	
	/**
	 * INITIALIZING : recorder is initializing; READY : recorder has been
	 * initialized, recorder not yet started RECORDING : recording ERROR :
	 * reconstruction needed STOPPED: reset needed
	 */
	public enum State {
		INITIALIZING, READY, RECORDING, ERROR, STOPPED
	};
	
	public interface ReceivedDataListener{
		public void onReceicedData(byte[]buf);
	}

	public void setOnReceivedDataListener(ReceivedDataListener l){
		mReceivedDataListener = l;
	}
	
	private ReceivedDataListener mReceivedDataListener;
	
	/**
	 * i starts at 3, so sampleRates[3] = 8000 Hz is tried. With one channel and one format, both
	 * loops run once. The result may be in ERROR state, so callers must check getState().
	 */
	public static AudioRecorderPCM getInstanse(){
		AudioRecorderPCM recorder = null;
		int i = 3;
		for (short channels : new short[] { 
			AudioFormat.CHANNEL_IN_MONO
		}) {
			for (short encoding : new short[] { AudioFormat.ENCODING_PCM_16BIT }) {

				// PCMEncoding Rate
				final int RECORDER_PCMSAMPLINGRATE = sampleRates[i++];
				recorder = new AudioRecorderPCM(MediaRecorder.AudioSource.MIC, 
						RECORDER_PCMSAMPLINGRATE, channels, encoding);
				if (i >= sampleRates.length || recorder.getState() != State.INITIALIZING)
					break;
			}
		}
		return recorder;
		
	}

	// ======================

	private static final int		TIMER_INTERVAL			= 120;
	private final static int[]		sampleRates				= { 44100, 22050, 11025, 8000 };

	private RandomAccessFile		randomAccessWriter;
	private short					nChannels;
	private int						sRate;
	private short					bSamples;
	private int						bufferSize;
	private int						aSource;
	private int						aFormat;
	private int						payloadSize;

	private int						framePeriod;
	private byte[]					buffer;
	private AudioRecord				audioRecorder;
	private int						amplitude;

	private String					filePath;
	private State					state;

	public AudioRecorderPCM(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
		try {
			if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
				bSamples = 16;
			} else {
				bSamples = 8;
			}

			if (channelConfig == AudioFormat.CHANNEL_IN_MONO) {
				nChannels = 1;
			} else {
				nChannels = 2;
			}

			aSource = audioSource;
			sRate = sampleRate;
			aFormat = audioFormat;

			// framePeriod is the number of frames in 120 ms, e.g. 8000 * 120 / 1000 = 960.
			// bufferSize spans two periods: 960 * 2 * 16 * 1 / 8 = 3840 bytes.
			framePeriod = sampleRate * TIMER_INTERVAL / 1000;
			bufferSize = framePeriod * 2 * bSamples * nChannels / 8;
			// When the platform minimum is larger, it is used instead and framePeriod is
			// recomputed as half of it in frames.
			if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig,
					audioFormat)) {
				bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
						audioFormat);
				// Set frame period and timer interval accordingly
				framePeriod = bufferSize / (2 * bSamples * nChannels / 8);
				Log.w(AudioRecorderPCM.class.getName(), "Increasing buffer size to " + Integer.toString(bufferSize));
			}

			audioRecorder = new AudioRecord(audioSource, sampleRate, channelConfig,
					audioFormat, bufferSize);
			// AudioRecord reports bad parameters through its state rather than by throwing, so
			// this check turns them into ERROR.
			if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED)
				throw new Exception("AudioRecord initialization failed");
			// The callback fires every framePeriod frames, and each call reads exactly one period
			// into buffer.
			audioRecorder.setRecordPositionUpdateListener(updateListener);
			audioRecorder.setPositionNotificationPeriod(framePeriod);
			amplitude = 0;
			filePath = null;
			state = State.INITIALIZING;
		} catch (Exception e) {
			if (e.getMessage() != null) {
				Log.e(AudioRecorderPCM.class.getName(), e.getMessage());
			} else {
				Log.e(AudioRecorderPCM.class.getName(), "Unknown error occured while initializing recording");
			}
			// Any failure leaves the object in ERROR; getState() is the only signal the caller
			// gets.
			state = State.ERROR;
		}

	}

	/**
	 * Sets output file path, call directly after construction/reset.
	 * 
	 * @param argPath
	 *            file path
	 * */
	public void setOutputFile(String argPath) {
		try {
			// The path is accepted only in INITIALIZING and silently ignored in any other state.
			if (state == State.INITIALIZING) {
				filePath = argPath;
			}
		} catch (Exception e) {
			if (e.getMessage() != null) {
				Log.e(AudioRecorderPCM.class.getName(), e.getMessage());
			} else {
				Log.e(AudioRecorderPCM.class.getName(), "Unknown error occured while setting output path");
			}
			state = State.ERROR;
		}
	}

	/**
	 * Returns the largest amplitude sampled since the last call to this method.
	 * 
	 * @return returns the largest amplitude since the last call, or 0 when not
	 *         in recording state.
	 * */
	public int getMaxAmplitude() {
		// Read-and-reset: only positive peaks are kept, so the 16-bit maximum is 32767.
		if (state == State.RECORDING) {
			int result = amplitude;
			amplitude = 0;
			return result;
		} else {
			return 0;
		}
	}

	/**
	 * Prepares the recorder for recording, in case the recorder is not in the
	 * INITIALIZING state and the file path was not set the recorder is set to
	 * the ERROR state, which makes a reconstruction necessary. The output file
	 * is emptied and receives raw PCM data. In case of an exception, the state
	 * is changed to ERROR
	 * */
	public void prepare() {
		try {
			if (state == State.INITIALIZING) {
				if ((audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) && (filePath != null)) {
					// Mode "rw" creates the file if it is missing.
					randomAccessWriter = new RandomAccessFile(filePath, "rw");

					randomAccessWriter.setLength(0); // Set file length to 0, to
														// prevent unexpected
														// behavior in case the
														// file already existed
					buffer = new byte[framePeriod * bSamples / 8 * nChannels];
					// buffer holds one period, e.g. 960 frames * 2 bytes = 1920 bytes, half of
					// bufferSize.
					state = State.READY;
				} else {
					Log.e(AudioRecorderPCM.class.getName(), "prepare() method called on uninitialized recorder");
					state = State.ERROR;
				}
			} else {
				Log.e(AudioRecorderPCM.class.getName(), "prepare() method called on illegal state");
				// release() frees the AudioRecord, so after this the instance must be
				// reconstructed.
				release();
				state = State.ERROR;
			}
		} catch (Exception e) {
			if (e.getMessage() != null) {
				Log.e(AudioRecorderPCM.class.getName(), e.getMessage());
			} else {
				Log.e(AudioRecorderPCM.class.getName(), "Unknown error occured in prepare()");
			}
			state = State.ERROR;
		}
	}

	/**
	 * 
	 * Resets the recorder to the INITIALIZING state, as if it was just created.
	 * In case the class was in RECORDING state, the recording is stopped. In
	 * case of exceptions the class is set to the ERROR state.
	 * 
	 */
	public void reset() {
		try {
			// ERROR is terminal; reset does nothing from it.
			if (state != State.ERROR) {
				release();
				filePath = null; // Reset file path
				amplitude = 0; // Reset amplitude
				audioRecorder = new AudioRecord(aSource, sRate, nChannels + 1, aFormat, bufferSize);
				audioRecorder.setRecordPositionUpdateListener(updateListener);
				audioRecorder.setPositionNotificationPeriod(framePeriod);
				state = State.INITIALIZING;
			}
		} catch (Exception e) {
			Log.e(AudioRecorderPCM.class.getName(), e.getMessage());
			state = State.ERROR;
		}
	}

	/**
	 * Starts the recording, and sets the state to RECORDING. Call after
	 * prepare().
	 * 
	 */
	public void start() {
		if (state == State.READY) {
			// payloadSize restarts here because convert() writes it into the WAV header sizes.
			payloadSize = 0;
			audioRecorder.startRecording();
			// These bytes are discarded: they are neither written to the file nor counted in
			// payloadSize.
			audioRecorder.read(buffer, 0, buffer.length);// read the existing data
			state = State.RECORDING;
		} else {
			Log.e(AudioRecorderPCM.class.getName(), "start() called on illegal state");
			state = State.ERROR;
		}
	}

	/**
	 * Stops the recording, and sets the state to STOPPED. In case of further
	 * usage, a reset is needed.
	 * 
	 */
	public void stop() {
		if (state == State.RECORDING) {
			audioRecorder.stop();
			state = State.STOPPED;

			try {
				randomAccessWriter.close();
			} catch (IOException e) {
				Log.e(AudioRecorderPCM.class.getName(), "I/O exception occured while closing output file");
				state = State.ERROR;
			}
		} else {
			Log.e(AudioRecorderPCM.class.getName(), "stop() called on illegal state");
			state = State.ERROR;
		}
	}

	/**
	 * 
	 * Releases the resources associated with this class, stopping a running
	 * recording or closing a prepared output file
	 * 
	 */
	public void release() {
		// From RECORDING this stops and closes the file; from READY it closes the prepared file.
		// The AudioRecord is then released in every state, so only reset() makes the instance
		// usable again.
		if (state == State.RECORDING) {
			stop();
		} else {
			if ((state == State.READY)) {
				try {
					randomAccessWriter.close(); // Close prepared file
				} catch (IOException e) {
					Log.e(AudioRecorderPCM.class.getName(), "I/O exception occured while closing output file");
				}
			}
		}
		if (audioRecorder != null)
			audioRecorder.release();
	}

	private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {
		@Override
		public void onPeriodicNotification(AudioRecord recorder) {
			// The same buffer array is handed to the listener and refilled on the next period, so
			// a listener that keeps the data must copy it.
			audioRecorder.read(buffer, 0, buffer.length); // Fill buffer
			try {
				if(mReceivedDataListener!=null){
					mReceivedDataListener.onReceicedData(buffer);
				}
				randomAccessWriter.write(buffer); // Write buffer to file
				
				// Counts every byte written so the WAV data size matches the raw file.
				payloadSize += buffer.length;
				if (bSamples == 16) {
					// Samples are little-endian byte pairs, and negative values never raise the
					// peak.
					for (int i = 0; i < buffer.length / 2; i++) { // 16bit sample size
						short curSample = getShort(buffer[i * 2], buffer[i * 2 + 1]);
						if (curSample > amplitude) { // Check amplitude
							amplitude = curSample;
						}
					}
				} else { // 8bit sample size
					for (int i = 0; i < buffer.length; i++) {
						if (buffer[i] > amplitude) { // Check amplitude
							amplitude = buffer[i];
						}
					}
				}
			} catch (IOException e) {
				Log.e(AudioRecorderPCM.class.getName(), "Error occured in updateListener, recording is aborted");
				stop();
				state = State.ERROR;
			}
		}

		@Override
		public void onMarkerReached(AudioRecord recorder) {
			// NOT USED
		}
	};

	/**
	 * 
	 * Converts a byte[2] to a short, in LITTLE_ENDIAN format
	 * 
	 */
	private short getShort(byte argB1, byte argB2) {
		// The low byte is masked to stop sign extension, while the shifted high byte supplies the
		// sign. For example, 0x34 and 0x12 give 0x1234 = 4660.
		return (short) ((argB1 & 0xff) | (argB2 << 8));
	}

	/**
	 * 
	 * Returns the state of the recorder as a State typed object. Useful, as no
	 * exceptions are thrown.
	 * 
	 * @return recorder state
	 */
	public State getState() {
		return state;
	}

	/*
	 * Converts the temporary PCM file to a wav file. The original file is
	 * deleted when deleteSrc is set. Accepts a valid path of type String that
	 * leads to the output file. Returns true if the conversion ran
	 * successfully and false if it didn't
	 */
	public boolean convert(String outputPath, boolean deleteSrc) {
		// Needs the raw file path from setOutputFile, and the raw file is copied in full after the
		// header.
		if (filePath == null) {
			return false;
		}

		RandomAccessFile output = null;
		FileInputStream input = null;
		try {
			output = new RandomAccessFile(outputPath, "rw");

			output.setLength(0);

			// Writes the 44-byte RIFF/WAVE header. RandomAccessFile writes big-endian, so every
			// number is byte-reversed to little-endian. The RIFF size is 36 + payload, which is
			// the whole file minus the 8 bytes of "RIFF" and this size field.
			output.writeBytes("RIFF");
			output.writeInt(Integer.reverseBytes(36 + payloadSize));
			output.writeBytes("WAVE");
			output.writeBytes("fmt ");
			// The fmt chunk is 16 bytes long, and format code 1 means uncompressed PCM.
			output.writeInt(Integer.reverseBytes(16));
			output.writeShort(Short.reverseBytes((short) 1));
			output.writeShort(Short.reverseBytes(nChannels));
			output.writeInt(Integer.reverseBytes(sRate));
			// Byte rate and block align, e.g. 8000 * 16 * 1 / 8 = 16000 bytes per second and 2
			// bytes per frame.
			output.writeInt(Integer.reverseBytes(sRate * bSamples * nChannels / 8));
			output.writeShort(Short.reverseBytes((short) (nChannels * bSamples / 8)));
			output.writeShort(Short.reverseBytes(bSamples));
			output.writeBytes("data");
			output.writeInt(Integer.reverseBytes(payloadSize));

			input = new FileInputStream(filePath);

			byte[] buffer = new byte[1024];
			int counter = -1;
			while ((counter = input.read(buffer)) != -1) {
				if (counter > 0) {
					output.write(buffer, 0, counter);
				}
			}
			input.close();
			output.close();

			// The result is true whether or not the delete succeeds.
			if (deleteSrc) {
				File fileSource = new File(filePath);
				if (fileSource != null && fileSource.exists() && fileSource.isFile()) {
					if(fileSource.delete()){
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FileUtil.close(input);
			FileUtil.close(output);
			return false;
		}
		return true;
	}
}
