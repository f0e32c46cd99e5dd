package com.renvozo.immersive.ad.util;

public class ImmersiveConfig {
}
