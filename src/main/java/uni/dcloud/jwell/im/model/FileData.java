package uni.dcloud.jwell.im.model;

/**
 * A stored file as the file server answers it (md5 lookup and upload). fileCategory 0 is a
 * plain file, 3 a voice; size is in bytes as text; extra is a JSON object (media only).
 */
public class FileData {

    private String id;
    private String uri;
    private String fileName;
    private String suffix;
    private String size;
    private int fileCategory;
    private ExtraBean extra;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getFileCategory() {
        return fileCategory;
    }

    public void setFileCategory(int fileCategory) {
        this.fileCategory = fileCategory;
    }

    public ExtraBean getExtra() {
        return extra;
    }

    public void setExtra(ExtraBean extra) {
        this.extra = extra;
    }

    /**
     * Media details sent with the upload: sizes in px, base64 thumbnail, duration in seconds.
     */
    public static class ExtraBean {
        private String width;
        private String height;
        private String thumbnail;
        private String duration;

        public String getWidth() {
            return width;
        }

        public void setWidth(String width) {
            this.width = width;
        }

        public String getHeight() {
            return height;
        }

        public void setHeight(String height) {
            this.height = height;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }
    }
}
