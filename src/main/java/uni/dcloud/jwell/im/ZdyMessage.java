/*
 * A plain data holder for a message's file or media fields: remote URL, local path, content type,
 * duration, name and size. The six-argument constructor sets only those fields. The image
 * dimensions, fileId, typeName and the cloud flag stay at 0 or null until they are assigned
 * directly.
 */
package uni.dcloud.jwell.im;

public class ZdyMessage {

    public ZdyMessage (String remoteUrl, String localPath,int messageContentType, String duration,String name,long size){
        this.remoteUrl = remoteUrl;
        this.localPath = localPath;
        this.messageContentType = messageContentType;
        this.duration = duration;
        this.name = name;
        this.size = size;
    }

    public ZdyMessage (){

    }

    public String localPath;

    //直接上传的云文件
    public int isCloudMessage;

    /**
     * 远程文件链接
     */
    public String remoteUrl;
    /**
     * 内容类型
     */
    public int messageContentType;
    public String imgaeString;
    public String duration;
    public long size;
    public String name;
    //图片
    public int width, height, thumbnailWidth, thumbnailHeight;
    public String fileId;

    public String typeName;
}
