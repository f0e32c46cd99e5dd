package com.renvozo.business.ads.core.material.downloader;

public class MaterialDownloadQueue {
}
