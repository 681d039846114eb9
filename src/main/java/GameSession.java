import java.util.Random;

/** Provides a generic game session with streaming and
 *  initialization of GamePiece objects.
 *  @see GamePiece
 */
public abstract class GameSession extends Random {
  /** A sine value lookup table. */
  public static final int[] SINE_TABLE = new int[] {
    0, 25, 50, 74, 98, 121, 142, 162, 181, 198, 213, 226, 237, 245, 251, 255,
    256, 255, 251, 245, 237, 226, 213, 198, 181, 162, 142, 121, 98, 74, 50,
    25, 0, -25, -50, -74, -98, -121, -142, -162, -181, -198, -213, -226, -237,
    -245, -251, -255, -256, -255, -251, -245, -237, -226, -213, -198, -181, 
    -162, -142, -121, -98, -74, -50, -25 };


  
  /*************************************************************************** 
   ** INTERFACE METHODS
   ***************************************************************************/
  /**
   *  Initializes game state required to start the given game session.
   *  @return True if the game session could be initialized.
   */
  public abstract boolean initialize();

  /**
   *  Releases the game state created by initialize.
   */
  public abstract void release();

  /**
   *  Obtain the total size, in bytes, of the data that will be
   *  written to the data stream in a call to writeExtra.
   *  @return Size of extra data in bytes.
   */
  public abstract int extraSize();

  /**
   *  Writes special game session state so that it can be loaded
   *  again from a saved game.
   *  @see readExtra
   */
  public abstract void writeExtra(java.io.DataOutputStream dout) throws java.io.IOException;

  /**
   *  Reads special game session state previously written by writeExtra.
   *  @see writeExtra
   */
  public abstract void readExtra(java.io.DataInputStream din) throws java.io.IOException;
  
  /*************************************************************************** 
   ** MEMBER VARIABLES
   ***************************************************************************/
  /**
   *  The level the game session was started with.
   */
  public int level;

  /**
   *  The seed the game session was started with.
   */
  public int seed;

  /**
   *  The state of the game session.
   */
  public int state;

  /**
   *  The level of difficulty selected by the player.
   */
  public int difficulty;

  /**
   *  The state that the game session was in before its last state change.
   *  @see state
   */
  public int prevState;

  /**
   *  The input value given when the game session was restarted.
   */
  public int input;

  /**
   *  The game pieces attached to the game session.
   */
  public GamePiece[] pieces;

  /**
   *  Game pieces kept when the game session is over.
   */
  public GamePiece[] savedPieces;
  
  /**
   *  The object that receives the game session's events.
   */
  public startup callback;
  
  /*************************************************************************** 
   ** STATE METHODS
   ***************************************************************************/
  /**
   *  Sets the current state of the game session to the given state,
   *  remembering the state it had before.
   *  @see state
   */  
  public void setState(int gs) {
    // Copy the old state first; swapping these two lines would make prevState equal the new state.
    prevState = state; 
    state = gs;
  }
  
  /**
   * State 1 is the only state from which start and load proceed, so ready must be called before
   * either.
   */
  public boolean ready() {
    setState(1);
    return true;
  }
  
  /**
   *  Clears the current state of the game session.
   *  @see state
   */ 
  public void close() {
    setState(0);
  }
  
  /**
   *  Starts a new game session at the given level, seed, and difficulty,
   *  as well as saving the reference to the game pieces.
   *  After this method is called, the game session is ready to begin.
   *  @param level A valid level reference
   *  @param seed A valid seed reference
   *  @param difficulty A valid difficulty reference
   *  @param gameP Valid and uninitialized game pieces
   *  @return True if a new game session was successfully started
   *  @see initialize 
   */
  public boolean start(int level, int seed, int difficulty, 
                       GamePiece[] gameP, startup callback, String name) {
    // Abort unless the session is ready
    if (state != 1) {
      return false;
    }
    if (gameP == null) {
      return false;
    }
    
    // These fields are assigned before attachPieces and initialize run, so both can read them; if
    // either then fails, the fields keep the new values while state stays 1.
    this.level = level;
    this.seed = seed;
    this.difficulty = difficulty;
    this.callback = callback;
    pieces = gameP;
    savedPieces = null;
    
    // Attach to the given game pieces
    if (!attachPieces()) {
      return false;
    }
    
    // Initialize the game session
    if (!initialize()) {
      return false;
    }
    
    // Indicate that the game session is playing
    setState(2);
    return true;
  }

