/*
 * Wraps a list of rows, each holding three strings, behind plain getters and setters that store
 * and return the same references without copying or checking.
 */
package uni.dcloud.jwell.im.model;

import java.util.List;

/**
 * A page of coordinations: {"rows":[{"name","logo","label"}],..}, label comma-separated.
 */
public class TeamWork {

    /**
     * Null until set, which is distinct from an empty page.
     */
    private List<RowsBean> rows;

    public List<RowsBean> getRows() {
        return rows;
    }

    public void setRows(List<RowsBean> rows) {
        this.rows = rows;
    }

    public static class RowsBean {
        private String name;
        private String logo;
        /**
         * The whole text as set; nothing here splits it into labels.
         */
        private String label;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLogo() {
            return logo;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }
}
