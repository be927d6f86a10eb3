/*
 * Decodes a data-URI style string whose payload follows "base64," and writes the bytes to a
 * timestamped file in the target directory, on the worker thread started by prepareFile. run moves
 * the shared FileInfo through size, filename, path and progress updates, notifying observers as it
 * goes. It ends in COMPLETED, in ERROR, or in CANCELLED when cancel flips the status mid-loop.
 * Failures map to distinct error codes: a missing payload, an undecodable payload, or any other
 * exception while saving.
 */
package kz.dorrelio.tinysigner.controller.filemanager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.dorrelio.tinysigner.common.BundleLog;
import kz.dorrelio.tinysigner.entities.ErrorCode;
import kz.dorrelio.tinysigner.utils.Utils;
import kz.gov.pki.kalkan.util.encoders.Base64;

public class Base64FileManager extends FileManager {

    public Base64FileManager(final String source, final String saveTo, final String filename) {
        super(source, saveTo, filename);
    }

    @Override
    public void run() {
        RandomAccessFile file = null;
        InputStream stream = null;
        try {
            // Throws when the source has no "base64," marker
            fileInfo.getSource().substring(0, fileInfo.getSource().indexOf("base64,"));
            String codeBase64 = null;

            // find takes the first marker, and "." stops at a line break, so
            // "data:application/pdf;base64,AAAA" yields "AAAA".
            Pattern pattern = Pattern.compile("base64,(.*)");
            Matcher matcher = pattern.matcher(fileInfo.getSource());
            if (matcher.find()) {
                codeBase64 = matcher.group(1);
            }

            // Stripping further markers makes a payload that is only another "base64," count as
            // empty.
            if (codeBase64 == null || codeBase64.replace("base64,", "").trim().isEmpty()) {
                fileInfo.setErrorCode(ErrorCode.NO_FILE_FOUND.getErrorCode());
                error(Utils.getI18nMessage("filemanager.file.dont.exist"));
                return;
            }

            byte[] content;
            try {
                content = Base64.decode(codeBase64);
            } catch (Throwable e) {
                fileInfo.setErrorCode(ErrorCode.INVALID_FILE_FORMAT.getErrorCode());
                error(Utils.getI18nMessage("filemanager.file.encoding.error"));
                return;
            }
            if (fileInfo.getSize() == -1) {
                fileInfo.setSize(content.length);
                stateChanged();
            }
            if (fileInfo.getFilename() == null) {
                // Dropping the first 10 characters of the 36-character UUID string leaves a
                // 26-character name.
                fileInfo.setFilename(UUID.randomUUID().toString().substring(10));
            }
            // pathToSave turns from a directory into the full file path, and baseName drops any
            // directory part, so "a/b.pdf" becomes "b.pdf".
            fileInfo.setPathToSave(fileInfo.getPathToSave() + File.separator + System.currentTimeMillis() + "_" + baseName(fileInfo.getFilename()));

            file = new RandomAccessFile(fileInfo.getPathToSave(), "rw");
            file.seek(fileInfo.getProceed());

            stream = new ByteArrayInputStream(content);
            while (fileInfo.getStatus() == ProcessStatus.IN_PROCESS) {
                // With size 2500 the chunks are 1024, 1024 and 452. At diff 0 the exhausted stream
                // returns -1 and the loop breaks.
                int diff = fileInfo.getSize() - fileInfo.getProceed();
                final byte[] buffer;
                if (diff > MAX_BUFFER_SIZE) {
                    buffer = new byte[MAX_BUFFER_SIZE];
                } else {
                    buffer = new byte[diff];
                }
                int read = stream.read(buffer);
                if (read == -1) {
                    break;
                }
                file.write(buffer, 0, read);
                fileInfo.setProceed(fileInfo.getProceed() + read);
                stateChanged();
            }

            // Only an uninterrupted run becomes COMPLETED, so a CANCELLED or ERROR status set
            // meanwhile is kept.
            if (fileInfo.getStatus() == ProcessStatus.IN_PROCESS) {
                fileInfo.setStatus(ProcessStatus.COMPLETED);
                stateChanged();
            }
        } catch (Throwable e) {
            BundleLog.LOG.error(e.getMessage(), e);
            fileInfo.setErrorCode(ErrorCode.FILE_SAVING_ERROR.getErrorCode());
            error(Utils.getI18nMessage("filemanager.file.save.error"));
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception e) {/*NOP*/}
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {/*NOP*/}
            }
        }
    }

    @Override
    protected void error(final String errorMessage) {
        fileInfo.setStatus(ProcessStatus.ERROR);
        fileInfo.setErrorMessage(errorMessage);
        stateChanged();
    }

    @Override
    public void cancel() {
        fileInfo.setStatus(ProcessStatus.CANCELLED);
        stateChanged();
    }
}
