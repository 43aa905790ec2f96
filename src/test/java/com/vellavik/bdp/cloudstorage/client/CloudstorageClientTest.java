/*
 * Tests the client against the service in stubs/CloudstorageServer.java, started once per class as
 * a child JVM with channel "demo" and password "secret". The tests cover a byte-exact upload and
 * download, a failed download after a delete, and a rejected password. Each test makes its own
 * client, and all of them share the one server process and port.
 */
package com.vellavik.bdp.cloudstorage.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 通过stubs/中的云存储替身服务测试客户端
 */
public class CloudstorageClientTest {
    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws IOException {
        // Binding port 0 makes the OS pick a free port, and closing the socket leaves that port
        // for the child process to use as its balancer port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The readLine that follows blocks until the child prints its start line, which it does
        // only after the balancer is listening, so no test connects too early. redirectErrorStream
        // means a startup error shows up in that line instead.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CloudstorageServer.java",
                String.valueOf(port), "demo", "secret").redirectErrorStream(true).start();
        // 替身服务启动后打印一行
        System.out.println(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopServer() {
        // This stops the child JVM so that it does not outlive the test run.
        server.destroy();
    }

    /**
     * The constructor itself can throw CloudStorageException, as wrongPasswordGetsNoClient relies
     * on, so a bad password fails here and not on a later call.
     */
    private static CloudstorageClient client(String password) throws IOException, CloudStorageException {
        return new CloudstorageClient("localhost", port, "demo", password);
    }

    private static String upload(CloudstorageClient client, byte[] bytes) throws IOException {
        JSONObject result = JSONObject.parseObject(client.postFile(bytes));
        assertEquals("0", result.getString("code"));
        return result.getJSONObject("data").getString("rowKey");
    }

    @Test
    public void uploadedSegmentComesBackUnchanged() throws Exception {
        // 每个字节值都有, 且长于读取缓冲区
        byte[] bytes = new byte[3000];
        // The cast wraps i modulo 256, so i=200 gives -56 and i=256 gives 0. The 3000 bytes
        // therefore hold every byte value about 11 times.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        CloudstorageClient client = client("secret");
        assertArrayEquals(bytes, client.getFileSegment(upload(client, bytes)));
    }

    @Test
    public void deletedSegmentCannotBeDownloaded() throws Exception {
        CloudstorageClient client = client("secret");
        String rowKey = upload(client, new byte[] {1, 2, 3});
        assertEquals("0", JSONObject.parseObject(client.deleteFile(rowKey)).getString("code"));
        // Once the segment is deleted, the download has to surface the service's failure as
        // CloudStorageException.
        assertThrows(CloudStorageException.class, () -> client.getFileSegment(rowKey));
    }

    @Test
    public void wrongPasswordGetsNoClient() {
        assertThrows(CloudStorageException.class, () -> client("wrong"));
    }
}
