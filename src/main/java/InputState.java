/**
 * The input a game session reads each tick.
 */
public class InputState {
  /** Input bits: 1 left, 2 right, 4 up, 8 down, 16 fire. */
  public int keys;
}
