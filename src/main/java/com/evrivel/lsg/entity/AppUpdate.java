package com.evrivel.lsg.entity;

/**
 * Reply of /checkAppUpdate.do: the latest version and its apk address.
 */
public class AppUpdate {

    /**
     * Gson fills fields by name, so they must match the JSON keys. Missing keys stay null.
     */
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    /** The latest release. */
    public static class ResultBean {

        private String version;
        private String downloadUrl;

        public String getVersion() {
            return version;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }
    }
}
