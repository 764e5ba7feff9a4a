/*
 * Classifies an MP3 file's encoding quality from its first audio frame. getMp3VbrQuality skips any
 * ID3v2 tag and reads the frame header. When a Xing tag follows the side information, it takes the
 * tag's quality field; otherwise it buckets the frame's bitrate through getBitrate.
 * parsePlaybackFileQuality, the public entry, folds that 0 to 9 score into 1, 2 or 3, or -1.
 */
package com.android.soundrecorder;

import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Mp3InfoGetter {
    private static byte[] ID3Tag;
    /**
     * Row 0 serves version bits 3 and 1, and row 1 serves versions 0 and 2, as getBitrate chooses;
     * index 15 of each row is -1.
     */
    private static int[][][] bitrateTable;
    private static byte[] VBRTag;

    static {
        VBRTag = "Xing".getBytes();
        ID3Tag = "ID3".getBytes();
        // Bitrates in kbps, indexed by [MPEG version][layer][bitrate index]
        bitrateTable = new int[][][]{
                new int[][]{
                        new int[]{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, -1},
                        new int[]{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, -1},
                        new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, -1}},
                new int[][]{
                        new int[]{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, -1},
                        new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, -1},
                        new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, -1}}};
    }

    /**
     * Big-endian over up to four bytes, the first landing in the top eight bits; masking with 255
     * keeps negative bytes from adding sign bits.
     */
    private static int byteArrayToInt(byte[] encoded) {
        int value = 0;
        for (int i = 0; i < encoded.length; i++) {
            value += (encoded[i] & 255) << (8 * (3 - i));
        }
        return value;
    }

    /**
     * Changes headerBuf in place, so its caller passes a copy. For header FF FB 90 .., 0xFB & 30
     * is 26, and shifted it gives 13, so version is 3 and the layer bits are 1; row 3 - 1 = 2, and
     * the top nibble of 0x90 is 9, giving 128 kbps.
     */
    private static int getBitrate(byte[] headerBuf) {
        // keep the version and layer bits
        headerBuf[1] &= 30;
        headerBuf[1] >>>= 1;
        int version = headerBuf[1] >>> 2;
        int tableIndex = 0;
        if (version == 3) {
            tableIndex = 0;
        } else if ((version & 1) == 0) {
            tableIndex = 1;
        } else {
            tableIndex = 0;
        }
        int layerIndex = headerBuf[1] & 3;
        // The byte widens to a signed int before the shift, so masking with 15 drops the sign
        // bits.
        int bitrateIndex = (headerBuf[2] >>> 4) & 15;
        return bitrateTable[tableIndex][3 - layerIndex][bitrateIndex];
    }

    /**
     * Returns -1 for an empty name, a missing or unreadable file, a first byte other than 0xFF, or
     * a Xing tag whose quality flag is off or whose value is out of range; other throwables are
     * rethrown after closing.
     */
    private static int getMp3VbrQuality(String file) {
        if (TextUtils.isEmpty(file)) {
            return -1;
        }
        FileInputStream mp3Is = null;
        int quality = -1;
        byte[] headerBuf = new byte[4];
        try {
            mp3Is = new FileInputStream(file);
            mp3Is.read(headerBuf);
            if (hasID3Tag(headerBuf)) {
                // skip the ID3v2 tag; its size is a syncsafe integer of 7 bits per byte
                byte[] tagSizeBuf = new byte[6];
                mp3Is.read(tagSizeBuf);
                // For size bytes 00 00 02 01 this skips 2 << 7 | 1 = 257 bytes, then reads the
                // frame header that follows the tag.
                mp3Is.skip(((((((tagSizeBuf[2] & 127) << 21) | ((tagSizeBuf[3] & 127) << 14)) | ((tagSizeBuf[4] & 127) << 7)) | (tagSizeBuf[5] & 127))));
                mp3Is.read(headerBuf);
            }
            // Only the first sync byte is checked before the bytes are treated as a frame header.
            if (headerBuf.length == 4 && (headerBuf[0] & 255) == 255) {
                int sideInfoSize;
                // headerBuf is reshaped and reused for reading below, so getBitrate gets this
                // untouched copy.
                byte[] mp3FrameHeader = new byte[4];
                for (int i = 0; i < headerBuf.length; i++) {
                    mp3FrameHeader[i] = headerBuf[i];
                }
                // keep the version and channel mode bits
                headerBuf[1] >>>= 3;
                // Byte 1 now holds the two version bits and byte 3 the channel mode, where 3 is
                // mono.
                headerBuf[1] &= 3;
                headerBuf[3] >>>= 6;
                headerBuf[3] &= 3;
                // length of the side information that precedes the Xing tag
                if (headerBuf[1] == 3 && headerBuf[3] != 3) {
                    sideInfoSize = 32;
                } else if ((headerBuf[1] == 2 || headerBuf[1] == 0) && headerBuf[3] == 3) {
                    sideInfoSize = 9;
                } else {
                    // Covers version 3 in mono and every other combination, such as version 2 in
                    // stereo.
                    sideInfoSize = 17;
                }
                // The stream is already past the four header bytes, so the next four are where a
                // Xing tag would sit.
                mp3Is.skip(sideInfoSize);
                mp3Is.read(headerBuf);
                if (isVbrTag(headerBuf)) {
                    mp3Is.read(headerBuf);
                    int vbrFlags = headerBuf[3];
                    // The fields for flags 1, 2 and 4 are skipped only when present, so the stream
                    // lands on the four quality bytes.
                    if ((vbrFlags & 1) != 0) {
                        mp3Is.skip(4);
                    }
                    if ((vbrFlags & 2) != 0) {
                        mp3Is.skip(4);
                    }
                    if ((vbrFlags & 4) != 0) {
                        mp3Is.skip(100);
                    }
                    if ((vbrFlags & 8) != 0) {
                        mp3Is.read(headerBuf);
                        int qval = byteArrayToInt(headerBuf);
                        if (qval <= 100 && qval >= 0) {
                            // Integer division: 78 gives 2 and 100 gives 0. A value of 0 gives
                            // 10, which parsePlaybackFileQuality rejects.
                            quality = (100 - qval) / 10;
                        }
                    }
                } else {
                    // Without a Xing tag the bitrate buckets to 2 at 128 kbps or more, 9 at 32 or
                    // less, and 6 otherwise; index 0 and the -1 of index 15 both land in 9.
                    int bitrate = getBitrate(mp3FrameHeader);
                    if (bitrate >= 128) {
                        // Each branch closes the stream itself, since it returns before the shared
                        // close.
                        if (mp3Is != null) {
                            try {
                                mp3Is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.e("SoundRecorder:Mp3InfoGetter", "Error file cannot be closed", e);
                            }
                        }
                        return 2;
                    } else if (bitrate <= 32) {
                        quality = 9;
                        if (mp3Is != null) {
                            try {
                                mp3Is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.e("SoundRecorder:Mp3InfoGetter", "Error file cannot be closed", e);
                            }
                        }
                        return 9;
                    } else {
                        quality = 6;
                        if (mp3Is != null) {
                            try {
                                mp3Is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.e("SoundRecorder:Mp3InfoGetter", "Error file cannot be closed", e);
                            }
                        }
                        return 6;
                    }
                }
            }
            // Reached for a Xing tag or a first byte other than 0xFF; quality is -1 unless a valid
            // quality field was read.
            if (mp3Is != null) {
                try {
                    mp3Is.close();
                    return quality;
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("SoundRecorder:Mp3InfoGetter", "Error file cannot be closed", e);
                    return quality;
                }
            }
            return quality;
        } catch (FileNotFoundException e) {
            Log.e("SoundRecorder:Mp3InfoGetter", "getMp3VbrQuality failed", e);
            if (mp3Is != null) {
                try {
                    mp3Is.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                    Log.e("SoundRecorder:Mp3InfoGetter", "Error file cannot be closed", closeError);
                }
            }
            return -1;
        } catch (IOException e) {
            Log.e("SoundRecorder:Mp3InfoGetter", "getMp3VbrQuality failed", e);
            if (mp3Is != null) {
                try {
                    mp3Is.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                    Log.e("SoundRecorder:Mp3InfoGetter", "Error file cannot be closed", closeError);
                }
            }
            return -1;
        } catch (Throwable th) {
            if (mp3Is != null) {
                try {
                    mp3Is.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                    Log.e("SoundRecorder:Mp3InfoGetter", "Error file cannot be closed", closeError);
                }
            }
            throw th;
        }
    }

    private static boolean hasID3Tag(byte[] bytes) {
        if (bytes[0] == ID3Tag[0] && bytes[1] == ID3Tag[1] && bytes[2] == ID3Tag[2]) {
            return true;
        }
        return false;
    }

    private static boolean isVbrTag(byte[] bytes) {
        if (bytes[0] == VBRTag[0] && bytes[1] == VBRTag[1] && bytes[2] == VBRTag[2] && bytes[3] == VBRTag[3]) {
            return true;
        }
        return false;
    }

    /**
     * Maps 0 to 2 to 1, 3 to 6 to 2, and 7 to 9 to 3; anything else, such as -1 or 10, logs a
     * warning and gives -1. A 128 kbps file without a Xing tag scores 2 and returns 1.
     */
    public static int parsePlaybackFileQuality(String fileName) {
        int vbrValue = getMp3VbrQuality(fileName);
        if (vbrValue < 0 || vbrValue > 9) {
            Log.w("SoundRecorder:Mp3InfoGetter", "invalid VBR quality value");
            return -1;
        } else if (vbrValue <= 2) {
            return 1;
        } else {
            if (vbrValue <= 6) {
                return 2;
            }
            if (vbrValue <= 9) {
                return 3;
            }
            return -1;
        }
    }
}
