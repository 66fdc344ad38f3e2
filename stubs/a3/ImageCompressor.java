/*
 * Stand-in for the obfuscated image-compression library's a3.ImageCompressor (not served under
 * this name): the builder the module calls, handing the work on to the served Luban fork
 * (io.github.lucksiege:compress, top.zibin.luban).
 */
package a3;

import android.content.Context;

import java.io.File;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public final class ImageCompressor {

    private final Luban.Builder builder;

    private ImageCompressor(Context context) {
        builder = Luban.with(context);
    }

    /** Starts a compression for this context. */
    public static ImageCompressor j(Context context) {
        return new ImageCompressor(context);
    }

    /** The image file to compress. */
    public ImageCompressor j(File file) {
        builder.load(file);
        return this;
    }

    /** Files at or below this size in KB are not compressed. */
    public ImageCompressor h(int size) {
        builder.ignoreBy(size);
        return this;
    }

    /** The directory the compressed file is written to. */
    public ImageCompressor m(String targetDir) {
        builder.setTargetDir(targetDir);
        return this;
    }

    public ImageCompressor l(final RenameListener listener) {
        builder.setRenameListener(listener::rename);
        return this;
    }

    public ImageCompressor k(final CompressListener listener) {
        builder.setCompressListener(new OnCompressListener() {
            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public void onSuccess(int index, File file) {
                listener.onSuccess(file);
            }

            @Override
            public void onError(int index, Throwable e) {
                listener.onError(e);
            }
        });
        return this;
    }

    /** Compresses off the main thread; the listener is called on the main thread. */
    public void launch() {
        builder.launch();
    }
}
