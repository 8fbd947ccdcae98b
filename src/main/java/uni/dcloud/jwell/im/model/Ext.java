package uni.dcloud.jwell.im.model;

/**
 * One entry of the input panel's extension grid: icon and title.
 */
public class Ext {

    private final int image;
    private final String title;

    public Ext(int image, String title) {
        this.image = image;
        this.title = title;
    }

    public int getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }
}
