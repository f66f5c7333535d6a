/*
 * Downloads one URL to a local file with resume support, and also holds small text file helpers.
 * downloadFileByRandomAccess first asks get302Url for a 302 target to use instead. get302Url sends
 * a request that does not follow redirects, built by getConn. The download then writes into the
 * .dl file and reports to an IFileDownloadListener on the calling thread. isCancelDownload is the
 * state another thread can set to stop the read loop.
 */
package org.vv.business;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one remote file into a ".dl" file and resumes from that file's current length. Unless
 * the download was cancelled or failed, it then renames the file to its final name. The class
 * also has plain text read and write helpers.
 */
public class FileDownload {

    private static final String TAG = "FileDownload";
    /**
     * Read on each loop pass, so a cancel takes effect after the current read returns. Every
     * download call resets it to false at its start, so a cancel set before the call begins is
     * lost.
     */
    public volatile boolean isCancelDownload = false;

    /**
     * 中断续传下载
     *
     * @param fileurl  远程文件的url
     * @param savePath 保存的目录文件
     * @param filename 保存的文件名
     */
    public void downloadFileByRandomAccess(String fileurl, File savePath, final String filename,
                                           IFileDownloadListener listener) {
        // The redirect probe is a separate request, and only one hop is resolved. A null result
        // (no 302, no Location header, or an I/O error) keeps the URL as given.
        String newUrl = get302Url(fileurl);
        if (newUrl != null) {
            fileurl = newUrl;
            Log.d(TAG, newUrl);
        }
        Log.d("", fileurl == null ? "null" : fileurl);
        isCancelDownload = false;
        URL url;
        HttpURLConnection conn;
        RandomAccessFile threadfile = null;
        InputStream inStream = null;
        boolean failed = false;
        try {
            url = new URL(fileurl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setAllowUserInteraction(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            conn.addRequestProperty("User-Agent", "Mozilla/5.0 " +
                    "(X11; U; Linux i686; zh-CN; rv:1.9.1.2) Gecko/20090803 Fedora/3.5.2-2.fc11 Firefox/3.5.2");
            conn.setRequestProperty("accept", "*/*");
            // 已有部分文件时从断点处继续下载
            long threadstart = 0;
            final File savefile = new File(savePath, filename + ".dl");
            if (savefile.exists()) {
                // The partial file's length is the resume point: with 4096 bytes on disk the
                // request carries bytes=4096-. Without a .dl file no range is asked for and the
                // whole file is fetched.
                threadstart = savefile.length();
                conn.setRequestProperty("RANGE", "bytes=" + threadstart + "-");
            }
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK ||
                    conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                // A 200 answer carries the whole file, so it is written from the start.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    threadstart = 0;
                }
                // After a 206 answer this is only the remaining length, so the totals below add
                // threadstart back. It is -1 when the server sends no length.
                int contentLen = conn.getContentLength();
                threadfile = new RandomAccessFile(savefile, "rw");
                threadfile.seek(threadstart);
                inStream = conn.getInputStream();
                byte[] buffer = new byte[8192];
                int len;
                // These give the starting percentage step and the bytes per step. With 20000 bytes
                // on disk and 80000 remaining, curPro is 20 and grade is 1000.
                int curPro = (int) ((float) (int) threadstart / (contentLen
                        + threadstart) * 100);
                long progress = threadstart;
                int grade = (contentLen + (int) threadstart) / 100;

                while ((len = inStream.read(buffer)) != -1) {
                    // Checked after a read and before writing, so the bytes from that read are
                    // dropped. The .dl file keeps what was written earlier, ready to resume.
                    if (isCancelDownload) {
                        if (listener != null) {
                            listener.downloadCancel();
                        }
                        break;
                    }
                    threadfile.write(buffer, 0, len);
                    if (listener != null) {
                        progress += len;
                        // At most one step is reported per read. In the example, a first 8192-byte
                        // read brings progress to 28192, which meets 1000 × 20, so
                        // updateProcess(20, 28192) runs and curPro becomes 21. With reads larger
                        // than a step, the reported step trails the bytes written.
                        if (progress >= grade * curPro) {
                            listener.updateProcess(curPro, progress);
                            curPro++;
                        }
                    }
                }
            } else {
                Log.d(TAG, "conn.getResponseCode()=" + conn.getResponseCode());
                // Marks the failure so the finally block neither renames the file nor reports
                // completion.
                failed = true;
                if (listener != null) {
                    Log.d(TAG, "7=>DOWNLOAD_STATE_ERROR");
                    listener.downloadError();
                }
            }
        } catch (IOException e) {
            // Covers a malformed URL, connect or read timeouts and write errors. As with a bad
            // status, the partial file stays for a later resume.
            e.printStackTrace();
            failed = true;
            if (listener != null) {
                listener.downloadError();
            }
        } finally {
            // A close failure calls downloadError but does not set failed, so the rename and
            // downloadComplete can still follow it.
            if (threadfile != null) {
                try {
                    threadfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.downloadError();
                    }
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.downloadError();
                    }
                }
            }
            // Runs only after a full read. A cancel or an error keeps the ".dl" file for a resume.
            if (!isCancelDownload && !failed) {
                final File savefile = new File(savePath, filename + ".dl");
                savefile.renameTo(new File(savePath, filename));
                Log.i("download complete", savefile.getAbsolutePath());
                if (listener != null) {
                    listener.downloadComplete();
                }
            }
        }
    }

    /**
     * Builds, without sending, a browser-like GET that does not follow redirects, so get302Url can
     * see a 302 status and its Location header. Returns null when the URL is malformed or the
     * connection cannot be opened.
     */
    private HttpURLConnection getConn(String pageurl) {
        URL url;
        HttpURLConnection conn;
        try {
            url = new URL(pageurl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10" +
                    ".0; Win64; x64) " +
                    "AppleWebKit" +
                    "/537.36 " +
                    "(KHTML, like Gecko) Chrome/67.0.3396.99 Safari/537.36");
            conn.setRequestProperty("accept", "text/html,application/xhtml+xml,application/xml;q=0.9," +
                    "image/webp,image/apng,*/*;q=0.8");
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Content-Type", "text/html");
            conn.setRequestProperty("Host", "downdb.51voa.com");
            conn.setRequestProperty("Referer", pageurl);
            conn.setRequestProperty("Upgrade-Insecure-Requests", "1");
        } catch (IOException e) {
            conn = null;
        }
        return conn;
    }


    private String get302Url(String url) {
        HttpURLConnection conn = getConn(url);
        if (conn == null) {
            return null;
        }

        try {
            Log.d(TAG, "" + conn.getResponseCode());
            if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                String urlString = conn.getHeaderField("Location");
                if (TextUtils.isEmpty(urlString)) {
                    // Second try with the lower-case header name.
                    urlString = conn.getHeaderField("location");
                }
                // A value without a scheme is resolved against the original URL. Without a
                // Location header this returns null, so the original URL is used.
                if (urlString != null && !urlString.startsWith("http://") && !urlString.startsWith("https://")) {
                    URL oldURL = new URL(url);
                    urlString = new URL(oldURL, urlString).toString();
                }

                return urlString;
            }
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Replaces the file's contents, since FileWriter opens it without append, and uses the default
     * charset. Errors are only printed, so the caller gets no sign of failure.
     */
    public void writeTxt(File file, String text) {
        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(file));
            bufferedWriter.write(text);
            bufferedWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each line ends with a line break. A missing or unreadable file gives an empty string, and
     * a read error returns what was read so far.
     */
    public String readTxt(File file) {
        StringBuffer sb = new StringBuffer();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips \n, \r\n or \r, so every line comes back ending in \n, including
                // a last line that had no break.
                sb.append(line).append('\n');
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * In updateProcess, pro is the percentage step and progress the bytes now in the file,
     * counting resumed bytes. downloadError can fire more than once per call: once for the failure
     * and once for each failed close.
     */
    public interface IFileDownloadListener {
        void downloadComplete();

        void updateProcess(int pro, long progress);

        void downloadCancel();

        void downloadError();
    }
}
