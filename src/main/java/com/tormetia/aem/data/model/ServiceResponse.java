package com.tormetia.aem.data.model;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The server's answer to a storage upload URL request: one upload URL and its auth value per
 * requested file name, in the order of the names.
 */
public class ServiceResponse {

    @Expose
    private List<UploadData> uploadData;

    public List<UploadData> getUploadData() {
        return uploadData;
    }

    public static class UploadData {
        @Expose
        private String url;
        @Expose
        private String auth;

        public String getUrl() {
            return url;
        }

        public String getAuth() {
            return auth;
        }
    }
}
