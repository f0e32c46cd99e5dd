/*
 * Adds a 1-based list position to the feed statistics bean, derives cur_spm from that position,
 * and flattens the fields into one string separated by the backspace character.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.analyticswrapper.PageTracker;

public class StatisticsFeedBean extends StatisticsFeedBaseBean {

    public StatisticsFeedBean(FeedBean bean) {
        super(bean);
    }

    private int number;

    public int getNumber() {
        return number;
    }

    /**
     * Turns the 0-based adapter position into the 1-based number, e.g. position 0 gives 1, then
     * asks PageTracker for an spm built from "0" and that number. Call this before toSpmString so
     * that cur_spm is set.
     */
    public void setAdapterPosition(int adapterPosition){
        setNumber(adapterPosition + 1);
        setCur_spm(PageTracker.getInstance().getSpm("0",String.valueOf(getNumber())));
    }

    public void setNumber(int number) {
        this.number = number;
    }


    public static final char SEPARATOR = '\b';

    public String toSpmString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getFeed_id());
        // Media type "2" writes flag 1; any other value, null included, writes flag 0.
        if("2".equals(getMedia_type())){
            stringBuilder.append(SEPARATOR);
            stringBuilder.append(1);
        }else{
            stringBuilder.append(SEPARATOR);
            stringBuilder.append(0);
        }
        stringBuilder.append(SEPARATOR);
        // When cur_spm is null the result is just feed id, flag and scm; otherwise cur_spm and its
        // separator sit between the flag and scm.
        if(null != getCur_spm()){
            stringBuilder
                    .append(getCur_spm())
                    .append(SEPARATOR);
        }
        stringBuilder.append(getScm());
        return stringBuilder.toString();
    }



    @Override
    public String toString() {
        return "StatisticsFeedBean{" +
                "number=" + number +
                "} " + super.toString();
    }
}
