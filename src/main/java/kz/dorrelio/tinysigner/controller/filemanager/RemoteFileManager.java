/*
 * Downloads an HTTP(S) resource into a timestamped file under the target directory. The
 * constructor normalizes the URL. run, on the prepareFile thread, requests bytes from the current
 * proceed offset and maps non-2xx codes to error codes. It takes the filename from
 * Content-Disposition or makes a random one. It then copies the body into the file, either bounded
 * by the announced size or until end of stream, recording progress in the shared FileInfo with
 * observer notifications. cancel flips the status so the copy loop stops, and error keeps a
 * cancellation from being reported as a failure.
 */
package kz.dorrelio.tinysigner.controller.filemanager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import kz.dorrelio.tinysigner.common.BundleLog;
import kz.dorrelio.tinysigner.entities.ErrorCode;
import kz.dorrelio.tinysigner.utils.Utils;

public class RemoteFileManager extends FileManager {

    public RemoteFileManager(final String source, final String saveTo, final String filename) throws Exception {
        super(source, saveTo, filename);
        final URL fileDownloadUrl = new URL(source);
        // The multi-argument URI constructor percent-encodes characters that are illegal in each
        // part, and the host is converted to its ASCII IDN form. A source with spaces or non-ASCII
        // letters thus becomes a usable URL.
        URI uri = new URI(fileDownloadUrl.getProtocol(), fileDownloadUrl.getUserInfo(), IDN.toASCII(fileDownloadUrl.getHost()), fileDownloadUrl.getPort(), fileDownloadUrl.getPath(), fileDownloadUrl.getQuery(), fileDownloadUrl.getRef());
        String correctEncodedURL = uri.toASCIIString();
        fileInfo.setSource(correctEncodedURL);
        // Re-parsing makes the constructor throw if the encoded form is not a valid URL.
        new URL(correctEncodedURL);
    }

