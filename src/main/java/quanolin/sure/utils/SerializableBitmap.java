/*
 * Wraps an Android Bitmap so it can pass through Java serialization, keeping the image in one of
 * three forms: a decoded Bitmap, encoded PNG bytes, or a file under Sure.getImageDir(). The custom
 * writeObject and readObject write and read a small header (format code, JPG flag, file name,
 * external flag), followed by the image bytes unless the image lives in a file. loadBitmap
 * rebuilds a Bitmap from whichever form is present. exportFile and saveExternally move the image
 * into a file and drop the in-memory copies. Static helpers encode platform PNG, 8-bit RGB PNG or
 * 1-bit palette PNG through PNGJ, or JPEG, and delete partial files when a save fails.
 */
package quanolin.sure.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import quanolin.sure.app.Sure;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

public class SerializableBitmap implements Serializable, Cloneable {

    /**
     * Serialization checks this ID against the stream, so changing it makes existing serialized
     * data unreadable.
     */
    private static final long serialVersionUID = 6628877101365569829L;
    /**
     * The decoded image; null while the image is held only as bytes or in a file.
     */
    private Bitmap bitmap;
    // 2 = color PNG, 1 = monochrome PNG, anything else = compressed bit mask
    private int colored = 0;
    /**
     * Encoded image bytes for codes 1 and 2. readObject leaves them undecoded until loadBitmap
     * needs them, and writeObject reuses them instead of encoding again.
     */
    private byte[] bitmapData;
    /**
     * Relative to Sure.getImageDir(); readObject strips that prefix from absolute names so the two
     * can be joined later.
     */
    private String saveFileName;
    /**
     * When true the image exists only in the file, and the stream carries no image bytes.
     */
    private boolean savedExternally;
    /**
     * Picks JPEG over PNG when exportFile writes the image out.
     */
    private boolean isJPG;

