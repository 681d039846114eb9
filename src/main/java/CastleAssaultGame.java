/**
 * A cannon game on a fixed-point field, where a whole pixel appears to be 256 units. The player
 * steps between four x positions and catches a flying plane to enter an aiming loop that builds an
 * upward shot velocity. Firing sends a projectile that falls back onto a row chosen by that
 * velocity, and a hit on the top of a column's stack fills a cell and raises the column. Each
 * update advances the player, projectile, plane and bomb in that order, then reads input, then
 * ends the round once two adjacent columns reach height 4. Each sprite's value field holds its own
 * state: the player's position index, the projectile's and bomb's vertical velocity, and the
 * plane's horizontal step. writeExtra and readExtra stream the timers, the grid and the sprites in
 * matching order.
 */
public class CastleAssaultGame extends GameSession {
  private int fieldWidth;
  
  public Sprite player;
  public Sprite projectile;
  public Sprite bomb;
  public Sprite plane;
  public int lives;
  public int targetY;
  public int shotVelocity;
  private int speedBase;
  public int tick;
  private int planeCooldown;
  private int lastPlaneTick;
  private int bombCooldown;
  private int lastBombTick;
  private int fieldHeight;
  public InputState inputState;
  
  /**
   * Each of the four inner arrays is one column x. Index 0 holds that column's stack height, and
   * cell y is stored at index 4 - y, so y = 0 sits at index 4.
   */
  private int[][] grid = new int[][] { { 0, 1, 1, 1, 2 },
                                       { 0, 1, 1, 1, 2 },
                                       { 0, 1, 1, 1, 2 },
                                       { 0, 1, 1, 1, 2 } }; 

  /**
   * Each frame takes eight ints, so frame n starts at n << 3. The first two columns are the sprite
   * size, the next two the collision box size.
   */
  private static final int[] FRAME_DATA = new int[] {
  // Width, height, bounds width, bounds height, frame count, ticks per frame, first frame, mode
     5120, 6400, 4096, 4096, 0x01, 0x01, 0x00, 0x00,
     5120, 6400, 4096, 4096, 0x03, 0x01, 0x00, 0x00,
     5120, 6400, 4096, 4096, 0x03, 0x01, 0x00, 0x00,
     5120, 6400, 4096, 4096, 0x02, 0x01, 0x00, 0x01,
     5120, 6400, 4096, 4096, 0x01, 0x01, 0x00, 0x01,
     5120, 6400, 4096, 4096, 0x03, 0x01, 0x00, 0x01,
     5120, 6400, 4096,  512, 0x04, 0x01, 0x00, 0x01,
     6144, 4864, 4096, 4096, 0x03, 0x01, 0x00, 0x02,
     6144, 4864, 4096, 4096, 0x04, 0x03, 0x00, 0x01,
     2560, 2304, 2048, 2048, 0x63, 0x01, 0x00, 0x01,
     2560, 2304, 2048, 1792, 0x03, 0x01, 0x00, 0x01
  };

  /**
   * The collision box is centred in the sprite. For frame 7, the offsets are (6144 - 4096) >> 1 =
   * 1024 and (4864 - 4096) >> 1 = 384.
   */
  private void setFrame(Sprite p, int index) {
    p.frame = index;
    index <<= 3;
    int width = FRAME_DATA[index++];
    int height = FRAME_DATA[index++];
    int boundsWidth = FRAME_DATA[index++];
    int boundsHeight = FRAME_DATA[index++];    
    int frameCount = FRAME_DATA[index++];
    int ticksPerFrame = FRAME_DATA[index++];
    int firstFrame = FRAME_DATA[index++];
    int mode = FRAME_DATA[index++];
    p.setAnimation(mode, firstFrame, width, height, frameCount, 0, ticksPerFrame);
    p.setBounds((width - boundsWidth) >> 1, (height - boundsHeight) >> 1,
                boundsWidth, boundsHeight);
  } 
  
  public String getName() {
    return "CASTLEASSAULT";
  }

  public boolean initialize() {
    player = new Sprite(0);
    setFrame(player, 0);
    player.visible = true;
    // x 13824 equals 1728 << 3, the stop that updatePlayer maps to position index 1, which matches
    // value 1.
    player.setPosition(13824, 28160);
    player.value = 1;
    
    projectile = new Sprite(1);
    setFrame(projectile, 9);
    projectile.visible = false;
    
    bomb = new Sprite(2);
    setFrame(bomb, 10);
    bomb.visible = false;
    
    plane = new Sprite(3);
    setFrame(plane, 7);
    plane.visible = false;
    
    int x, y;
    for (x = 0; x < 4; x++) {
      y = 0;
      setCell(x, y++, 2);
      setCell(x, y++, 1);
      setCell(x, y++, 1);
      setCell(x, y++, 1);
      setColumnHeight(x, 0);
    }
    
    inputState = new InputState();
    return true;
  }

