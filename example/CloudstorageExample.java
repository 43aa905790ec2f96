/*
 * Runs one round trip against the cloud storage service from the command line: it builds a client
 * from the balancer host, port, channel id and password, uploads the named file's bytes, and
 * downloads the segment back to compare it with the file. It then deletes the segment. Download
 * and delete both need the rowKey that the upload's JSON answer carries in its data object.
 */
import com.vellavik.bdp.cloudstorage.client.CloudstorageClient;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

/**
 * 示例: 上传文件, 下载回来比较, 再删除
 * 用法: CloudstorageExample <balancerHost> <balancerPort> <channelId> <password> <file>
 */
public class CloudstorageExample {

    public static void main(String[] args) throws Exception {
        CloudstorageClient client = new CloudstorageClient(args[0], Integer.parseInt(args[1]), args[2], args[3]);
        byte[] bytes = Files.readAllBytes(Paths.get(args[4]));

        String result = client.postFile(bytes);
        System.out.println("postFile: " + result);
        String rowKey = JSONObject.parseObject(result).getJSONObject("data").getString("rowKey");

        byte[] segment = client.getFileSegment(rowKey);
        System.out.println("getFileSegment: " + segment.length + " bytes, same as the file: " + Arrays.equals(bytes, segment));

        System.out.println("deleteFile: " + client.deleteFile(rowKey));
    }

}
