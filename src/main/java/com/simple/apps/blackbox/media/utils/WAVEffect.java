/*
 * Transforms 16-bit WAV audio: it reads the 44-byte header and the sample bytes after it, rewrites
 * samples through the CommonUtils byte/short converters, and writes the header followed by the new
 * data to a unique path chosen by FileUtil. Chorus, echo, fast, slow and reversed load the whole
 * data section into memory. Amplify on a file streams it in 2,000 KiB chunks through the in-memory
 * amplify overloads. Because position is static, two effects running at once overwrite each
 * other's progress.
 */
package com.simple.apps.blackbox.media.utils;

import com.solteto.audio.utils.PCM2WAV;
import com.simple.apps.blackbox.utils.CommonUtils;
import com.simple.apps.blackbox.utils.FileUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Effects on WAV files with a 44-byte header and 16-bit samples. Each returns the unique output
 * path it wrote, or null for a null or empty path (and amplify for a failed write). position is
 * progress from 0 to 1, shared by every effect.
 */
public class WAVEffect {

	public static float position = 0;
	
	public static int getPlayTime(String inputPath) {
		long len = FileUtil.getFileLength(inputPath);
		// Treats audio as 16,000 bytes per second, the same rate behind the 0.75 s and 0.25 s
		// offsets below; a 160,044-byte file gives 10 seconds.
		return len > 44 ? (int)((len - 44) / 16000L) : 0;
	}
	
	public static String chorus(String inputPath, String outputPath, boolean removeOldFile) {
		if (inputPath == null || "".equals(inputPath) || outputPath == null || "".equals(outputPath)) return null;
		position = 0;
		if (FileUtil.exists(inputPath)) {
			// The path returned is this possibly renamed one, not the path the caller passed in.
			outputPath = FileUtil.getUniqFilePath(outputPath);
			byte header[] = FileUtil.readFile(inputPath, 0, 44);
			if (PCM2WAV.checkHeader(header)) {
				byte data[] = FileUtil.readFile(inputPath, 44, 0);
				// The output is 12,000 bytes longer. Each output sample becomes the original
				// sample plus 0.75 of the input sample 12,000 bytes earlier, clamped to 16-bit
				// range; for example, 2000 plus 0.75 × 1000 gives 2750.
				byte odata[] = new byte[data.length + 12000];
				float loopf = odata.length;
				System.arraycopy(data, 0, odata, 0, data.length);
				
				float val1 = 0;
				float val2 = 0;
				int loop1 = 0;
				int loop2 = 0;
				while (loop1 < data.length) {
					val1 = CommonUtils.Byte2Short(data, loop1);
					loop2 = loop1 + 12000;  // 0.75s
					if (loop2 < odata.length) {
						val2 = CommonUtils.Byte2Short(odata, loop2);
						val1 = val1 * 0.75f + val2;
						if (val1 > 32767) val1 = 32767;
						else if (val1 < -32768) val1 = -32768;
						CommonUtils.Short2Byte((short)val1, odata, loop2);
					}
					position = loop1/loopf;
					loop1 += 2;
				}
				// output
				CommonUtils.Int2Byte(odata.length+36, header, 4);
				CommonUtils.Int2Byte(odata.length, header, 40);
				FileUtil.writeFile(outputPath, header);
				FileUtil.writeFile(outputPath, odata, true);
				if (removeOldFile) FileUtil.deleteFile(inputPath);			
			}
		}
		position = 1.0f;
		return outputPath;
	}	

	public static String echo(String inputPath, String outputPath, boolean removeOldFile) {
		if (inputPath == null || "".equals(inputPath) || outputPath == null || "".equals(outputPath)) return null;
		position = 0;
		if (FileUtil.exists(inputPath)) {
			outputPath = FileUtil.getUniqFilePath(outputPath);
			byte header[] = FileUtil.readFile(inputPath, 0, 44);
			if (PCM2WAV.checkHeader(header)) {
				byte data[] = FileUtil.readFile(inputPath, 44, 0);
				// Each input sample is added again every 4000 bytes, scaled by a further 0.75 each
				// time, until the echo falls to 0.01 or less or passes the end. A sample of 1000
				// leaves about 40 taps.
				byte odata[] = new byte[data.length + 4000]; // echo 0.25s
				float loopf = odata.length;
				System.arraycopy(data, 0, odata, 0, data.length);
				
				float val1 = 0;
				float val2 = 0;
				int loop1 = 0;
				int loop2 = 0;
				while (loop1 < odata.length) {
					if (loop1 < data.length) val1 = CommonUtils.Byte2Short(data, loop1);
					loop2 = loop1 + 4000;
					while (loop2 < odata.length && Math.abs(val1) > 0.01f) {
						val1 = val1 * 0.75f;
						val2 = CommonUtils.Byte2Short(odata, loop2) + val1;
						if (val2 > 32767) val2 = 32767;
						else if (val2 < -32768) val2 = -32768;
						CommonUtils.Short2Byte((short)val2, odata, loop2);
						loop2 += 4000;
					}
					position = loop1/loopf;
					loop1 += 2;
				}
				// output
				CommonUtils.Int2Byte(odata.length+36, header, 4);
				CommonUtils.Int2Byte(odata.length, header, 40);
				FileUtil.writeFile(outputPath, header);
				FileUtil.writeFile(outputPath, odata, true);
				if (removeOldFile) FileUtil.deleteFile(inputPath);			
			}
		}
		position = 1.0f;
		return outputPath;
	}

