/*
 * Turns key events into a bit mask that the game loop reads. keyPressed sets bits in keyState and
 * keyReleased collects bits in keyReleases; takeKeys returns the held set and only then drops the
 * released bits, so a press released between two polls is still seen once. setMask and pollMask
 * build on takeKeys to wait for a fresh press, and waitForKeys loops over them on Game's timer.
 * The static paused and resumeMusic flags carry pause state across the program.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

abstract class BaseCanvas extends GameCanvas
  implements Runnable
{
  static boolean paused = false;
  static boolean resumeMusic = false;
  int keyState = 0;
  private int keyReleases = 0;
  private int keySnapshot = 0;
  private int waitMask;
  private int maskReleased;
  private boolean repaintPending;

  BaseCanvas()
  {
    super(false);
  }

  public void run()
  {
  }

  public final synchronized void pause()
  {
    if (paused)
      return;
    // Bit 64 is set in both masks so the next takeKeys reports it once and then clears it.
    this.keyState |= 64;
    this.keyReleases |= 64;
    paused = true;
    resumeMusic = Game.stopMusic();
  }

  public final void setFullScreen(boolean fullScreen)
  {
    setFullScreenMode(true);
  }

  // returns the pressed keys and clears the ones released since the last call
  final synchronized int takeKeys()
  {
    this.keySnapshot = this.keyState;
    this.keyState &= ~this.keyReleases;
    this.keyReleases = 0;
    return this.keySnapshot;
  }

  protected void hideNotify()
  {
    pause();
  }

  /**
   * Reads the snapshot from the last takeKeys but clears the live bit, so a key still held is not
   * reported again until it is pressed anew.
   */
  public final synchronized boolean consumeKey(int key)
  {
    boolean pressed = (this.keySnapshot & key) != 0;
    this.keyState &= ~key;
    return pressed;
  }

  // waits for a fresh press of a masked key; a timeout of 0 waits without limit
  final int waitForKeys(int timeout, int mask)
  {
    int i = 0;
    if (mask == 0)
    {
      mask = 32;
    }
    setMask(mask);
    Game.resetTimer();
    while (timeout >= 0 && i == 0)
    {
      Game.sleep(2L);
      i = pollMask();
      // Reaching exactly zero becomes -1, since a timeout of 0 would otherwise read as no limit
      // and the loop would not end.
      if (timeout != 0)
        if ((timeout -= Game.frameTime()) == 0)
          timeout = -1;
    }
    return i & mask;
  }

  // a masked key held down at the start has to be released before it counts
  final void setMask(int mask)
  {
    this.waitMask = mask;
    if ((takeKeys() & mask) != 0)
      this.maskReleased = 0;
    else
      this.maskReleased = 1;
  }

  final int pollMask()
  {
    int i = takeKeys() & this.waitMask;
    // maskReleased stays 0 while a masked key held at setMask time is still down; the first poll
    // that sees none of the masked keys sets it to 1, and only then does a press count.
    if ((this.maskReleased == 1) && (i != 0))
      return i;
    if ((this.maskReleased == 0) && (i == 0))
      this.maskReleased = 1;
    return 0;
  }

  public synchronized void keyPressed(int keyCode)
  {
    // While paused only keypad 5 is handled: it resumes, raises bit 64 for one poll and restarts
    // music that pause had stopped.
    if (paused)
    {
      if (keyCode == 53)
      {
        this.keyState |= 64;
        this.keyReleases |= 64;
        paused = false;
        if (resumeMusic)
          Game.playMusic(0);
        resumeMusic = false;
      }
      return;
    }
    // Keypad keys map to fixed bits; the keypad direction keys share bits with the matching game
    // actions below, 2 for up, 4 down, 8 left, 16 right and 32 fire.
    switch (keyCode)
    {
    case 50:
      this.keyState |= 2;
      return;
    case 56:
      this.keyState |= 4;
      return;
    case 52:
      this.keyState |= 8;
      return;
    case 54:
      this.keyState |= 16;
      return;
    case 53:
      this.keyState |= 32;
      return;
    case 48:
      this.keyState |= 256;
      return;
    case 42:
      this.keyState |= 512;
      return;
    case 35:
      this.keyState |= 1024;
      return;
    case 49:
      this.keyState |= 2048;
      return;
    case 51:
      this.keyState |= 4096;
      return;
    case 55:
      this.keyState |= 8192;
      return;
    case 57:
      this.keyState |= 16384;
      return;
    }
    int i = 0;
    try
    {
      i = getGameAction(keyCode);
    }
    catch (Exception e)
    {
    }
    switch (i)
    {
    case 1:
      this.keyState |= 2;
      return;
    case 6:
      this.keyState |= 4;
      return;
    case 5:
      this.keyState |= 16;
      return;
    case 2:
      this.keyState |= 8;
      return;
    case 8:
      this.keyState |= 32;
      return;
    }
    if (keyCode == -6)
    {
      this.keyState |= 64;
      return;
    }
    if (keyCode == -7)
      this.keyState |= 128;
  }

  public synchronized void keyReleased(int keyCode)
  {
    switch (keyCode)
    {
    case 50:
      this.keyReleases |= 2;
      return;
    case 56:
      this.keyReleases |= 4;
      return;
    case 52:
      this.keyReleases |= 8;
      return;
    case 54:
      this.keyReleases |= 16;
      return;
    case 53:
      this.keyReleases |= 32;
      return;
    case 48:
      this.keyReleases |= 256;
      return;
    case 42:
      this.keyReleases |= 512;
      return;
    case 35:
      this.keyReleases |= 1024;
      return;
    case 49:
      this.keyReleases |= 2048;
      return;
    case 51:
      this.keyReleases |= 4096;
      return;
    case 55:
      this.keyReleases |= 8192;
      return;
    case 57:
      this.keyReleases |= 16384;
      return;
    }
    int i = 0;
    try
    {
      i = getGameAction(keyCode);
    }
    catch (Exception e)
    {
    }
    switch (i)
    {
    case 1:
      this.keyReleases |= 2;
      return;
    case 6:
      this.keyReleases |= 4;
      return;
    case 5:
      this.keyReleases |= 16;
      return;
    case 2:
      this.keyReleases |= 8;
      return;
    case 8:
      this.keyReleases |= 32;
      return;
    }
    if (keyCode == -6)
    {
      this.keyReleases |= 64;
      return;
    }
    if (keyCode == -7)
      this.keyReleases |= 128;
  }

  final void flushRepaint()
  {
    this.repaintPending = false;
    try
    {
      repaint();
      serviceRepaints();
      for (int i = 0; i < 5; i++)
        try
        {
          Thread.yield();
        }
        catch (Exception e)
        {
        }
    }
    catch (Exception e)
    {
    }
  }
}
