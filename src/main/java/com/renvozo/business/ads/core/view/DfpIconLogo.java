package com.renvozo.business.ads.core.view;

public class DfpIconLogo {
}
