/*
 * A two-level holder: the outer object wraps one nested bean of two strings, with plain accessors
 * and no checks.
 */
package uni.dcloud.jwell.im.model;

/**
 * The extra of a coordination group: {"data":{"synergyId":"..","synergyTag":"tagA,tagB"}}.
 */
public class ExtraData {

    /**
     * Null until set; check it before reading the nested fields.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String synergyId;
        /**
         * Kept as one string; nothing here splits the tags.
         */
        private String synergyTag;

        public String getSynergyId() {
            return synergyId;
        }

        public void setSynergyId(String synergyId) {
            this.synergyId = synergyId;
        }

        public String getSynergyTag() {
            return synergyTag;
        }

        public void setSynergyTag(String synergyTag) {
            this.synergyTag = synergyTag;
        }
    }
}