  /**
   *  Aborts the current game session and releases its game state,
   *  so that it can be started again later.
   */
  public void abort() {
    // Returning to state 1 lets start or load be called again. activatePieces runs only when
    // pieces were given, since it indexes the array.
    setState(1);
    release();
    if (pieces != null) {
      activatePieces(); 
    }
    savedPieces = null;    
  }

  public void resume() {
    // States 5 and 3 both return to 2, and leaving 3 also activates every piece, so the next round
    // saves them; any other state is left unchanged.
    switch (state) {
      case 5:
        setState(2);
        break;
      case 3:
        setState(2);
        activatePieces();
        break;
    }
  }

  /**
   *  Obtains the current state of the game session.
   *  @see state
   */
  public int getState() {
    return state;
  }

  /**
   *  Restarts a game session with the given input.
   *  @param input A valid input state to restart the given game session at
   *  @return True if the game session was successfully restarted
   *  @see writeExtra
   *  @see readExtra
   */
  public boolean restart(int input) {
    if ((state != 4) && (state != 2)) {
      return false;
    }
    savedPieces = null;
    setState(2);
    this.input = input;
      
    if (pieces == null) {
      return false;
    }
    
    if (prevState == 4) {
      attachPieces();
    }
        
    return true;
  }

  /** 
   *  Obtain the current difficulty setting selected
   *  by the player.
   *  @return The current level of difficulty
   *  @see difficulty
   */
  public int getDifficulty() {
    return difficulty;
  }

  /**
   *  Saves a game by streaming game data out to the given stream.
   *  Game data consists of level, seed, and difficulty numbers, 
   *  previous state, input, active game piece data and special
   *  game session state, streamed in given order.
   *  @throws java.io.IOException if the session is not playing or
   *          writing fails
   *  @see writeExtra
   */
  public void save(java.io.DataOutputStream dout) throws java.io.IOException {    
    // Saving is only allowed while the session is in state 2.
    if (state != 2) {
      throw new java.io.IOException();
    }      

    // Save game information (level, seed, difficulty, state, input)
    dout.writeInt(level);
    // The header is 11 bytes: two ints, then three single bytes. writeByte keeps only the low 8
    // bits and load reads them signed, so difficulty, prevState and input round-trip only within
    // -128..127.
    dout.writeInt(seed);
    dout.writeByte(difficulty);
    dout.writeByte(prevState);
    dout.writeByte(input);
    
    // Save all active game pieces by type, flag, size, and stream data
    for (int i = 0; i < pieces.length; i++) {
      GamePiece p = pieces[i];
      // Bit 0 of the flags marks a piece as active; only those are saved. Each record is a type
      // byte, a flags byte, a 16-bit size, then the piece's data. getSize must equal what write
      // emits, because load skips unknown pieces by that size.
      if ((p.getFlags() & GamePiece.ACTIVE) != 0) {
        dout.writeByte(p.type);
        dout.writeByte(p.getFlags());
        dout.writeShort(p.getSize());
        p.write(dout);
      }
    }
    // End marker. A piece type whose low byte is 0xFF would read back as this marker, so types
    // must avoid it.
    dout.writeByte(-1);
    
    // Save extra editable game state
    writeExtra(dout);
  }

