package org.syvarel.hybridx;

import java.io.Serializable;

/**
 * Serializable holder for a page's URL, title, index, size and content. Strings stay null and ints
 * stay 0 until set.
 */
public class PageInfo implements Serializable {

    private String url;
    private String title;
    private int pageIndex;
    private int pageSize;
    private String content;

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getUrl() {
        return url;
    }
}
