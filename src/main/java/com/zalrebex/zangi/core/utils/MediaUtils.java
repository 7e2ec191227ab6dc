package com.zalrebex.zangi.core.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Media files on the device: where they live, their kind and size, and the bitmaps made from them
 * (decoded no larger than needed, turned upright by their EXIF orientation, rounded, saved).
 */
public final class MediaUtils {

    private static final String TAG = MediaUtils.class.getSimpleName();

    /** The largest side, in pixels, a bitmap may have to be drawn by any GLES 2 device. */
    public static final int maxTextureSize = 2048;

    /** The largest side, in pixels, of an image sent in a message. */
    private static final int MESSAGE_IMAGE_SIZE = 1280;

    /** Less free space than this counts as full storage. */
    private static final long STORAGE_FULL_BYTES = 10L * 1024 * 1024;

    private static final Set<String> liveFiles = Collections.synchronizedSet(new HashSet<String>());

    private static final List<String> AUDIO_TYPES = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "oga", "opus", "amr", "flac", "3ga", "wma", "mid");

    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "webp", "gif", "bmp");

    private MediaUtils() {
    }

    // ---- folders ----

    /**
     * The name of the density bucket this screen's images come in, e.g. "xhdpi".
     */
    public static String getDensityName() {
        int dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    /**
     * The density sub-folder of a sticker folder, e.g. "/xhdpi".
     */
    public static String getDensityFolder(Context context) {
        return "/" + getDensityName();
    }

    /**
     * The assets folder of the stickers that come with the app, for this screen's density.
     */
    public static String getStickersFolderName(Context context) {
        return "stickers" + getDensityFolder(context);
    }

    /**
     * Where received images and videos are kept: the visible files folder when they are saved to
     * the gallery (the default), else the hidden one.
     */
    public static String getAutoSaveFolder() {
        boolean autoSave = ZangiEngine.getInstance().getConfigurationService().getBoolean("AUSTOSAVE_SETTINGS", true);
        return autoSave ? CoreServiceImpl.callFilesDir : CoreServiceImpl.hiddenCallFilesDir;
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The bytes free on the external storage; 0 when it is not there.
     */
    public static long getAvailableStorage() {
        if (!isStorageAvailable()) {
            return 0;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }

    public static boolean isStorageFull() {
        return getAvailableStorage() < STORAGE_FULL_BYTES;
    }

    /**
     * Makes the app's folders on the external storage; false when the storage can't be used.
     */
    public static boolean checkStorageAndCreateDirs() {
        if (!isStorageAvailable()) {
            return false;
        }
        String[] dirs = {CoreServiceImpl.tempDir, CoreServiceImpl.cacheDir, CoreServiceImpl.callFilesDir,
                CoreServiceImpl.hiddenCallFilesDir, CoreServiceImpl.stickersDir, CoreServiceImpl.animationsDir,
                CoreServiceImpl.audioRecordDir, CoreServiceImpl.linkThumbDir, CoreServiceImpl.profilePictureDir,
                CoreServiceImpl.groupChatDir, CoreServiceImpl.backgroundsDir, CoreServiceImpl.imageStickersDir,
                CoreServiceImpl.thumbsDir, CoreServiceImpl.customBackgroundsDir};
        boolean ok = true;
        for (String dir : dirs) {
            File file = new File(dir);
            ok &= file.isDirectory() || file.mkdirs();
        }
        return ok;
    }

    // ---- files ----

    /**
     * What a file of this extension holds.
     */
    public static FileExtensionType getFileExtensionType(String fileType) {
        if (TextUtils.isEmpty(fileType)) {
            return FileExtensionType.UNKNOWN;
        }
        String ext = fileType.toLowerCase(Locale.US);
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        if (AUDIO_TYPES.contains(ext)) {
            return FileExtensionType.AUDIO;
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) {
            return FileExtensionType.UNKNOWN;
        }
        if (mime.startsWith("audio/")) {
            return FileExtensionType.AUDIO;
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setType(mime);
        PackageManager pm = MainApplication.getContext().getPackageManager();
        return pm.queryIntentActivities(view, 0).isEmpty() ? FileExtensionType.UNSUPPORTED_DOCUMENT : FileExtensionType.DOCUMENT;
    }

    public static boolean isSupportedImageType(String path) {
        if (path == null) {
            return false;
        }
        int dot = path.lastIndexOf('.');
        return dot >= 0 && IMAGE_TYPES.contains(path.substring(dot + 1).toLowerCase(Locale.US));
    }

    /**
     * A file's name, extension, size and path, as a file message describes it.
     */
    public static ZangiFileInfo getFileInfo(File file) {
        ZangiFileInfo info = new ZangiFileInfo();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        info.setFileName(dot > 0 ? name.substring(0, dot) : name);
        info.setFileType(dot > 0 ? name.substring(dot + 1) : "");
        info.setFileSize(file.length());
        info.setFilePath(file.getAbsolutePath());
        return info;
    }

    /**
     * The file path behind a file or media-store content Uri; null when it has none.
     */
    public static String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = MainApplication.getContext().getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "getPath " + uri + ": " + e);
        }
        return null;
    }

    /**
     * Opens the file in an app that shows files of its type; false when there is none.
     */
    public static boolean openFile(String path, String fileType, Activity activity) {
        if (path == null || activity == null) {
            return false;
        }
        String ext = fileType == null ? "" : fileType.toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), mime != null ? mime : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Logger.error(TAG, "openFile " + path + ": " + e);
            return false;
        }
    }

    public static boolean openFileInfo(String path, ZangiFileInfo info, Activity activity) {
        return openFile(path, info == null ? null : info.getFileType(), activity);
    }

    /**
     * Copies a file; false when it can't be copied.
     */
    public static boolean copyFile(File source, File target) {
        if (source == null || !source.isFile()) {
            return false;
        }
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "copyFile " + source + " -> " + target + ": " + e);
            return false;
        }
    }

    /**
     * Copies a file into a folder as fileName.png, as the avatar and image names are read.
     */
    public static boolean copyFile(String path, String directory, String fileName) {
        return path != null && copyFile(new File(path), new File(directory, fileName + ".png"));
    }

    public static void deleteRecursive(File file) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * The files of a folder sorted by name; empty when there is no such folder.
     */
    public static List<File> listFilesByName(String directoryPath) {
        List<File> files = new ArrayList<>();
        File[] children = new File(directoryPath).listFiles();
        if (children != null) {
            files.addAll(Arrays.asList(children));
            Collections.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        }
        return files;
    }

    /**
     * A text file's content; null when it can't be read.
     */
    public static String readFileToString(String path) {
        byte[] bytes = com.zalrebex.zangi.core.utils.cache.FileBytesReader.readBytes(path);
        return bytes == null ? null : new String(bytes, Charset.forName("UTF-8"));
    }

    /**
     * Unpacks a zip into a folder; false when it can't be unpacked. Entries that would leave the
     * folder are skipped.
     */
    public static boolean unzip(String zipFilePath, String outputDir) {
        File outDir = new File(outputDir);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFilePath))) {
            String outCanonical = outDir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(outDir, entry.getName());
                if (!target.getCanonicalPath().startsWith(outCanonical)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "unzip " + zipFilePath + ": " + e);
            return false;
        }
    }

    /**
     * Remembers that a file belongs to a message that disappears after its time.
     */
    public static void markLiveFile(String fileName, boolean live) {
        if (live) {
            liveFiles.add(fileName);
        } else {
            liveFiles.remove(fileName);
        }
    }

    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * A duration in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    // ---- gifs ----

    /**
     * The downloaded gif of this id; null when it is not on the device.
     */
    public static File getGifFile(String id) {
        if (id == null) {
            return null;
        }
        File file = new File(Giphy.Companion.gifPath(id));
        return file.exists() ? file : null;
    }

    /**
     * The preview of the gif of this id; null when it is not on the device.
     */
    public static File getGifThumbFile(String id) {
        if (id == null) {
            return null;
        }
        File file = new File(Giphy.Companion.gifThumbPath(id));
        return file.exists() ? file : null;
    }

    /**
     * The gif's preview as Base64, carried in a gif message that is sent without a thumbnail.
     */
    public static String getGifInfo(ZangiMessage message) {
        byte[] thumb = message.getGifThumb();
        return thumb == null || thumb.length == 0 ? "" : Base64.encodeToString(thumb, Base64.NO_WRAP);
    }

    // ---- bitmaps ----

    /**
     * The largest side, in pixels, of a message thumbnail.
     */
    public static int getThumbSize() {
        return Math.round(250 * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The largest power of two to sample an image of width by height down by, keeping both sides
     * at least the requested size.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * The size of the image behind a content Uri, read without decoding it.
     */
    public static BitmapFactory.Options getBitmapBounds(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * The image file decoded no larger than needed for width by height; null when it is no image.
     */
    public static Bitmap decodeScaledBitmap(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The image file decoded with its longer side no larger than maxSize (0: any size).
     */
    public static Bitmap decodeScaledBitmapFile(String path, int maxSize) {
        Bitmap bitmap = decodeScaledBitmap(path, maxSize, maxSize);
        return maxSize > 0 ? scaleToFit(bitmap, maxSize) : bitmap;
    }

    /**
     * The image file decoded as decodeScaledBitmapFile does and turned upright by its EXIF
     * orientation.
     */
    public static Bitmap decodeBitmapWithExif(String path, int maxSize) {
        Bitmap bitmap = decodeScaledBitmapFile(path, maxSize);
        return bitmap == null ? null : rotateBitmap(bitmap, getExifOrientation(path));
    }

    /**
     * The EXIF orientation code (1 to 8) of an image file; 1 (upright) when it has none.
     */
    public static int getExifOrientation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | RuntimeException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * The bitmap turned upright from the EXIF orientation code it was taken with.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int exifOrientation) {
        return ProfileServiceImpl.rotateBitmap(bitmap, exifOrientation);
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int maxSize) {
        if (bitmap == null) {
            return null;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSize) {
            return bitmap;
        }
        float scale = maxSize / (float) longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * The bitmap scaled down to fit size by size; null for no bitmap.
     */
    public static Bitmap createThumbnail(Bitmap bitmap, int size, Context context) {
        return scaleToFit(bitmap, size);
    }

    /**
     * The shape code of an image kept with a message so its bubble is laid out before the image
     * loads: 0 landscape, 1 portrait, 2 square, -1 unknown.
     */
    public static int getAspectRatio(int width, int height) {
        if (width <= 0 || height <= 0) {
            return -1;
        }
        return width > height ? 0 : width < height ? 1 : 2;
    }

    public static int getOrientationCode(Bitmap bitmap) {
        return bitmap == null ? -1 : getAspectRatio(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * The bitmap cut to a circle, with a white ring borderWidth pixels wide (0: none).
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, int borderWidth) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(centeredShader(bitmap, size));
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        if (borderWidth > 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(borderWidth);
            border.setColor(0xFFFFFFFF);
            canvas.drawCircle(radius, radius, radius - borderWidth / 2f, border);
        }
        return output;
    }

    /**
     * The middle square of the bitmap with rounded corners.
     */
    public static Bitmap toRoundedSquare(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(centeredShader(bitmap, size));
        float corner = size / 10f;
        canvas.drawRoundRect(new RectF(0, 0, size, size), corner, corner, paint);
        return output;
    }

    private static BitmapShader centeredShader(Bitmap bitmap, int size) {
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        return shader;
    }

    public static Bitmap toGrayscale(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /**
     * Writes the bitmap to path, as PNG when png is set, else as JPEG; false when it can't be encoded.
     */
    public static boolean saveBitmap(String path, Bitmap bitmap, boolean png) throws IOException {
        if (path == null || bitmap == null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 85, out);
        }
    }

    public static boolean saveBitmap(String path, Bitmap bitmap) throws IOException {
        return saveBitmap(path, bitmap, false);
    }

    public static boolean saveBitmapToFile(String path, Bitmap bitmap, boolean png) throws IOException {
        return saveBitmap(path, bitmap, png);
    }

    /**
     * The image a message sends, upright and no larger than a message image, written as JPEG
     * under the temp folder with the given name; false when the image can't be read or written.
     */
    public static boolean compressAndSaveMessageImage(Context context, ZangiMessage message, String fileName) throws IOException {
        Bitmap bitmap = decodeBitmapWithExif(message.getFilePath(), MESSAGE_IMAGE_SIZE);
        return bitmap != null && saveBitmap(CoreServiceImpl.tempDir + fileName, bitmap, false);
    }

    /**
     * The message's thumbnail file as Base64; null when there is none.
     */
    public static String getBase64Thumbnail(ZangiMessage message) {
        byte[] bytes = com.zalrebex.zangi.core.utils.cache.FileBytesReader.readBytes(message.getThumbPath());
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    // ---- gallery ----

    /**
     * Copies a file to target (unless it is there already) and adds it to the device's media.
     */
    public static void saveToGallery(Context context, String source, String target) {
        if (context == null || source == null || target == null) {
            return;
        }
        if (!source.equals(target) && !copyFile(new File(source), new File(target))) {
            return;
        }
        MediaScannerConnection.scanFile(context, new String[]{target}, null, null);
    }

    /**
     * Puts a message's image or video into the visible files folder and the device's media.
     */
    public static void saveToGallery(ZangiMessage message) {
        String path = message.getFilePath();
        if (path == null || !new File(path).exists()) {
            return;
        }
        String target = path.startsWith(CoreServiceImpl.callFilesDir) ? path : CoreServiceImpl.callFilesDir + new File(path).getName();
        saveToGallery(MainApplication.getContext(), path, target);
    }
}
