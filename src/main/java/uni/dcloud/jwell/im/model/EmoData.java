/*
 * Holds a list of nested items, each with three text fields, behind plain getter and setter pairs.
 * Nothing is checked or copied, so each field stays null until its setter runs, and the list is
 * shared by reference with whoever set it.
 */
package uni.dcloud.jwell.im.model;

import java.util.List;

/**
 * One sticker group from /imserver/emoji/list: its stickers with their names, preview and send urls.
 */
public class EmoData {

    /**
     * Null until set, so readers must handle null as well as an empty list.
     */
    private List<ChildrenItemsBean> childrenItems;

    public List<ChildrenItemsBean> getChildrenItems() {
        return childrenItems;
    }

    public void setChildrenItems(List<ChildrenItemsBean> childrenItems) {
        this.childrenItems = childrenItems;
    }

    /**
     * Static nested class, so items can be built without an outer instance.
     */
    public static class ChildrenItemsBean {
        private String titleName;
        private String titleUrl;
        private String emojiUrl;

        public String getTitleName() {
            return titleName;
        }

        public void setTitleName(String titleName) {
            this.titleName = titleName;
        }

        public String getTitleUrl() {
            return titleUrl;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public String getEmojiUrl() {
            return emojiUrl;
        }

        public void setEmojiUrl(String emojiUrl) {
            this.emojiUrl = emojiUrl;
        }
    }
}