  /**
   * Out-of-range coordinates are ignored and reported as false, so readExtra and updateProjectile
   * cannot write outside the grid.
   */
  private boolean setCell(int x, int y, int value) {
    if ((x < 0) || (x >= 4) ||
        (y < 0) || (y >= 4)) {
      return false;
    }
    grid[x][4 - y] = value; 
    return true;
  }

  public int getCell(int x, int y) {
    if ((x < 0) || (x >= 4) ||
        (y < 0) || (y >= 4)) {
      return -1;
    }
    return grid[x][4 - y]; 
  }

  public int getColumnHeight(int x) {
    if ((x < 0) || (x >= 4)) {
      return -1;
    }
    return grid[x][0];
  }

  public boolean setColumnHeight(int x, int value) {
    if ((x < 0) || (x >= 4)) {
      return false;
    }
    grid[x][0] = value; 
    return true;
  }

  /**
   * value is the vertical velocity: it is added to y and then grows by 128 each tick, so a
   * negative launch speed rises, slows and falls back. The shot only lands when it is moving down
   * (value > 0) and has reached targetY.
   */
  private void updateProjectile() {
    if (projectile.visible) {
      projectile.animate();
      projectile.setPosition(projectile.x, 
                      projectile.y + projectile.value);
      projectile.value += 128;
      if ((projectile.value > 0) &&
          (projectile.y >= targetY)) {
        projectile.visible = false;
        if (targetY >= 10112) {
          // The column and row come from the landing point. Player x 13824 gives (13824 - 8192) /
          // 5632 = 1, and targetY 16768 gives (16768 - 10112) / 3328 = 2.
          int column = (projectile.x - 8192) / 5632;
          int row = (targetY - 10112) / 3328;
          int height = getColumnHeight(column);
          // Only a shot that lands exactly on the next free row counts. It fills that row, clears
          // the cell under it, raises the height and sends event 0. A row above the stack sends
          // event 2, and a row below it sends event 1.
          if (height == row) {
            setCell(column, row, 3);
            addScore(10);
            if (row > 0) {
              setCell(column, row - 1, 0);
            }
            height++;
            setColumnHeight(column, height);
            callback.onGameEvent(0);
          } else {
            if (row > height) {
              callback.onGameEvent(2);
            } else {
              callback.onGameEvent(1);
            }
          }
        } else {
          // targetY 8448 lies above the first row, so such a shot always counts as a miss.
          callback.onGameEvent(1);
        }
      }
    }
  }

  private boolean updatePlayer(int input) {
    if (player.animate()) {
      switch (player.frame) {
        case 4:  // Shoot end
          setFrame(player, 5);
          setFrame(projectile, 9);
          projectile.setPosition(player.x, player.y);
          projectile.value = shotVelocity;
          projectile.visible = true;
          // The faster the shot, the higher the target row. For example, -2100 is below -2048 but
          // not below -2304, so targetY becomes 10112, which is row 0.
          if (shotVelocity < -2304) {
            targetY = 8448;
          } else if (shotVelocity < -2048) {
            targetY = 10112;
          } else if (shotVelocity < -1792) {
            targetY = 13440;
          } else if (shotVelocity < -1536) {
            targetY = 16768;
          } else {
            targetY = 20096;
          } 
          break;
        case 5:  // Launch end
          setFrame(player, 0);
          break;
        case 6:  // Killed
          // Only the end of the killed animation makes update cost a life.
          return false;
      }
    }
    
    switch (player.frame) {
      case 1:  // Move left
        // The player moves 256 per tick and stops only on one of the four stops, 8192, 13824,
        // 19456 and 25088, which are 5632 apart, or 22 ticks of movement. value records which stop
        // was reached.
        player.setPosition(player.x - 256, player.y);
        switch (player.x) {
          case 1024 << 3:
            player.value = 0;
            setFrame(player, 0);
            break;
          case 1728 << 3:
            player.value = 1;
            setFrame(player, 0);
            break;
          case 2432 << 3:
            player.value = 2;
            setFrame(player, 0);
            break;
        }
        break;
      case 2:  // Move right
        player.setPosition(player.x + 256, player.y);
        switch (player.x) {
          case 1728 << 3:
            player.value = 1;
            setFrame(player, 0);
            break;
          case 2432 << 3:
            player.value = 2;
            setFrame(player, 0);
            break;
          case 3136 << 3:
            player.value = 3;
            setFrame(player, 0);
            break;
        }
        break;
      case 3:  // Aim loop
        // Bit 0x10 fires early, but only while no projectile is in flight. Otherwise each tick of
        // aiming subtracts 16 from the velocity, so starting at -1280 the shot fires by itself
        // after 80 ticks, at -2560.
        if (((input & 0x10) != 0) && (!projectile.visible)) {
          setFrame(player, 4);
          callback.onGameEvent(5);
        } else {
          callback.onGameEvent(4);
          shotVelocity -= 16;
          if (shotVelocity <= -2560) {
            setFrame(player, 4);
            callback.onGameEvent(5);         
          }
        } 
        break;
    }
    return true;
  }

