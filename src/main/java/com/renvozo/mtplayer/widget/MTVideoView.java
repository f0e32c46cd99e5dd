package com.renvozo.mtplayer.widget;

public abstract class MTVideoView {
}
