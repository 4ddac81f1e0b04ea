/*
 * Turns a raw PCM file into a WAV file by writing a fixed 44-byte header, with its two size fields
 * set from the source length, followed by the source bytes copied unchanged. checkHeader compares
 * a given header with the template while ignoring those size fields.
 */
package com.solteto.audio.utils;

import com.simple.apps.blackbox.utils.CommonUtils;
import com.simple.apps.blackbox.utils.FileUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PCM2WAV {
    /**
     * Shared template: convert overwrites the RIFF size at index 4 and the data size at index 40
     * on each call, so these fields hold the values from the last conversion.
     */
    public static byte[] header = new byte[] {
            0x52, 0x49, 0x46, 0x46,                      // RIFF
            0x00, 0x00, 0x00, 0x00,                      // RIFF size
            0x57, 0x41, 0x56, 0x45,                      // WAVE
            0x66, 0x6D, 0x74, 0x20,                      // fmt
            0x10, 0x00, 0x00, 0x00,                      // fmt Block length = 16
            0x01, 0x00,                                  // Fmt Compression code
            0x01, 0x00,                                  // Fmt channels
            0x40, 0x1F, 0x00, 0x00,                      // Fmt sample rate
            (byte) 0x80, 0x3E, 0x00, 0x00,               // Fmt average bytes per second
            0x02, 0x00,                                  // Fmt block align
            0x10, 0x00,                                  // Fmt significant bits
            0x64, 0x61, 0x74, 0x61,                      // data
            0x00, 0x00, 0x00, 0x00                       // data size in byte
    };

    /**
     * Returns whether the WAV was written. A failed write removes what it left at destPath and
     * keeps the source.
     */
    public static boolean convert(String sourcePath, String destPath, boolean autoDelete) {
        // A null, empty, missing or zero-length source returns false before destPath is touched.
        if (sourcePath == null || "".equals(sourcePath)) return false;
        if (destPath == null || "".equals(destPath)) return false;
        if (!FileUtil.exists(sourcePath)) return false;
        long fileLength = FileUtil.getFileLength(sourcePath);
        if (fileLength <= 0) return false;

        // delete
        FileUtil.deleteFile(destPath);

        FileInputStream raw = null;
        FileOutputStream wav = null;
        try {
            raw = new FileInputStream(sourcePath);
            wav = new FileOutputStream(destPath);

            // The RIFF size counts everything after its own field: the 36 remaining header bytes
            // plus the data. For example, 16000 bytes of PCM give 16036.
            int size = (int) fileLength;
            CommonUtils.Int2Byte(size+36, header, 4);//chunk size
            CommonUtils.Int2Byte(size, header, 40); //data size

            wav.write(header);

            // The source is copied in chunks of up to 2048000 bytes.
            byte buffer[] = new byte[2048000];
            int count = 0;

            while ((count = raw.read(buffer)) != -1) {
                if (count > 0) {
                    wav.write(buffer, 0, count);
                }
            }

            wav.close();
            raw.close();

            // The source is deleted only after both streams have closed without error.
            if (autoDelete) {
                FileUtil.deleteFile(sourcePath);
            }

        } catch (Exception e) {
            e.printStackTrace();
            FileUtil.close(wav);
            FileUtil.close(raw);
            FileUtil.deleteFile(destPath);
            return false;
        }
        return true;
    }

    public static boolean checkHeader(byte[] data) {
        // Only an array of the template's length can match. Bytes 0-3 and 8-39 must be equal; the
        // size fields at 4-7 and 40-43 vary per file and are skipped.
        if (data.length != header.length) return false;

        boolean result = true;

        for(int i=0;i<4;i++) {
            if (data[i] != header[i]) {
                result = false;
                break;
            }
        }

        if (result) {
            for(int i=8;i<40;i++) {
                if (data[i] != header[i]) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }
}