  private void handleInput(int input) {
    // Input is read only while the player stands idle in frame 0. Bit 1 moves left and bit 2 moves
    // right, and the position index keeps the player within stops 0 to 3.
    if (player.frame != 0) {
      return;
    }
    if ((input & 1) != 0) {
      if (player.value > 0) {
        setFrame(player, 1);
      }
    } else if ((input & 2) != 0) {
      if (player.value < 3) {
        setFrame(player, 2);
      }
    }
    // A plane can only be caught while it is still flying in frame 7, not once it is shot down.
    // Catching it starts the aiming loop with the velocity reset to -1280.
    if ((plane.visible) && (plane.frame == 7)) {
      if (player.collides(plane)) {
        setFrame(player, 3);
        plane.visible = false;
        lastPlaneTick = tick;
        shotVelocity = -1280;
        callback.onGameEvent(3);
      }
    }
  }

  public boolean start(int level, int seed, int difficulty,
                       GamePiece[] gameP, startup callback, String name) {
    // Both are set even when super.start fails. fieldWidth is the plane's right-hand spawn edge
    // and fieldHeight the depth past which bombs vanish; level 100 gives 25600.
    fieldWidth = (level << 8);
    fieldHeight = (seed << 8);
    if (!super.start(level, seed, difficulty, gameP, callback, name)) {
      return false;
    }
    // Any other difficulty value leaves speedBase, the cooldowns and lives as they were.
    switch (difficulty) {
      case 0:
        speedBase = 100; planeCooldown = 50; bombCooldown = 100; lives = 4; break;
      case 1:
        speedBase = 90; planeCooldown = 80; bombCooldown = 50; lives = 3; break;
      case 2:
        speedBase = 80; planeCooldown = 110; bombCooldown = 25; lives = 2; break;
    }
    tick = 0;
    lastPlaneTick = tick;
    lastBombTick = tick;
    shotVelocity = -1280;
    return true;
  }

  public void resume() {
    super.resume();
    // The switch has only a default branch, so it always runs. It resets the timers, the shot
    // speed, the player and the plane, while lives, the grid, the projectile and the bomb are left
    // as they are.
    switch (getDifficulty()) {
      default:
        tick = 0;
        lastPlaneTick = tick;
        lastBombTick = tick;
        shotVelocity = -1280;
        setFrame(player, 0);
        player.visible = true;
        player.setPosition(13824, 28160);
        player.value = 1;

        plane.visible = false;
    }
  }

  public void release() {
    player = null;
    projectile = null;
    bomb = null;
    plane = null; 
    inputState = null;
    Runtime.getRuntime().gc();
  }
  
  public int extraSize() {
    // Of these 181 bytes, the fields written here account for 113: one lives byte, seven ints, 20
    // grid ints and four frame bytes. The remaining 68 are left for the four sprite records.
    return 181;
  }
    
  public void writeExtra(java.io.DataOutputStream dout) throws java.io.IOException {
    dout.writeByte(lives);
    dout.writeInt(tick);
    dout.writeInt(lastPlaneTick); 
    dout.writeInt(planeCooldown);
    dout.writeInt(lastBombTick);
    dout.writeInt(bombCooldown);
    dout.writeInt(targetY);
    dout.writeInt(shotVelocity);
    // Each pass writes row i of the four columns and then column i's height, and readExtra reads
    // them back in the same order.
    for (int i = 0; i < 4; i++) {
      dout.writeInt(getCell(0, i));
      dout.writeInt(getCell(1, i));
      dout.writeInt(getCell(2, i));
      dout.writeInt(getCell(3, i));
      dout.writeInt(getColumnHeight(i));
    }
    
    dout.writeByte(projectile.frame);
    projectile.write(dout);
    dout.writeByte(bomb.frame);
    bomb.write(dout);
    dout.writeByte(plane.frame); 
    plane.write(dout);
    dout.writeByte(player.frame);
    player.write(dout);
  }
    
