package com.renvozo.business.ads.core.view;

public abstract class PlayerBaseView {
}
