/**
 * The human player: the keys held down and the score.
 */
public class Player extends GamePiece {
  /** Input bits set by the key handlers: 1 left, 2 right, 4 up, 8 down, 16 fire. */
  public int inputMask;
  public int score;

  public Player(int type) {
    super(type, ACTIVE);
  }

  public boolean attach(GameSession session) {
    score = 0;
    return true;
  }

  public int getSize() {
    return 4;
  }

  public void write(java.io.DataOutputStream dout) throws java.io.IOException {
    dout.writeInt(score);
  }

  public void read(java.io.DataInputStream din) throws java.io.IOException {
    score = din.readInt();
  }

  public void addPoints(int points, boolean bonus) {
    score += points;
  }

  /** Hands the keys held down to the session. */
  public void update(GameSession session, InputState input) {
    input.keys = inputMask;
  }
}
