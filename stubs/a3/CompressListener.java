/*
 * Stand-in for the obfuscated image-compression library's a3.CompressListener (not served under
 * this name): the callbacks of one compression run.
 */
package a3;

import java.io.File;

public interface CompressListener {

    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
