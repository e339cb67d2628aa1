/*
 * Loads every menu in the /menu.bin resource, then draws the current menu as a scrolling list and
 * moves its selection by key. loadMenus must run first. It reads styles, then items, then menus,
 * because each menu names its style by index and its items by id. It also copies the first style's
 * colors onto the game screen for other pages. paint keeps scrollOffset so the selection stays
 * visible, and it skips disabled items. setLayout records the last enabled index, which hides the
 * down arrow. keyPressed passes the chosen item to the game screen, cycles the item's frame index,
 * or moves the selection.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MenuView extends Page {

    /**
     * Index of the highest enabled item in the current menu, set by setLayout; while the selection
     * equals it, paint hides the down arrow. It stays 0 if no item after index 0 is enabled.
     */
    public int lastEnabled;
    public long startTime;
    private int menuX;
    private int menuY;
    private boolean transparent;
    private int menuWidth;
    private int menuHeight;
    private int anchorX;
    private int anchorY;
    private int pendingKey = 0;
    /**
     * Index of the first row drawn; paint changes it only when the selection falls outside the
     * visible window.
     */
    private int scrollOffset = 0;
    public int arrowWidthLarge;
    /**
     * Width of one arrow frame: the arrow image holds four frames side by side, so this is a
     * quarter of its width.
     */
    public int arrowWidth;
    public int arrowHeight;
    public int fontHeight;
    public int rowSpacing;
    public int titleHeight;
    public int paddingTop;
    public int color = 0;
    public Image backgroundImage = null;
    public ItemList currentMenu;
    public ItemList savedMenu = null;
    public ItemList rootMenu;
    public MenuStyle defaultStyle = new MenuStyle();
    public Vector menus = new Vector();
    private Image arrowImage = null;
    private Image cursorImage = null;
    /**
     * Number of rows that fit in the list area, recomputed on every paint from the menu height,
     * paddings and row height.
     */
    public int visibleCount;
    public Vector entries = new Vector();
    public boolean enabled = true;
    public Stack history = new Stack();

    public MenuView() {
        try {
            // If the cursor image cannot be loaded it stays null, and paint then draws no cursor
            // and starts labels without the cursor's width offset.
            cursorImage = Image.createImage("/cursor.png");
        } catch (Exception e) {
            System.err.println("MenuView: " + e);
        }
        // Hidden and inactive until shown; the 50 ms updateInterval lets RefreshTask call update
        // at most about once per 50 ms while the page is active.
        visible = false;
        active = false;
        updateInterval = 50L;
        startTime = System.currentTimeMillis();
    }

    public void loadMenus() {
        // The arrow sprite must already be loaded on the game screen; a null image throws at the
        // arrow-width step, which skips the layout and color setup after it.
        arrowImage = MainApp.instance.gameScreen.arrowImage;
        Vector styles = new Vector();
        Hashtable items = new Hashtable();
        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream("/menu.bin"));
            // Header: one UTF string that is skipped, then the counts of styles, items and menus,
            // in that order.
            in.readUTF();
            int[] styleRefs = new int[in.readInt()];
            int itemCount = in.readInt();
            int[] menuRefs = new int[in.readInt()];
            // Each style record holds a key int, four paddings, the border color, the title font
            // as face, style and size, the text color, the item font, three more colors, line
            // spacing, padding and draw flags.
            for (int i = 0; i < styleRefs.length; i++) {
                styleRefs[i] = in.readInt();
                MenuStyle style = new MenuStyle();
                style.topPadding = in.readInt();
                style.bottomPadding = in.readInt();
                style.leftPadding = in.readInt();
                style.arrowOffset = in.readInt();
                style.borderColor = in.readInt();
                style.titleFont = Font.getFont(in.readInt(), in.readInt(), in.readInt());
                style.textColor = in.readInt();
                style.itemFont = Font.getFont(in.readInt(), in.readInt(), in.readInt());
                style.normalColor = in.readInt();
                style.selectedColor = in.readInt();
                style.focusColor = in.readInt();
                style.lineSpacing = in.readInt();
                style.padding = in.readInt();
                style.drawFlags = in.readInt();
                styles.addElement(style);
            }
            // Each item record holds an id, a base label, a label count and a frame count, then
            // for every label its string followed by that many length-prefixed byte blocks.
            for (int i = 0; i < itemCount; i++) {
                int id = in.readInt();
                String label = in.readUTF();
                int langs = in.readInt();
                int frames = in.readInt();
                MenuItem item = new MenuItem(id, label, langs, frames);
                for (int j = 0; j < langs; j++) {
                    item.labels[j] = in.readUTF();
                    for (int k = 0; k < frames; k++) {
                        int len = in.readInt();
                        byte[] data = new byte[len];
                        // read may return fewer bytes than asked, so the loop keeps reading until
                        // len bytes are consumed and the stream lines up with the next record.
                        for (int read = 0; read != len; read += in.read(data, read, len - read)) {
                        }
                    }
                }
                // The item is registered with the game screen, and the hashtable lets the menu
                // records below find items by id.
                MainApp.instance.gameScreen.setMenuItem(item);
                items.put(new Integer(id), item);
            }
            // Each menu record holds an int and a string for the ItemList constructor, then
            // offset, limit, an index into the styles just read, and a count followed by that many
            // item ids.
            for (int i = 0; i < menuRefs.length; i++) {
                ItemList menu = new ItemList(in.readInt(), in.readUTF());
                menu.offset = in.readInt();
                menu.limit = in.readInt();
                menu.parent = (MenuStyle) styles.elementAt(in.readInt());
                int maxItems = in.readInt();
                for (int j = 0; j < maxItems; j++) {
                    menu.addItem((MenuItem) items.get(new Integer(in.readInt())));
                }
                menus.addElement(menu);
            }
            // The first menu read becomes the root and current menu, and the first style becomes
            // the default for menus without a style.
            rootMenu = (ItemList) menus.elementAt(0);
            currentMenu = rootMenu;
            defaultStyle = (MenuStyle) styles.elementAt(0);
            // arrowWidthLarge and titleHeight copy the root menu's offset and limit, and
            // paddingTop copies its style's bottomPadding.
            arrowWidth = arrowImage.getWidth() / 4;
            arrowHeight = arrowImage.getHeight();
            fontHeight = currentMenu.parent.itemFont.getHeight();
            rowSpacing = currentMenu.parent.lineSpacing;
            titleHeight = currentMenu.limit;
            paddingTop = currentMenu.parent.bottomPadding;
            transparent = false;
            arrowWidthLarge = currentMenu.offset;
            // Until setLayout is called, the menu covers the screen starting at x 5, y 0.
            menuX = 5;
            drawX = 5;
            menuY = 0;
            drawY = 0;
            menuWidth = screenWidth;
            menuHeight = screenHeight;
            // TextScreen reads these game-screen colors for its background and its text.
            MainApp.instance.gameScreen.borderColor = defaultStyle.borderColor;
            MainApp.instance.gameScreen.textColor = defaultStyle.textColor;
            MainApp.instance.gameScreen.selectedColor = defaultStyle.selectedColor;
        } catch (Exception e) {
            System.err.println("loadMenus: " + e);
            e.printStackTrace();
        } finally {
            // The stream is closed whether loading succeeded or failed, and errors from close are
            // ignored.
            try {
                in.close();
            } catch (Exception ce) {
            }
        }
    }

    /**
     * Places the menu at x, y with the given size and finds the last enabled item for the down
     * arrow. anchorX and anchorY keep this origin for the arrows while paint moves drawX and
     * drawY.
     */
    public void setLayout(int x, int y, int width, int height, boolean transparent) {
        this.menuX = x;
        this.drawX = x;
        this.anchorX = x;
        this.menuY = y;
        this.drawY = y;
        this.anchorY = y;
        this.menuWidth = width;
        this.menuHeight = height;
        this.transparent = transparent;
        this.lastEnabled = 0;
        // Scans from the end and stops at the first enabled item found; the loop also ends at
        // index 0. Example: with items 0, 2 and 3 of five enabled, lastEnabled becomes 3.
        for (int i = this.currentMenu.items.size() - 1; i >= 0 && this.lastEnabled != i; i--) {
            if (((MenuItem) this.currentMenu.items.elementAt(i)).enabled) {
                this.lastEnabled = i;
                break;
            }
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, MainApp.instance.gameScreen.screenWidth, MainApp.instance.gameScreen.screenHeight);
        // drawX and drawY restart from the menu origin on every paint and advance as rows are
        // drawn.
        drawX = menuX + 2;
        drawY = menuY;
        ItemList currentMenu = this.currentMenu;
        if (currentMenu == null) {
            return;
        }
        // A menu without its own style falls back to the default style.
        MenuStyle style = currentMenu.parent == null ? defaultStyle : currentMenu.parent;
        if (!transparent) {
            // Without a background image this draws a panel: an RGB 104,104,88 rounded fill 4 px
            // past the menu, a border-color outline 5 px out, then a border-color fill over the
            // menu area itself.
            if (backgroundImage == null) {
                g.setColor(104, 104, 88);
                g.fillRoundRect(drawX - 4, drawY - 4, menuWidth + 8, menuHeight + 8, 9, 9);
                g.setColor(style.borderColor);
                g.drawRoundRect(drawX - 5, drawY - 5, menuWidth + 10, menuHeight + 10, 9, 9);
                g.fillRoundRect(drawX, drawY, menuWidth, menuHeight, 9, 9);
            } else {
                g.drawImage(backgroundImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
            g.setFont(style.titleFont);
            g.setColor(style.textColor);
        }
        int count = currentMenu.items.size();
        // When item 0 is disabled it is treated as a header and the list starts at index 1; the up
        // arrow hides while the selection is on this first index.
        int firstIndex = (((MenuItem) currentMenu.items.elementAt(0)).enabled ? 0 : 1);
        g.setFont(style.itemFont);
        // Example: height 100, bottomPadding 16, topPadding 0 and rows of 10 + 2 px give an 84 px
        // list and visibleCount 7.
        int listHeight = menuHeight - (style.bottomPadding + style.topPadding);
        int rowH = Painter.charHeight + style.lineSpacing;
        visibleCount = listHeight / rowH;
        int top = scrollOffset;
        // Scrolls only when the selection leaves the window; the new top puts the selection on the
        // last visible row, clamped to firstIndex. Example: visibleCount 7 and selection 9 give
        // top 3, so rows 3 to 9 show; moving back to selection 2 gives -4, clamped to firstIndex.
        if (currentMenu.selected + 1 > scrollOffset + visibleCount || currentMenu.selected < scrollOffset) {
            top = (currentMenu.selected + 1) - visibleCount;
            if (top < firstIndex) {
                top = firstIndex;
            }
        }
        scrollOffset = top;
        int end = count;
        if ((count - firstIndex) > visibleCount) {
            end = top + visibleCount;
        }
        int i = top;
        int rows = 0;
        drawX += 4;
        drawY += 4;
        // Walks the items from top, wrapping by modulo, and counts only enabled ones. It stops
        // once visibleCount rows are drawn or the index comes back round to top, so a short list
        // is drawn once.
        do {
            MenuItem item = (MenuItem) currentMenu.items.elementAt(i % currentMenu.items.size());
            if (item.enabled) {
                rows++;
                // The label is the item's base text followed by the entry chosen by its
                // frameIndex, which the left and right keys cycle.
                String label = item.label + item.labels[item.frameIndex];
                int rowY = drawY + rowH / 2;
                if (currentMenu.selected == i) {
                    g.setColor(style.selectedColor);
                    // drawFlags bits for the selected row: 8 draws first in focusColor, adding a
                    // text copy offset by one pixel with bit 4 and an outline with bit 1. Bit 1
                    // outlines in selectedColor, and bit 2 fills the row and switches the text to
                    // normalColor. The default 10 sets bits 8 and 2.
                    if ((style.drawFlags & 8) != 0) {
                        g.setColor(style.focusColor);
                        if ((style.drawFlags & 4) != 0) {
                            g.drawString(label, currentMenu.offset + drawX + 1, rowY + 1, Graphics.TOP | Graphics.LEFT);
                        }
                        if ((style.drawFlags & 1) != 0) {
                            g.drawRect(drawX, drawY - 1, menuWidth - 1, rowH - 1);
                        }
                        g.setColor(style.selectedColor);
                    }
                    if ((style.drawFlags & 1) != 0) {
                        g.drawRect(drawX, drawY - 1, menuWidth - 2, rowH - 2);
                    }
                    if ((style.drawFlags & 2) != 0) {
                        g.fillRect(drawX, drawY - 1, menuWidth - 2, rowH - 2);
                        g.setColor(style.normalColor);
                    }
                    if (cursorImage != null) {
                        g.drawImage(cursorImage, drawX, drawY + 2, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    g.setColor(style.normalColor);
                }
                // Vertical text offset inside the row; rowH 14 gives 2 px.
                int h = (rowH - 10) / 2;
                if (currentMenu.selected == i) {
                    Painter.drawText(g, drawX + (cursorImage == null ? 0 : cursorImage.getWidth()) + 2, drawY + h, label, false, true);
                } else {
                    Painter.drawText(g, drawX + (cursorImage == null ? 0 : cursorImage.getWidth()) + 2, drawY + h, label, false, false);
                }
                drawY += rowH;
            } else if (currentMenu.items.size() > visibleCount) {
                end++;
            }
            i++;
        } while (rows < visibleCount && i % currentMenu.items.size() != top);
        // The up arrow (frame 1) shows unless the selection is on firstIndex, and the down arrow
        // (frame 0) unless it is on lastEnabled. Both sit at the right edge minus arrowOffset,
        // placed from anchorX and anchorY, which paint does not move.
        if (arrowImage != null && currentMenu.selected != firstIndex) {
            int x = anchorX + ((menuWidth - arrowWidth) - style.arrowOffset);
            int y = anchorY + style.topPadding;
            Painter.drawSprite(g, arrowImage, x, y, 1, 0, arrowWidth, arrowHeight);
        }
        if (arrowImage != null && currentMenu.selected != lastEnabled) {
            int x = anchorX + ((menuWidth - arrowWidth) - style.arrowOffset);
            // The down arrow sits bottomPadding above the menu's bottom edge.
            int y = (anchorY + menuHeight) - (style.bottomPadding + arrowHeight);
            Painter.drawSprite(g, arrowImage, x, y, 0, 0, arrowWidth, arrowHeight);
        }
    }

    /**
     * Called by RefreshTask while the page is active; serviceRepaints makes the full-screen
     * repaint happen before returning.
     */
    public void update() {
        canvas.repaint(0, 0, MainApp.instance.gameScreen.screenWidth, MainApp.instance.gameScreen.screenHeight);
        canvas.serviceRepaints();
    }

    /**
     * game is true when any held action in mask 358 is set; the digit codes '2', '4', '5', '6' and
     * '8' act as up, left, fire, right and down either way.
     */
    public void keyPressed(int code) {
        boolean game = (canvas.getHeldActions() & 358) != 0;
        int keys = canvas.getHeldActions();
        if ((game && (keys & GameCanvas.FIRE_PRESSED) != 0) || code == '5') {
            // Fire passes the selected item with true; left and right pass it with false after
            // changing its frameIndex.
            MainApp.instance.gameScreen.handleMenuAction((MenuItem) currentMenu.items.elementAt(currentMenu.selected), true);
        } else {
            boolean changed = false;
            int index = currentMenu.selected;
            if ((game && (keys & GameCanvas.LEFT_PRESSED) != 0) || code == '4') {
                MenuItem item = (MenuItem) currentMenu.items.elementAt(currentMenu.selected);
                // Example: with frameCount 3, left from frameIndex 0 wraps to 2, and right from 2
                // wraps to 0 through the modulo.
                item.frameIndex--;
                if (item.frameIndex < 0) {
                    item.frameIndex = item.frameCount - 1;
                }
                MainApp.instance.gameScreen.handleMenuAction((MenuItem) currentMenu.items.elementAt(currentMenu.selected), false);
            } else if ((game && (keys & GameCanvas.RIGHT_PRESSED) != 0) || code == '6') {
                MenuItem item = (MenuItem) currentMenu.items.elementAt(currentMenu.selected);
                item.frameIndex++;
                item.frameIndex %= item.frameCount;
                MainApp.instance.gameScreen.handleMenuAction((MenuItem) currentMenu.items.elementAt(currentMenu.selected), false);
            } else if ((game && (keys & GameCanvas.UP_PRESSED) != 0) || code == '2') {
                // Steps back one index at a time, wrapping from 0 to the last item, until an
                // enabled item is found. It relies on at least one enabled item; if the current
                // item is the only one, the search comes back to it.
                do {
                    index--;
                    if (index < 0) {
                        index = currentMenu.items.size() - 1;
                    }
                    if (((MenuItem) currentMenu.items.elementAt(index)).enabled) {
                        currentMenu.selected = index;
                        changed = true;
                    }
                } while (!changed);
            } else if ((game && (keys & GameCanvas.DOWN_PRESSED) != 0) || code == '8') {
                // Same search forward, wrapping from the last index to 0 by modulo.
                do {
                    index++;
                    index %= currentMenu.items.size();
                    if (((MenuItem) currentMenu.items.elementAt(index)).enabled) {
                        currentMenu.selected = index;
                        changed = true;
                    }
                } while (!changed);
            }
        }
    }

    public void keyReleased(int code) {
        if (code == pendingKey) {
            pendingKey = 0;
        }
    }
}