  /**
   *  Loads a game previously saved with the save() call by streaming 
   *  game data from the given stream.  The special state information
   *  is read via readExtra.
   *  @throws java.io.IOException if the session is not ready or
   *          reading fails
   *  @see start
   *  @see readExtra
   */
  public void load(java.io.DataInputStream din, GamePiece[] gameP,
                   startup callback) throws java.io.IOException {
    // Abort if total failure
    if (din == null) {
      throw new java.io.IOException();
    }
    if (state != 1) {
      throw new java.io.IOException();
    }    
      
    // Abort if level information is invalid or could not be initialized
    int level = din.readInt();
    int seed = din.readInt();
    int difficulty = din.readByte();
    int prevState = din.readByte();
    int gameInput = din.readByte();
    // start moves the session from state 1 to 2, which is the state restart then requires.
    if (!start(level, seed, difficulty, gameP, callback,
               null)) {
      throw new java.io.IOException("I can't initialize new game session");
    }         

    // Restart the game session
    if (!restart(gameInput)) {
      // Back to state 1 so the caller can try again.
      abort();
      throw new java.io.IOException();
    }   
    // Restored last, because start and restart both overwrite prevState through setState.
    this.prevState = prevState;
         
    // Retrieve all active game pieces by type, status, size, and stream data
    int type = 0;      
    do {
      type = din.readByte();
      if (type == -1) {
        break;
      }
      int dataFlags = din.readByte();
      int dataSize = din.readUnsignedShort();
      GamePiece p = findPiece(type);
      
      if (p == null) {
        // Unknown pieces may only be skipped when they are not required
        if ((dataFlags & GamePiece.REQUIRED) != 0) {
          throw new java.io.IOException();
        } else {
          din.skipBytes(dataSize);
        }
      } else {
        // dataSize is not used for known pieces, so read must consume exactly the bytes write
        // produced, or the stream falls out of step.
        p.read(din);
      }
    } while (true);

    // Load extra editable game state
    try {
      readExtra(din);   
    } catch (java.io.IOException e) {
      abort();
      e.printStackTrace();
      throw new java.io.IOException();
    }
  }

  /**
   * Mirrors save. There are 11 header bytes, 4 record-header bytes plus data per active piece, and
   * 1 terminator byte. Example: two active pieces of 10 and 20 bytes give 11 + 14 + 24 + 1 = 50,
   * plus extraSize. Without pieces a flat 100 is added instead.
   */
  public int getSaveSize() {
    int serialSize = 4 + 4 +
                     1 + 1 + 1;
    if (pieces != null) {
      for (int i = 0; i < pieces.length; i++) { 
        if ((pieces[i].getFlags() & GamePiece.ACTIVE) != 0) {
          serialSize += 4;
          serialSize += pieces[i].getSize();
        }
      }
      serialSize++; 
    } else {
      serialSize += 100;
    }
    return (serialSize + extraSize());
  }

  public GamePiece[] getSavedPieces() {
    return savedPieces;
  }

  /**
   *  Attempts to locate the given piece number within the
   *  current game session.
   *  @param type A valid piece number
   *  @return The GamePiece if it was found, null otherwise.
   */
  public GamePiece findPiece(int type) {
    // Returns the first piece with a matching type, so load never reaches a later duplicate.
    for (int i = 0; i < pieces.length; i++) {
      if (pieces[i].type == type) {
        return pieces[i];
      }
    }
    return null;
  }

  /**
   *  Attaches all GamePiece objects to the game session.
   *  @return True if all pieces could be attached
   */
  public boolean attachPieces() {
    // Stops at the first piece that refuses; pieces before it remain attached.
    for (int i = 0; i < pieces.length; i++) {
      if (!pieces[i].attach(this)) {
        return false;
      }
    }
    return true;
  }

  public void deactivatePieces() {
    for (int i = 0; i < pieces.length; i++) {
      pieces[i].deactivate();
    }
  }

  public void activatePieces() {
    for (int i = 0; i < pieces.length; i++) {
      pieces[i].activate();
    }
  }

  /**
   * Scales a random int by end + 1 and keeps the top bits, giving 0..end for nonnegative draws.
   * Example: nextIndex(16) with a draw of 2^30 gives (2^30 * 17) >>> 31 = 8.
   */
  public int nextIndex(int end) {
    end++;
    return (int)(((long)(Math.abs(nextInt()) * (long)end)) >>> 31);  
  }
}



// end of GameSession.java
