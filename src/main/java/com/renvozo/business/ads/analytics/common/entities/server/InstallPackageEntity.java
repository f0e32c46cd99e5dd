/*
 * Describes the install-package report event: a ServerEntity whose ad_action is fixed to
 * installPackage and which carries install_package_list. It also keeps a once-a-day guard for
 * sending it. isSent compares today's yyMMdd string with the one stored under the install_app
 * preference, and signLastSent writes today's string there. A caller checks isSent before
 * reporting and calls signLastSent afterwards, and the guard opens again as soon as the formatted
 * day changes.
 */
package com.renvozo.business.ads.analytics.common.entities.server;

import app.analytics2.SharedPrefsUtils;
import ads.analytics.StatisticsImpl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *表示分包活跃上报事件类型的一个实体类
 */

public class InstallPackageEntity extends ServerEntity {
    private static final long serialVersionUID = -8063119540776860306L;
    public static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyMMdd");

    public InstallPackageEntity() {
        ad_action = "installPackage";
    }

    public String install_package_list;

    @Override
    public String toString() {
        return "InstallPackageEntity{" +
                "install_package_list='" + install_package_list + '\'' +
                "} " + super.toString();
    }

    /**
     * 返回今天是否已经发送分包安装事件。
     */
    public static boolean isSent() {
        String date;
        // SimpleDateFormat is not thread-safe, so each use of the shared FORMAT holds the
        // instance's own lock; signLastSent locks the same way.
        synchronized (FORMAT) {
            date = FORMAT.format(new Date());
        }
        String lastSend = SharedPrefsUtils.getString4(StatisticsImpl.getAppContext(), "install_app", "");
        return date.equals(lastSend);
    }

    /**
     * 标记已经发送分包安装事件。
     * 并且记录当前发送的日期。
     */
    public static void signLastSent() {
        String date;
        synchronized (FORMAT) {
            date = FORMAT.format(new Date());
        }
        SharedPrefsUtils.putString(StatisticsImpl.getAppContext(), "install_app", date);
    }
}
