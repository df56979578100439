/*
 * Encodes bitmaps as JPEG, either to a file or to a byte array, and shrinks image data to fit a
 * byte limit. Data over the limit is decoded, then encoded at falling quality, and the bitmap is
 * halved in size until the output fits. File-writing failures are only logged.
 */
package com.velrizo.gshare.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片工具类。
 */
public class GShareBitmapUtils {

    /**
     * 将图片以JPEG格式保存到文件。
     *
     * @param bitmap      图片
     * @param strFilePath 文件路径
     */
    public static void saveBitmapFile(Bitmap bitmap, String strFilePath) {
        if (null == bitmap || null == strFilePath || strFilePath.length() == 0) {
            return;
        }

        File file = new File(strFilePath);
        File fileDir = file.getParentFile();
        // Missing parent folders are created so the stream can open the file; a path with no
        // parent goes straight to the stream.
        if (null != fileDir && !fileDir.exists()) {
            fileDir.mkdirs();
        }

        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            GShareBaseUtility.doLogger("save bitmap file failed. Exception message is : " + e.getMessage());
        }
    }

    /**
     * 将图片编码为JPEG数据。
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        return bitmap2Bytes(bitmap, 100);
    }

    /**
     * 将图片按指定质量编码为JPEG数据。
     *
     * @param bitmap   图片
     * @param nQuality 质量，0-100
     * @return JPEG数据，图片为空时为 null
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap, int nQuality) {
        if (null == bitmap) {
            return null;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, nQuality, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * 压缩图片数据，使其不超过nMaxBytes。
     */
    public static byte[] compressBitmap(byte[] bytesImage, int nMaxBytes) {
        if (null == bytesImage) {
            return null;
        }
        // Data already within the limit is returned as is, without being decoded or re-encoded.
        if (bytesImage.length <= nMaxBytes) {
            return bytesImage;
        }
        // decodeByteArray returns null for data it cannot decode, and the overload then returns
        // null.
        return compressBitmap(BitmapFactory.decodeByteArray(bytesImage, 0, bytesImage.length), nMaxBytes);
    }

    /**
     * 压缩图片，先降低质量，仍超出时缩小尺寸，直到编码后不超过nMaxBytes。
     *
     * @param bitmap    图片
     * @param nMaxBytes 最大字节数
     * @return JPEG数据，图片为空或无法压缩到限制内时为 null
     */
    public static byte[] compressBitmap(Bitmap bitmap, int nMaxBytes) {
        if (null == bitmap) {
            return null;
        }

        Bitmap bmpCur = bitmap;
        while (true) {
            // Tries quality 100, 90, and so on down to 10; quality 0 is never tried. Each step
            // re-encodes the current bitmap.
            for (int nQuality = 100; nQuality > 0; nQuality -= 10) {
                byte[] bytesRet = bitmap2Bytes(bmpCur, nQuality);
                if (bytesRet.length <= nMaxBytes) {
                    return bytesRet;
                }
            }

            // 最低质量仍超出限制，尺寸减半后重试
            if (bmpCur.getWidth() <= 1 && bmpCur.getHeight() <= 1) {
                return null;
            }
            // Each halving keeps both sides at least 1. For example, 800x600 becomes 400x300, then
            // 200x150, while 1x5 becomes 1x2, then 1x1.
            bmpCur = Bitmap.createScaledBitmap(bmpCur, Math.max(1, bmpCur.getWidth() / 2), Math.max(1, bmpCur.getHeight() / 2), true);
        }
    }
}
