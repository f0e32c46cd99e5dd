package com.renvozo.business.ads.utils.preference;

public class PreferenceValues {
}
