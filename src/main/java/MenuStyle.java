/*
 * Plain holder of the fonts, colors, spacing and paddings that MenuView reads to draw one menu;
 * drawFlags bits choose how the selected row is highlighted.
 */
import javax.microedition.lcdui.Font;

public class MenuStyle {

    public int borderColor;
    public Font titleFont;
    public int textColor;
    public Font itemFont;
    public int normalColor;
    public int selectedColor;
    public int focusColor = 8355711;
    public int lineSpacing = 2;
    public int padding;
    public int drawFlags = 10;
    public int topPadding = 0;
    public int bottomPadding = 16;
    public int leftPadding = 0;
    public int arrowOffset = 0;
}
