/*
 * Base for background file producers: each subclass implements run to fill the shared FileInfo.
 * Observers learn of changes through stateChanged, and prepareFile runs the work on a daemon
 * thread.
 */
package kz.dorrelio.tinysigner.controller.filemanager;

import java.io.File;
import java.util.Observable;

public abstract class FileManager extends Observable implements Runnable {

    protected static final int MAX_BUFFER_SIZE = 1024;
    protected final FileInfo fileInfo;
    public static final String saveFileDirectory;

    static {
        // Avoids a doubled separator, so "/tmp/" and "/tmp" both give "/tmp/tinysign/files".
        String tempDir = System.getProperty("java.io.tmpdir").endsWith(File.separator) ? System.getProperty("java.io.tmpdir") : System.getProperty("java.io.tmpdir") + File.separator;
        saveFileDirectory = tempDir + "tinysign" + File.separator + "files";
    }

    public enum ProcessStatus {IN_PROCESS, COMPLETED, CANCELLED, ERROR, CHANGE_PROGRESS_BAR}

    public FileManager(final String source, final String saveTo, final String filename) {
        fileInfo = new FileInfo(source, saveTo, filename);
    }

    protected abstract void error(String errorMessage);

    public abstract void cancel();

    protected void stateChanged() {
        // Without setChanged, notifyObservers sends nothing.
        setChanged();
        notifyObservers();
    }

    public void prepareFile() {
        Thread thread = new Thread(this);
        // As a daemon, this thread lets the JVM exit while a transfer is still running.
        thread.setDaemon(true);
        thread.start();
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    protected static String baseName(final String name) {
        // Keeps the text after the last slash or backslash. With neither, index is -1 and the
        // whole name is kept; C:\docs\a.pdf gives a.pdf.
        final int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(index + 1);
    }
}
