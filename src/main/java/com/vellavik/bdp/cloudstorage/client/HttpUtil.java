/*
 * Sends single HTTP requests with Apache HttpClient for the cloud storage client and turns each
 * response body into a UTF-8 string or a byte array. Each method creates a fresh default client,
 * sends one request, reads the entity and closes the client in a finally block. Every request
 * except the form post carries the token in a "token" header. Only getBytes checks a result code,
 * and it reads it from response headers rather than the body, because the body is the binary
 * payload. Both private handlers read the whole entity stream through a 1024-byte buffer and
 * return null when there is no entity.
 */
package com.vellavik.bdp.cloudstorage.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

final class HttpUtil {
    
    /**
     * Used for the balancer's server lookup; returns the raw body text for the caller to parse, or
     * null when the response has no entity.
     */
    static String getString(String url, String token) throws IOException {
        // 1、创建HttpClient对象
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            // 2、创建请求方法的实例
            HttpGet httpget = new HttpGet(url);
            httpget.setHeader("token", token);
            // 3、执行请求方法
            CloseableHttpResponse response = httpclient.execute(httpget);
            // The inner finally closes the response even when reading the body throws, and the
            // outer finally then closes the client.
            try {
                // 4、处理响应结果
                HttpEntity entity = response.getEntity();
                return handleStringEntity(entity, StandardCharsets.UTF_8.toString());
            } finally {
                response.close();
            }
        } finally {
            // 5、释放连接
            httpclient.close();
        }
    }
    
    /**
     * Returns the segment bytes, or null when the response has no entity.
     */
    static byte[] getBytes(String url, String token) throws IOException, CloudStorageException {
        // 1、创建HttpClient对象
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            // 2、创建请求方法的实例
            HttpGet httpget = new HttpGet(url);
            httpget.setHeader("token", token);
            // 3、执行请求方法
            CloseableHttpResponse response = httpclient.execute(httpget);
            try {
                // 4、处理响应结果
                HttpEntity entity = response.getEntity();
                Header resultCodeHeader = response.getFirstHeader("resultHeaderCode");
                Header resultMsgHeader = response.getFirstHeader("resultHeaderMsg");
                // Both headers must be present for the check to run; if either is absent the body
                // is returned unchecked. With code "0" the bytes come back, while a code such as
                // "5" throws with that code and message.
                if (null != resultCodeHeader && null != resultMsgHeader) {
                    if (!"0".equals(resultCodeHeader.getValue())) {
                        throw new CloudStorageException(resultCodeHeader.getValue(), resultMsgHeader.getValue());
                    }
                }
                return handleByteEntity(entity);
            } finally {
                response.close();
            }
        } finally {
            // 5、释放连接
            httpclient.close();
        }
    }
    
    /**
     * Returns the server's reply to the delete as UTF-8 text, or null with no entity.
     */
    static String delete(String url, String token) throws IOException {
        // 1、创建HttpClient对象
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            // 2、创建请求方法的实例
            HttpDelete httpdel = new HttpDelete(url);
            httpdel.setHeader("token", token);
            // 3、执行请求方法
            CloseableHttpResponse response = httpclient.execute(httpdel);
            try {
                // 4、处理响应结果
                HttpEntity entity = response.getEntity();
                return handleStringEntity(entity, StandardCharsets.UTF_8.toString());
            } finally {
                response.close();
            }
        } finally {
            // 5、释放连接
            httpclient.close();
        }
    }
    
    /**
     * Sends the bytes as a multipart part named "segment" with an empty file name, and passes the
     * token both as a text field and as a header.
     */
    static String postFile(String url, byte[] byteArray, String token) throws IOException {
        // 1、创建HttpClient对象
        CloseableHttpClient httpclient = HttpClients.createDefault();
        // 2、创建请求方法的实例
        HttpPost httppost = new HttpPost(url);
        try {
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create()
                    .addBinaryBody("segment", byteArray, ContentType.MULTIPART_FORM_DATA, "")
                    .addTextBody("token", token);
            httppost.setEntity(multipartEntityBuilder.build());
            httppost.setHeader("token", token);
            // 3、执行请求方法
            CloseableHttpResponse response = httpclient.execute(httppost);
            // 4、处理响应结果
            HttpEntity entity = response.getEntity();
            return handleStringEntity(entity, StandardCharsets.UTF_8.toString());
        } finally {
            // 5、释放连接
            httpclient.close();
        }
    }
    
    /**
     * EntityBuilder with parameters builds a URL-encoded form body, so channelId and password
     * arrive as ordinary form fields.
     */
    public static String post(String url, List<NameValuePair> parameters) throws IOException {
        // 1、创建HttpClient对象
        CloseableHttpClient httpclient = HttpClients.createDefault();
        // 2、创建请求方法的实例
        HttpPost httppost = new HttpPost(url);
        try {
            EntityBuilder entityBuilder = EntityBuilder.create().setParameters(parameters);
            httppost.setEntity(entityBuilder.build());
            // 3、执行请求方法
            CloseableHttpResponse response = httpclient.execute(httppost);
            // 4、处理响应结果
            HttpEntity entity = response.getEntity();
            return handleStringEntity(entity, StandardCharsets.UTF_8.toString());
        } finally {
            // 5、释放连接
            httpclient.close();
        }
    }

    /**
     * 返回byte类型处理
     * @param entity
     * @return
     * @throws IOException
     */
    private static byte[] handleByteEntity(HttpEntity entity) throws IOException {
        // 判断响应内容是否为空
        if (entity == null) {
            // This null reaches callers of getFileSegment as a null result rather than an
            // exception.
            return null;
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        InputStream is = entity.getContent();
        int len;
        // Copies until read returns -1; a 2500-byte body could arrive as 1024, 1024 and 452 bytes,
        // though read may return fewer per call.
        while ((len = is.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();
        outStream.close();
        is.close();
        return data;
    }
    
    /**
     * Reads the stream the same way as handleByteEntity, then decodes with the named charset; an
     * unknown name would throw UnsupportedEncodingException, which is an IOException.
     */
    private static String handleStringEntity(HttpEntity entity, String charset) throws IOException {
        // 判断响应内容是否为空
        if (entity == null) {
            return null;
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        InputStream is = entity.getContent();
        int len;
        while ((len = is.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        // Decoding happens only after all bytes are collected, so a multi-byte character split
        // across two 1024-byte reads is still decoded correctly.
        byte[] data = outStream.toByteArray();
        outStream.close();
        is.close();
        // 使用指定字符集将字节数组转换为字符串,防止中文乱码
        return new String(data, charset);
    }

}
