import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Equal frames cut from one image: side by side, or stacked top to bottom.
 */
public class SpriteSheet {
  public Image image;
  /** The size of one frame. */
  public int width;
  public int height;
  private boolean vertical;

  /** Frames stacked top to bottom. */
  public SpriteSheet(Image image, int frames) {
    this(image, frames, true);
  }

  public SpriteSheet(Image image, int frames, boolean vertical) {
    this.image = image;
    this.vertical = vertical;
    width = vertical ? image.getWidth() : image.getWidth() / frames;
    height = vertical ? image.getHeight() / frames : image.getHeight();
  }

  /** Draws one frame with its top-left at x, y. */
  public void draw(Graphics g, int x, int y, int frame) {
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    g.clipRect(x, y, width, height);
    if (vertical) {
      g.drawImage(image, x, y - frame * height, 0);
    } else {
      g.drawImage(image, x - frame * width, y, 0);
    }
    g.setClip(cx, cy, cw, ch);
  }

  /** Draws value in the given number of digits, left to right from x; frame n shows digit n. */
  public void drawNumber(Graphics g, int x, int y, int digits, int value, int radix) {
    for (int i = digits - 1; i >= 0; i--) {
      draw(g, x + i * width, y, value % radix);
      value /= radix;
    }
  }
}
