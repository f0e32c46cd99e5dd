package com.renvozo.immersive.ad;

public class AdContextProvider {
}
