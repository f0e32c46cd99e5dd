package com.renvozo.immersive.ad.callback;

public class SchemeCallback {
}
