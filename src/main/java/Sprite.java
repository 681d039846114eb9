/**
 * A moving game object. Positions and sizes carry 8 fraction bits.
 */
public class Sprite {
  public int id;
  public int x;
  public int y;
  /** A per-sprite value: the column for the player, the speed for shots, bombs and planes. */
  public int value;
  /** The FRAME_DATA row the sprite shows. */
  public int frame;
  public boolean visible;
  public int width;
  public int height;
  /** The animation's current frame. */
  public int animationFrame;
  /** The collision box, offset from x and y; its top is where the sprite stands on the ground. */
  private int boundsX;
  public int heightOffset;
  private int boundsWidth;
  private int boundsHeight;
  /** Animation mode: 1 plays once, any other loops. */
  private int mode;
  private int firstFrame;
  private int frameCount;
  private int ticksPerFrame;
  private int ticks;

  public Sprite(int id) {
    this.id = id;
  }

  public void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public void setBounds(int bx, int by, int bw, int bh) {
    boundsX = bx;
    heightOffset = by;
    boundsWidth = bw;
    boundsHeight = bh;
  }

  /** True when the two collision boxes overlap. */
  public boolean collides(Sprite s) {
    int left = x + boundsX;
    int top = y + heightOffset;
    int sLeft = s.x + s.boundsX;
    int sTop = s.y + s.heightOffset;
    return left < sLeft + s.boundsWidth && sLeft < left + boundsWidth
        && top < sTop + s.boundsHeight && sTop < top + boundsHeight;
  }

  public void setAnimation(int mode, int firstFrame, int width, int height,
                           int frameCount, int startTick, int ticksPerFrame) {
    this.mode = mode;
    this.firstFrame = firstFrame;
    this.width = width;
    this.height = height;
    this.frameCount = frameCount;
    this.ticksPerFrame = ticksPerFrame;
    ticks = startTick;
    animationFrame = firstFrame;
  }

  /**
   * Steps the animation one tick. Returns true on the tick that completes an animation played
   * once; looping animations never complete.
   */
  public boolean animate() {
    int length = frameCount * ticksPerFrame;
    if (mode == 1) {
      if (ticks >= length) {
        return false;
      }
      ticks++;
      animationFrame = firstFrame + Math.min(ticks / ticksPerFrame, frameCount - 1);
      return ticks == length;
    }
    ticks = (ticks + 1) % length;
    animationFrame = firstFrame + ticks / ticksPerFrame;
    return false;
  }

  /** Writes 17 bytes. */
  public void write(java.io.DataOutputStream dout) throws java.io.IOException {
    dout.writeInt(x);
    dout.writeInt(y);
    dout.writeInt(value);
    dout.writeBoolean(visible);
    dout.writeInt(ticks);
  }

  public void read(java.io.DataInputStream din) throws java.io.IOException {
    x = din.readInt();
    y = din.readInt();
    value = din.readInt();
    visible = din.readBoolean();
    ticks = din.readInt();
    animationFrame = firstFrame + Math.min(ticks / ticksPerFrame, frameCount - 1);
  }
}
