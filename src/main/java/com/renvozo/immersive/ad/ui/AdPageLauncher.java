package com.renvozo.immersive.ad.ui;

public class AdPageLauncher {
}
