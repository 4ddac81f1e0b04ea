/*
 * Holds the update list that AdmobUtils.connect builds with Gson from JSON text. It has one outer
 * object with a list of entries, each keyed by an app package name, and all their values are
 * optional strings.
 */
package com.simple.apps.blackbox.utils;

import java.util.ArrayList;

class AdmobList {

    /**
     * Gson fills fields by name, so the JSON key must be "list", not "dataList"; the field stays
     * null when that key is absent.
     */
    private ArrayList<Data> list;

    public ArrayList<Data> getDataList() {
        return list;
    }

    public void setDataList(ArrayList<Data> list) {
        this.list = list;
    }

    /**
     * One entry per app. Every value is a String, so connect parses versionCode and downloadApi as
     * integers itself, and non-numeric text there throws NumberFormatException.
     */
    class Data {

        private String packageName;
        /**
         * A non-empty value makes connect's update prompt mandatory and sends the user to this
         * package's store page instead of the current app's.
         */
        private String moveingName;
        private String versionCode;
        private String downloadPkg;
        private String downloadApi;
        private String translateUrl;

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getMoveingName() {
            return moveingName;
        }

        public void setMoveingName(String moveingName) {
            this.moveingName = moveingName;
        }

        public String getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(String versionCode) {
            this.versionCode = versionCode;
        }

        public String getDownloadPkg() {
            return downloadPkg;
        }

        public void setDownloadPkg(String downloadPkg) {
            this.downloadPkg = downloadPkg;
        }

        public String getDownloadApi() {
            return downloadApi;
        }

        public void setDownloadApi(String downloadApi) {
            this.downloadApi = downloadApi;
        }

        public String getTranslateUrl() {
            return translateUrl;
        }

        public void setTranslateUrl(String translateUrl) {
            this.translateUrl = translateUrl;
        }

        @Override
        public String toString() {
            // Prints downloadApi before downloadPkg, which is not the field order; connect logs
            // this text for each entry it reads.
            return String.format("packageName : %s,\n" +
                            "moveingName : %s,\n" +
                            "versionCode : %s,\n" +
                            "downloadApi : %s,\n" +
                            "downloadPkg : %s,\n" +
                            "translateUrl : %s",
                    packageName, moveingName, versionCode, downloadApi, downloadPkg, translateUrl);
        }
    }
}
