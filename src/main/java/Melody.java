import java.io.DataInputStream;
import java.io.IOException;

/**
 * One sample of sound.bin: a type code byte, an unsigned short length, then the sound's bytes.
 */
public class Melody {
  public int index;
  /** 4, 3 or 2; loadSample maps them to AudioClip types 1, 2 and 3. */
  public int typeCode;
  /** The phone's audio clip made from the bytes. */
  public Object clip;
  /** Set by initEventTable: the event rank, and how long in ms the sample holds its slot. */
  public int priority;
  public int duration;
  private byte[] data;

  public Melody(int index, DataInputStream din) throws IOException {
    this.index = index;
    typeCode = din.readUnsignedByte();
    data = new byte[din.readUnsignedShort()];
    din.readFully(data);
  }

  public byte[] data() {
    return data;
  }

  /** The clip now holds the bytes, so this copy is let go. */
  public void start() {
    data = null;
  }
}
