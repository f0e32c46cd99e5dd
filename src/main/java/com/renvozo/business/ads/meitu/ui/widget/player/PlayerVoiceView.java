package com.renvozo.business.ads.meitu.ui.widget.player;

public class PlayerVoiceView {
}
