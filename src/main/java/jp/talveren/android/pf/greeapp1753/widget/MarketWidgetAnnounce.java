/*
 * Plain data holder for one announce entry. It carries a link URL, an image location, an optional
 * title and description, an owning app id and a sort key. Each field is set and read through
 * getters and setters that do no validation.
 */
package jp.talveren.android.pf.greeapp1753.widget;

/**
 * One widget announce: a banner image with its link, and an optional title and description.
 */
public class MarketWidgetAnnounce {

    private Integer id;
    private String url;
    private String image;
    private String title;
    private String description;
    private Integer appId;
    /**
     * A primitive int, so an unset sort reads as 0, whereas the boxed id and appId read as null
     * when unset.
     */
    private int sort;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getAppId() {
        return appId;
    }

    public void setAppId(Integer appId) {
        this.appId = appId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    /**
     * テキストを表示するかを返します。<br />
     *
     * @return タイトルか説明がある場合はtrue
     */
    public boolean isTextExist() {
        // True when either text field is non-null and non-empty. A title of "" with a null
        // description gives false. A title of " " gives true, because only the length is checked,
        // not trimmed content.
        return (title != null && title.length() > 0) || (description != null && description.length() > 0);
    }
}
