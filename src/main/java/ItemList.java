/*
 * Groups MenuItem entries under a numeric code and label; addItem appends to the Vector and
 * refreshes itemCount, keeping it equal to items.size().
 */
import java.util.Vector;

public class ItemList {
    
    public int code;
    public String label = "";
    public Vector items = new Vector();
    public int selected = 0;
    public MenuStyle parent;
    public int itemCount = 0;
    public int offset;
    public int limit;
    
    public ItemList(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public void addItem(MenuItem item) {
        items.addElement(item);
        itemCount = items.size();
    }
}
