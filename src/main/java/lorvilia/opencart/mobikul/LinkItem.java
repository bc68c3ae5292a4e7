/*
 * Plain holder for a link's name, URL, icon and id, all set once through the constructor in that
 * argument order and read back through getters; there are no setters.
 */
package lorvilia.opencart.mobikul;

public class LinkItem {
    private String name;
    private String url;
    private String icon;
    private String id;

    public LinkItem(String name,String url,String icon,String id){
        this.name=name;
        this.url=url;
        this.icon=icon;
        this.id=id;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }
}
