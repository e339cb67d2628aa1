/*
 * Shows marked-up text in a box. setContent turns each <p>...</p> paragraph into one page: words
 * and inline <img>a.b.c</img> sprites are wrapped by width with '\n', and the lines are split into
 * screens by height with '\r'. Left and right change page, up and down move between a page's
 * screens, and fire hides the box and restores the game screen and previousScreen. In auto-scroll
 * mode update advances one line per second and getVisibleLines fills the area by height. Colors
 * come from the game screen, which MenuView.loadMenus sets.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class TextScreen extends Page {

    /**
     * Set once auto-scroll reaches the last line; it keeps getVisibleLines in its height-based
     * mode after autoScroll turns off.
     */
    private boolean wrapped = false;
    public long startTime;
    public boolean autoScroll;
    public long lastScrollTime;
    /**
     * When true, text uses Painter's fixed-size glyphs instead of font. Set it before setContent,
     * which measures text with it.
     */
    public boolean useCustomFont = false;
    private Vector images;
    private Font font;
    /**
     * bounds is the filled box that holds the arrows; textArea is the inner region where lines are
     * wrapped and drawn.
     */
    private Rect bounds, textArea;
    /**
     * One string per paragraph: every line ends in '\n', and a '\r' marks where each further
     * screen begins.
     */
    private String[] pages;
    public Page previousScreen;
    /**
     * Stays -1 until setContent runs, and paint draws nothing while it is -1.
     */
    private int pageIndex = -1;
    /**
     * Character index in the current page where the shown text begins; it is always 0 or just
     * after a '\r' or '\n'.
     */
    private int lineOffset = -1;
    private int lineHeight;
    private Image arrowImage;
    private int arrowWidth;
    private int arrowHeight;

    public TextScreen(Rect bounds, Rect textArea, Font font) {
        // Вспомогательный экран для вывода информации
        try {
            // If the game screen has no arrow image, the exception is swallowed, arrowImage stays
            // null and paint draws no arrows.
            this.arrowImage = MainApp.instance.gameScreen.arrowImage;
            this.arrowWidth = arrowImage.getWidth() / 4;
            this.arrowHeight = arrowImage.getHeight();
        } catch (Exception e) {
        }
        this.bounds = bounds;
        this.textArea = textArea;
        this.font = font;
        // Lets RefreshTask call update about every 50 ms; each call may advance auto-scroll.
        this.updateInterval = 50L;
        startTime = System.currentTimeMillis();
        autoScroll = false;
    }

    public void paint(Graphics g) {
        if (pageIndex == -1) {
            return;
        }
        // The caller's font is saved here and restored at the end.
        Font f = g.getFont();
        g.setFont(font);
        // The background fill uses the game screen's borderColor.
        g.setColor(MainApp.instance.gameScreen.borderColor);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        int arrowFlags = getArrowFlags();
        // Arrow frames: 2 at bottom-left for a previous page, 3 at bottom-right for a next page,
        // and 1 and 0 centred side by side for an earlier and a later screen of this page.
        if (arrowImage != null) {
            if ((arrowFlags & 1) != 0) {
                // Угол внизу слева
                int x = bounds.x + 2;
                int y = (bounds.height + bounds.y) - arrowHeight;
                Painter.drawSprite(g, arrowImage, x, y, 2, 0, arrowWidth, arrowHeight);
            }
            if ((arrowFlags & 2) != 0) {
                // Угол внизу справа
                int x = (bounds.width + bounds.x) - arrowWidth;
                int y = (bounds.height + bounds.y) - arrowHeight;
                Painter.drawSprite(g, arrowImage, x, y, 3, 0, arrowWidth, arrowHeight);
            }
            if ((arrowFlags & 4) != 0) {
                // Centres the pair as two frames plus a 2 px gap. Example: width 100 and
                // arrowWidth 8 put the first arrow at x+41 and the second at x+51.
                int x = (bounds.width - (arrowWidth * 2 + 2)) / 2 + bounds.x;
                int y = (bounds.height + bounds.y) - arrowHeight;
                Painter.drawSprite(g, arrowImage, x, y, 1, 0, arrowWidth, arrowHeight);
            }
            if ((arrowFlags & 8) != 0) {
                int x = (bounds.width - (arrowWidth * 2 + 2)) / 2 + arrowWidth + 2 + bounds.x;
                int y = (bounds.height + bounds.y) - arrowHeight;
                Painter.drawSprite(g, arrowImage, x, y, 0, 0, arrowWidth, arrowHeight);
            }
        }
        g.setColor(MainApp.instance.gameScreen.textColor);
        Vector lines = getVisibleLines();
        int y = textArea.y;
        Enumeration elements = lines.elements();
        while (elements.hasMoreElements()) {
            String line = (String) elements.nextElement();
            // Each line is as tall as its tallest inline image, or lineHeight if that is larger;
            // text and images are centred in that height.
            int lineH = getLineHeight(line);
            int x = textArea.x + 2;
            int start = 0;
            // Alternates text runs and <img> tags along the line; x advances by each run's width
            // and by each image's frame width.
            for (int end = line.indexOf("<img>"); end != -1; end = line.indexOf("<img>", start)) {
                if (start < end) {
                    if (useCustomFont) {
                        Painter.drawText(g, x, y + (lineH - Painter.charHeight) / 2, line.substring(start, end), false);
                        x += Painter.charWidth * (end - start);
                    } else {
                        // Вывод текстовой части
                        g.drawSubstring(line, start, end - start, x, y + (lineH - lineHeight) / 2, Graphics.LEFT | Graphics.TOP);
                        x += font.substringWidth(line, start, end - start);
                    }
                }
                // Вывод встроенной иконки
                int endTag = line.indexOf("</img>", end + 5);
                // The tag body a.b.c gives the image index, frame number and frame width. Example:
                // a 64 px wide image with frame width 16 and frame 6 gives 4 columns, column 2,
                // row 1.
                int[] refs = parseImageRef(line.substring(end + 5, endTag));
                Image img = (Image) images.elementAt(refs[0]);
                int height = img.getHeight();
                int cols = img.getWidth() / refs[2];
                int col = refs[1] % cols;
                int row = refs[1] / cols;
                Painter.drawSprite(g, img, x, y + (lineH - height) / 2, col, row, refs[2], height);
                x += refs[2];
                // Skips past '</img>', which is six characters long.
                start = endTag + 6;
            }
            // Text after the last tag is drawn here; a line with no tags is drawn whole here.
            if (start != line.length()) {
                if (useCustomFont) {
                    Painter.drawText(g, x, y + (lineH - Painter.charHeight) / 2, line.substring(start, line.length()), false);
                } else {
                    // остаток
                    g.drawSubstring(line, start, line.length() - start, x, y + (lineH - lineHeight) / 2, Graphics.LEFT | Graphics.TOP);
                }
            }
            y += lineH;
        }
        g.setFont(f);
    }

    public void setContent(String content, Vector images) {
        // lineHeight and images are set before wrapping because wrapText measures lines with them.
        // Each <p> needs a matching </p>, and text outside paragraphs is dropped.
        if (useCustomFont) {
            lineHeight = Painter.charHeight;
        } else {
            lineHeight = font.getHeight();
        }
        this.images = images;
        Vector p = new Vector();
        int start = content.indexOf("<p>");
        while (start != -1) {
            int end = content.indexOf("</p>", start + 3);
            p.addElement(wrapText(content.substring(start + 3, end)));
            start = content.indexOf("<p>", end + 3);
        }
        pages = new String[p.size()];
        for (int i = 0; i < p.size(); i++) {
            pages[i] = (String) p.elementAt(i);
        }
        // Opens on the first screen of the first page.
        pageIndex = 0;
        lineOffset = 0;
    }

    /**
     * Bits: 1 an earlier page, 2 a later page, 4 a screen above within this page, 8 another screen
     * below (a '\r' after lineOffset). During auto-scroll it returns 0, which hides the arrows and
     * blocks the paging keys.
     */
    public int getArrowFlags() {
        int f = 0;
        if (autoScroll) {
            return f;
        }
        if (pageIndex > 0) {
            f |= 1;
        }
        if (pageIndex < pages.length - 1) {
            f |= 2;
        }
        if (lineOffset > 0) {
            f |= 4;
        }
        if (pages[pageIndex].indexOf('\r', lineOffset) != -1) {
            f |= 8;
        }
        return f;
    }

    /**
     * At most once per second, auto-scroll moves lineOffset to just after the next '\n', one line
     * down; it stops advancing when no '\n' remains.
     */
    public void update() {
        if (System.currentTimeMillis() - lastScrollTime >= 1000L) {
            if (autoScroll && pages[pageIndex].indexOf('\n', lineOffset) != -1) {
                lineOffset = pages[pageIndex].indexOf('\n', lineOffset) + 1;
                lastScrollTime = System.currentTimeMillis();
            }
        }
        canvas.repaint(0, 0, MainApp.instance.gameScreen.screenWidth, MainApp.instance.gameScreen.screenHeight);
        canvas.serviceRepaints();
    }

    public void keyPressed(int code) {
        boolean game = (canvas.getHeldActions() & 358) != 0;
        int keys = canvas.getHeldActions();
        if ((game && (keys & GameCanvas.FIRE_PRESSED) != 0) || code == '5') {
            // OK
            MainApp.instance.gameScreen.visible = true;
            MainApp.instance.gameScreen.active = true;
            MainApp.instance.gameScreen.mode = MainApp.instance.gameScreen.savedMode;
            this.visible = false;
            this.active = false;
            MainApp.instance.currentScreen = this.previousScreen;
            this.previousScreen.visible = true;
            this.previousScreen.active = true;
            // In game-screen state 5 the game is also resumed.
            if (MainApp.instance.gameScreen.state == 5) {
                MainApp.instance.gameScreen.resumeGame();
            }
        } else if ((game && (keys & GameCanvas.LEFT_PRESSED) != 0) || code == '4') {
            if ((getArrowFlags() & 1) != 0) {
                // влево
                lineOffset = 0;
                pageIndex--;
            }
        } else if ((game && (keys & GameCanvas.RIGHT_PRESSED) != 0) || code == '6') {
            if ((getArrowFlags() & 2) != 0) {
                // вправо
                lineOffset = 0;
                pageIndex++;
            }
        } else if ((game && (keys & GameCanvas.UP_PRESSED) != 0) || code == '2') {
            if ((getArrowFlags() & 4) != 0) {
                // Searching from lineOffset - 2 skips the '\r' just before the current screen.
                // Example: in "a\nb\n\rc\n\rd\n" the '\r's are at 4 and 7; from offset 8 the
                // search starts at 6 and finds 4, giving 5; from 5 it starts at 3, finds none, and
                // gives 0.
                lineOffset = pages[pageIndex].lastIndexOf('\r', lineOffset - 2) + 1;
            }
        } else if ((game && (keys & GameCanvas.DOWN_PRESSED) != 0) || code == '8') {
            if ((getArrowFlags() & 8) != 0) {
                // Moves to just after the next '\r', which is the start of the following screen.
                lineOffset = pages[pageIndex].indexOf('\r', lineOffset) + 1;
            }
        }
        // After a key, only the text area is repainted.
        canvas.repaint(textArea.x, textArea.y, textArea.width, textArea.height);
        canvas.serviceRepaints();
    }

    public void keyReleased(int code) {
    }

    private String wrapText(String str) {
        // Разбиение на строки в рамках заданной ширины
        int maxWidth = textArea.width - 4;
        // Width pass: the budget starts at textArea.width - 4, and a word or image that does not
        // fit the remaining width starts a new line, so one wider than the whole line ends up on a
        // line by itself.
        int currentWidth = maxWidth;
        StringBuffer buf = new StringBuffer();
        int index = 0;
        // Для каждого слова
        while (index < str.length()) {
            // <br> forces a line break and resets the budget.
            if (str.startsWith("<br>", index)) {
                // Переход на новую строку
                buf.append('\n');
                currentWidth = maxWidth;
                index += 4;
            } else if (str.startsWith("<img>", index)) {
                // Картинка
                int end = str.indexOf("</img>", index + 5);
                // An image costs the frame width from its tag, and the whole tag is copied through
                // unchanged.
                int w = parseImageRef(str.substring(index + 5, end))[2];
                if (w > currentWidth) {
                    buf.append('\n');
                    currentWidth = maxWidth;
                }
                currentWidth -= w;
                buf.append(str.substring(index, end + 6));
                index = end + 6;
            } else {
                // Слово
                int start = index;
                // A word runs up to the next space, '<' or the end of the string. Its first
                // character is always taken, so a '<' that starts no known tag becomes part of a
                // word.
                char ch = (char) 0;
                do {
                    index++;
                    if (index >= str.length()) {
                        break;
                    }
                    ch = str.charAt(index);
                } while (ch != ' ' && ch != '<');
                int w;
                if (useCustomFont) {
                    w = Painter.charWidth * (index - start);
                } else {
                    w = font.substringWidth(str, start, index - start);
                }
                // Example: with 30 px left and a 40 px word, a break is added and the budget
                // becomes maxWidth - 40.
                if (w > currentWidth) {
                    // Новая строка
                    buf.append('\n');
                    currentWidth = maxWidth;
                }
                currentWidth -= w;
                buf.append(str.substring(start, index));
                // A following space stays on the line and its width is charged, which can push the
                // budget negative so the next word wraps.
                if (ch == ' ') {
                    // Пробел
                    index++;
                    buf.append(' ');
                    if (useCustomFont) {
                        currentWidth -= Painter.charWidth;
                    } else {
                        currentWidth -= font.charWidth(' ');
                    }
                }
            }
        }
        // Height pass: the same variables now count pixels of textArea.height - 4. A '\r' goes
        // before any line that no longer fits, and every line gets a closing '\n'.
        maxWidth = textArea.height - 4;
        currentWidth = maxWidth;
        // Разбиение по экранным страницам
        Vector lines = splitLines(buf.toString());
        buf.delete(0, buf.length());
        Enumeration elements = lines.elements();
        while (elements.hasMoreElements()) {
            String line = (String) elements.nextElement();
            int h = getLineHeight(line);
            if (currentWidth < h) {
                // Новая страница
                buf.append('\r');
                currentWidth = maxWidth;
            }
            buf.append(line);
            buf.append('\n');
            currentWidth -= h;
        }
        return buf.toString();
    }

    /**
     * Returns lineHeight, or the height of the tallest image tagged in the line if that is larger;
     * images must already be set.
     */
    public int getLineHeight(String line) {
        // Вычисление высоты строки с учётом графики
        int h = lineHeight;
        int index = line.indexOf("<img>");
        while (index != -1) {
            int end = line.indexOf("</img>", index + 5);
            int[] refs = parseImageRef(line.substring(index + 5, end));
            int height = ((Image) images.elementAt(refs[0])).getHeight();
            if (height > h) {
                h = height;
            }
            index = line.indexOf("<img>", end + 6);
        }
        return h;
    }

    /**
     * Returns the lines of the current screen. Normally these run from lineOffset to the next '\r'
     * or the end of the page; in auto-scroll or wrapped mode, lines are added by height from
     * lineOffset until the area is full.
     */
    private Vector getVisibleLines() {
        String str = pages[pageIndex];
        int end;
        if (autoScroll || wrapped) {
            int currentHeight = textArea.height - 4;
            int start = lineOffset;
            while (currentHeight > 0) {
                // Searching from start + 1 steps past the '\n' that start points to after the
                // first line, so each measured slice begins with its own newline.
                int next = str.indexOf('\n', start + 1);
                if (next == -1) {
                    break;
                }
                int h = getLineHeight(str.substring(start, next));
                // A line that does not fit ends the loop by setting currentHeight to 0, which
                // leaves end at the last line that fitted.
                if (currentHeight < h) {
                    currentHeight = 0;
                    continue;
                }
                start = next;
                currentHeight -= h;
            }
            end = start;
        } else {
            end = str.indexOf('\r', lineOffset);
        }
        // Reaching the page's final '\n' ends auto-scroll, while wrapped keeps the height-based
        // window.
        if (end + 1 == str.length() && autoScroll) {
            autoScroll = false;
            wrapped = true;
        }
        // When no '\r' remains, the screen runs to the end of the page.
        if (end == -1 || end > str.length()) {
            end = str.length();
        }
        return splitLines(str.substring(lineOffset, end));
    }

    /**
     * Splits on '\n' without an empty trailing piece: both "a\nb\n" and "a\nb" give a and b.
     */
    private Vector splitLines(String p) {
        Vector lines = new Vector();
        int start = 0;
        int end = p.indexOf('\n', start);
        while (end != -1) {
            lines.addElement(p.substring(start, end));
            start = end + 1;
            end = p.indexOf('\n', start);
        }
        if (start != p.length()) {
            lines.addElement(p.substring(start, p.length()));
        }
        return lines;
    }

    /**
     * Parses a.b.c into three ints, so "3.6.16" gives 3, 6 and 16; both dots must be present and
     * every part numeric, or parsing throws.
     */
    private int[] parseImageRef(String ref) {
        int dot1 = ref.indexOf(".");
        int dot2 = ref.indexOf(".", dot1 + 1);
        int[] i = new int[3];
        i[0] = Integer.parseInt(ref.substring(0, dot1));
        i[1] = Integer.parseInt(ref.substring(dot1 + 1, dot2));
        i[2] = Integer.parseInt(ref.substring(dot2 + 1, ref.length()));
        return i;
    }
}
