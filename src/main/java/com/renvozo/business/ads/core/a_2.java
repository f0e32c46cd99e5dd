package com.renvozo.business.ads.core;

public class a_2 {
}