    @Override
    public void run() {
        RandomAccessFile file = null;
        InputStream stream = null;
        try {
            final URL fileDownloadUrl = new URL(fileInfo.getSource());
            final HttpURLConnection connection = (HttpURLConnection) fileDownloadUrl.openConnection();
            // Asking for an unencoded body keeps the byte count equal to Content-Length, which
            // sizes the copy loop.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Sends "bytes=0-" on a fresh download; a nonzero proceed resumes at that offset,
            // matching the seek before writing.
            connection.setRequestProperty("Range", "bytes=" + getFileInfo().getProceed() + "-");

            connection.connect();
            // Integer division groups codes by class: 200 and 206 give 2 and proceed, while 302
            // gives 3 and falls to the default branch with the code appended.
            if ((connection.getResponseCode() / 100) != 2) {
                switch (connection.getResponseCode()) {
                    case 503: {
                        getFileInfo().setErrorCode(ErrorCode.SERVER_UNAVAILABLE.getErrorCode());
                        error(Utils.getI18nMessage("downloader.server.unavailable"));
                        break;
                    }
                    case 404: {
                        getFileInfo().setErrorCode(ErrorCode.RESOURCE_NOT_FOUND.getErrorCode());
                        error(Utils.getI18nMessage("downloader.resource.not.found"));
                        break;
                    }
                    case 400: {
                        getFileInfo().setErrorCode(ErrorCode.INVALID_REQUEST.getErrorCode());
                        error(Utils.getI18nMessage("downloader.incorrect.request"));
                        break;
                    }
                    case 401:
                    case 403: {
                        getFileInfo().setErrorCode(ErrorCode.RESOURCE_ACCESS_ERROR.getErrorCode());
                        error(Utils.getI18nMessage("downloader.resource.access.error"));
                        break;
                    }
                    case 500: {
                        getFileInfo().setErrorCode(ErrorCode.INTERNAL_NETWORK_ERROR.getErrorCode());
                        error(Utils.getI18nMessage("downloader.internal.server.error"));
                        break;
                    }
                    default: {
                        getFileInfo().setErrorCode(ErrorCode.GENERAL_NETWORK_ERROR.getErrorCode());
                        error(Utils.getI18nMessage("downloader.general.network.error.with.code") + " " + connection.getResponseCode());
                        break;
                    }
                }
                return;
            }

            int contentLength = connection.getContentLength();
            // getContentLength returns -1 when the header is absent or unparseable; 0 is also
            // treated as unknown here.
            if (contentLength < 1) {
                changeProgressBarType();
            }
            if (getFileInfo().getFilename() == null) {
                final String raw = connection.getHeaderField("Content-Disposition");
                String fileName;
                if (raw != null && raw.indexOf("=") != -1) {
                    // Takes the piece after the first "=" and drops quotes and directories, so
                    // attachment; filename="dir/report.pdf" gives report.pdf.
                    fileName = baseName(raw.split("=")[1].replaceAll("\"", ""));
                } else {
                    fileName = null;
                }
                // Empty, "." and ".." names are replaced with a 26-character random name, since
                // they would not name a file inside the directory.
                if (fileName == null || fileName.trim().isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
                    fileName = UUID.randomUUID().toString().substring(10);
                }
                fileInfo.setFilename(fileName);
            }
            fileInfo.setPathToSave(fileInfo.getPathToSave() + File.separator + System.currentTimeMillis() + "_" + baseName(fileInfo.getFilename()));

            if (fileInfo.getSize() == -1) {
                // May store -1 or 0; those cases take the unbounded loop below, which ignores
                // size.
                fileInfo.setSize(contentLength);
                stateChanged();
            }

            file = new RandomAccessFile(fileInfo.getPathToSave(), "rw");
            file.seek(fileInfo.getProceed());

            stream = connection.getInputStream();
            if (!fileInfo.isUnknownContentLength()) {
                while (fileInfo.getStatus() == ProcessStatus.IN_PROCESS) {
                    // diff shrinks to 0 at the announced size, and a zero-length read then returns
                    // 0, ending the loop. With size 1500 the reads are at most 1024 and then 476
                    // bytes.
                    int diff = fileInfo.getSize() - fileInfo.getProceed();
                    final byte[] buffer;
                    if (diff > MAX_BUFFER_SIZE) {
                        buffer = new byte[MAX_BUFFER_SIZE];
                    } else {
                        buffer = new byte[diff];
                    }
                    int read = stream.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    file.write(buffer, 0, read);
                    fileInfo.setProceed(fileInfo.getProceed() + read);
                    stateChanged();
                }
            } else {
                // Closing this wrapper also closes the connection stream; the finally block closes
                // it again and ignores any errors.
                try (BufferedInputStream inputStream = new BufferedInputStream(stream)) {
                    final byte[] data = new byte[MAX_BUFFER_SIZE];
                    int byteContent;
                    // Reads until end of stream or until the status leaves IN_PROCESS, so a cancel
                    // stops the loop after the current chunk.
                    while (fileInfo.getStatus() == ProcessStatus.IN_PROCESS && (byteContent = inputStream.read(data, 0, MAX_BUFFER_SIZE)) != -1) {
                        file.write(data, 0, byteContent);
                        fileInfo.setProceed(fileInfo.getProceed() + byteContent);
                        stateChanged();
                    }
                }
            }
            // Keeps a CANCELLED or ERROR status set elsewhere from being replaced.
            if (fileInfo.getStatus() == ProcessStatus.IN_PROCESS) {
                fileInfo.setStatus(ProcessStatus.COMPLETED);
                stateChanged();
            }
        } catch (UnknownHostException e) {
            // A DNS failure is reported as a malformed URL.
            fileInfo.setErrorCode(ErrorCode.MALFORMED_URL.getErrorCode());
            error(Utils.getI18nMessage("malformed.url"));
        } catch (Throwable e) {
            if (e instanceof SSLHandshakeException) {
                fileInfo.setErrorCode(ErrorCode.SSL_HANDSHAKE_EXCEPTION.getErrorCode());
                error(Utils.getI18nMessage("downloader.ssl.handshake.exception"));
            } else {
                // Leaves errorCode at 0, which error() turns into GENERAL_NETWORK_ERROR.
                error(Utils.getI18nMessage("downloader.file.downloading.error"));
            }
            BundleLog.LOG.error(e.getMessage(), e);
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
        // A failure arriving after cancel leaves the CANCELLED status in place and sends no
        // notification.
        if (getFileInfo().getStatus() == ProcessStatus.CANCELLED) {
            return;
        }
        getFileInfo().setStatus(ProcessStatus.ERROR);
        if (getFileInfo().getErrorCode() == 0) {
            getFileInfo().setErrorCode(ErrorCode.GENERAL_NETWORK_ERROR.getErrorCode());
        }
        getFileInfo().setErrorMessage(errorMessage);
        stateChanged();
    }

    @Override
    public void cancel() {
        fileInfo.setStatus(ProcessStatus.CANCELLED);
        stateChanged();
    }

    private void changeProgressBarType() {
        getFileInfo().setUnknownContentLength(true);
        // Broadcasts a one-off CHANGE_PROGRESS_BAR, then restores IN_PROCESS without notifying.
        // Observers must react during the synchronous notify, and the copy loops still see
        // IN_PROCESS.
        getFileInfo().setStatus(ProcessStatus.CHANGE_PROGRESS_BAR);
        stateChanged();
        getFileInfo().setStatus(ProcessStatus.IN_PROCESS);
    }
}
