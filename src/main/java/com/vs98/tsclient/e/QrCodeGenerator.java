package com.vs98.tsclient.e;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Writes a QR code as a PNG file (zxing core).
 */
public class QrCodeGenerator {

    /**
     * Encodes content as a QR code of widthPix x heightPix with a quiet zone of margin modules,
     * draws logo (if any) in the middle fifth, and saves it as a PNG at filePath.
     *
     * @return true when the file was written
     */
    public static boolean createQrCodeFile(String content, int widthPix, int heightPix, Bitmap logo,
                                           String filePath, int margin) {
        if (content == null || content.isEmpty()) {
            return false;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, margin);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
            int[] pixels = new int[widthPix * heightPix];
            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    pixels[y * widthPix + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, widthPix, heightPix, Bitmap.Config.ARGB_8888);
            if (logo != null) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                int w = widthPix / 5, h = heightPix / 5;
                new Canvas(bitmap).drawBitmap(logo, null,
                        new Rect((widthPix - w) / 2, (heightPix - h) / 2, (widthPix + w) / 2, (heightPix + h) / 2), null);
            }
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (WriterException | IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }
}
