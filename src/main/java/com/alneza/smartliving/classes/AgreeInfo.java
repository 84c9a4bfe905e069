package com.alneza.smartliving.classes;

/**
 * One terms-of-service entry to agree to. type is "M" (mandatory) or "O" (optional).
 */
public class AgreeInfo {
    public Integer id;
    public String title;
    public String type;
    public String url;
    public boolean agreeYn;

    public AgreeInfo(Integer id, String title, String type) {
        this.id = id;
        this.title = title;
        this.type = type;
    }
}
