package net.jalsavo.papyrus.basekit;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class BKAssetManager {
    static public boolean copyItemAtPath(String srcPath, String dstPath) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            AssetManager manager = BaseKit.getAssetManager();
            // Copies in 1024-byte chunks; on any failure both streams are closed and false is
            // returned, which can leave a partly written destination file.
            inputStream = manager.open(srcPath);
            outputStream = new FileOutputStream(dstPath);

            int length;
            byte[] buffer = new byte[1024];
            while((length = inputStream.read(buffer)) != -1){
                outputStream.write(buffer, 0, length);
            }

            inputStream.close();
            outputStream.close();
        } catch (Exception e) {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            return false;
        }
        return true;
    }

    /**
     * Closes and swallows any error; null is accepted because a stream may not have been opened
     * when the failure came.
     */
    static void closeQuietly(Closeable closeable) {
        if( closeable == null )
            return;
        try {
            closeable.close();
        } catch (Exception e) {
        }
    }

    static public boolean fileExistsAtPath(String path) {
        try {
            InputStream inputStream;
            AssetManager manager = BaseKit.getAssetManager();
            // Existence is judged only by whether the asset opens.
            inputStream = manager.open(path);
            inputStream.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    static public boolean directoryExistsAtPath(String path) {
        try {
            AssetManager manager = BaseKit.getAssetManager();
            String[] contents = manager.list(path);
            // A directory counts as present only when its listing is non-empty, so an empty
            // listing reports false.
            if( contents != null && contents.length > 0 )
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    static public String[] getContentsOfDirectoryAtPath(String path) {
        try {
            AssetManager manager = BaseKit.getAssetManager();
            String[] contents = manager.list(path);
            if( contents != null )
                return contents;
        } catch (Exception e) {
        }
        return null;
    }

    static public Uri getFileURLAtPath(String path) {
        Uri fileURL;
        fileURL = Uri.parse(String.format("file:///android_asset/%s", path));
        if( fileURL != null )
            return fileURL;
        return null;
    }

    static public String getPathAtFileURL(Uri url) {
        // URLs without the asset prefix give null.
        if( url.toString().startsWith("file:///android_asset/") )
            return url.toString().replace("file:///android_asset/", "");
        return null;
    }

    static public boolean isFileURL(Uri url) {
        if( url.toString().startsWith("file:///android_asset/") )
            return true;
        return false;
    }

    static public String getStringWithContentsOfFileURL(Uri url) {
        String path = getPathAtFileURL(url);
        if( path != null )
            return getStringWithContentsOfFile(path);
        return null;
    }

    @SuppressWarnings({ "unchecked" })
    static public HashMap<String, Object> getDictionaryWithContentsOfFile(String path) {
        try {
            AssetManager manager = BaseKit.getAssetManager();
            InputStream instream;
            // The path is normalized first, so a/../b.json opens b.json; a path that is not a
            // valid URI throws and yields null.
            instream = manager.open(new URI(path).normalize().getPath());
            if( instream != null ) {
                String sourceText = StringUtils.getStringFromStream(instream);
                if( sourceText != null )
                    return (HashMap<String, Object>) BKJsonParser.parseText(sourceText);
            }
        } catch (Exception e) {
        }
        return null;
    }

    static public byte[] getDataWithContentsOfFile(String path) {
        try {
            AssetManager manager = BaseKit.getAssetManager();
            InputStream instream;
            instream = manager.open(new URI(path).normalize().getPath());
            if( instream != null ) {
                return DataUtils.getDataWithStream(instream);
            }
        } catch (Exception e) {
        }
        return null;
    }

    static public String getStringWithContentsOfFile(String path) {
        try {
            AssetManager manager = BaseKit.getAssetManager();
            InputStream instream;
            instream = manager.open(new URI(path).normalize().getPath());
            if( instream != null ) {
                return StringUtils.getStringFromStream(instream);
            }
        } catch (Exception e) {
        }
        return null;
    }

    static public AssetFileDescriptor openFdAtPath(String path) {
        try {
            AssetManager manager = BaseKit.getAssetManager();
            AssetFileDescriptor descriptor = manager.openFd(path);
            if( descriptor != null )
                return descriptor;
        } catch (Exception e) {
        }
        return null;
    }

    static public MappedByteBuffer openMapAtPath(String path) {
        try {
            AssetManager manager = BaseKit.getAssetManager();
            // openFd works only on assets stored uncompressed; otherwise it throws and null is
            // returned.
            AssetFileDescriptor descriptor = manager.openFd(path);
            if( descriptor != null ) {
                FileChannel channel = null;
                try {
                    channel = (new FileInputStream(descriptor.getFileDescriptor())).getChannel();
                    long offset = descriptor.getStartOffset();
                    long length = descriptor.getDeclaredLength();
                    // Maps just this asset's slice of the package file, starting at its offset and
                    // running for its declared length.
                    return channel.map(FileChannel.MapMode.READ_ONLY, offset, length);
                } finally {
                    // The channel and descriptor can be closed here because a mapping stays valid
                    // after its channel closes.
                    closeQuietly(channel);
                    try {
                        descriptor.close();
                    } catch (Exception ce) {
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
}