  public void readExtra(java.io.DataInputStream din) throws java.io.IOException {
    lives           = din.readByte();
    tick            = din.readInt();
    lastPlaneTick   = din.readInt();
    planeCooldown   = din.readInt();
    lastBombTick    = din.readInt();
    bombCooldown    = din.readInt();
    targetY         = din.readInt();
    shotVelocity    = din.readInt();
    for (int i = 0; i < 4; i++) {
      setCell(0, i, din.readInt());
      setCell(1, i, din.readInt());
      setCell(2, i, din.readInt());
      setCell(3, i, din.readInt());
      setColumnHeight(i, din.readInt());
    }
   
    // setFrame runs before each sprite's read, to restore the animation and collision box for the
    // saved frame.
    setFrame(projectile, din.readUnsignedByte());
    projectile.read(din);
    setFrame(bomb, din.readUnsignedByte());
    bomb.read(din);
    setFrame(plane, din.readUnsignedByte());
    plane.read(din);
    setFrame(player, din.readUnsignedByte());
    player.read(din);
  }

  private void updatePlane() {
    if (!plane.visible) {
      // A new plane appears only after more than planeCooldown ticks have passed, and not while
      // the player is aiming.
      if (((lastPlaneTick + planeCooldown) < tick) && (player.frame != 3)) {
        lastPlaneTick = tick;
        setFrame(plane, 7);
        plane.visible = true;
        int x = fieldWidth + plane.width;
        int y = 28928;
        int dx = -256;
        // nextIndex(16) returns 0 to 16. Results from 9 to 16 start the plane off the left edge
        // moving right, and the rest start it past fieldWidth moving left.
        if (nextIndex(16) > 8) {
          dx = 256;
          x = 0 - plane.width;
        }
        plane.value = dx;
        plane.setPosition(x, y);
        callback.onGameEvent(7);
      }
    } else {
      if (plane.animate()) {
        if (plane.frame == 8) {
          plane.visible = false;
        }
      }
      if (plane.frame == 7) {
        plane.setPosition(plane.x + plane.value, 
                        plane.y);
        if (player.visible) {
          // After each step, the flying plane turns toward the player's x.
          if (player.x < plane.x) {
            plane.value = -256;
          } else {
            plane.value = 256;
          }
        }
      }
    }
  }
  
  private void updateBomb() {
    if (!bomb.visible) {
      if ((lastBombTick + bombCooldown) < tick) {
        lastBombTick = tick;
        setFrame(bomb, 10);
        bomb.visible = true;
        // nextIndex(8) / 2 gives 0 to 4, and both 0 and 4 fall to the default stop, 25088. The
        // other results pick one of the other three player stops.
        int rand = nextIndex(8) / 2;
        int x;
        int y = 10112;
        switch (rand) {
          case 1:
            x = 19456;
            break;
          case 2:
            x = 13824;
            break;
          case 3:
            x = 8192;
            break;
          default:
            x = 25088;
            break;
        }
        bomb.setPosition(x, y);
        // The bomb is first thrown upward at -1024 and then falls under the same 128-per-tick
        // gravity as the projectile.
        bomb.value = -1024;
        callback.onGameEvent(9);
      }
    } else {
      bomb.animate();
      bomb.setPosition(bomb.x, 
                     bomb.y + bomb.value);
      bomb.value += 128;
      
      if (bomb.y > fieldHeight) {
        bomb.visible = false;
        callback.onGameEvent(10);
      } else {
        // Both checks run on the same tick, so one bomb can kill the player and also shoot down
        // the plane.
        if (bomb.collides(player)) {
          setFrame(player, 6);
          bomb.visible = false;
          callback.onGameEvent(6);
        }
        if (plane.visible && bomb.collides(plane)) {
          setFrame(plane, 8);
          bomb.visible = false;
          callback.onGameEvent(8);
        }
      }
    }
  }

  public void addScore(int score) {
    // Give the player more points for a higher difficulty
    switch (getDifficulty()) {
      case 1:
        score *= 2;
        break;
      case 2:
        score *= 3;
        break;
    }

    // Award the player points
    pieces[0].addPoints(score, false);
  }

  public int update() {
    pieces[0].update(this, inputState);
    if (!updatePlayer(inputState.keys)) {
      // Losing the last life ends the game in state 4 with no saved pieces, while any other loss
      // enters state 3.
      lives--;
      if (lives == 0) {
        savedPieces = null;
        setState(4); 
      } else {
        setState(3); 
      }
    }
    updateProjectile();
    updatePlane();
    updateBomb();
    handleInput(inputState.keys);
    // Heights stay between 0 and 4, because the highest row reachable is 3. Under that range, a <<
    // b equals 64 only when both are 4 (4 << 4), so the round ends once two adjacent columns are
    // full.
    if ( ((getColumnHeight(0) << getColumnHeight(1)) == 64) ||
         ((getColumnHeight(1) << getColumnHeight(2)) == 64) ||
         ((getColumnHeight(2) << getColumnHeight(3)) == 64)) {
      // If a game over was already set on this tick, savedPieces stays null rather than being
      // replaced here.
      if (savedPieces == null) {
        savedPieces = pieces;
      }
      setState(4);
    }
    tick++;
    return state;
  }

  public int getSpeedBase() {
    return speedBase;
  }
}
