/**
 * A piece taking part in a game session, saved and loaded with it.
 * @see GameSession
 */
public abstract class GamePiece {
  /** Flag bit 0: the piece is active, and only active pieces are saved. */
  public static final int ACTIVE = 1;
  /** Flag bit 1: a load fails when it meets this piece and cannot find it. */
  public static final int REQUIRED = 2;

  /** The piece type, written before the piece's data in a save. */
  public int type;

  private int flags;

  protected GamePiece(int type, int flags) {
    this.type = type;
    this.flags = flags;
  }

  public int getFlags() {
    return flags;
  }

  public void activate() {
    flags |= ACTIVE;
  }

  public void deactivate() {
    flags &= ~ACTIVE;
  }

  /** Joins a session that is starting; false refuses it. */
  public abstract boolean attach(GameSession session);

  /** The number of bytes write emits. */
  public abstract int getSize();

  public abstract void write(java.io.DataOutputStream dout) throws java.io.IOException;

  public abstract void read(java.io.DataInputStream din) throws java.io.IOException;

  public abstract void addPoints(int points, boolean bonus);

  /** Called once per tick, before the session updates itself. */
  public abstract void update(GameSession session, InputState input);
}
