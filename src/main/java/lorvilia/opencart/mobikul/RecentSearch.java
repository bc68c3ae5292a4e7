/*
 * Holds one recent search term together with the drawable used as its delete icon.
 */
package lorvilia.opencart.mobikul;

public class RecentSearch {
    String data;
    int deleteIcon= R.drawable.recent_del;

    public RecentSearch( String data) {
        this.data = data;


    }


    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }


}
