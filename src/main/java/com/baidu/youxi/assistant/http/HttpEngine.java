/*
 * Sends HTTP requests on the calling thread through HttpURLConnection and turns every failure into
 * one HttpException carrying an HttpCode. request() builds a GET query or a POST body, either
 * url-encoded or multipart when files are attached, and adds the cookies stored in SpConfig. It
 * reads the body through read(), then hands the UTF-8 text to HttpTagDispatch, which picks the
 * bean type by the request tag. download() shares open() and read() and returns the raw bytes.
 * Every path disconnects its connection in a finally block.
 */
package com.baidu.youxi.assistant.http;

import com.baidu.youxi.assistant.command.HttpDataRequest;
import com.baidu.youxi.assistant.command.HttpTagDispatch;
import com.baidu.youxi.assistant.sharepreference.SpConfig;
import com.baidu.youxi.assistant.util.StringUtil;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * 执行 http 请求（HttpURLConnection，走系统的代理设置）。调用方在后台线程调用
 */
public class HttpEngine {

    /**
     * 请求失败的原因
     */
    public enum HttpCode {
        /** 服务器返回的 http 状态码不是 200/206 */
        ERROR_HTTP_STATUS,
        /** 连接或读取超时 */
        ERROR_TIMEOUT,
        /** 网络读写错误 */
        ERROR_IO,
        /** 返回内容无法解析 */
        ERROR_PARSE
    }

    /**
     * 请求失败：失败原因及服务器的 http 状态码（没有时为 -1）
     */
    public static class HttpException extends Exception {

        private static final long serialVersionUID = 6120934411574920113L;

        /**
         * Failure category. Callers in TaskManager hand this to onHttpRecvError.
         */
        private final HttpCode code;

        /**
         * Server status code for ERROR_HTTP_STATUS, otherwise -1.
         */
        private final int status;

        public HttpException(HttpCode code, int status, String msg) {
            super(msg);
            this.code = code;
            this.status = status;
        }

        public HttpCode getCode() {
            return code;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * Used for both the connect timeout and the read timeout, so one slow step can take up to 15
     * seconds on its own.
     */
    private static final int TIMEOUT = 15 * 1000;

    /**
     * Separates multipart parts. A request is only well formed if no parameter value or file
     * contains this text.
     */
    private static final String BOUNDARY = "----YouxiAssistantBoundary7d93b1";

    /**
     * 发送数据请求（带上 SpConfig 保存的 cookie），把返回的 json 解析为请求类型对应的实体类
     */
    public static Object request(HttpDataRequest request) throws HttpException {
        // Params are always encoded. For GET they go into the URL and for a non-multipart POST
        // they become the body; a multipart POST ignores them here.
        String url = request.getUrl();
        String query = encodeParams(request.getParams());
        boolean multipart = !request.getFiles().isEmpty();
        if (!request.isPost() && query.length() > 0) {
            // Appends with '&' when the URL already has a query. For example "a.do?x=1" plus "y=2"
            // gives "a.do?x=1&y=2".
            url += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        HttpURLConnection conn = null;
        try {
            conn = open(url, false);
            String cookies = SpConfig.getCookies();
            if (!StringUtil.isEmptyString(cookies)) {
                conn.setRequestProperty("Cookie", cookies);
            }
            if (request.isPost()) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                if (multipart) {
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    // writeMultipart closes the stream itself once the closing boundary is
                    // written.
                    writeMultipart(conn.getOutputStream(), request.getParams(), request.getFiles());
                } else {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(query.getBytes("UTF-8"));
                    out.close();
                }
            }
            // read() throws for any status other than 200/206 before any body is decoded.
            String json = new String(read(conn), "UTF-8");
            Object bean;
            try {
                bean = HttpTagDispatch.dispatch(request.getTag(), json);
            } catch (JsonParseException e) {
                throw new HttpException(HttpCode.ERROR_PARSE, -1, e.getMessage());
            }
            // A null result from the dispatcher counts as a parse failure, so callers never get a
            // null bean.
            if (bean == null) {
                throw new HttpException(HttpCode.ERROR_PARSE, -1, "empty response");
            }
            return bean;
        } catch (IOException e) {
            throw ioFailure(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 下载 url 的内容（图片等），gzip 为 true 时接受压缩传输
     */
    public static byte[] download(String url, boolean gzip) throws HttpException {
        HttpURLConnection conn = null;
        try {
            conn = open(url, gzip);
            return read(conn);
        } catch (IOException e) {
            throw ioFailure(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** 超时报 ERROR_TIMEOUT，其它读写错误报 ERROR_IO */
    private static HttpException ioFailure(IOException e) {
        return new HttpException(e instanceof SocketTimeoutException ? HttpCode.ERROR_TIMEOUT : HttpCode.ERROR_IO,
                -1, e.getMessage());
    }

    /**
     * Only opens the connection object. The request is sent when the output stream or the response
     * code is first asked for.
     */
    private static HttpURLConnection open(String url, boolean gzip) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setUseCaches(false);
        if (gzip) {
            conn.setRequestProperty("Accept-Encoding", "gzip");
        }
        return conn;
    }

    /**
     * Accepts 200 and 206 only. It unzips whenever the response says gzip, even if download() did
     * not ask for it.
     */
    private static byte[] read(HttpURLConnection conn) throws IOException, HttpException {
        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
            throw new HttpException(HttpCode.ERROR_HTTP_STATUS, status, "http status " + status);
        }
        InputStream in = conn.getInputStream();
        if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Joins URL-encoded pairs in map iteration order. For example {"a":"x y","b":"1&2"} gives
     * "a=x+y&b=1%262". An empty map gives "", and in that case request() adds nothing to the URL.
     */
    private static String encodeParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * Writes all text parts first, then one part per file with Content-Type image/jpeg whatever
     * the file holds, then the closing boundary. Field values are written as raw UTF-8 and are not
     * escaped.
     */
    private static void writeMultipart(OutputStream out, Map<String, String> params, Map<String, File> files)
            throws IOException {
        for (Map.Entry<String, String> e : params.entrySet()) {
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
        }
        for (Map.Entry<String, File> e : files.entrySet()) {
            File file = e.getValue();
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n")
                    .getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.write("\r\n".getBytes("UTF-8"));
        }
        // The trailing "--" marks the end of the multipart body.
        out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        out.close();
    }
}