    /**
     * Dispatches on the format code: 2 uses the platform PNG encoder, 1 uses the PNGJ RGB writer,
     * and any other value uses the 1-bit palette writer. A null bitmap gives false.
     */
    private static boolean encodeBitmap(Bitmap bitmap, OutputStream fos,
                                        int colored) {
        if (bitmap != null) {
            if (colored == 2) {
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, fos);
            } else {
                if (colored == 1) {
                    return SerializableBitmap.writePngRgb(bitmap, fos);
                } else {
                    return SerializableBitmap.writePngMask(bitmap, fos);
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Packs one bit per pixel, most significant bit first, into ceil(w*h/8) bytes. Example: 10x3
     * is 30 pixels, so (30-1)/8+1 = 4 bytes. A bit is set only for exactly opaque black, so
     * near-black pixels decode as white. Width and height are written ahead of the bits, and the
     * whole block is deflated at best compression.
     */
    private byte[] compressMask() throws IOException {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        int len = (bitmap.getWidth() * bitmap.getHeight() - 1) / 8 + 1;
        byte data[] = new byte[len];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == 0xff000000) {
                // Example: pixel 10 goes into byte 10/8 = 1 under mask 1<<(7-2) = 0x20.
                data[i / 8] |= ((1 << (7 - (i % 8))));
            }
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(len);
        Deflater def = new Deflater(Deflater.BEST_COMPRESSION);
        DeflaterOutputStream dos = new DeflaterOutputStream(baos, def);
        dos.write(Sure.intToBytes(bitmap.getWidth()));
        dos.write(Sure.intToBytes(bitmap.getHeight()));
        dos.write(data);
        // Closing finishes the deflate stream; calling toByteArray before this would return
        // truncated output.
        dos.close();
        return baos.toByteArray();
    }

    /**
     * Reverses compressMask: inflate, read the width and height, then expand each bit to opaque
     * black or white. Returns null on an inflate error or a size mismatch.
     */
    private Bitmap decodeMask(byte[] data) {
        byte[] inf;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
            Inflater inf1 = new Inflater();
            InflaterOutputStream dos = new InflaterOutputStream(baos, inf1);
            dos.write(data);
            dos.close();
            inf = baos.toByteArray();
        } catch (IOException e) {
            return null;
        }
        // Needs the 8 header bytes plus at least one mask byte.
        if (inf.length < 9)
            return null;
        int w = Sure.readInt(inf, 0);
        int h = Sure.readInt(inf, 4);
        // The inflated length must match exactly. Example: 10x3 needs 4 mask bytes plus 8 header
        // bytes, which is 12.
        if (inf.length != (w * h - 1) / 8 + 1 + 4 + 4)
            return null;
        int[] pixels = new int[w * h];
        for (int i = 8; i < inf.length; i++) {
            for (int bit = 0; bit < 8; bit++) {
                int index = (i - 8) * 8 + bit;
                // the last byte may hold fewer than 8 pixels
                if (index >= pixels.length)
                    break;
                if ((inf[i] & (1 << (7 - bit))) != 0)
                    pixels[index] = 0xff000000;
                else
                    pixels[index] = 0xffffffff;
            }
        }
        // RGB_565 is enough because the decoded pixels are only black or white.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Writes an 8-bit RGB PNG with no alpha, one row at a time, so only a single row of pixels is
     * held in memory.
     */
    private static boolean writePngRgb(Bitmap bitmap, OutputStream out) {
        ar.com.hjg.pngj.ImageInfo imi = new ar.com.hjg.pngj.ImageInfo(bitmap.getWidth(), bitmap.getHeight(), 8, false, true, false);
        ar.com.hjg.pngj.PngWriter png = new ar.com.hjg.pngj.PngWriter(out, imi);
        png.setCompLevel(Deflater.BEST_COMPRESSION);
        int[] row = new int[bitmap.getWidth()];
        for (int i = 0; i < bitmap.getHeight(); i++) {
            bitmap.getPixels(row, 0, bitmap.getWidth(), 0, i, bitmap.getWidth(), 1);
            png.writeRowInt(row);
        }
        png.end();
        return true;
    }

    /**
     * Encodes at JPEG quality 64; a null bitmap gives false.
     */
    public static boolean writeJpeg(Bitmap bm, OutputStream out) {
        if (bm != null) {
            return bm.compress(Bitmap.CompressFormat.JPEG, 64, out);
        } else {
            return false;
        }
    }

    /**
     * Writes a JPEG to an absolute path and returns false on any failure.
     */
    public static boolean saveJpgFile(Bitmap bitmap, String path) {
        CrashHandler.clearCustomTag();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            if (!writeJpeg(bitmap, fos)) {
                throw new IOException("JPEG encoding returned false");
            }
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logErrorWithError("SerializableBitmap", "On writing JPG", e);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    // ignore
                }
            }
            // Removes the partial file so a failed save leaves nothing behind.
            new File(path).delete();
            return false;
        }
    }

    /**
     * Writes a 1-bit indexed PNG with palette 0 black and 1 white. Only exactly opaque white maps
     * to index 1; every other colour is written as black.
     */
    private static boolean writePngMask(Bitmap bitmap, OutputStream out) {
        ar.com.hjg.pngj.ImageInfo imi = new ar.com.hjg.pngj.ImageInfo(bitmap.getWidth(), bitmap.getHeight(), 1, false, false, true);
        ar.com.hjg.pngj.PngWriter png = new ar.com.hjg.pngj.PngWriter(out, imi);
        png.setCompLevel(Deflater.BEST_COMPRESSION);
        ar.com.hjg.pngj.chunks.PngChunkPLTE pal = png.getMetadata().createPLTEChunk();
        pal.setNentries(2);
        pal.setEntry(0, 0, 0, 0);
        pal.setEntry(1, 255, 255, 255);
        int[] row = new int[bitmap.getWidth()];
        for (int i = 0; i < bitmap.getHeight(); i++) {
            bitmap.getPixels(row, 0, bitmap.getWidth(), 0, i, bitmap.getWidth(), 1);
            for (int j = 0; j < row.length; j++) {
                row[j] = row[j] == 0xffffffff ? 1 : 0;
            }
            png.writeRowInt(row);
        }
        png.end();
        return true;
    }

    /**
     * mono is passed on as the format code, so 2, 1 or any other value selects the encoder as in
     * encodeBitmap.
     */
    public static boolean savePngFile(Bitmap bitmap, String path, int mono) {

        CrashHandler.clearCustomTag();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            if (!SerializableBitmap.encodeBitmap(bitmap, fos, mono)) {
                throw new IOException("PNG encoding returned false");
            }
            fos.close();
            return true;
        } catch (Exception e) {
            FileLogger.logErrorWithError("SerializableBitmap", "On writing PNG", e);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    // ignore
                }
            }
            new File(path).delete();
            return false;
        }
    }

    /**
     * Reads in the same order writeObject writes: format byte, JPG byte, file name, external byte,
     * then the data object only when the image is not external.
     */
    private void readObject(java.io.ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        colored = in.readByte();
        isJPG = in.readByte() == 1;
        saveFileName = (String) in.readObject();
        if (saveFileName != null) {
            // Keeps stored names relative, so an absolute path under the image directory becomes
            // just the name.
            if (saveFileName.startsWith(Sure.getImageDir())) {
                saveFileName = saveFileName.substring(Sure.getImageDir().length());
            }
        }
        savedExternally = in.readByte() == 1;
        bitmap = null;
        bitmapData = null;
        if (!savedExternally) {
            byte[] data = (byte[]) in.readObject();
            // The PNG bytes stay encoded; loadBitmap decodes them when first needed.
            if (colored == 2 || colored == 1) {
                bitmapData = data;
            } else {
                // Mask data is decoded at once. Null data, or data that fails to decode, leaves
                // bitmap null.
                bitmap = data != null ? decodeMask(data) : null;
            }
        }
    }

    /**
     * The write order must mirror readObject. out.write(int) emits the low byte, which readObject
     * reads back with readByte.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        out.write(colored);
        out.write(isJPG ? 1 : 0);
        out.writeObject(saveFileName);
        if (bitmap != null) {
            if (colored == 2 || colored == 1) {
                if (saveFileName != null && saveFileName.length() != 0) {
                    // Tries to write the file first; if that works, only the flag 1 is written and
                    // no image bytes follow.
                    saveExternally();
                    out.write(savedExternally ? 1 : 0);
                    if (savedExternally) {
                        return;
                    }
                    // Fallback after the file write fails: the image is encoded with the platform
                    // PNG encoder for both code 1 and code 2.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)) {
                        bitmapData = baos.toByteArray();
                    } else {
                        // Writing a null object keeps the stream in step; readObject then reads
                        // null data.
                        out.writeObject(null);
                        return;
                    }
                    out.writeObject(bitmapData);
                } else {
                    out.write(0);
                    savedExternally = false;
                    // Reuses cached bytes left over from an earlier readObject or write.
                    if (bitmapData != null) {
                        out.writeObject(bitmapData);
                    } else {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        if (colored == 2) {
                            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)) {
                                out.writeObject(null);
                                return;
                            }
                        } else {
                            if (!SerializableBitmap
                                    .writePngRgb(bitmap, baos)) {
                                out.writeObject(null);
                                return;
                            }
                        }
                        bitmapData = baos.toByteArray();
                        out.writeObject(bitmapData);
                    }
                }
                // Drops the decoded image after it is serialized; loadBitmap later rebuilds it
                // from bitmapData or from the file. The early returns above skip this step.
                bitmap = null;
            } else {
                // Mask images are written inline as compressMask output, and bitmap is kept.
                savedExternally = false;
                out.write(0);
                out.writeObject(compressMask());
            }
        } else {
            // Nothing is decoded, so the current form is written as is; bitmapData may be null
            // here.
            out.write(savedExternally ? 1 : 0);
            if (!savedExternally) {
                out.writeObject(bitmapData);
            }
        }
    }

    /**
     * Object.clone copies fields shallowly, so the bitmapData array and the file name are shared
     * between clones. Only the Bitmap is copied, and the copy is mutable.
     */
    @Override
    public SerializableBitmap clone() throws CloneNotSupportedException {
        SerializableBitmap v = (SerializableBitmap) super.clone();
        if (bitmap != null) {
            v.bitmap = bitmap.copy(bitmap.getConfig(), true);
        }
        return v;
    }

    /**
     * Returns the path of a file holding the image, or null if it cannot be written. An existing
     * external file is reused unless JPG output is wanted and that file lacks a jpg or jpeg
     * extension. Example: isJPG with "sig.png" stored re-encodes the image as fileNameBase +
     * ".jpg".
     */
    public String exportFile(String fileNameBase) {
        if (savedExternally && (!isJPG || FileCollector.hasExtension(saveFileName, "jpg", "jpeg"))) {
            return Sure.getImageDir() + saveFileName;
        } else {
            Bitmap bm = loadBitmap();
            if (bm != null) {
                String fn = fileNameBase + (isJPG ? ".jpg" : ".png");
                if (isJPG ? saveJpgFile(bm, Sure.getImageDir() + fn) : savePngFile(bm, Sure.getImageDir() + fn, colored)) {
                    // The old file is deleted only after the new one has been written
                    // successfully.
                    if (savedExternally) {
                        new File(Sure.getImageDir() + saveFileName).delete();
                    }
                    savedExternally = true;
                    saveFileName = fn;
                    // Frees the pixel memory; from here on the image lives only in the new file.
                    bm.recycle();
                    bitmap = null;
                    return Sure.getImageDir() + fn;
                }
            }
        }
        return null;
    }

    /**
     * Returns the in-memory bitmap if there is one; otherwise decodes from the file or from
     * bitmapData. Returns null if no form exists or decoding fails.
     */
    public Bitmap loadBitmap() {
        Bitmap bm;
        if (bitmap == null) {
            // A file-backed image is decoded again on each call and is not cached in bitmap.
            if (savedExternally) {
                bm = null;
                CrashHandler.clearCustomTag();
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(Sure.getImageDir() + saveFileName);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDither = false;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    options.inTempStorage = new byte[32768];
                    // Mutable so the result can be drawn on.
                    options.inMutable = true;
                    bm = BitmapFactory.decodeStream(fis, null, options);
                    fis.close();
                } catch (IOException e) {
                    FileLogger.logErrorWithError("SerializableBitmap", "On reading bitmap " + saveFileName, e);
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch (OutOfMemoryError e) {
                    FileLogger.logErrorWithError("SerializableBitmap", "On reading bitmap " + saveFileName, e);
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    e.printStackTrace();
                }

            } else if (bitmapData != null) {
                bm = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDither = false;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    options.inTempStorage = new byte[32768];
                    options.inMutable = true;
                    bm = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);
                    if (bm != null) {
                        // Caches the decoded image and drops the bytes, so both are never held at
                        // once.
                        bitmap = bm;
                        bitmapData = null;
                    }
                } catch (OutOfMemoryError e) {
                    FileLogger.logErrorWithError("SerializableBitmap", "On decoding bitmap fro array " + saveFileName, e);
                    e.printStackTrace();
                }
            } else  {
                bm = null;
            }
        } else {
            bm = bitmap;
        }
        return bm;
    }

    /**
     * Writes the in-memory image to saveFileName and frees the memory copies. It does nothing when
     * there is no bitmap or no name.
     */
    public void saveExternally() {
        if (bitmap != null) {
            if (saveFileName != null && saveFileName.length() > 0) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(Sure.getImageDir() + saveFileName);
                    // Code 2 uses the platform PNG encoder; any other code uses the PNGJ RGB
                    // writer.
                    if (colored == 2 ?
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos) :
                            SerializableBitmap.writePngRgb(bitmap, fos)) {
                        savedExternally = true;
                        bitmap = null;
                        bitmapData = null;
                    }
                    fos.close();
                } catch (IOException ioe) {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Removes the partial file and marks the image as not external.
                    new File(Sure.getImageDir() + saveFileName).delete();
                    savedExternally = false;
                }
            }
        }
    }

    /**
     * Replaces the image and switches to PNG storage (code 2 or 1).
     */
    public void setBitmap(Bitmap bitmap, String filenameExtension, String defaultFileName) {
        this.bitmap = bitmap;
        // Any non-null extension gives code 2; a null extension gives code 1.
        colored = filenameExtension != null ? 2 : 1;
        if (this.saveFileName == null) {
            if (defaultFileName != null) {
                // An existing name is kept. A default name always gets ".png", even when isJPG
                // becomes true.
                this.saveFileName = defaultFileName + ".png";
            }
        }
        isJPG = filenameExtension != null && FileCollector.hasExtension(filenameExtension, "jpg", "jpeg");
        // Clears stale bytes so writeObject cannot serialize the previous image instead of this
        // one.
        bitmapData = null;
    }

}
