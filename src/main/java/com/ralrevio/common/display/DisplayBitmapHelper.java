/*
 * Saves, loads and rescales Android bitmaps held in files, using only static methods and a shared
 * logger. save writes a PNG only to a path that doesn't exist yet, and deletes the file again if
 * opening or encoding fails. load decodes a path through BitmapFactory, and resize builds a scaled
 * copy with a Matrix.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.ralrevio.common.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DisplayBitmapHelper {
    
    private final static Logger logger = new Logger("DisplayBitmapHelper");

    public static boolean save(Bitmap bitmap, File file) {
        logger.d("save", file);
        // An existing file is never overwritten; the method logs and returns false instead.
        if (!file.exists()) {
            FileOutputStream out = null;
            boolean success = false;
            try {
                out = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 is ignored by the encoder.
                success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                // A failed compress can leave a partial file, which is deleted so a later save to
                // the same path isn't refused by the exists check.
                if (!success)
                    file.delete();
            }
            catch (FileNotFoundException e) {
                logger.e("save", e.getMessage());
                e.printStackTrace();
                file.delete();
            }
            finally {
                // Closing in finally releases the file handle whether compression succeeded or
                // threw.
                try {
                    if (out != null)
                        out.close();
                }
                catch (IOException e) {
                    logger.e("save", e.getMessage());
                    e.printStackTrace();
                }
            }
            return success;
        }
        else {
            logger.e("save cannot save, file exists", file);
            return false;
        }
    }
    
    public static Bitmap load(File file) {
        return load(file.getAbsolutePath());
    }

    public static Bitmap load(String filePath) {
        logger.d("load", filePath);
        // decodeFile returns null when the file is missing or can't be decoded, so callers must
        // check the result.
        return BitmapFactory.decodeFile(filePath);
    }

    /**
     * Note the argument order: height comes before width.
     */
    public static Bitmap resize(Bitmap bitmap, int newHeight, int newWidth) {
        int width = bitmap.getWidth();
        // Each scale factor is new size over old size; for example 200x100 resized to width 100
        // and height 50 scales both axes by 0.5, and filter false means no smoothing.
        int height = bitmap.getHeight();

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(((float) newWidth) / width, ((float) newHeight) / height);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

}
