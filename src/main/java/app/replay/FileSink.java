/*
 * Declares a writability check and a text write for a file path.
 */
package app.replay;

public interface FileSink {
    boolean isWritable(java.nio.file.Path path);

    void writeText(java.nio.file.Path path, String text);
}
