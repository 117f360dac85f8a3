package com.zalmevex.yb.nyxy.modle.bean;

import java.util.List;

/**
 * A page of notices: status ("true" when it worked), hasNext ("0" on the last page) and the notices.
 */
public class NotifyEntity {

    private String status;
    /**
     * This is text too: "0" marks the last page, and callers decide which other values mean more
     * pages follow.
     */
    private String hasNext;
    /**
     * Holds only this page's notices; the next page is fetched as a separate request.
     */
    private List<ChildEntity> data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getHasNext() {
        return hasNext;
    }

    public void setHasNext(String hasNext) {
        this.hasNext = hasNext;
    }

    public List<ChildEntity> getData() {
        return data;
    }

    public void setData(List<ChildEntity> data) {
        this.data = data;
    }

    /** One notice: when, its title and the address of its page. */
    public static class ChildEntity {

        /**
         * Kept as the text the server sends; nothing here parses it.
         */
        private String time;
        private String title;
        private String url;

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
