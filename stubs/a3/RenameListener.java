/*
 * Stand-in for the obfuscated image-compression library's a3.RenameListener (not served under
 * this name): names the compressed file.
 */
package a3;

public interface RenameListener {

    String rename(String filePath);
}
