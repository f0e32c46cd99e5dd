package com.renvozo.app.meitucamera.bean;

import java.util.List;

/**
 * The answer to a face upload: the processed pictures and the parameter package to download.
 */
public class FaceUploadBean {
    private List<MengMediaInfo> media_info_list;
    private Parameter parameter;

    public List<MengMediaInfo> getMedia_info_list() {
        return media_info_list;
    }

    public Parameter getParameter() {
        return parameter;
    }

    public static class Parameter {
        private String zip_file;
        private String zip_file_style2;

        public String getZip_file() {
            return zip_file;
        }

        public String getZip_file_style2() {
            return zip_file_style2;
        }
    }
}
