/*
 * Mutable holder for the fields of one beacon event. Every field is a string, so numeric values
 * such as the announce id and rank are kept as text, and nothing is checked or defaulted.
 */
package jp.talveren.android.pf.greeapp1753.widget;

/**
 * One widget beacon event: its type (imp or click), event name, announce id, rank and app id.
 */
public class MarketWidgetBeacon {

    /**
     * Nothing here limits the type to particular values; any string, or null, may be set.
     */
    private String type;
    private String ename;
    private String aid;
    private String rank;
    private String appId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEname() {
        return ename;
    }

    public void setEname(String ename) {
        this.ename = ename;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
