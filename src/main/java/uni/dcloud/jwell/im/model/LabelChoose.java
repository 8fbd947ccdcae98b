package uni.dcloud.jwell.im.model;

/**
 * A label of the filter popup and whether it is chosen.
 */
public class LabelChoose {

    private String title;
    private boolean choose;

    public LabelChoose(String title, boolean choose) {
        this.title = title;
        this.choose = choose;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }
}