	public static String fast(String inputPath, String outputPath, boolean removeOldFile) {
		if (inputPath == null || "".equals(inputPath) || outputPath == null || "".equals(outputPath)) return null;
		position = 0;
		if (FileUtil.exists(inputPath)) {
			outputPath = FileUtil.getUniqFilePath(outputPath);
			byte header[] = FileUtil.readFile(inputPath, 0, 44);
			if (PCM2WAV.checkHeader(header)) {
				byte data[] = FileUtil.readFile(inputPath, 44, 0);
				// Output is the input length divided by 1.25, rounded down to an even size. Output
				// byte loop1 reads input at loop1 × 1.25 moved up to even: 2 reads 2, 4 reads 6,
				// and 6 reads 8, so one sample in five is dropped.
				byte odata[] = new byte[(int)(data.length / 1.25) & ~1]; 
				float loopf = odata.length;
				
				float val1 = 0;
				int loop1 = 0;
				while (loop1 < odata.length) {
					int inloop = (int)(loop1 * 1.25);
					if (inloop % 2 != 0) inloop++; // 홀수 방지
					val1 = CommonUtils.Byte2Short(data, inloop);
					CommonUtils.Short2Byte((short)val1, odata, loop1);
					position = loop1/loopf;
					loop1 += 2;
				}
				// output
				CommonUtils.Int2Byte(odata.length+36, header, 4);
				CommonUtils.Int2Byte(odata.length, header, 40);
				FileUtil.writeFile(outputPath, header);
				FileUtil.writeFile(outputPath, odata, true);
				if (removeOldFile) FileUtil.deleteFile(inputPath);			
			}
		}
		position = 1.0f;
		return outputPath;
	}

	public static String slow(String inputPath, String outputPath, boolean removeOldFile) {
		if (inputPath == null || "".equals(inputPath) || outputPath == null || "".equals(outputPath)) return null;
		position = 0;
		if (FileUtil.exists(inputPath)) {
			outputPath = FileUtil.getUniqFilePath(outputPath);
			byte header[] = FileUtil.readFile(inputPath, 0, 44);
			if (PCM2WAV.checkHeader(header)) {
				byte data[] = FileUtil.readFile(inputPath, 44, 0);
				// Output is 1.25 times longer. Input is read at loop1 / 1.25 moved down to even:
				// output 0 and 2 both read 0, then 4 reads 2, 6 reads 4 and 8 reads 6, so five
				// output samples cover four input samples.
				byte odata[] = new byte[(int)(data.length * 1.25) & ~1]; 
				float loopf = odata.length;
				
				float val1 = 0;
				int loop1 = 0;
				while (loop1 < odata.length) {
					int inloop = (int)(loop1 / 1.25);
					if (inloop % 2 != 0) inloop--; // 홀수 방지
					val1 = CommonUtils.Byte2Short(data, inloop);
					CommonUtils.Short2Byte((short)val1, odata, loop1);
					position = loop1/loopf;
					loop1 += 2;
				}
				// output
				CommonUtils.Int2Byte(odata.length+36, header, 4);
				CommonUtils.Int2Byte(odata.length, header, 40);
				FileUtil.writeFile(outputPath, header);
				FileUtil.writeFile(outputPath, odata, true);
				if (removeOldFile) FileUtil.deleteFile(inputPath);			
			}
		}
		position = 1.0f;
		return outputPath;
	}
	
