/*
 * Declares the wallet SDK's static entry points. It exposes a deeplink scheme and three API
 * environment codes. Its calls initialize the SDK, set the access token, gid, channel and
 * environment, open, refresh or close the wallet page, and open the pay list. All members are
 * static, so the class is used without an instance.
 */
package com.renvozo.mtwallet;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 钱包 SDK api
 */
public class MTWalletSDK {

  /**
   * 钱包的 deeplink scheme
   */
  public static final String SCHEME_TAG = "mtwallet";

  /*正式环境*/
  public static final int ONLINE = 0;
  /*预发环境*/
  public static final int PRE = 1;
  /*开发环境*/
  public static final int BETA = 2;

  /**
   * Public and static, so any caller can read or replace it; it holds null until something assigns
   * it.
   */
  public static Context mApplicationContext;

  private static int mApiEnviron;


  /**
   * 初始化钱包
   */
  public static void init(@NonNull Application application, @NonNull String appKey) {
  }

  /**
   * 开启钱包页面
   */
  public static void openWalletActivity(@NonNull Context context) {}

  public static void openWalletActivity(@NonNull Context context, Uri uri) {
  }

  /**
   * 从需要展示钱包的位置启动钱包页面
   */
  public static void openWalletActivity(@NonNull Context context, @Nullable String location) {
  }

  public static void setAccessToken(String token) {
  }

  /**
   * 关闭钱包页面
   */
  public static void closeWalletActivity() {
  }

  /**
   * 设置当前环境
   */
  public static void setupApiEnvironment(int api) {
  }

  /**
   * 初始化 gid
   */
  public static void setGid(String gid) {
  }

  /**
   * 初始化 channel
   */
  public static void setChannel(String channel) {
  }

  /**
   * 通知钱包刷新页面
   */
  public static void refreshWalletPage() {
  }

  public static void openWalletPayList(Context context) {
  }

}
