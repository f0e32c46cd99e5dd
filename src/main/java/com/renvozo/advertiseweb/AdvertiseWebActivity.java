package com.renvozo.advertiseweb;

public class AdvertiseWebActivity {
}
