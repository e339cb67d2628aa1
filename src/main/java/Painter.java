import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Painter
{	
  private static long fps = 10;

	public static int charWidth = 5;
	public static int charHeight = 10;


	/** Отрисовка изображения */
    public static void drawSprite (Graphics g, Image i, int lx, int ly, int ix, int iy, int iw, int ih)
	{
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (!rectsIntersect(clipX, clipY, clipX + clipWidth, clipY + clipHeight, lx, ly, lx + iw, ly + ih))
		{
			return;
		}
		g.setClip(lx, ly, iw, ih);
		g.drawImage(i, lx - ix * iw, ly - iy * ih, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
    /** Пересечение прямоугольников */
    public static boolean rectsIntersect (int aLeftX, int aTopY, int aRightX, int aBottomY, int bLeftX, int bTopY, int bRightX, int bBottomY)
	{
        return ((aRightX < aLeftX || aRightX > bLeftX) && (aBottomY < aTopY || aBottomY > bTopY) && (bRightX < bLeftX || bRightX > aLeftX) && (bBottomY < bTopY || bBottomY > aTopY));
    }

	/** Создание изображения текста */
    public static Image textImage(String text)
	{
		Image img = Image.createImage(7 * text.length(), 10);
		drawText(img.getGraphics(), 0, 0, text, false, false);
		return img;
	}
	
	/** Отображение текста */
    public static void drawText(Graphics g, int x, int y, String text, boolean centered)
	{
        int textY = 0;
        int n = text.length();
        int imageY = 0;
        char ch = '\u0000';
        int textX = x;
        if (centered) {
			textX -= (n * charWidth) / 2;
		}
        textY = y;
        for (int i = 0; i < n; ++i) {
			ch = text.charAt(i);
			if (ch < 32 || ch > 126) {
				continue;
			}
			if (ch >= '\u0020' && ch <= 63) {
				imageY = 0;
			} else if (ch >= '\u0040' && ch <= 95) {
				imageY = 1;
			} else if (ch >= '\u0060' && ch <= '\u007f') {
				imageY = 2;
			}
			drawSprite(g, MainApp.instance.gameScreen.fontTextImage, textX, textY, ch - 32 * (imageY + 1), imageY, charWidth, charHeight);
			textX += charWidth;
		}
	}
	
	/** Отображение маленкого текста */
    public static void drawText(Graphics g, int x, int y, String str, boolean centered, boolean highlighted)
	{
        int ii = 0;
        int textX = 0;
        int textY = 0;
        str = str.toLowerCase();
        int n = str.length();
        int textWidth = 7;
        int textHeight = 10;
        textX = x;
        if (centered) {
			textX -= (n * textWidth) / 2;
		}
        textY = y;
        for (int i = 0; i < n; ++i) {
			if (str.charAt(i) == ' ') {
				textX += textWidth;
				continue;
			}
			ii = str.charAt(i) - 'a';
			if (highlighted) {
				drawSprite(g, MainApp.instance.gameScreen.textHighlightImage, textX, textY, ii, 0, textWidth, textHeight);
			} else {
				drawSprite(g, MainApp.instance.gameScreen.textImage, textX, textY, ii, 0, textWidth, textHeight);
			}
			textX += textWidth;
		}
	}
}
