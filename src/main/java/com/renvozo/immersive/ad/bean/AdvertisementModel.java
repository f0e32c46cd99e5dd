package com.renvozo.immersive.ad.bean;

public class AdvertisementModel {
}
