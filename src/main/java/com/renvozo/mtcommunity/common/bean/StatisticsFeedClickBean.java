package com.renvozo.mtcommunity.common.bean;

/**
 * The statistics of a click on a feed in a list: the feed's fields and its place in the list.
 */
public class StatisticsFeedClickBean extends StatisticsFeedBaseBean {
    private int click_number;

    public StatisticsFeedClickBean(FeedBean bean) {
        super(bean);
    }

    public int getClick_number() {
        return click_number;
    }

    public void setClick_number(int click_number) {
        this.click_number = click_number;
    }
}
