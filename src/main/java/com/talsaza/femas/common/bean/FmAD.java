/*
 * Serializable holder for the ad answer. The outer object carries an error code and the AdItem
 * list. Each item carries its identifiers, picture addresses, link fields, duration and tap target
 * as plain fields with accessors.
 */
package com.talsaza.femas.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Splash advertisements / event pictures answered by the business server.
 */
public class FmAD implements Serializable {
    private String errorCode;
    /**
     * getData returns this list as stored, without a copy, so changes to it show through the bean.
     */
    private List<AdItem> data;

    public List<AdItem> getData() {
        return data;
    }

    /**
     * Serializable like the outer class, so a whole list of items can travel in an Intent extra or
     * a Bundle.
     */
    public static class AdItem implements Serializable {
        private String id;
        private String eventId;
        private String picUrl;
        private String adPic;
        /**
         * Kept as a string, so callers compare text rather than a boolean.
         */
        private String isLink;
        private String link;
        /**
         * Stays 0 unless a value is filled in.
         */
        private int duration;
        // What a tap opens: "h5", "url" or "native", with the page's params and options.
        private String type;
        private String params;
        private String options;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getEventId() {
            return eventId;
        }

        public void setEventId(String eventId) {
            this.eventId = eventId;
        }

        public String getPicUrl() {
            return picUrl;
        }

        public void setPicUrl(String picUrl) {
            this.picUrl = picUrl;
        }

        public String getAdPic() {
            return adPic;
        }

        public void setAdPic(String adPic) {
            this.adPic = adPic;
        }

        public String getIsLink() {
            return isLink;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public int getDuration() {
            return duration;
        }
    }
}
