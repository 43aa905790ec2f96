/*
 * Talks to a cloud storage service through a balancer: the constructor posts the channel id and
 * password to the balancer for a token, then each upload, delete or fetch first asks the balancer
 * for a storage server's ip and port and sends its request there. The token is fetched once per
 * instance and sent with every later request, so requestToken has to run before any other call,
 * which the constructor ensures. All HTTP work is passed to HttpUtil.
 */
package com.vellavik.bdp.cloudstorage.client;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CloudstorageClient {
    /**
     * URLs are built as PREFIX plus host plus path; the three segment paths share one value and
     * differ only by HTTP method, with the row key appended for get and delete.
     */
    private static final String PREFIX = "http://";
    private static final String GET_SERVER_URL = "/cloudstorage/server/";
    private static final String GET_SEGMENT_URL = "/cloudstorage/segment/";
    private static final String POST_SEGMENT_URL = "/cloudstorage/segment/";
    private static final String DEL_SEGMENT_URL = "/cloudstorage/segment/";
    private static final String GET_TOKEN_URL = "/cloudstorage/requestToken/";
    private static final String COLON = ":";
    
    private String balancerIp;
    private int balancerPort;
    private String channelId;
    private String password;
    private String token;
    
    /**
     * Throws CloudStorageException when the balancer's token reply has a code other than "0", so a
     * constructed client holds whatever token came back with code "0".
     */
    public CloudstorageClient(String balancerIp, int balancerPort, String channelId, String password) throws IOException, CloudStorageException {
        this.balancerIp = balancerIp;
        this.balancerPort = balancerPort;
        this.channelId = channelId;
        this.password = password;
        
        // 获取token
        this.token = requestToken();
    }

    public String postFile(byte[] byteArray) throws IOException {
        // The server is looked up again on every call, so two uploads in a row may land on
        // different servers.
        String realServer = getRealServer();
        return HttpUtil.postFile(PREFIX + realServer + POST_SEGMENT_URL, byteArray, token);
    }

    public String deleteFile(String rowKey) throws IOException {
        String realServer = getRealServer();
        return HttpUtil.delete(PREFIX + realServer + DEL_SEGMENT_URL + rowKey, token);
    }

    /**
     * Besides IOException, this can throw CloudStorageException when the server reports an error
     * code in its response headers.
     */
    public byte[] getFileSegment(String rowKey) throws IOException, CloudStorageException {
        String realServer = getRealServer();
        return HttpUtil.getBytes(PREFIX + realServer + GET_SEGMENT_URL + rowKey, token);
    }

    /**
     * 获取服务器真实IP
     * @return
     * @throws IOException
     */
    private String getRealServer() throws IOException {
        String result = HttpUtil.getString(PREFIX+balancerIp+COLON+balancerPort+GET_SERVER_URL, token);
        JSONObject jsonObject = JSONObject.parseObject(result);
        JSONObject data = jsonObject.getJSONObject("data");
        String ip = data.getString("serverIp");
        String port = data.getString("serverPort");
        
        return ip+COLON+port;
    }

    /**
     * 获取token
     * @return
     * @throws IOException
     */
    private String requestToken() throws IOException, CloudStorageException {
        // Credentials go as form parameters in a POST without a token header, since this call is
        // what produces the token.
        List<NameValuePair> parameters = new ArrayList<>();
        BasicNameValuePair channelIdPair = new BasicNameValuePair("channelId", channelId);
        BasicNameValuePair passwordPair = new BasicNameValuePair("password", password);
        parameters.add(channelIdPair);
        parameters.add(passwordPair);
        
        String result = HttpUtil.post(PREFIX+balancerIp+COLON+balancerPort+GET_TOKEN_URL, parameters);
        JSONObject jsonObject = JSONObject.parseObject(result);
        String code = jsonObject.getString("code");
        
        // Any code other than "0", including a missing one that reads as null, becomes an
        // exception carrying the server's code and msg.
        if (!"0".equals(code)) {
            throw new CloudStorageException(code, jsonObject.getString("msg"));
        }
        
        JSONObject data = jsonObject.getJSONObject("data");
        return data.getString("token");
    }

}
