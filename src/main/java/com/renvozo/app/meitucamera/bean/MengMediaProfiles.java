package com.renvozo.app.meitucamera.bean;

/**
 * The profile of one uploaded face picture (sent as its media_profiles object).
 */
public class MengMediaProfiles {
}