	public static String reversed(String inputPath, String outputPath, boolean removeOldFile) {
		if (inputPath == null || "".equals(inputPath) || outputPath == null || "".equals(outputPath)) return null;
		position = 0;
		if (FileUtil.exists(inputPath)) {
			outputPath = FileUtil.getUniqFilePath(outputPath);
			byte header[] = FileUtil.readFile(inputPath, 0, 44);
			if (PCM2WAV.checkHeader(header)) {
				byte data[] = FileUtil.readFile(inputPath, 44, 0);
				// The length does not change, so the original header is written unchanged.
				byte odata[] = new byte[data.length]; 
				float loopf = odata.length;
				
				float val1 = 0;
				int loop1 = 0;
				while (loop1 < odata.length) {
					// last sample starts two bytes before the end
					val1 = CommonUtils.Byte2Short(data, odata.length - 2 - loop1);
					CommonUtils.Short2Byte((short)val1, odata, loop1);
					position = loop1/loopf;
					loop1 += 2;
				}
				// output
				FileUtil.writeFile(outputPath, header);
				FileUtil.writeFile(outputPath, odata, true);
				if (removeOldFile) FileUtil.deleteFile(inputPath);
			}
		}
		position = 1.0f;
		return outputPath;
	}
	
	public static String amplify(String inputPath, String outputPath, float amplify, boolean removeOldFile) {
		if (inputPath == null || "".equals(inputPath) || outputPath == null || "".equals(outputPath)) return null;
		position = 0;
		if (FileUtil.exists(inputPath)) {
			outputPath = FileUtil.getUniqFilePath(outputPath);
			FileUtil.deleteFile(outputPath);
			// Progress is measured against the whole file length, header included.
			float loopf = FileUtil.getFileLength(inputPath);
			
			byte header[] = FileUtil.readFile(inputPath, 0, 44);
			if (PCM2WAV.checkHeader(header)) {
				int readsize = 0;
				int total = 0;
				byte inbuffer[] = new byte[44];
				byte buffer[] = new byte[1024*2000];
				FileInputStream input = null;
				FileOutputStream output = null;
				try {
					input = new FileInputStream(inputPath);
					output = new FileOutputStream(outputPath);
					// Reading into inbuffer skips the input header; the header that was read and
					// checked earlier is written in its place.
					input.read(inbuffer);
					output.write(header);
					while ((readsize = input.read(buffer)) != -1) {
						byte hbuffer[] = amplify(buffer, 0, readsize, amplify);
						if (readsize > 0 && hbuffer != null) output.write(hbuffer, 0, readsize);
						total += readsize;
						position = total/loopf;
					}
					output.close();
					input.close();
					if (removeOldFile) FileUtil.deleteFile(inputPath);
				} catch (Exception e) {
					e.printStackTrace();
					FileUtil.close(output);
					FileUtil.close(input);
					FileUtil.deleteFile(outputPath);
					outputPath = null;
				}
			}
		}
		position = 1.0f;
		return outputPath;
	}
	
	  /**
	   * Returns data itself when the gain is exactly 1, and null for null data or lens of 0 or
	   * less. Otherwise it returns a new array of lens bytes (at most data.length) taken from
	   * offset. Gains outside (0, 10] copy the bytes unchanged; other gains scale each sample and
	   * clamp it, so 20000 × 2 becomes 32767.
	   */
	  public static byte[] amplify(byte[] data, int offset, int lens, float amplify) {
		  if (amplify == 1f) return data;
		  byte[] out = null;
		  if (data != null && lens > 0) {
			  out = new byte[lens < 0 || lens > data.length ? data.length : lens];
			  if (amplify > 0 && amplify <= 10) {
				  float val1 = 0;
				  int loop1 = 0;
				  while (loop1 < out.length) {
					  val1 = CommonUtils.Byte2Short(data, loop1+offset) * amplify;
					  if (val1 > 32767) val1 = 32767;
					  else if (val1 < -32768) val1 = -32768;
					  CommonUtils.Short2Byte((short)val1, out, loop1);
					  loop1 += 2;
				  }
			  } else {
				  System.arraycopy(data, offset, out, 0, out.length);
			  }
		  }
		  return out;
	  }
	
	  /**
	   * Follows the same rules as the byte version, but counts lens and offset in samples rather
	   * than bytes.
	   */
	  public static short[] amplify(short[] data, int offset, int lens, float amplify) {
		  if (amplify == 1f) return data;
		  short[] out = null;
		  if (data != null && lens > 0) {
			  out = new short[lens < 0 || lens > data.length ? data.length : lens];
			  if (amplify > 0 && amplify <= 10) {
				  float val1 = 0;
				  int loop1 = 0;
				  while (loop1 < out.length) {
					  val1 = data[loop1+offset] * amplify;
					  if (val1 > 32767) val1 = 32767;
					  else if (val1 < -32768) val1 = -32768;
					  out[loop1] = (short)val1;
					  loop1++;
				  }
			  } else {
				  System.arraycopy(data, offset, out, 0, out.length);
			  }
		  }
		  return out;
	  }
}
