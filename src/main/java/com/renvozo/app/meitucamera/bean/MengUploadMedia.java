package com.renvozo.app.meitucamera.bean;

import java.util.ArrayList;

/**
 * The body of a face upload: the pictures and the phone's ids.
 */
public class MengUploadMedia {
    public ArrayList<MengMediaInfo> media_info_list = new ArrayList<>();
    public String phone_gid;
    public String phone_uid;
}
