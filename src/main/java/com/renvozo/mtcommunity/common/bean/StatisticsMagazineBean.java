/*
 * Pairs a magazine id with a source code for statistics. Both fields start as empty strings, so
 * equals can call them directly unless a setter later stores null.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

public class StatisticsMagazineBean extends BaseBean {
    private String magazine_id = "";
    private String from = "";

    public StatisticsMagazineBean(){

    }

    /**
     * A non-null MagazineBean sets the id as text and the source to "0"; a null argument leaves
     * both fields empty.
     */
    public StatisticsMagazineBean(MagazineBean bean){
        if(null != bean){
            magazine_id = bean.getMagazine_id() + "";
            from = "0";
        }
    }

    public String getFrom() {
        return from;
    }

    public String getMagazine_id() {
        return magazine_id;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setMagazine_id(String magazine_id) {
        this.magazine_id = magazine_id;
    }

    @Override
    public boolean equals(Object o) {
        if(null != o && o instanceof StatisticsMagazineBean){
            StatisticsMagazineBean bean = (StatisticsMagazineBean) o;
            // A matching id and source returns true; anything else falls through to super.equals.
            if (magazine_id.equals(bean.getMagazine_id())
                    && from.equals(bean.getFrom())) {
                return true;
            }
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Hashes the concatenation, e.g. id "7" with from "0" hashes "70".
        return (magazine_id + from).hashCode();
    }
}
