/*
 * Checks what PhoneTest's startup leaves behind and how the root menu behaves. The title is cut
 * short by a key and the idle menu shows with new game selected and lowercase labels. Selection
 * moves skip disabled items and wrap, the menu paints with no cursor image, and a named image
 * loads from a resource bundle.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends PhoneTest {

    @Test
    public void keyOnTitleShowsTheMenuWithTheIdleItems() throws Exception {
        // the title lasts 3 s: the key must have cut it short
        assertTrue("menu after " + titleSkipMillis + " ms", titleSkipMillis < 1500);
        assertTrue(app.menuScreen.visible && app.menuScreen.active);
        // new game, high scores, continue, sound, exit, help, gallery; not resume or end game
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7 }, enabledIds());
        MenuItem selected = (MenuItem) app.menuScreen.rootMenu.items.elementAt(app.menuScreen.rootMenu.selected);
        assertEquals(1, selected.actionId);
        for (int i = 0; i < app.menuScreen.rootMenu.items.size(); i++) {
            MenuItem item = (MenuItem) app.menuScreen.rootMenu.items.elementAt(i);
            String label = item.label + item.labels[item.frameIndex];
            // Each label, including its current frame text, may hold only lowercase letters and
            // spaces.
            assertTrue(label, label.matches("[a-z ]+"));
        }
    }

    @Test
    public void upAndDownSkipDisabledItemsAndWrap() throws Exception {
        ItemList menu = app.menuScreen.rootMenu;
        // Item indices follow the action ids here: resume at index 0 and end game at 8 are
        // disabled.
        menu.selected = 1;
        key('2');
        assertEquals("up from new game wraps past resume to gallery", 7, menu.selected);
        key('8');
        assertEquals("down from gallery wraps past end game and resume", 1, menu.selected);
        key('8');
        assertEquals(2, menu.selected);
    }

    @Test
    public void menuPaintsWithoutItsCursorImage() throws Exception {
        set(app.menuScreen, "cursorImage", null);
        // The test passes as long as painting into a 176×208 off-screen image throws nothing.
        app.menuScreen.paint(Image.createImage(176, 208).getGraphics());
    }

    @Test
    public void namedImageIsFoundPastTheEntriesBeforeIt() {
        // loadImages must skip the earlier entries in images.res and return this image, which is
        // 58 pixels wide.
        Hashtable images = Page.loadImages(game, "images.res", "gry-amin-name.png");
        assertEquals(58, ((Image) images.get("gry-amin-name.png")).getWidth());
    }
}
