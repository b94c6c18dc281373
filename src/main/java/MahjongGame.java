/*
 * Runs one hand of two-player mahjong: nextScene fills a 136-tile wall and deals thirteen tiles to
 * each side. It then loops, and each pass advances the static state, reads one key through
 * handleMenuKey and repaints through paint. The player's moves come from key handling. The
 * opponent's come from opponentTurn, which discards at once but queues claims and kongs in
 * pendingAction for nextScene to carry out on a later pass in state 3. Both hands are
 * fourteen-slot arrays: melds are packed at the front up to the meld end, sorted concealed tiles
 * follow, and slot 13 holds the drawn or claimed tile. Win checks rearrange a hand in place and
 * their callers copy it back, leaving winningHand laid out in sets with the pair in slots 12 and
 * 13, which computeScore reads through the has and is helpers to build the score lines and the
 * payout.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Mahjong table for a player against one computer opponent. The run loop in nextScene and key
 * handling share the static state code. States 4 to 9 are claim menus, 10 a drawn game, 11 a win
 * being shown, 13 the score sheet, 14 pause, 15, 16 and 18 leave the screen, and 19 a cleared
 * level.
 */
public final class MahjongGame extends Scene
{

  /**
   * Chooses both what paint draws and what each nextScene pass does. handleMenuKey and the game
   * logic move it between states, and nextScene sets it to 2 for the deal animation.
   */
  public static int state;
  /**
   * While this is 0 and state is below 10, the opponent's concealed tiles and every concealed kong
   * are drawn face down; any other value shows them face up. nextScene resets it to 0 at each
   * deal.
   */
  public static int helpMode;
  /**
   * Holds the state that was current when the -6 key switched to the pause state 14.
   */
  public static int stateBeforePause;

  // tile codes are suit * 10 + rank; wall[0] holds the number of tiles left
  private int wall[] = new int[137];
  /**
   * Set to 13 below the wall size at the deal and decremented on every draw and kong.
   */
  private int wallRemaining;
  /**
   * Slots 0 up to opponentMeldEnd hold melds, three slots per meld. The sorted concealed tiles
   * follow, and slot 13 holds a drawn or claimed fourteenth tile while drawn is 1.
   */
  private int opponentHand[] = new int[14];
  /**
   * Same layout as opponentHand. Discarding copies slot 13 into the hole left by the thrown tile,
   * so the thirteen kept tiles stay in slots 0 to 12.
   */
  private int playerHand[] = new int[14];
  /**
   * Filled by the run checkers and computeScore with the winner's hand as four sets in slots 0 to
   * 11 and the pair in 12 and 13. countTile and indexOfTile reach it as array 2 for the scoring
   * helpers.
   */
  private int winningHand[] = new int[14];
  // index 0 of each discard pile holds its length
  private int playerDiscards[] = new int[25];
  private int opponentDiscards[] = new int[25];
  /**
   * Index of the first concealed tile. Each meld adds 3 and a deal resets it to 0, so it is always
   * a multiple of 3.
   */
  private int playerMeldEnd;
  private int opponentMeldEnd;
  /**
   * Offers open to the player. paint draws the claim menu while any of these six is true,
   * handleMenuKeyOptions skips slots whose flag is false, and FIRE on the menu clears them all.
   */
  private boolean chowOffered;
  private boolean kongOffered;
  private boolean pungOffered;
  private boolean winOffered;
  private boolean tingOffered;
  private boolean readyOffered;
  /**
   * 1 to 4 queue an opponent claim that nextScene carries out in state 3. 5 and 6 choose the
   * banner for a win, and 7 shows the opponent's ready banner once.
   */
  private int pendingAction;
  /**
   * Tells scoring how the hand was won. -1 marks a self-drawn win and is set by prepareWinCheck
   * and opponentTurn for a drawn tile and by a fourth kong from the hand; 1 is set after each
   * opponent discard and 0 after each player discard.
   */
  private int winFlag;
  /**
   * 0 when the player won and 1 when the opponent did; the same values select that side's hand in
   * countTile.
   */
  private int winner;
  /**
   * Number of four-tile groups shown by drawSetup. State 2 raises it once per 500 ms pass up to 3,
   * which shows 12 tiles, and then starts play.
   */
  private int dealStep;
  /**
   * 0 on the player's turn and 1 on the opponent's. countTile takes it as the array selector, so
   * it must match the hand being tested.
   */
  private int turn;
  /**
   * Slot under the player's discard cursor, from playerMeldEnd to 13, where 13 is the drawn tile
   * shown apart at x 148.
   */
  private int cursor;
  /**
   * 1 while the side to move holds a fourteenth tile in slot 13, 0 otherwise. Menu choices use it
   * to tell a claim on a discard (0) from an option on a self-drawn tile (1). State 3 draws for
   * the player when it is 0 on turn 0.
   */
  private int drawn;
  /**
   * Claim menu slot: 0 chow, 1 pung, 2 kong, 3 ready, 4 win on a discard, 5 self-drawn win, 6
   * pass. It returns to 6 after every choice, and navigation never skips 6.
   */
  private int menuCursor;
  /**
   * Side whose turn it becomes when nextScene carries out a queued claim 1, 2 or 4.
   */
  private int pendingTurn;
  /**
   * -1 while no chow choice is open. Otherwise it is the 1-based run picked from chowTiles,
   * ranging from 1 to chowTiles[0] minus 2.
   */
  private int selectedOption = -1;
  /**
   * Last tile drawn, claimed or offered. countConcealedPungs compares against it to leave out a
   * set completed by a discard.
   */
  private int currentTile;
  /**
   * chowTiles[0] is the count, and the next entries are the sorted tiles around the claimed
   * discard; 4 tiles give two run choices and 5 give three.
   */
  private int chowTiles[] = new int[6];
  /**
   * kongTiles[0] is the count, followed by each tile that can make a kong on the player's turn, as
   * listed by checkKongTop.
   */
  private int kongTiles[] = new int[6];
  /**
   * 1-based position in kongTiles while a kong is being chosen. drawKongOptions appears only while
   * it is above 0, and the kong builders set it back to -1.
   */
  private int optionCursor;
  private boolean choosingKong;
  /**
   * Points from the score sheet, capped at 13, times 200. The amount moves between the two coin
   * counts when the player leaves the fully revealed score sheet.
   */
  private int payout;
  /**
   * Number of filled score lines; scoreNames and scoreValues share its index.
   */
  private int scoreLineCount;
  private String scoreNames[] = new String[20];
  private int scoreValues[] = new int[20];
  /**
   * True right after a kong and cleared by the next discard, so a win in between earns the score
   * line texts[39].
   */
  private boolean justMelded = false;
  /**
   * Set by the ready menu slot. The player's next discard tests the remaining thirteen tiles for a
   * waiting hand and then clears it.
   */
  private boolean readyRequested;
  /**
   * Once this is true, the discard cursor is locked on the drawn tile, no claims on the opponent's
   * discards are offered, and a win adds the texts[45] line.
   */
  private boolean playerReady;
  private boolean opponentReadyChecked;
  /**
   * Once this is true, the opponent throws only its drawn tile, makes no pung, kong or run claims
   * on the player's discards, and shows the ready marker.
   */
  private boolean opponentReady;
  /**
   * Starts at 36 and drops by one on every discard from either side; at 0 the hand ends as a drawn
   * game in state 10.
   */
  private int discardsLeft;
  /**
   * Advanced on every 100 ms pass and wrapped below 256. Blinking cursors and the score sheet
   * reveal test it modulo 5.
   */
  private int frameCounter;
  /**
   * Score lines revealed so far. drawScoreLines raises it, and the score state waits for it to
   * reach scoreLineCount.
   */
  private int shownLines;
  /**
   * Set when a score sheet is settled without either side going broke. State 18 then returns to
   * the home screen instead of starting a new hand.
   */
  private boolean demoFinished = false;


  public final void paint(Graphics g)
  {
    LoadingScreen.drawBackground(g, LoadingScreen.levelSpriteIds[LoadingScreen.currentLevel]);
    LoadingScreen.levelSprites.draw(g, -8, 198 - LoadingScreen.levelSprites.getFrameHeight(0), 0);

    // The score sheet replaces the coin counters and seat markers.
    if (state != 13)
    {
      drawCounter(g, LoadingScreen.playerCoins, true);
      drawCounter(g, LoadingScreen.opponentCoins, false);
      drawDealerMarker(g);
      drawSeatMarkers(g);
    }

    if (state == 1)
    {
      drawTitle(g);
      return;
    }
    else if (state == 2)
    {
      drawSetup(g);
      return;
    }
    else if (state >= 3)
    {
      drawBoard(g);

      if (state == 13)
        drawScoreLines(g);
      else
      {
        drawDiscardPiles(g);
        // Only one choice overlay is drawn, and an open chow choice comes before an open kong
        // choice.
        if (selectedOption != -1)
          drawChowOptions(g);
        else if (optionCursor > 0)
          drawKongOptions(g);
      }

      if (state == 10)
        drawGameOver(g);
      else if (state == 19)
        drawGameWon(g);
      else if (state == 11)
      {
        // A win in state 11 shows the opponent's banner: pendingAction 5 for a win on the player's
        // discard, 6 for a self-drawn win.
        if (pendingAction == 5)
          drawWinBanner(g);
        else if (pendingAction == 6)
          drawSelfDrawnWinBanner(g);
      }
      else if (kongOffered || winOffered || pungOffered || chowOffered || tingOffered || readyOffered)
        drawMenu(g);
      else if (pendingAction == 2 || pendingAction == 3)
        drawKongBanner(g);
      else if (pendingAction == 1)
        drawPungBanner(g);
      else if (pendingAction == 4)
        drawChowBanner(g);
      else if (pendingAction == 7)
      {
        // The ready banner lasts a single repaint, because pendingAction is cleared right after
        // drawing it.
        drawReadyBanner(g);
        pendingAction = 0;
      }
    }
  }

  private static void drawTitle(Graphics g)
  {
    g.setColor(0x000000);
    // Centres the title in a 160-pixel column that starts at x 8, so a 60-pixel string lands at x
    // 58.
    drawText(g, LoadingScreen.texts[0], ((160 - stringWidth(getFont(), LoadingScreen.texts[0])) / 2) + 8, 30);
  }

  private void drawSetup(Graphics g)
  {
    // Each dealStep shows four more tiles for each side, with the opponent's face down, so 12
    // appear by dealStep 3.
    for (int i = 0; i < dealStep * 4; i++)
    {
      drawTile(g, -1, i * 10 + 2, 4, 1);
      drawTile(g, playerHand[i], i * 10 + 2, 152, 0);
    }
  }

  private void drawBoard(Graphics g)
  {
    // -10 marks an exposed kong, -11 a concealed kong
    for (int i = 0; i < playerMeldEnd; i++)
    {
      // An exposed kong keeps its -10 marker in the middle slot with the tile on both sides. The
      // tile at i-1 is drawn in place of the marker and again two pixels higher as the stacked
      // fourth tile.
      if (playerHand[i] == -10)
      {
        drawTile(g, playerHand[i - 1], i * 10, 0x98, 2);
        drawTile(g, playerHand[i - 1], i * 10, 150, 2);
      }
      else if (playerHand[i] == -11)
      {
        // A concealed kong is stored as -1, tile, -11, with the marker last. On reaching the
        // marker, all three positions are redrawn over what the earlier slots drew. While hidden
        // they are face down with the face-up tile stacked on the middle; once helpMode is set or
        // the hand is over, all are face up.
        if (helpMode == 0 && state < 10)
        {
          drawTile(g, -1, (i - 1) * 10, 0x98, 3);
          drawTile(g, -1, (i - 2) * 10, 0x98, 3);
          drawTile(g, -1, i * 10, 0x98, 3);
          drawTile(g, playerHand[i - 1], (i - 1) * 10, 150, 2);
        }
        else
        {
          drawTile(g, playerHand[i - 1], (i - 1) * 10, 0x98, 2);
          drawTile(g, playerHand[i - 1], (i - 2) * 10, 0x98, 2);
          drawTile(g, playerHand[i - 1], i * 10, 0x98, 2);
          drawTile(g, playerHand[i - 1], (i - 1) * 10, 150, 2);
        }
      }
      else
        drawTile(g, playerHand[i], i * 10, 0x98, 2);
    }

    // Concealed tiles sit two pixels right of the meld grid.
    for (int i = playerMeldEnd; i < 13; i++)
      drawTile(g, playerHand[i], (i * 10) + 2, 0x98, 0);

    // The drawn tile is drawn apart at x 148 and blinks in state 11, hidden when frameCounter
    // modulo 5 is 0 or 1. The cursor frame 43 goes above the slot at cursor, and slot 13 maps to
    // the same x 148.
    if (turn == 0 && drawn == 1)
    {
      if ((frameCounter % 5) >= 2 || state != 11)
        drawTile(g, playerHand[13], 148, 0x98, 0);
      int x = (cursor * 10) + 2;
      if (cursor == 13)
        x = 148;
      LoadingScreen.tileSprites.draw(g, x, 146, 43);
    }

    // Opponent melds use the same marker layout along the top rows at y 4 and y 2.
    for (int i = 0; i < opponentMeldEnd; i++)
    {
      if (opponentHand[i] == -10)
      {
        drawTile(g, opponentHand[i - 1], i * 10, 4, 2);
        drawTile(g, opponentHand[i - 1], i * 10, 2, 2);
      }
      else if (opponentHand[i] == -11)
      {
        if (helpMode == 0 && state < 10)
        {
          drawTile(g, -1, (i - 1) * 10, 4, 3);
          drawTile(g, -1, (i - 2) * 10, 4, 3);
          drawTile(g, -1, i * 10, 4, 3);
          drawTile(g, -1, (i - 1) * 10, 2, 3);
        }
        else
        {
          drawTile(g, opponentHand[i - 1], (i - 1) * 10, 4, 2);
          drawTile(g, opponentHand[i - 1], (i - 2) * 10, 4, 2);
          drawTile(g, opponentHand[i - 1], i * 10, 4, 2);
          drawTile(g, opponentHand[i - 1], (i - 1) * 10, 2, 2);
        }
      }
      else
        drawTile(g, opponentHand[i], i * 10, 4, 2);
    }

    for (int i = opponentMeldEnd; i < 13; i++)
    {
      // Opponent concealed tiles stay face down unless helpMode is set or the state is 10 or
      // above, which covers the drawn game, the shown win and the score sheet.
      if (helpMode == 0 && state < 10)
      {
        drawTile(g, -1, (i * 10) + 2, 4, 1);
        if (turn == 1 && drawn == 1)
          drawTile(g, -1, 148, 4, 1);
      }
      else
      {
        drawTile(g, opponentHand[i], (i * 10) + 2, 4, 2);
        if (turn == 1 && drawn == 1)
          drawTile(g, opponentHand[13], 148, 4, 2);
      }
    }
  }

  /**
   * type chooses the backing. 0 and 1 draw frames 39 and 40 at y and shift the face down by entry
   * 3 of that frame's row; 2 and 3 draw frames 41 and 42 lowered by entry 3 of frame 0, with the
   * face at y. The face frame equals the tile code, so codes 0 to 36 index sprite frames directly,
   * and frame 45 goes over everything one pixel up and left.
   */
  private static void drawTile(Graphics g, int tile, int x, int y, int type)
  {
    int yoff = 0;
    switch (type)
    {
      case 0 : LoadingScreen.tileSprites.draw(g, x, y, 39); yoff = LoadingScreen.tileFrames[39][3]; break;
      case 1 : LoadingScreen.tileSprites.draw(g, x, y, 40); yoff = LoadingScreen.tileFrames[40][3]; break;
      case 2 : LoadingScreen.tileSprites.draw(g, x, y + LoadingScreen.tileFrames[0][3], 41); break;
      case 3 : LoadingScreen.tileSprites.draw(g, x, y + LoadingScreen.tileFrames[0][3], 42); break;
    }

    // -1 is a face-down tile
    if (tile == -1)
      LoadingScreen.tileSprites.draw(g, x, y + yoff, 38);
    else
      LoadingScreen.tileSprites.draw(g, x, y + yoff, tile);

    LoadingScreen.tileSprites.draw(g, x - 1, y - 1, 45);
  }

  /**
   * Nine discards per row, with rows 16 pixels apart. The tenth opponent discard falls in row 1 at
   * x 64, y 68.
   */
  private void drawDiscardPiles(Graphics g)
  {
    for (int i = 1; i <= opponentDiscards[0]; i++)
    {
      int y = 52 + (((i - 1) / 9) * 16);
      int x = 64 + (((i - ((i - 1) / 9) * 9) - 1) * 10);
      drawTile(g, opponentDiscards[i], x, y, 2);
    }

    // The player's pile uses the same grid starting 32 pixels lower.
    for (int i = 1; i <= playerDiscards[0]; i++)
    {
      int y = 84 + (((i - 1) / 9) * 16);
      int x = 64 + (((i - ((i - 1) / 9) * 9) - 1) * 10);
      drawTile(g, playerDiscards[i], x, y, 2);
    }
  }

  private void drawGameOver(Graphics g)
  {
    drawMenuBox(g);

    g.setColor(0x000000);
    // Centres the text horizontally on x 68 and vertically on y 54.
    drawText(g, LoadingScreen.texts[7], 60 - stringWidth(getFont(), LoadingScreen.texts[7]) / 2 + 8, 32 - getFont().getHeight() / 2 + 22);
  }

  private void drawGameWon(Graphics g)
  {
    drawMenuBox(g);

    g.setColor(0x000000);
    drawText(g, LoadingScreen.texts[47], 60 - stringWidth(getFont(), LoadingScreen.texts[47]) / 2 + 8, 32 - getFont().getHeight() / 2 + 22);
  }

  /**
   * Shows the tile at stake in the box. That is the opponent's last discard when nothing is drawn,
   * the drawn tile when the cursor is on the self-drawn win slot, or every kong candidate 16
   * pixels apart around x 75 when the cursor is on the kong slot.
   */
  private void drawMenu(Graphics g)
  {
    LoadingScreen.iconSprites.draw(g, 6, 44, 10);
    if (drawn == 0)
      drawTile(g, opponentDiscards[opponentDiscards[0]], 75, 52, 0);
    else if (menuCursor == 5)
      drawTile(g, currentTile, 75, 52, 0);
    else if (menuCursor == 2)
    {
      int x = 75 - (((kongTiles[0] - 1) * 16) / 2);
      for (int i = 1; i <= kongTiles[0]; i++)
        drawTile(g, kongTiles[i], x + ((i - 1) * 16), 56, 0);
    }
    // Each of the seven slots has a lit frame (0 to 6) and a greyed frame 11 higher, picked from
    // its offer flag.
    if (chowOffered)
      LoadingScreen.iconSprites.draw(g, 40, 76, 0);
    else
      LoadingScreen.iconSprites.draw(g, 40, 76, 0xB);
    if (pungOffered)
      LoadingScreen.iconSprites.draw(g, 61, 76, 1);
    else
      LoadingScreen.iconSprites.draw(g, 61, 76, 0xC);
    if (kongOffered)
      LoadingScreen.iconSprites.draw(g, 82, 76, 2);
    else
      LoadingScreen.iconSprites.draw(g, 82, 76, 0xD);
    if (readyOffered)
      LoadingScreen.iconSprites.draw(g, 104, 76, 3);
    else
      LoadingScreen.iconSprites.draw(g, 104, 76, 0xE);
    // The win offer splits by drawn: slot 4 lights only for a win on a discard and slot 5 only for
    // a self-drawn win. Pass, frame 6, is always lit.
    if (winOffered && drawn == 0)
      LoadingScreen.iconSprites.draw(g, 40, 92, 4);
    else
      LoadingScreen.iconSprites.draw(g, 40, 92, 0xF);
    if (winOffered && drawn == 1)
      LoadingScreen.iconSprites.draw(g, 66, 92, 5);
    else
      LoadingScreen.iconSprites.draw(g, 66, 92, 0x10);
    LoadingScreen.iconSprites.draw(g, 104, 92, 6);
    // The cursor shows when frameCounter modulo 5 is 3 or 4. It is centred over its icon from
    // entry 2 of the icon and cursor frame rows, then lifted by the cursor's entry 3.
    if ((frameCounter % 5) > 2)
    {
      int x = 0;
      int y = 0;
      switch (menuCursor)
      {
        case 0 : x = 40 + (LoadingScreen.iconFrames[0][2] - LoadingScreen.tileFrames[43][2]) / 2; y = 76; break;
        case 1 : x = 61 + (LoadingScreen.iconFrames[1][2] - LoadingScreen.tileFrames[43][2]) / 2; y = 76; break;
        case 2 : x = 82 + (LoadingScreen.iconFrames[2][2] - LoadingScreen.tileFrames[43][2]) / 2; y = 76; break;
        case 3 : x = 104 + (LoadingScreen.iconFrames[3][2] - LoadingScreen.tileFrames[43][2]) / 2; y = 76; break;
        case 4 : x = 40 + (LoadingScreen.iconFrames[4][2] - LoadingScreen.tileFrames[43][2]) / 2; y = 92; break;
        case 5 : x = 66 + (LoadingScreen.iconFrames[5][2] - LoadingScreen.tileFrames[43][2]) / 2; y = 92; break;
        case 6 : x = 104 + (LoadingScreen.iconFrames[6][2] - LoadingScreen.tileFrames[43][2]) / 2; y = 92; break;
        default : break;
      }
      LoadingScreen.tileSprites.draw(g, x, y - LoadingScreen.tileFrames[43][3], 43);
    }
  }

  private static void drawMenuBox(Graphics g)
  {
    LoadingScreen.iconSprites.draw(g, 40, 12, 8);
  }

  private void drawKongBanner(Graphics g)
  {
    drawMenuBox(g);
    LoadingScreen.iconSprites.draw(g, 54, 26, 2);
  }

  private void drawPungBanner(Graphics g)
  {
    drawMenuBox(g);
    LoadingScreen.iconSprites.draw(g, 54, 26, 1);
  }

  private void drawChowBanner(Graphics g)
  {
    drawMenuBox(g);
    LoadingScreen.iconSprites.draw(g, 54, 26, 0);
  }

  private void drawReadyBanner(Graphics g)
  {
    drawMenuBox(g);
    LoadingScreen.iconSprites.draw(g, 48, 26, 3);
  }

  private void drawWinBanner(Graphics g)
  {
    drawMenuBox(g);
    LoadingScreen.iconSprites.draw(g, 54, 26, 4);
  }

  private void drawSelfDrawnWinBanner(Graphics g)
  {
    drawMenuBox(g);
    LoadingScreen.iconSprites.draw(g, 48, 26, 5);
  }

  /**
   * Writes five digits right to left from x 152, each step moving left by entry 2 of digit frame
   * 0. For example, 1234 shows as 01234, values of 100000 or more keep only their last five
   * digits, and negatives show as 00000.
   */
  private static void drawCounter(Graphics g, int value, boolean player)
  {
    if (value < 0)
      value = 0;

    int x = 152;
    int y = 36;
    // The player's counter is at y 132 and the opponent's at y 36.
    if (player)
      y = 132;
    for (int i = 0; i < 5; i++)
    {
      int digit = value % 10;
      LoadingScreen.numberSprites.draw(g, x, y, digit);
      value /= 10;
      x -= LoadingScreen.numberFrames[0][2];
    }
  }

  private static void drawDealerMarker(Graphics g)
  {
    // The dealer marker sits on the opponent's side when dealer is 1 and on the player's side
    // otherwise.
    LoadingScreen.iconSprites.draw(g, 104, LoadingScreen.dealer == 1 ? 32 : 132, 7);
  }

  private void drawSeatMarkers(Graphics g)
  {
    if (opponentReady)
      LoadingScreen.iconSprites.draw(g, 126, 32, 9);
    if (playerReady)
      LoadingScreen.iconSprites.draw(g, 126, 139, 9);
  }

  private void drawScoreLines(Graphics g)
  {
    if ((frameCounter % 5) == 0 && shownLines != scoreLineCount)
      shownLines++;

    g.setColor(0x000000);
    for (int i = ((shownLines - 1) / 3) * 3; i < shownLines; i++)
    {
      drawText(g, scoreNames[i], 80, 36 + (i % 3) * 24 + 22);
      drawText(g, (scoreValues[i] + LoadingScreen.texts[51]), 144, 36 + (i % 3) * 24 + 22);
    }

    // The total row appears once every line is revealed, which is also when the score state
    // accepts a key.
    if (shownLines == scoreLineCount)
    {
      drawText(g, LoadingScreen.texts[52], 80, 154);
      drawText(g, payout + "", 132, 154);
    }
  }

  private void drawChowOptions(Graphics g)
  {
    LoadingScreen.iconSprites.draw(g, 6, 44, 10);
    drawText(g, LoadingScreen.texts[57], ((160 - stringWidth(getFont(), LoadingScreen.texts[57])) / 2) + 8, 70);

    int x = 0;
    // Five tiles mean three possible runs drawn as three groups; otherwise four tiles give two
    // groups. The blinking cursor sits over the middle tile of the selected run.
    if (chowTiles[0] == 5)
    {
      drawTile(g, chowTiles[1], 24, 84, 0);
      drawTile(g, chowTiles[2], 34, 84, 0);
      drawTile(g, chowTiles[3], 44, 84, 0);
      if (selectedOption == 1)
        x = 34;
      drawTile(g, chowTiles[2], 64, 84, 0);
      drawTile(g, chowTiles[3], 74, 84, 0);
      drawTile(g, chowTiles[4], 84, 84, 0);
      if (selectedOption == 2)
        x = 74;
      drawTile(g, chowTiles[3], 104, 84, 0);
      drawTile(g, chowTiles[4], 114, 84, 0);
      drawTile(g, chowTiles[5], 124, 84, 0);
      if (selectedOption == 3)
        x = 114;
    }
    else
    {
      drawTile(g, chowTiles[1], 40, 84, 0);
      drawTile(g, chowTiles[2], 50, 84, 0);
      drawTile(g, chowTiles[3], 60, 84, 0);
      if (selectedOption == 1)
        x = 50;
      drawTile(g, chowTiles[2], 96, 84, 0);
      drawTile(g, chowTiles[3], 106, 84, 0);
      drawTile(g, chowTiles[4], 116, 84, 0);
      if (selectedOption == 2)
        x = 106;
    }

    if ((frameCounter % 5) > 2)
      LoadingScreen.tileSprites.draw(g, x, 76, 43);
  }

  private void drawKongOptions(Graphics g)
  {
    LoadingScreen.iconSprites.draw(g, 6, 44, 10);
    drawText(g, LoadingScreen.texts[53], ((160 - stringWidth(getFont(), LoadingScreen.texts[53])) / 2) + 8, 70);

    int x = 75 - (((kongTiles[0] - 1) * 16) / 2);
    for (int i = 1; i <= kongTiles[0]; i++)
      drawTile(g, kongTiles[i], x + ((i - 1) * 16), 100, 0);

    if ((frameCounter % 5) > 2)
    {
      // The cursor moves with optionCursor at the same 16-pixel pitch as the candidate row
      // above.
      x = x + ((optionCursor - 1) * 16) + (LoadingScreen.tileFrames[0][2] - LoadingScreen.tileFrames[43][2]) / 2;
      LoadingScreen.tileSprites.draw(g, x, 92, 43);
    }
  }

  private void handleMenuKey()
  {
    // Key 0 means no key this pass. Key -6 pauses from any state, even inside a chow choice.
    if (Scene.keyCode == 0)
      return;
    else if (Scene.keyCode == -6)
    {
      stateBeforePause = state;
      state = 14;
      return;
    }

    // While a chow choice is open, only LEFT, RIGHT and FIRE act, and any other key is swallowed.
    if (selectedOption != -1)
    {
      if (Scene.gameAction == Canvas.LEFT)
      {
        // LEFT stops at run 1 and RIGHT stops at run chowTiles[0] minus 2, so neither wraps.
        selectedOption = selectedOption == 1 ? 1 : selectedOption - 1;
        return;
      }
      else if (Scene.gameAction == Canvas.RIGHT)
      {
        selectedOption = selectedOption == chowTiles[0] - 2 ? selectedOption : selectedOption + 1;
        return;
      }
      else if (Scene.gameAction == Canvas.FIRE)
      {
        // The discard being claimed is still on top of the opponent's pile. It is removed below
        // only after the meld is built.
        int claimed = opponentDiscards[opponentDiscards[0]];
        // Each branch finds which chowTiles entry is the claimed discard. It moves the other two
        // tiles of the chosen run to the meld front with insertMeldTiles and puts the claimed tile
        // in the middle meld slot. For example, chowTiles 12, 13, 14, 15, 16 with discard 14 and
        // run 1 takes 12 and 13 from the hand and lays 12, 14, 13.
        if (selectedOption == 1)
        {
          if (chowTiles[2] == claimed)
          {
            insertMeldTiles(chowTiles[1], chowTiles[3]);
            playerHand[playerMeldEnd] = chowTiles[1];
            playerHand[playerMeldEnd + 1] = chowTiles[2];
            playerHand[playerMeldEnd + 2] = chowTiles[3];
          }
          else
          {
            insertMeldTiles(chowTiles[1], chowTiles[2]);
            playerHand[playerMeldEnd] = chowTiles[1];
            playerHand[playerMeldEnd + 1] = chowTiles[3];
            playerHand[playerMeldEnd + 2] = chowTiles[2];
          }
        }
        else if (selectedOption == 2)
        {
          if (chowTiles[2] == claimed)
          {
            insertMeldTiles(chowTiles[3], chowTiles[4]);
            playerHand[playerMeldEnd] = chowTiles[3];
            playerHand[playerMeldEnd + 1] = chowTiles[2];
            playerHand[playerMeldEnd + 2] = chowTiles[4];
          }
          else if (chowTiles[3] == claimed)
          {
            insertMeldTiles(chowTiles[2], chowTiles[4]);
            playerHand[playerMeldEnd] = chowTiles[2];
            playerHand[playerMeldEnd + 1] = chowTiles[3];
            playerHand[playerMeldEnd + 2] = chowTiles[4];
          }
          else if (chowTiles[4] == claimed)
          {
            insertMeldTiles(chowTiles[2], chowTiles[3]);
            playerHand[playerMeldEnd] = chowTiles[2];
            playerHand[playerMeldEnd + 1] = chowTiles[4];
            playerHand[playerMeldEnd + 2] = chowTiles[3];
          }
        }
        else
        {
          if (chowTiles[3] == claimed)
          {
            insertMeldTiles(chowTiles[4], chowTiles[5]);
            playerHand[playerMeldEnd] = chowTiles[4];
            playerHand[playerMeldEnd + 1] = chowTiles[3];
            playerHand[playerMeldEnd + 2] = chowTiles[5];
          }
          else
          {
            insertMeldTiles(chowTiles[3], chowTiles[5]);
            playerHand[playerMeldEnd] = chowTiles[3];
            playerHand[playerMeldEnd + 1] = chowTiles[4];
            playerHand[playerMeldEnd + 2] = chowTiles[5];
          }
        }

        // The claim leaves fourteen tiles, so the player keeps the turn with drawn 1 and must
        // discard next. The concealed part, including slot 13, is sorted again.
        playerMeldEnd += 3;
        opponentDiscards[0]--;
        drawn = 1;
        turn = 0;
        selectedOption = -1;
        chowTiles[0] = 0;
        state = 3;

        sortTiles(playerHand, playerMeldEnd, 13);
      }
      return;
    }

    switch (state)
    {
      case 1 :
        state = 2;
        return;
      case 3 :
        // In the kong chooser, LEFT and RIGHT wrap over candidates 1 to kongTiles[0], and FIRE
        // builds the chosen kong.
        if (choosingKong)
        {
          if (Scene.gameAction == Canvas.LEFT)
          {
            optionCursor = optionCursor > 1 ? optionCursor - 1 : kongTiles[0];
            return;
          }
          else if (Scene.gameAction == Canvas.RIGHT)
          {
            optionCursor = optionCursor < kongTiles[0] ? optionCursor + 1 : 1;
            return;
          }
          else if (Scene.gameAction == Canvas.FIRE)
          {
            formChosenKong();
            choosingKong = false;
            return;
          }

          return;
        }

        // Discarding needs a drawn fourteenth tile. LEFT and RIGHT wrap between playerMeldEnd and
        // slot 13.
        if (turn == 0 && drawn == 1)
        {
          if (Scene.gameAction == Canvas.LEFT)
          {
            // a ready hand may only throw the drawn tile
            if (playerReady == false)
              cursor = cursor > playerMeldEnd ? cursor - 1 : 13;
            else
              cursor = 13;
          }
          else if (Scene.gameAction == Canvas.RIGHT)
          {
            if (playerReady == false)
              cursor = cursor < 13 ? cursor + 1 : playerMeldEnd;
            else
              cursor = 13;
          }
          else if (Scene.gameAction == Canvas.FIRE)
          {
            // The thrown tile goes on the pile, slot 13 fills its hole and the slots up to 12 are
            // resorted, leaving thirteen tiles. The cursor then returns to the drawn-tile slot.
            justMelded = false;
            winFlag = 0;
            playerDiscards[0]++;
            discardsLeft--;
            playerDiscards[playerDiscards[0]] = playerHand[cursor];
            playerHand[cursor] = playerHand[13];
            drawn = 0;
            sortTiles(playerHand, playerMeldEnd, 12);
            cursor = 13;

            // checkWaitTop writes candidates into slot 13 and restores only slots 0 to 12, so all
            // fourteen slots are saved and put back here.
            if (readyRequested)
            {
              int[] hand = new int[14];
              for (int i = 0; i < 14; i++)
                hand[i] = playerHand[i];
              if (checkWaitTop())
                playerReady = true;
              for (int i = 0; i < 14; i++)
                playerHand[i] = hand[i];
              readyRequested = false;
            }

            // After a discard, the opponent's win is tested first, then the drawn game, then
            // opponent claims. The || chain queues at most one claim, in the order kong, pung,
            // run, and the turn passes to the opponent only when none is taken.
            if (checkWinOnDiscard())
            {
              pendingAction = 5;
              prepareOpponentWin();
              return;
            }
            else if (discardsLeft <= 0)
            {
              state = 10;
              drawn = 0;
              LoadingScreen.sounds[5].play(1);
            }
            else if (checkKongOffer() || checkPungOffer() || checkOpponentRunOffer())
            {
              // the opponent claims the discard
            }
            else
              turn = 1;
          }
        }
        return;
      // States 4 to 9 are the claim menus, all driven by handleMenuKeyOptions.
      case 4 :
      case 5 :
      case 6 :
      case 7 :
      case 8 :
      case 9 :
        handleMenuKeyOptions();
        return;
      case 10 :
        state = 18;
        return;
      case 11 :
        state = 13;
        return;
      case 13 :

        // A key press is ignored until every score line is revealed; after that the payout moves
        // once between the coin counts.
        if (shownLines == scoreLineCount)
        {
          if (winner == 0)
          {
            LoadingScreen.playerCoins += payout;
            LoadingScreen.opponentCoins -= payout;
          }
          else
          {
            LoadingScreen.opponentCoins += payout;
            LoadingScreen.playerCoins -= payout;
          }

          // A player with no coins goes to the bankrupt screen. An opponent with no coins marks
          // the level cleared and ends it. Otherwise the seat passes when the winner was not the
          // dealer.
          if (LoadingScreen.playerCoins <= 0)
            state = 16;
          else if (LoadingScreen.opponentCoins <= 0)
          {
            LoadingScreen.levelsCleared[LoadingScreen.currentLevel] = 1;
            state = 19;
          }
          else
          {
            if (winner != LoadingScreen.dealer)
              toggleSeat();
            demoFinished = true;
            state = 18;
          }
          // Progress is persisted after every settled score sheet, whichever way it ends.
          LoadingScreen.persist(true);
        }
        return;
      // Leaving the cleared-level screen resets progress and moves to state 15.
      case 19 :
        LoadingScreen.resetProgress();
        state = 15;
        return;
    }
  }

  /**
   * LEFT and RIGHT step menuCursor and then skip greyed slots in the direction of travel, and pass
   * at 6 is never skipped. For example, with only pung offered and the cursor on 6, LEFT falls
   * through 5, 4, 3 and 2 to stop at 1, and RIGHT from 1 walks through 2 to 5 back to 6.
   */
  private void handleMenuKeyOptions()
  {
    if (Scene.gameAction == Canvas.LEFT)
    {
      // With the kong chooser open, LEFT and RIGHT move optionCursor with wrap instead.
      if (choosingKong)
      {
        optionCursor = optionCursor == 1 ? kongTiles[0] : optionCursor - 1;
        return;
      }
      menuCursor = menuCursor == 0 ? 6 : menuCursor - 1;
      if (menuCursor == 5 && (!winOffered || drawn == 0))
        menuCursor -= 1;
      if (menuCursor == 4 && (!winOffered || drawn == 1))
        menuCursor -= 1;
      if (menuCursor == 3 && !readyOffered)
        menuCursor -= 1;
      if (menuCursor == 2 && !kongOffered)
        menuCursor -= 1;
      if (menuCursor == 1 && !pungOffered)
        menuCursor -= 1;
      // An unavailable chow slot wraps to pass rather than going below 0.
      if (menuCursor == 0 && !chowOffered)
        menuCursor = 6;
    }
    else if (Scene.gameAction == Canvas.RIGHT)
    {
      if (choosingKong)
      {
        optionCursor = optionCursor == kongTiles[0] ? 1 : optionCursor + 1;
        return;
      }
      menuCursor = menuCursor == 6 ? 0 : menuCursor + 1;
      if (menuCursor == 0 && !chowOffered)
        menuCursor += 1;
      if (menuCursor == 1 && !pungOffered)
        menuCursor += 1;
      if (menuCursor == 2 && !kongOffered)
        menuCursor += 1;
      if (menuCursor == 3 && !readyOffered)
        menuCursor += 1;
      if (menuCursor == 4 && (!winOffered || drawn == 1))
        menuCursor += 1;
      if (menuCursor == 5 && (!winOffered || drawn == 0))
        menuCursor += 1;
    }
    else if (Scene.gameAction == Canvas.FIRE)
    {
      // Every offer flag is cleared before acting, so the menu closes whichever slot was chosen.
      readyOffered = false;
      kongOffered = false;
      chowOffered = false;
      pungOffered = false;
      winOffered = false;

      switch (menuCursor)
      {
        // Slot 0 (chowOffered) opens the run chooser. Slot 1 (pungOffered) takes the matching
        // pair.
        case 0 : formChow(); break;
        case 1 : formPung(); state = 3; break;
        // With drawn 0, kong claims the discard. With a drawn tile and several candidates, the
        // first FIRE only opens the chooser, which state 3 then drives. With one candidate, the
        // kong is built from the hand at once.
        case 2 :
          if (drawn == 0)
            formKongFromDiscard();
          else if (kongTiles[0] > 1)
          {
            if (choosingKong)
              formKongFromOption();
            else
            {
              choosingKong = true;
              optionCursor = 1;
            }
          }
          else
            formKongFromHand();
          state = 3;
          break;
        // Ready is only requested here; the next discard decides whether the hand is waiting.
        case 3 :
          state = 3;
          readyRequested = true;
          break;
        // Both win slots go through prepareWinCheck, which tells a discard win from a self-drawn
        // one by drawn.
        case 4 :
        case 5 :
          prepareWinCheck();
          break;
        // Passing on a discard hands the turn to the player with drawn 0, so the next state 3 pass
        // draws a tile. Passing when no discards are left ends the hand as drawn.
        case 6 :
          if (drawn == 0)
            turn = 0;
          if (discardsLeft <= 0)
          {
            state = 10;
            break;
          }
          choosingKong = false;
          optionCursor = -1;
          state = 3;
          break;
      }

      menuCursor = 6;
    }
  }

  /**
   * Deals thirteen tiles to each side, alternating opponent then player. wallRemaining starts 13
   * below the wall count, and each of the 26 draws lowers it again.
   */
  private void dealHand()
  {
    choosingKong = false;
    justMelded = false;

    wallRemaining = wall[0] - 13;
    for (int i = 0; i < 13; i++)
    {
      opponentHand[i] = drawFromWall();
      playerHand[i] = drawFromWall();
    }
  }

  /**
   * Takes the tile at slot randomRange(0, wall[0]) plus one and shifts the tiles above it down
   * one, keeping wall[1] to wall[wall[0]] packed. The plus one keeps the pick off slot 0, which
   * holds the count.
   */
  private int drawFromWall()
  {
    int index = randomRange(0, wall[0]) + 1;
    int tile = wall[index];
    wall[0]--;
    wallRemaining--;

    for (int i = index; i <= wall[0]; i++)
      wall[i] = wall[i + 1];

    return tile;
  }

  // array: 0 player hand, 1 opponent hand, 2 winning hand
  private int indexOfTile(int array, int tile, int start, int end)
  {
    // Returns the first index from start to end inclusive that holds tile in the chosen array. It
    // returns -1 when nothing matches or the selector is not 0, 1 or 2.
    int n;
    if (array == 2)
    {
      for (n = start; n <= end; n++)
      {
        if (winningHand[n] == tile)
          return n;
      }
    }
    else if (array == 0)
    {
      for (n = start; n <= end; n++)
      {
        if (playerHand[n] == tile)
          return n;
      }
    }
    else if (array == 1)
    {
      for (n = start; n <= end; n++)
      {
        if (opponentHand[n] == tile)
          return n;
      }
    }

    return -1;
  }

  /**
   * end is inclusive.
   */
  private int countTile(int array, int tile, int start, int end)
  {
    // Selectors other than 0, 1 or 2 give 0. turn and winner are passed as selectors, and their 0
    // player, 1 opponent meaning matches.
    int count = 0;
    int n;
    if (array == 2)
    {
      for (n = start; n <= end; n++)
      {
        if (winningHand[n] == tile)
          count++;
      }
    }
    else if (array == 0)
    {
      for (n = start; n <= end; n++)
      {
        if (playerHand[n] == tile)
          count++;
      }
    }
    else if (array == 1)
    {
      for (n = start; n <= end; n++)
      {
        if (opponentHand[n] == tile)
          count++;
      }
    }

    return count;
  }

  /**
   * Sorts array[start] to array[end] in place, end inclusive, by exchanging out-of-order pairs. It
   * returns the same array so checkSevenPairs can read the result; start above end leaves the
   * array untouched.
   */
  private static int[] sortTiles(int[] array, int start, int end)
  {
    for (int i = start; i < end; i++)
      for (int j = i + 1; j < end + 1; j++)
        if (array[i] > array[j])
        {
          int tmp = array[i];
          array[i] = array[j];
          array[j] = tmp;
        }
    return array;
  }

  /**
   * Looks for the tiles one and two ranks below and above the opponent's last discard in the
   * concealed part, and honour codes of 30 and up never make a run. The rank limits keep
   * neighbours inside the suit: two below needs rank 2 or more, and two above needs rank 6 or
   * less.
   */
  private void formChow()
  {
    boolean canChow = true;
    selectedOption = 1;

    int claimed = opponentDiscards[opponentDiscards[0]];
    if (claimed < 30)
    {
      boolean twoBelow = false, oneBelow = false, oneAbove = false, twoAbove = false;

      for (int i = playerMeldEnd; i < 13; i++)
      {
        int tile = playerHand[i];
        if (claimed % 10 > 1 && (claimed - tile == 2))
          twoBelow = true;
        if (claimed % 10 > 0 && (claimed - tile == 1))
          oneBelow = true;
        if (claimed % 10 < 8 && tile - claimed == 1)
          oneAbove = true;
        if (claimed % 10 < 7 && tile - claimed == 2)
          twoAbove = true;
      }

      // A run is laid at once only when it is the sole fit, and a neighbour that allows a second
      // run clears canChow. For example, discard 15 with 13, 14 and 16 in hand fits both 13-14-15
      // and 14-15-16, so it opens a choice; without 16, the tiles 13, 15, 14 are laid straight
      // away.
      if (twoBelow & oneBelow)
      {
        if (oneAbove)
          canChow = false;
        else
        {
          insertMeldTiles(claimed - 2, claimed - 1);
          playerHand[playerMeldEnd] = claimed - 2;
          playerHand[playerMeldEnd + 1] = claimed;
          playerHand[playerMeldEnd + 2] = claimed - 1;
        }
      }
      else if (oneBelow & oneAbove)
      {
        if (twoAbove)
          canChow = false;
        else
        {
          insertMeldTiles(claimed - 1, claimed + 1);
          playerHand[playerMeldEnd] = claimed - 1;
          playerHand[playerMeldEnd + 1] = claimed;
          playerHand[playerMeldEnd + 2] = claimed + 1;
        }
      }
      else if (oneAbove & twoAbove)
      {
        insertMeldTiles(claimed + 1, claimed + 2);
        playerHand[playerMeldEnd] = claimed + 1;
        playerHand[playerMeldEnd + 1] = claimed;
        playerHand[playerMeldEnd + 2] = claimed + 2;
      }

      // more than one chow fits: let the player pick
      if (!canChow)
      {
        // The candidate list is every neighbour found plus the discard, in rank order. For
        // example, 13, 14, 16 with discard 15 gives 13, 14, 15, 16 and two runs to pick from.
        chowTiles[0] = 0;
        if (twoBelow)
        {
          chowTiles[0]++;
          chowTiles[chowTiles[0]] = claimed - 2;
        }
        if (oneBelow)
        {
          chowTiles[0]++;
          chowTiles[chowTiles[0]] = claimed - 1;
        }
        chowTiles[0]++;
        chowTiles[chowTiles[0]] = claimed;
        if (oneAbove)
        {
          chowTiles[0]++;
          chowTiles[chowTiles[0]] = claimed + 1;
        }
        if (twoAbove)
        {
          chowTiles[0]++;
          chowTiles[chowTiles[0]] = claimed + 2;
        }
        selectedOption = 1;
      }
    }

    // Laying a run leaves fourteen tiles, so the player keeps the turn and must discard.
    if (canChow)
    {
      playerMeldEnd += 3;
      sortTiles(playerHand, playerMeldEnd, 13);
      drawn = 1;
      opponentDiscards[0]--;
      turn = 0;
      state = 3;
      selectedOption = -1;
    }
  }

  /**
   * Opens one slot by shifting the tiles from playerMeldEnd up to slot 13. It then overwrites the
   * first a after playerMeldEnd+1 with the tile at playerMeldEnd+1, and the first b after
   * playerMeldEnd+2 with the tile at playerMeldEnd+2, so the tiles displaced from the meld slots
   * take the places of a and b. The caller writes the three meld slots, and setting j to 100 ends
   * each search after its first match.
   */
  private void insertMeldTiles(int a, int b)
  {
    for (int j = 13; j > playerMeldEnd; j--)
      playerHand[j] = playerHand[j - 1];
    for (int j = playerMeldEnd + 1; j < 14; j++)
      if (playerHand[j] == a)
      {
        playerHand[j] = playerHand[playerMeldEnd + 1];
        j = 100;
      }
    for (int j = playerMeldEnd + 2; j < 14; j++)
      if (playerHand[j] == b)
      {
        playerHand[j] = playerHand[playerMeldEnd + 2];
        j = 100;
      }
  }

  /**
   * The two matching tiles are swapped to the meld front by copying each displaced tile into the
   * match's old slot. The tile at playerMeldEnd+2 is saved in slot 13 before the three meld slots
   * take the claimed tile, leaving fourteen tiles and a discard to make.
   */
  private void formPung()
  {
    currentTile = opponentDiscards[opponentDiscards[0]];
    int i;

    for (i = playerMeldEnd; i < 13; i++)
      if (playerHand[i] == currentTile)
      {
        playerHand[i] = playerHand[playerMeldEnd];
        break;
      }
    for (i = playerMeldEnd + 1; i < 13; i++)
      if (playerHand[i] == currentTile)
      {
        playerHand[i] = playerHand[playerMeldEnd + 1];
        break;
      }

    playerHand[13] = playerHand[playerMeldEnd + 2];
    playerHand[playerMeldEnd + 2] = playerHand[playerMeldEnd + 1] = playerHand[playerMeldEnd] = currentTile;
    playerMeldEnd += 3;
    sortTiles(playerHand, playerMeldEnd, 13);
    drawn = 1;
    opponentDiscards[0]--;
    wallRemaining--;
    turn = 0;
  }

  /**
   * Three matches are swapped to the front as in formPung and laid out as tile, -10, tile. Nothing
   * is saved into slot 13, so thirteen tiles remain, and drawn 0 makes the next state 3 pass draw
   * a replacement for the player.
   */
  private void formKongFromDiscard()
  {
    currentTile = opponentDiscards[opponentDiscards[0]];

    int i;
    for (i = playerMeldEnd; i <= 12; i++)
      if (playerHand[i] == currentTile)
      {
        playerHand[i] = playerHand[playerMeldEnd];
        break;
      }
    for (i = playerMeldEnd + 1; i <= 12; i++)
      if (playerHand[i] == currentTile)
      {
        playerHand[i] = playerHand[playerMeldEnd + 1];
        break;
      }
    for (i = playerMeldEnd + 2; i <= 12; i++)
      if (playerHand[i] == currentTile)
      {
        playerHand[i] = playerHand[playerMeldEnd + 2];
        break;
      }

    playerHand[playerMeldEnd] = playerHand[playerMeldEnd + 2] = currentTile;
    playerHand[playerMeldEnd + 1] = -10;
    playerMeldEnd += 3;
    sortTiles(playerHand, playerMeldEnd, 12);
    drawn = 0;

    // A fourth kong sets winFlag from turn before turn passes to the player.
    if (countTile(0, -10, 0, playerMeldEnd) + countTile(0, -11, 0, playerMeldEnd) == 4)
      winFlag = turn;

    opponentDiscards[0]--;
    turn = 0;
    justMelded = true;
  }

  /**
   * Prefers a concealed kong: four equal tiles among the concealed slots and slot 13, with the
   * first of them found at slot 10 or below. Three copies are swapped to the meld front, the
   * fourth is replaced by the slot 13 tile, and the meld becomes -1, tile, -11.
   */
  private void formKongFromHand()
  {
    int tile = -1;
    boolean found = false;

    for (int i = playerMeldEnd; i < 11; i++)
      if (countTile(0, playerHand[i], playerMeldEnd, 13) == 4)
      {
        tile = playerHand[i];
        found = true;
        break;
      }

    if (found)
    {
      for (int i = playerMeldEnd; i < 13; i++)
        if (playerHand[i] == tile)
        {
          playerHand[i] = playerHand[playerMeldEnd];
          break;
        }
      for (int i = playerMeldEnd + 1; i < 13; i++)
        if (playerHand[i] == tile)
        {
          playerHand[i] = playerHand[playerMeldEnd + 1];
          break;
        }
      for (int i = playerMeldEnd + 2; i < 13; i++)
        if (playerHand[i] == tile)
        {
          playerHand[i] = playerHand[playerMeldEnd + 2];
          break;
        }
      for (int i = playerMeldEnd + 3; i < 13; i++)
        if (playerHand[i] == tile)
        {
          playerHand[i] = playerHand[13];
          break;
        }

      playerHand[playerMeldEnd] = -1;
      playerHand[playerMeldEnd + 1] = tile;
      playerHand[playerMeldEnd + 2] = -11;
      playerMeldEnd += 3;
    }
    else
    {
      // Otherwise, an exposed pung whose tile appears once among the concealed tiles is promoted.
      // Its middle slot becomes -10, and the spare copy is replaced by the slot 13 tile.
      for (int i = 0; i <= playerMeldEnd; i += 3)
      {
        if (playerHand[i] == playerHand[i + 1] && playerHand[i] == playerHand[i + 2])
          if (countTile(0, playerHand[i], playerMeldEnd, 13) == 1)
          {
            tile = playerHand[i];
            found = true;
            break;
          }
      }

      if (found)
      {
        int index = indexOfTile(0, tile, 0, playerMeldEnd - 2);
        playerHand[index + 1] = -10;
        for (int i = playerMeldEnd; i <= 12; i++)
          if (playerHand[i] == tile)
          {
            playerHand[i] = playerHand[13];
            break;
          }
      }
    }

    // Either way thirteen tiles remain, and drawn 0 lets the next state 3 pass draw a replacement.
    sortTiles(playerHand, playerMeldEnd, 12);
    drawn = 0;
    wallRemaining--;
    justMelded = true;
    optionCursor = -1;
  }

  /**
   * Builds the kong for kongTiles[optionCursor]. Four copies in the concealed part make a
   * concealed kong; otherwise the meld group starting with that tile is promoted with -10, as in
   * formKongFromHand.
   */
  private void formKongFromOption()
  {
    int tile = -1;
    boolean found = false;

    if (countTile(0, kongTiles[optionCursor], playerMeldEnd, 13) == 4)
    {
      tile = kongTiles[optionCursor];
      found = true;
    }

    if (found)
    {
      for (int i = playerMeldEnd; i < 13; i++)
        if (playerHand[i] == tile)
        {
          playerHand[i] = playerHand[playerMeldEnd];
          break;
        }
      for (int i = playerMeldEnd + 1; i < 13; i++)
        if (playerHand[i] == tile)
        {
          playerHand[i] = playerHand[playerMeldEnd + 1];
          break;
        }
      for (int i = playerMeldEnd + 2; i < 13; i++)
        if (playerHand[i] == tile)
        {
          playerHand[i] = playerHand[playerMeldEnd + 2];
          break;
        }
      for (int i = playerMeldEnd + 3; i < 13; i++)
        if (playerHand[i] == tile)
        {
          playerHand[i] = playerHand[13];
          break;
        }

      playerHand[playerMeldEnd] = -1;
      playerHand[playerMeldEnd + 1] = tile;
      playerHand[playerMeldEnd + 2] = -11;
      playerMeldEnd += 3;
    }
    else
    {
      for (int i = 0; i <= playerMeldEnd; i += 3)
      {
        if (playerHand[i] == kongTiles[optionCursor])
        {
          tile = playerHand[i];
          found = true;
          break;
        }
      }

      if (found)
      {
        int index = indexOfTile(0, tile, 0, playerMeldEnd - 2);
        playerHand[index + 1] = -10;
        for (int i = playerMeldEnd; i <= 12; i++)
          if (playerHand[i] == tile)
          {
            playerHand[i] = playerHand[13];
            break;
          }
      }
    }

    sortTiles(playerHand, playerMeldEnd, 12);
    drawn = 0;
    wallRemaining--;
    optionCursor = -1;
    choosingKong = false;
    justMelded = true;
  }

  /**
   * On a discard win, the opponent's last discard becomes slot 13; a self-drawn win marks winFlag
   * -1. turn 0 with drawn 1 makes slot 13 blink in state 11. The hand is saved and restored
   * because computeScore's checks sort and rearrange playerHand.
   */
  private void prepareWinCheck()
  {
    state = 11;

    if (drawn == 0)
    {
      playerHand[13] = opponentDiscards[opponentDiscards[0]];
      currentTile = playerHand[13];
    }
    else
      winFlag = -1;

    winner = 0;
    turn = 0;
    drawn = 1;

    int[] hand = new int[14];
    for (int i = 0; i < 14; i++)
      hand[i] = playerHand[i];

    computeScore();

    for (int i = 0; i < 14; i++)
      playerHand[i] = hand[i];
  }

  /**
   * Opponent counterpart of formPung on the player's last discard, after which the opponent keeps
   * the turn with a tile to discard.
   */
  private void formPungBottom()
  {
    currentTile = playerDiscards[playerDiscards[0]];
    int i;

    for (i = opponentMeldEnd; i < 13; i++)
      if (opponentHand[i] == currentTile)
      {
        opponentHand[i] = opponentHand[opponentMeldEnd];
        break;
      }
    for (i = opponentMeldEnd + 1; i < 13; i++)
      if (opponentHand[i] == currentTile)
      {
        opponentHand[i] = opponentHand[opponentMeldEnd + 1];
        break;
      }

    opponentHand[13] = opponentHand[opponentMeldEnd + 2];
    opponentHand[opponentMeldEnd + 2] = opponentHand[opponentMeldEnd + 1] = opponentHand[opponentMeldEnd] = currentTile;
    opponentMeldEnd += 3;
    sortTiles(opponentHand, opponentMeldEnd, 13);
    drawn = 1;
    playerDiscards[0]--;
    wallRemaining--;
    turn = 1;
  }

  /**
   * Opponent side of formKongFromDiscard: exposed kong on the player's discard, leaving 13 tiles.
   */
  private void formKongFromDiscardBottom()
  {
    currentTile = playerDiscards[playerDiscards[0]];

    int i;
    for (i = opponentMeldEnd; i <= 12; i++)
      if (opponentHand[i] == currentTile)
      {
        opponentHand[i] = opponentHand[opponentMeldEnd];
        break;
      }
    for (i = opponentMeldEnd + 1; i <= 12; i++)
      if (opponentHand[i] == currentTile)
      {
        opponentHand[i] = opponentHand[opponentMeldEnd + 1];
        break;
      }
    for (i = opponentMeldEnd + 2; i <= 12; i++)
      if (opponentHand[i] == currentTile)
      {
        opponentHand[i] = opponentHand[opponentMeldEnd + 2];
        break;
      }

    opponentHand[opponentMeldEnd] = opponentHand[opponentMeldEnd + 2] = currentTile;
    opponentHand[opponentMeldEnd + 1] = -10;
    opponentMeldEnd += 3;
    sortTiles(opponentHand, opponentMeldEnd, 12);
    drawn = 0;

    if (countTile(1, -10, 0, opponentMeldEnd) + countTile(1, -11, 0, opponentMeldEnd) == 4)
      winFlag = turn;

    playerDiscards[0]--;
    turn = 1;
    justMelded = true;
  }

  /**
   * Opponent counterpart of formKongFromHand. Here the four-copy search runs up to slot 13, and
   * four kongs mark winFlag -1.
   */
  private void formKongFromHandBottom()
  {
    int tile = -1;
    boolean found = false;

    for (int i = opponentMeldEnd; i < 14; i++)
      if (countTile(1, opponentHand[i], opponentMeldEnd, 13) == 4)
      {
        tile = opponentHand[i];
        found = true;
        break;
      }

    if (found)
    {
      for (int i = opponentMeldEnd; i < 13; i++)
        if (opponentHand[i] == tile)
        {
          opponentHand[i] = opponentHand[opponentMeldEnd];
          break;
        }
      for (int i = opponentMeldEnd + 1; i < 13; i++)
        if (opponentHand[i] == tile)
        {
          opponentHand[i] = opponentHand[opponentMeldEnd + 1];
          break;
        }
      for (int i = opponentMeldEnd + 2; i < 13; i++)
        if (opponentHand[i] == tile)
        {
          opponentHand[i] = opponentHand[opponentMeldEnd + 2];
          break;
        }
      for (int i = opponentMeldEnd + 3; i < 13; i++)
        if (opponentHand[i] == tile)
        {
          opponentHand[i] = opponentHand[13];
          break;
        }

      opponentHand[opponentMeldEnd] = -1;
      opponentHand[opponentMeldEnd + 1] = tile;
      opponentHand[opponentMeldEnd + 2] = -11;
      opponentMeldEnd += 3;
    }
    else
    {
      for (int i = 0; i <= opponentMeldEnd; i += 3)
      {
        if (opponentHand[i] == opponentHand[i + 1] && opponentHand[i] == opponentHand[i + 2])
          if (countTile(1, opponentHand[i], opponentMeldEnd, 13) == 1)
          {
            tile = opponentHand[i];
            found = true;
            break;
          }
      }

      if (found)
      {
        int index = indexOfTile(1, tile, 0, opponentMeldEnd - 2);
        opponentHand[index + 1] = -10;
        for (int i = opponentMeldEnd; i <= 12; i++)
          if (opponentHand[i] == tile)
          {
            opponentHand[i] = opponentHand[13];
            break;
          }
      }
    }

    sortTiles(opponentHand, opponentMeldEnd, 12);
    drawn = 0;
    wallRemaining--;
    justMelded = true;

    if (countTile(1, -10, 0, opponentMeldEnd) + countTile(1, -11, 0, opponentMeldEnd) == 4)
      winFlag = -1;
  }

  /**
   * Opponent run on the player's discard. With x-1 and x-2 in hand the run below the discard is
   * made, with x-1 alone the middle run (x-1, x, x+1), and otherwise the run above the discard.
   */
  private void formChowBottom()
  {
    int claimed = playerDiscards[playerDiscards[0]];
    boolean twoBelow = false, oneBelow = false;

    for (int i = opponentMeldEnd; i < 13; i++)
    {
      int tile = opponentHand[i];
      if (claimed % 10 > 1 && (claimed - tile == 2))
        twoBelow = true;
      if (claimed % 10 > 0 && (claimed - tile == 1))
        oneBelow = true;
    }

    if (oneBelow)
    {
      if (twoBelow)
      {
        for (int i = opponentMeldEnd; i < 13; i++)
          if (opponentHand[i] == claimed - 2)
          {
            opponentHand[i] = opponentHand[opponentMeldEnd];
            break;
          }
        for (int i = opponentMeldEnd + 1; i < 13; i++)
          if (opponentHand[i] == claimed - 1)
          {
            opponentHand[i] = opponentHand[opponentMeldEnd + 1];
            break;
          }

        // The tile displaced from opponentMeldEnd+2 is kept in slot 13, which gives the opponent
        // fourteen tiles and a discard to make on its next turn.
        opponentHand[13] = opponentHand[opponentMeldEnd + 2];
        opponentHand[opponentMeldEnd] = claimed - 2;
        opponentHand[opponentMeldEnd + 1] = claimed - 1;
        opponentHand[opponentMeldEnd + 2] = claimed;
      }
      else
      {
        for (int i = opponentMeldEnd; i < 13; i++)
          if (opponentHand[i] == claimed - 1)
          {
            opponentHand[i] = opponentHand[opponentMeldEnd];
            break;
          }
        for (int i = opponentMeldEnd + 1; i < 13; i++)
          if (opponentHand[i] == claimed + 1)
          {
            opponentHand[i] = opponentHand[opponentMeldEnd + 1];
            break;
          }

        opponentHand[13] = opponentHand[opponentMeldEnd + 2];
        opponentHand[opponentMeldEnd] = claimed - 1;
        opponentHand[opponentMeldEnd + 1] = claimed;
        opponentHand[opponentMeldEnd + 2] = claimed + 1;
      }
    }
    else
    {
      for (int i = opponentMeldEnd; i < 13; i++)
        if (opponentHand[i] == claimed + 1)
        {
          opponentHand[i] = opponentHand[opponentMeldEnd];
          break;
        }
      for (int i = opponentMeldEnd + 1; i < 13; i++)
        if (opponentHand[i] == claimed + 2)
        {
          opponentHand[i] = opponentHand[opponentMeldEnd + 1];
          break;
        }

      opponentHand[13] = opponentHand[opponentMeldEnd + 2];
      opponentHand[opponentMeldEnd] = claimed + 1;
      opponentHand[opponentMeldEnd + 1] = claimed;
      opponentHand[opponentMeldEnd + 2] = claimed + 2;
    }

    opponentMeldEnd += 3;
    sortTiles(opponentHand, opponentMeldEnd, 13);
    drawn = 1;
    playerDiscards[0]--;
    turn = 1;
  }

  /**
   * useFourth stays true only when the chosen tile is absent from the melds, meaning four copies
   * are concealed, and a concealed kong is laid. Otherwise the matching exposed pung with one
   * concealed copy is promoted, and the flag is reused to mark that it was found.
   */
  private void formChosenKong()
  {
    boolean useFourth = true;
    int tile = kongTiles[optionCursor];

    for (int i = 0; i < playerMeldEnd; i++)
      if (playerHand[i] == tile)
      {
        useFourth = false;
        break;
      }

    if (useFourth)
    {
      int n;
      for (n = playerMeldEnd; n < 13; n++)
        if (playerHand[n] == tile)
        {
          playerHand[n] = playerHand[playerMeldEnd];
          break;
        }
      for (n = playerMeldEnd + 1; n < 13; n++)
        if (playerHand[n] == tile)
        {
          playerHand[n] = playerHand[playerMeldEnd + 1];
          break;
        }
      for (n = playerMeldEnd + 2; n < 13; n++)
        if (playerHand[n] == tile)
        {
          playerHand[n] = playerHand[playerMeldEnd + 2];
          break;
        }
      for (n = playerMeldEnd + 3; n < 13; n++)
        if (playerHand[n] == tile)
        {
          playerHand[n] = playerHand[13];
          break;
        }

      playerHand[playerMeldEnd] = -1;
      playerHand[playerMeldEnd + 1] = tile;
      playerHand[playerMeldEnd + 2] = -11;
      playerMeldEnd += 3;
    }
    else
    {
      for (int i = 0; i <= playerMeldEnd; i += 3)
      {
        if (playerHand[i] == tile && playerHand[i] == playerHand[i + 1] && playerHand[i] == playerHand[i + 2])
          if (countTile(0, playerHand[i], playerMeldEnd, 13) == 1)
          {
            tile = playerHand[i];
            useFourth = true;
            break;
          }
      }

      if (useFourth)
      {
        int index = indexOfTile(0, tile, 0, playerMeldEnd - 2);
        playerHand[index + 1] = -10;
        for (int i = playerMeldEnd; i <= 12; i++)
          if (playerHand[i] == tile)
          {
            playerHand[i] = playerHand[13];
            break;
          }
      }
    }

    sortTiles(playerHand, playerMeldEnd, 12);
    drawn = 0;
    wallRemaining--;
    optionCursor = -1;
    justMelded = true;

    if (countTile(0, -10, 0, playerMeldEnd) + countTile(0, -11, 0, playerMeldEnd) == 4)
      winFlag = -1;
  }

  /**
   * Lists every kong the player could make. Four equal concealed tiles are counted from each slot
   * onward, so a sorted group of four is listed once, from its first copy. Each exposed pung with
   * its fourth copy concealed is also listed. turn is 0 here, so countTile reads playerHand.
   */
  private boolean checkKongTop()
  {
    kongTiles[0] = 0;
    boolean canWin = false;

    for (int i = playerMeldEnd; i <= 10; i++)
      if (countTile(turn, playerHand[i], i, 13) == 4)
      {
        canWin = true;
        kongTiles[0]++;
        kongTiles[kongTiles[0]] = playerHand[i];
      }
    for (int i = 0; i < playerMeldEnd; i += 3)
      if (playerHand[i] == playerHand[i + 1] && playerHand[i] == playerHand[i + 2])
        if (countTile(turn, playerHand[i], playerMeldEnd, 13) == 1)
        {
          canWin = true;
          kongTiles[0]++;
          kongTiles[kongTiles[0]] = playerHand[i];
        }

    return canWin;
  }

  /**
   * Same test for the opponent; once it is ready, only a concealed set of four counts.
   */
  private boolean checkKongBottom()
  {
    for (int i = opponentMeldEnd; i <= 11; i++)
      if (countTile(turn, opponentHand[i], opponentMeldEnd, 13) == 4)
        return true;

    if (opponentReady)
      return false;

    for (int i = 0; i < opponentMeldEnd; i += 3)
      if (opponentHand[i] == opponentHand[i + 1] && opponentHand[i] == opponentHand[i + 2])
        if (countTile(turn, opponentHand[i], opponentMeldEnd, 13) == 1)
          return true;

    return false;
  }

  /**
   * Tries seven pairs first, then the standard shape. The hand is copied and put back because both
   * checks reorder it, while winningHand keeps what the run check wrote.
   */
  private boolean checkWinTop()
  {
    int[] hand = new int[14];
    for (int i = 0; i <= 13; i++)
      hand[i] = playerHand[i];

    sortTiles(playerHand, playerMeldEnd, 13);
    boolean achieved = checkSevenPairs(playerMeldEnd, playerHand);

    if (!achieved)
      achieved = checkWinRunTop(playerMeldEnd, false);

    for (int i = 0; i <= 13; i++)
      playerHand[i] = hand[i];

    return achieved;
  }

  private boolean checkWinBottom()
  {
    int[] hand = new int[14];
    for (int i = 0; i <= 13; i++)
      hand[i] = opponentHand[i];

    sortTiles(opponentHand, opponentMeldEnd, 13);
    boolean achieved = checkSevenPairs(opponentMeldEnd, opponentHand);

    if (!achieved)
      achieved = checkWinRunBottom(opponentMeldEnd, false);

    for (int i = 0; i <= 13; i++)
      opponentHand[i] = hand[i];

    return achieved;
  }

  /**
   * Mirror of checkWinRunTop on opponentHand.
   */
  private boolean checkWinRunBottom(int pos, boolean checkedPair)
  {
    sortTiles(opponentHand, pos, 13);

    if (!checkedPair)
      if (opponentHand[pos] == opponentHand[pos + 1])
        if (pos + 2 == 14 || checkWinRunBottom(pos + 2, true))
        {
          winningHand[12] = opponentHand[pos];
          winningHand[13] = opponentHand[pos];
          return true;
        }

    if (pos < 12 && opponentHand[pos] == opponentHand[pos + 1] && opponentHand[pos] == opponentHand[pos + 2])
    {
      if (pos == 11)
      {
        winningHand[11] = winningHand[10] = winningHand[9] = opponentHand[pos];
        return true;
      }
      if (checkWinRunBottom(pos + 3, checkedPair))
      {
        if (checkedPair)
        {
          winningHand[pos - 2] = opponentHand[pos];
          winningHand[pos - 1] = opponentHand[pos];
          winningHand[pos] = opponentHand[pos];
        }
        else
        {
          winningHand[pos] = opponentHand[pos];
          winningHand[pos + 1] = opponentHand[pos];
          winningHand[pos + 2] = opponentHand[pos];
        }
        return true;
      }
    }

    if (opponentHand[pos] < 30)
    {
      int nextIndex = indexOfTile(1, opponentHand[pos] + 1, pos + 1, 13);
      int secondIndex = indexOfTile(1, opponentHand[pos] + 2, pos + 1, 13);

      if (nextIndex != -1 && secondIndex != -1)
      {
        if (pos == 11)
        {
          winningHand[9] = opponentHand[pos];
          winningHand[10] = opponentHand[pos] + 1;
          winningHand[11] = opponentHand[pos] + 2;
          return true;
        }
        opponentHand[nextIndex] = opponentHand[pos + 1];
        opponentHand[pos + 1] = opponentHand[pos] + 1;
        opponentHand[secondIndex] = opponentHand[pos + 2];
        opponentHand[pos + 2] = opponentHand[pos] + 2;

        if (checkWinRunBottom(pos + 3, checkedPair))
        {
          if (checkedPair)
          {
            winningHand[pos - 2] = opponentHand[pos];
            winningHand[pos - 1] = opponentHand[pos] + 1;
            winningHand[pos] = opponentHand[pos] + 2;
          }
          else
          {
            winningHand[pos] = opponentHand[pos];
            winningHand[pos + 1] = opponentHand[pos] + 1;
            winningHand[pos + 2] = opponentHand[pos] + 2;
          }
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Queues an opponent run claim on the player's discard when one of the three runs fits. It is
   * not queued if the opponent is ready or already holds a copy of the discard among its concealed
   * slots up to 12.
   */
  private boolean checkOpponentRunOffer()
  {
    if (opponentReady)
      return false;

    int claimed = playerDiscards[playerDiscards[0]];
    if (claimed >= 30)
      return false;

    boolean twoBelow = false, oneBelow = false, oneAbove = false, twoAbove = false;

    for (int i = opponentMeldEnd; i < 13; i++)
    {
      int tile = opponentHand[i];
      if (claimed % 10 > 1 && (claimed - tile == 2))
        twoBelow = true;
      if (claimed % 10 > 0 && (claimed - tile == 1))
        oneBelow = true;
      if (claimed % 10 < 8 && tile - claimed == 1)
        oneAbove = true;
      if (claimed % 10 < 7 && tile - claimed == 2)
        twoAbove = true;
    }

    if (!(twoBelow & oneBelow) && !(oneBelow & oneAbove) && !(oneAbove & twoAbove) || countTile(1, claimed, opponentMeldEnd, 12) != 0)
      return false;

    pendingAction = 4;
    pendingTurn = 0;
    return true;
  }

  /**
   * Opponent counterpart of prepareWinCheck.
   */
  private void prepareOpponentWin()
  {
    int[] hand = new int[14];
    state = 11;

    if (drawn == 0)
    {
      opponentHand[13] = playerDiscards[playerDiscards[0]];
      currentTile = opponentHand[13];
    }
    else
      winFlag = -1;

    winner = 1;
    turn = 1;
    drawn = 1;

    for (int i = 0; i < 14; i++)
      hand[i] = opponentHand[i];

    computeScore();

    for (int i = 0; i < 14; i++)
      opponentHand[i] = hand[i];
  }

  /**
   * turn 0 means the player just discarded, so the opponent's win is tested; turn 1 tests the
   * player on the opponent's discard and lights the win slot. Either win moves to state 8.
   */
  private boolean checkWinOnDiscard()
  {
    winOffered = false;

    if (turn == 0)
    {
      currentTile = playerDiscards[playerDiscards[0]];
      if (canOpponentWinWith(currentTile))
      {
        state = 8;
        return true;
      }
    }
    else
    {
      currentTile = opponentDiscards[opponentDiscards[0]];
      if (canPlayerWinWith(currentTile))
      {
        winOffered = true;
        state = 8;
        return true;
      }
    }

    return false;
  }

  /**
   * Puts the tile in slot 13 and tries seven pairs, then the standard shape confirmed by
   * confirmWin. The hand is restored afterwards, while winningHand keeps the layout found.
   */
  private boolean canPlayerWinWith(int tile)
  {
    playerHand[13] = tile;
    int[] hand = new int[14];
    for (int i = 0; i <= 13; i++)
      hand[i] = playerHand[i];

    sortTiles(playerHand, playerMeldEnd, 13);
    boolean achieved = checkSevenPairs(playerMeldEnd, playerHand);
    if (!achieved && (achieved = checkWinRunTop(playerMeldEnd, false)))
      achieved = confirmWin();

    for (int i = 0; i <= 13; i++)
      playerHand[i] = hand[i];

    return achieved;
  }

  private boolean canOpponentWinWith(int tile)
  {
    opponentHand[13] = tile;
    int[] hand = new int[14];
    for (int i = 0; i <= 13; i++)
      hand[i] = opponentHand[i];

    sortTiles(opponentHand, opponentMeldEnd, 13);
    boolean achieved = checkSevenPairs(opponentMeldEnd, opponentHand);
    if (!achieved && (achieved = checkWinRunBottom(opponentMeldEnd, false)))
      achieved = confirmWin();

    for (int i = 0; i <= 13; i++)
      opponentHand[i] = hand[i];

    return achieved;
  }

  /**
   * Always returns true, so a standard-shape match found by the run check stands.
   */
  private static boolean confirmWin()
  {
    return true;
  }

  private void computeScore()
  {
    if (winner == 0)
    {
      LoadingScreen.sounds[4].play(1);
      // Seven pairs copies the hand, already sorted by checkSevenPairs, into winningHand.
      // Otherwise each meld slot is translated so the meld reads as three plain tiles: -1 and -10
      // take the next slot's tile and -11 takes the previous one, turning -1, 5, -11 and 5, -10, 5
      // into 5, 5, 5. The run check then fills the concealed part.
      if (checkSevenPairs(playerMeldEnd, playerHand))
      {
        for (int i = 0; i < 14; i++)
          winningHand[i] = playerHand[i];
      }
      else
      {
        // meld markers are replaced by the tile they stand for
        for (int i = 0; i < playerMeldEnd; i++)
        {
          if (playerHand[i] != -1 && playerHand[i] != -10)
          {
            if (playerHand[i] == -11)
              winningHand[i] = playerHand[i - 1];
            else
              winningHand[i] = playerHand[i];
          }
          else
            winningHand[i] = playerHand[i + 1];
        }
        checkWinRunTop(playerMeldEnd, false);
      }
    }
    else
    {
      LoadingScreen.sounds[5].play(1);
      if (checkSevenPairs(opponentMeldEnd, opponentHand))
      {
        for (int i = 0; i < 14; i++)
          winningHand[i] = opponentHand[i];
      }
      else
      {
        for (int i = 0; i < opponentMeldEnd; i++)
        {
          if (opponentHand[i] != -1 && opponentHand[i] != -10)
          {
            if (opponentHand[i] == -11)
              winningHand[i] = opponentHand[i - 1];
            else
              winningHand[i] = opponentHand[i];
          }
          else
            winningHand[i] = opponentHand[i + 1];
          checkWinRunBottom(opponentMeldEnd, false);
        }
      }
    }

    // Four kongs score their own line and skip the pattern checks below.
    int meldEnd = winner == 1 ? opponentMeldEnd : playerMeldEnd;
    scoreLineCount = 0;
    if (countTile(winner, -10, 0, meldEnd) + countTile(winner, -11, 0, meldEnd) == 4)
    {
      scoreNames[scoreLineCount] = LoadingScreen.texts[13];
      scoreValues[scoreLineCount] += 8;
      scoreLineCount++;
    }
    else
    {
      // Big four winds, a triple of each wind 30 to 33, comes before small four winds. Big dragons
      // come before small dragons, which come before counted dragon pungs, so each family scores
      // at most once.
      if (hasBigFourWinds())
      {
        scoreNames[scoreLineCount] = LoadingScreen.texts[15];
        scoreValues[scoreLineCount] = 16;
        scoreLineCount++;
      }
      else if (hasSmallFourWinds())
      {
        scoreNames[scoreLineCount] = LoadingScreen.texts[16];
        scoreValues[scoreLineCount] = 8;
        scoreLineCount++;
      }

      if (hasBigDragons())
      {
        scoreNames[scoreLineCount] = LoadingScreen.texts[17];
        scoreValues[scoreLineCount] = 8;
        scoreLineCount++;
      }
      else if (hasSmallDragons())
      {
        scoreNames[scoreLineCount] = LoadingScreen.texts[18];
        scoreValues[scoreLineCount] = 4;
        scoreLineCount++;
      }
      else
      {
        int dragonPungs = countDragonPungs();
        if (dragonPungs > 0)
        {
          scoreNames[scoreLineCount] = LoadingScreen.texts[19];
          scoreValues[scoreLineCount] = dragonPungs;
          scoreLineCount++;
        }
      }

      // Five concealed sets take a single line. Otherwise three or four earn their own line, and
      // all pungs can add another.
      int concealedPungs = countConcealedPungs();
      if (concealedPungs == 5)
      {
        scoreNames[scoreLineCount] = LoadingScreen.texts[20];
        scoreValues[scoreLineCount] = 8;
        scoreLineCount++;
      }
      else
      {
        if (concealedPungs == 4)
        {
          scoreNames[scoreLineCount] = LoadingScreen.texts[21];
          scoreValues[scoreLineCount] = 5;
          scoreLineCount++;
        }
        else if (concealedPungs == 3)
        {
          scoreNames[scoreLineCount] = LoadingScreen.texts[22];
          scoreValues[scoreLineCount] = 2;
          scoreLineCount++;
        }
        if (isAllPungs())
        {
          scoreNames[scoreLineCount] = LoadingScreen.texts[23];
          scoreValues[scoreLineCount] = 4;
          scoreLineCount++;
        }
      }

      // A pure suit is worth 8, or 13 as nine gates. A mixed suit, tested only when the hand is
      // not pure, is worth 4.
      if (isPureSuit())
      {
        if (isNineGates(meldEnd))
        {
          scoreNames[scoreLineCount] = LoadingScreen.texts[46];
          scoreValues[scoreLineCount] = 13;
        }
        else
        {
          scoreNames[scoreLineCount] = LoadingScreen.texts[24];
          scoreValues[scoreLineCount] = 8;
        }
        scoreLineCount++;
      }
      else if (isMixedSuit())
      {
        scoreNames[scoreLineCount] = LoadingScreen.texts[25];
        scoreValues[scoreLineCount] = 4;
        scoreLineCount++;
      }

      if (isAllSimples(winningHand))
      {
        scoreNames[scoreLineCount] = LoadingScreen.texts[44];
        scoreValues[scoreLineCount] = 1;
        scoreLineCount++;
      }
      if (hasStraight(meldEnd))
      {
        scoreNames[scoreLineCount] = LoadingScreen.texts[43];
        scoreValues[scoreLineCount] = 2;
        scoreLineCount++;
      }
      if (hasDoubleSequence(meldEnd, winningHand))
      {
        scoreNames[scoreLineCount] = LoadingScreen.texts[42];
        scoreValues[scoreLineCount] = 1;
        scoreLineCount++;
      }
      if (isAllSequences())
      {
        scoreNames[scoreLineCount] = LoadingScreen.texts[26];
        scoreValues[scoreLineCount] = 2;
        scoreLineCount++;
      }
      if (isLastTile())
      {
        scoreNames[scoreLineCount] = LoadingScreen.texts[27];
        scoreValues[scoreLineCount] = 1;
        scoreLineCount++;
      }

      // Concealed and self-drawn gives 3, concealed alone gives 1, and self-drawn with melds gives
      // 1.
      if (isConcealedHand(winner == 1 ? opponentHand : playerHand, meldEnd) && winFlag == -1)
      {
        scoreNames[scoreLineCount] = LoadingScreen.texts[30];
        scoreValues[scoreLineCount] = 3;
        scoreLineCount++;
      }
      else if (isConcealedHand(winner == 1 ? opponentHand : playerHand, meldEnd))
      {
        scoreNames[scoreLineCount] = LoadingScreen.texts[31];
        scoreValues[scoreLineCount] = 1;
        scoreLineCount++;
      }
      else if (winFlag == -1)
      {
        scoreNames[scoreLineCount] = LoadingScreen.texts[32];
        scoreValues[scoreLineCount] = 1;
        scoreLineCount++;
      }

      // the dealer's winning streak
      if (winner == LoadingScreen.dealer)
      {
        // A dealer win with no streak scores 1. With a streak of n it scores 2n+1, so a streak of
        // 2 gives 5, and the streak grows by one. A non-dealer win scores the current streak the
        // same way and resets it to 0.
        if (LoadingScreen.dealerStreak == 0)
        {
          scoreNames[scoreLineCount] = LoadingScreen.texts[34];
          scoreValues[scoreLineCount] = 1;
        }
        else
        {
          scoreNames[scoreLineCount] = LoadingScreen.texts[35] + LoadingScreen.dealerStreak + LoadingScreen.texts[36] + LoadingScreen.dealerStreak;
          scoreValues[scoreLineCount] = LoadingScreen.dealerStreak * 2 + 1;
        }
        scoreLineCount++;
        LoadingScreen.dealerStreak = LoadingScreen.dealerStreak + 1;
      }
      else
      {
        if (LoadingScreen.dealerStreak > 0)
        {
          scoreNames[scoreLineCount] = LoadingScreen.texts[35] + LoadingScreen.dealerStreak + LoadingScreen.texts[36] + LoadingScreen.dealerStreak;
          scoreValues[scoreLineCount] = LoadingScreen.dealerStreak * 2 + 1;
        }
        else
        {
          scoreNames[scoreLineCount] = LoadingScreen.texts[34];
          scoreValues[scoreLineCount] = 1;
        }
        scoreLineCount++;
        LoadingScreen.dealerStreak = 0;
      }

      if (hasSeatWindPung())
      {
        scoreNames[scoreLineCount] = LoadingScreen.texts[38];
        scoreValues[scoreLineCount] = 1;
        scoreLineCount++;
      }
      if (justMelded)
      {
        scoreNames[scoreLineCount] = LoadingScreen.texts[39];
        scoreValues[scoreLineCount] = 1;
        scoreLineCount++;
      }
      if (winner == 0 ? playerReady : opponentReady)
      {
        scoreNames[scoreLineCount] = LoadingScreen.texts[45];
        scoreValues[scoreLineCount] = 1;
        scoreLineCount++;
      }
    }

    // Seven pairs, possible only with no melds, adds 4.
    if (checkSevenPairs(meldEnd, winningHand))
    {
      scoreNames[scoreLineCount] = LoadingScreen.texts[41];
      scoreValues[scoreLineCount] = 4;
      scoreLineCount++;
    }

    int total = 0;
    for (int i = 0; i <= scoreLineCount; i++)
      total += scoreValues[i];
    // The total is capped at 13 before multiplying by 200, so a hand worth 15 pays 2600 and one
    // worth 6 pays 1200.
    if (total > 13)
      total = 13;
    payout = total * 200;
  }

  private static void toggleSeat()
  {
    LoadingScreen.dealer = LoadingScreen.dealer == 0 ? 1 : 0;
  }

  /**
   * Takes two passes. The first draws into slot 13 and returns, so the drawn tile can be painted.
   * The next decides between a self-drawn win, a kong queued as pendingAction 3 for the next pass,
   * and a discard.
   */
  private void opponentTurn()
  {
    if (drawn == 0)
    {
      drawn = 1;
      opponentHand[13] = drawFromWall();
      currentTile = opponentHand[13];
      return;
    }

    if (checkWinBottom())
    {
      pendingAction = 6;
      prepareOpponentWin();
      winFlag = -1;
      return;
    }

    if (checkKongBottom())
    {
      pendingAction = 3;
      justMelded = false;
      return;
    }

    // After the discard, winFlag 1 marks any win as being on a discard. The player's win is tested
    // first, and claim offers are skipped once the player is ready.
    justMelded = false;
    opponentDiscard();
    winFlag = 1;
    checkWinOnDiscard();
    if (!playerReady)
    {
      pungOffered = checkPungOffer();
      kongOffered = checkKongOffer();
      chowOffered = checkRunOffer();
    }

    // An offered win returns before the drawn-game test, so the last discard can still be won.
    if (winOffered)
      return;

    if (discardsLeft <= 0)
    {
      state = 10;
      drawn = 0;
      LoadingScreen.sounds[5].play(1);
      return;
    }

    // The turn goes to the player, who then draws, only when nothing is offered; any open offer
    // leaves the choice to the claim menu.
    if (!chowOffered && !kongOffered)
    {
      if (pungOffered)
        return;
      turn = 0;
      pendingTurn = -1;
      drawn = 0;
    }
  }

  /**
   * Offers the player a run on the opponent's last discard when any of the three runs fits in the
   * concealed part; honours never qualify.
   */
  private boolean checkRunOffer()
  {
    int claimed = opponentDiscards[opponentDiscards[0]];
    if (claimed >= 30)
      return false;

    boolean twoBelow = false, oneBelow = false, oneAbove = false, twoAbove = false;

    for (int i = playerMeldEnd; i < 13; i++)
    {
      int tile = playerHand[i];
      if (claimed % 10 > 1 && (claimed - tile == 2))
        twoBelow = true;
      if (claimed % 10 > 0 && (claimed - tile == 1))
        oneBelow = true;
      if (claimed % 10 < 8 && tile - claimed == 1)
        oneAbove = true;
      if (claimed % 10 < 7 && tile - claimed == 2)
        twoAbove = true;
    }

    if (!(twoBelow & oneBelow) && !(oneBelow & oneAbove) && !(oneAbove & twoAbove))
      return false;

    state = 6;
    chowOffered = true;
    return true;
  }

  /**
   * Exactly two matching concealed tiles make a pung. On turn 1 it is offered to the player in
   * state 4; on turn 0 it is queued for the opponent unless the opponent is ready. Three copies
   * are handled by checkKongOffer, which offers pung as well.
   */
  private boolean checkPungOffer()
  {
    if (turn == 0 && opponentReady)
      return false;

    if (turn == 1)
    {
      currentTile = opponentDiscards[opponentDiscards[0]];
      if (countTile(0, currentTile, playerMeldEnd, 12) == 2)
      {
        state = 4;
        pungOffered = true;
        return true;
      }
    }
    else
    {
      currentTile = playerDiscards[playerDiscards[0]];
      if (countTile(1, currentTile, opponentMeldEnd, 12) == 2)
      {
        pendingAction = 1;
        pendingTurn = 1;
        return true;
      }
    }

    return false;
  }

  /**
   * Three matching concealed tiles allow a kong claim on the other side's last discard. The player
   * gets both kong and pung lit in state 5, while the opponent queues pendingAction 2 unless it is
   * ready.
   */
  private boolean checkKongOffer()
  {
    if (turn == 1)
    {
      currentTile = opponentDiscards[opponentDiscards[0]];
      if (countTile(0, currentTile, playerMeldEnd, 12) == 3)
      {
        state = 5;
        kongOffered = true;
        pungOffered = true;
        return true;
      }
    }
    else
    {
      currentTile = playerDiscards[playerDiscards[0]];
      if (countTile(1, currentTile, opponentMeldEnd, 12) == 3)
      {
        if (opponentReady)
          return false;
        pendingAction = 2;
        pendingTurn = 1;
        return true;
      }
    }

    return false;
  }

  /**
   * Chooses the opponent's discard from fourteen sorted tiles. sets and pairs measure how close
   * the hand is to complete, and the suit counters weigh meld groups as three tiles each and
   * concealed tiles as one.
   */
  private void opponentDiscard()
  {
    currentTile = opponentHand[13];
    sortTiles(opponentHand, opponentMeldEnd, 13);
    int pairs = 0;
    int sets = 0;
    int lastTile = -1;
    int suit0 = 0;
    int suit1 = 0;
    int suit2 = 0;
    int honours = 0;

    for (int i = 0; i < opponentMeldEnd; i += 2)
      if (opponentHand[i] == opponentHand[i + 1] || opponentHand[i] == -1 || opponentHand[i + 1] == -10)
        sets++;

    for (int i = opponentMeldEnd; i < 14; i++)
      if (lastTile != opponentHand[i])
      {
        lastTile = opponentHand[i];
        if (countTile(turn, lastTile, i, 13) >= 3)
          sets++;
      }

    for (int i = 0; i < opponentMeldEnd; i += 2)
    {
      if (opponentHand[i] == -1)
        lastTile = opponentHand[i + 1];
      else
        lastTile = opponentHand[i];
      if (lastTile >= 30)
        honours += 3;
      else if (lastTile >= 20)
        suit2 += 3;
      else if (lastTile >= 10)
        suit1 += 3;
      else
        suit0 += 3;
    }

    for (int i = opponentMeldEnd; i < 14; i++)
    {
      if (opponentHand[i] >= 30)
        honours++;
      else if (opponentHand[i] >= 20)
        suit2++;
      else if (opponentHand[i] >= 10)
        suit1++;
      else
        suit0++;
    }

    for (int i = opponentMeldEnd; i < 13; i++)
      if (opponentHand[i] != lastTile && (lastTile = opponentHand[i]) == opponentHand[i + 1])
        pairs++;

    int discard = -1;
    try
    {
      if (opponentReady)
      {
        // a ready hand throws the drawn tile away
        for (int i = opponentMeldEnd; i < 14; i++)
          if (opponentHand[i] == currentTile)
          {
            discard = i;
            break;
          }
      }
      else if (opponentMeldEnd != 12)
      {
        // With fewer than five pairs and sets, and not four melds down, a flush plan is tried. If
        // the melds keep to one number suit plus honours, the largest suit is picked. When that
        // suit and the honours reach 13 tiles, the first off-suit number tile is thrown; when the
        // suit alone reaches 13, honours may go as well.
        if (pairs + sets >= 5)
        {
          // close to a full hand: no suit plan
        }
        else
        {
          boolean pureFlush = true;
          boolean halfFlush = true;
          int suit = opponentHand[0] / 10;
          for (int i = 0; i < opponentMeldEnd; i++)
          {
            if (opponentHand[i] >= 30)
              pureFlush = false;
            else if (opponentHand[i] / 10 != suit)
            {
              if (suit > 2)
                suit = opponentHand[i] / 10;
              else
              {
                pureFlush = false;
                halfFlush = false;
              }
            }
          }

          if (halfFlush)
          {
            suit = 0;
            int best = suit0;
            if (suit0 < suit1)
            {
              suit = 1;
              best = suit1;
            }
            if (best < suit2)
            {
              suit = 2;
              best = suit2;
            }
            if (best + honours < 13)
            {
              halfFlush = false;
              pureFlush = false;
            }
            else if (best < 13)
              pureFlush = false;
          }

          if (halfFlush)
            for (int i = opponentMeldEnd; i < 14; i++)
              if (opponentHand[i] < 30 && opponentHand[i] / 10 != suit)
              {
                discard = i;
                break;
              }

          if (pureFlush && discard == -1)
            for (int i = opponentMeldEnd; i < 14; i++)
              if (opponentHand[i] / 10 != suit)
              {
                discard = i;
                break;
              }
        }
      }

      // a lone honour tile
      if (discard == -1)
        for (int i = opponentMeldEnd + 1; i < 14; i++)
          if (opponentHand[i] >= 30
              && (i == 13 && opponentHand[i] != opponentHand[i - 1] || i < 13 && opponentHand[i] != opponentHand[i - 1] && opponentHand[i] != opponentHand[i + 1]))
          {
            discard = i;
            break;
          }

      // a tile far from its neighbours
      if (discard == -1)
      {
        // First and last tiles are tested on one side only, while an inner tile must be more than
        // two codes from both neighbours. Each inner match is kept, and the scan stops early at a
        // rank-0 tile or at code 8; otherwise the last match wins.
        if (opponentHand[opponentMeldEnd] < opponentHand[opponentMeldEnd + 1] - 2)
          discard = opponentMeldEnd;
        else if (opponentHand[13] > opponentHand[12] + 2)
          discard = 13;
        else
          for (int i = opponentMeldEnd + 1; i < 13; i++)
            if (opponentHand[i] < opponentHand[i + 1] - 2 && opponentHand[i] > opponentHand[i - 1] + 2)
            {
              discard = i;
              if (opponentHand[i] % 10 == 0 || opponentHand[i] == 8)
                break;
            }
      }

      if (discard == -1)
      {
        // The same search with a gap of more than one, for tiles without a direct neighbour.
        if (opponentHand[opponentMeldEnd] < opponentHand[opponentMeldEnd + 1] - 1)
          discard = opponentMeldEnd;
        else if (opponentHand[13] > opponentHand[12] + 1)
          discard = 13;
        else
          for (int i = opponentMeldEnd; i < 13; i++)
            if (opponentHand[i] < opponentHand[i + 1] - 1 && opponentHand[i] > opponentHand[i - 1] + 1)
            {
              discard = i;
              if (opponentHand[i] % 10 == 0 || opponentHand[i] == 8)
                break;
            }
      }

      if (discard == -1)
        discard = findPairDiscard();

      if (discard == -1)
        for (int i = opponentMeldEnd; i < 14; i++)
          if (opponentHand[i] == currentTile)
          {
            discard = i;
            break;
          }
    }
    catch (Exception e)
    {
      // Any exception from these index probes leaves discard at -1, which falls back to slot 13,
      // the drawn tile.
      discard = -1;
    }

    if (discard < 0)
      discard = 13;

    // The tile goes on the opponent's pile, slot 13 fills the hole, and the thirteen kept tiles
    // are resorted.
    opponentDiscards[0]++;
    opponentDiscards[opponentDiscards[0]] = opponentHand[discard];
    opponentHand[discard] = opponentHand[13];
    drawn = 0;
    sortTiles(opponentHand, opponentMeldEnd, 12);
    discardsLeft--;

    // A concealed hand that now waits on some tile declares ready, shown by the pendingAction 7
    // banner after a 500 ms pause. checkWaitBottom returns on success without putting opponentHand
    // back, so the copy taken here is restored.
    if (!opponentReadyChecked && !opponentReady)
    {
      int[] hand = new int[14];
      for (int i = 0; i < 14; i++)
        hand[i] = opponentHand[i];
      if (isConcealedHand(hand, opponentMeldEnd))
      {
        if (checkWaitBottom())
        {
          opponentReady = true;
          pendingAction = 7;
          sleep(500L);
        }
        for (int i = 0; i < 14; i++)
          opponentHand[i] = hand[i];
      }
      opponentReadyChecked = false;
    }
  }

  /**
   * Looks for isolated pairs, with no tile within one code on either side, and returns the index
   * of the last one when there are two or more. Failing that, two or more isolated two-tile runs
   * do the same; otherwise it returns -1. An end pair in slots 12 and 13 returns 13.
   */
  private int findPairDiscard()
  {
    int previous = opponentHand[opponentMeldEnd];
    int pairs = 0;
    int index = -1;
    int start = opponentMeldEnd;

    if (opponentHand[start] == opponentHand[start + 1] && opponentHand[start] < opponentHand[start + 2] - 1)
    {
      pairs = 1;
      index = start;
    }
    for (int i = start + 1; i < 12; i++)
    {
      if (opponentHand[i] != previous && opponentHand[i] == opponentHand[i + 1] && opponentHand[i] < opponentHand[i + 2] - 1 && opponentHand[i] > opponentHand[i - 1] + 1)
      {
        pairs++;
        index = i;
      }
      previous = opponentHand[i];
    }
    if (opponentHand[11] < opponentHand[12] - 1 && opponentHand[12] == opponentHand[13])
    {
      pairs++;
      index = 13;
    }
    if (pairs >= 2)
      return index;

    int partials = 0;
    if (opponentHand[start] == opponentHand[start + 1] - 1 && opponentHand[start] < opponentHand[start + 2] - 2)
    {
      partials = 1;
      index = start;
    }
    for (int i = start + 1; i < 12; i++)
    {
      if (opponentHand[i] > opponentHand[i - 1] + 1 && opponentHand[i] == opponentHand[i + 1] - 1 && opponentHand[i] < opponentHand[i + 2] - 2)
      {
        partials++;
        index = i;
      }
    }
    if (opponentHand[11] < opponentHand[12] - 1 && opponentHand[12] == opponentHand[13] - 1)
    {
      partials++;
      index = 13;
    }
    if (partials >= 2)
      return index;

    return -1;
  }

  /**
   * Tries each possible discard: copying slot 13 over slot n removes tile n, and n = 13 keeps the
   * first thirteen, which is throwing the drawn tile. The hand counts as ready if any result waits
   * on a tile or passes the seven-pairs test; only concealed hands are tried.
   */
  private boolean checkReadyAfterDiscard()
  {
    int[] hand = new int[14];
    for (int i = 0; i < 14; i++)
      hand[i] = playerHand[i];

    if (!isConcealedHand(hand, playerMeldEnd))
    {
      for (int i = 0; i < 14; i++)
        playerHand[i] = hand[i];
      return false;
    }

    // try throwing away each tile and look for a waiting hand
    for (int n = playerMeldEnd; n < 14; n++)
    {
      playerHand[n] = playerHand[13];
      if (checkWaitTop())
      {
        for (int i = 0; i < 14; i++)
          playerHand[i] = hand[i];
        return true;
      }
      if (checkSevenPairs(playerMeldEnd, playerHand))
      {
        for (int i = 0; i < 14; i++)
          playerHand[i] = hand[i];
        return true;
      }
      for (int i = 0; i < 14; i++)
        playerHand[i] = hand[i];
    }

    return false;
  }

  /**
   * Candidates are every code below 37 with rank below 9 that equals, or is one away from, a tile
   * in the concealed part or slot 13; a concealed 14 adds 13, 14 and 15. Each candidate goes in
   * slot 13 and is tested as a finished hand, and slots 0 to 12 are put back before each try and
   * on return.
   */
  private boolean checkWaitTop()
  {
    int[] candidates = new int[43];
    int count = 0;
    for (int tile = 0; tile < 37; tile++)
    {
      if (tile % 10 < 9)
      {
        for (int i = playerMeldEnd; i < 14; i++)
          if (playerHand[i] + 1 == tile || playerHand[i] == tile || playerHand[i] - 1 == tile)
          {
            candidates[count] = tile;
            count++;
            break;
          }
      }
    }

    int[] hand = new int[13];
    for (int i = 0; i < 13; i++)
      hand[i] = playerHand[i];

    for (int n = 0; n < count; n++)
    {
      for (int i = 0; i < 13; i++)
        playerHand[i] = hand[i];
      playerHand[13] = candidates[n];
      if (checkWinRunTop(playerMeldEnd, false))
      {
        for (int i = 0; i < 13; i++)
          playerHand[i] = hand[i];
        return true;
      }
      if (checkSevenPairs(playerMeldEnd, playerHand))
      {
        for (int i = 0; i < 13; i++)
          playerHand[i] = hand[i];
        return true;
      }
    }

    for (int i = 0; i < 13; i++)
      playerHand[i] = hand[i];
    return false;
  }

  /**
   * Same search for the opponent. It returns on the first success without putting opponentHand
   * back, and restores the hand only after every candidate fails.
   */
  private boolean checkWaitBottom()
  {
    int[] candidates = new int[43];
    int count = 0;
    for (int tile = 0; tile < 37; tile++)
    {
      if (tile % 10 < 9)
      {
        for (int i = opponentMeldEnd; i < 14; i++)
          if (opponentHand[i] + 1 == tile || opponentHand[i] == tile || opponentHand[i] - 1 == tile)
          {
            candidates[count] = tile;
            count++;
            break;
          }
      }
    }

    int[] hand = new int[14];
    for (int i = 0; i < 14; i++)
      hand[i] = opponentHand[i];

    for (int n = 0; n < count; n++)
    {
      for (int i = 0; i < 14; i++)
        opponentHand[i] = hand[i];
      opponentHand[13] = candidates[n];
      if (checkWinRunBottom(opponentMeldEnd, false))
        return true;
    }

    for (int i = 0; i < 14; i++)
      opponentHand[i] = hand[i];
    return false;
  }

  /**
   * Decides whether playerHand from pos to 13 splits into sets and one pair. At pos it tries the
   * pair first (once, tracked by checkedPair), then a triple, then a run built by swapping the
   * next two codes into pos+1 and pos+2. Sorting the tail on entry keeps its lowest tile at pos,
   * so one of those three must start there. A pair ending at slot 13, or a set starting at 11,
   * closes the hand.
   */
  private boolean checkWinRunTop(int pos, boolean checkedPair)
  {
    sortTiles(playerHand, pos, 13);

    if (!checkedPair)
      if (playerHand[pos] == playerHand[pos + 1])
        if (pos + 2 == 14 || checkWinRunTop(pos + 2, true))
        {
          winningHand[12] = playerHand[pos];
          winningHand[13] = playerHand[pos];
          return true;
        }

    if (pos < 12 && playerHand[pos] == playerHand[pos + 1] && playerHand[pos] == playerHand[pos + 2])
    {
      if (pos == 11)
      {
        winningHand[11] = winningHand[10] = winningHand[9] = playerHand[pos];
        return true;
      }
      if (checkWinRunTop(pos + 3, checkedPair))
      {
        // Sets are written into winningHand as the recursion unwinds. Once the pair is taken, the
        // remaining sets shift two slots lower so the pair can sit in 12 and 13. For example, with
        // no melds, a pair at 0 and a run at 2 writes the run into slots 0 to 2.
        if (checkedPair)
        {
          winningHand[pos - 2] = playerHand[pos];
          winningHand[pos - 1] = playerHand[pos];
          winningHand[pos] = playerHand[pos];
        }
        else
        {
          winningHand[pos] = playerHand[pos];
          winningHand[pos + 1] = playerHand[pos];
          winningHand[pos + 2] = playerHand[pos];
        }
        return true;
      }
    }

    if (playerHand[pos] < 30)
    {
      int nextIndex = indexOfTile(0, playerHand[pos] + 1, pos + 1, 13);
      int secondIndex = indexOfTile(0, playerHand[pos] + 2, pos + 1, 13);

      if (nextIndex != -1 && secondIndex != -1)
      {
        if (pos == 11)
        {
          winningHand[9] = playerHand[pos];
          winningHand[10] = playerHand[pos] + 1;
          winningHand[11] = playerHand[pos] + 2;
          return true;
        }
        // The run branch leaves playerHand rearranged, so every caller copies the hand back
        // afterwards.
        playerHand[nextIndex] = playerHand[pos + 1];
        playerHand[pos + 1] = playerHand[pos] + 1;
        playerHand[secondIndex] = playerHand[pos + 2];
        playerHand[pos + 2] = playerHand[pos] + 2;

        if (checkWinRunTop(pos + 3, checkedPair))
        {
          if (checkedPair)
          {
            winningHand[pos - 2] = playerHand[pos];
            winningHand[pos - 1] = playerHand[pos] + 1;
            winningHand[pos] = playerHand[pos] + 2;
          }
          else
          {
            winningHand[pos] = playerHand[pos];
            winningHand[pos + 1] = playerHand[pos] + 1;
            winningHand[pos + 2] = playerHand[pos] + 2;
          }
          return true;
        }
      }
    }

    return false;
  }

  public final Scene nextScene() throws Exception
  {
    LoadingScreen.sounds[1 + LoadingScreen.currentLevel].play(0);
    // Builds four copies of each code: index i gets suit i/36 and rank (i/4) mod 9. So i 37 gives
    // 10 and i 135 gives 36, filling codes 0-8, 10-18, 20-28 and 30-36.
    wall[0] = 136;
    // four copies of each tile code
    for (int i = 0; i < 136; i++)
      wall[i + 1] = i / 4 / 9 * 10 + (i / 4 - i / 4 / 9 * 9);

    opponentMeldEnd = 0;
    playerMeldEnd = 0;
    winOffered = false;
    pungOffered = false;
    kongOffered = false;
    winOffered = false;
    chowOffered = false;
    opponentReady = false;
    opponentReadyChecked = false;
    playerReady = false;
    readyRequested = false;
    pendingTurn = 0;
    drawn = 0;
    opponentDiscards[0] = 0;
    playerDiscards[0] = 0;
    menuCursor = 6;
    cursor = 13;
    // 36 discards in all, shared by both sides, before the hand is drawn.
    discardsLeft = 36;
    // The dealer moves first: 0 is the player and 1 the opponent.
    turn = LoadingScreen.dealer == 0 ? 0 : 1;
    helpMode = 0;
    chowTiles[0] = 0;
    winner = 0;
    winFlag = 0;
    pendingTurn = 0;
    // The deal happens before the loop, and state 2 then animates it.
    dealHand();
    state = 2;
    onStart(LoadingScreen.texts[49], "");

    while (true)
    {
      // Each pass runs one step for the current state, then handles at most one key, clears input
      // and repaints.
      switch (state)
      {
        case 1 :
          sleep(500L);
          break;
        // The deal shows over three 500 ms steps, then both hands are sorted and play starts.
        case 2 :
          if (dealStep < 3)
            dealStep++;
          else
          {
            sortTiles(playerHand, 0, 12);
            sortTiles(opponentHand, 0, 12);
            state = 3;
          }
          sleep(500L);
          break;
        case 3 :
          // A queued opponent claim waits 500 ms, while paint shows its banner, before it is
          // built. Pung, exposed kong and run claims first hand the turn to pendingTurn.
          if (pendingAction != 0)
          {
            sleep(500L);
            switch (pendingAction)
            {
              case 1 :
                turn = pendingTurn;
                pendingTurn = -1;
                formPungBottom();
                break;
              case 2 :
                turn = pendingTurn;
                pendingTurn = -1;
                formKongFromDiscardBottom();
                break;
              case 3 :
                formKongFromHandBottom();
                break;
              case 4 :
                turn = pendingTurn;
                pendingTurn = -1;
                formChowBottom();
                break;
              default :
                break;
            }
            pendingAction = 0;
          }
          else if (turn == 1)
          {
            opponentTurn();
            waitFrame(350L);
          }
          else if (drawn == 0)
          {
            // The player draws, then kong, self-drawn win and ready are checked. The later
            // assignments decide the menu state, so kong (5) beats win (9), which beats ready (7),
            // while every true flag still lights its slot.
            drawn = 1;
            playerHand[13] = drawFromWall();
            currentTile = playerHand[13];
            kongOffered = checkKongTop();
            winOffered = checkWinTop();
            if (!playerReady && !readyRequested)
            {
              readyOffered = checkReadyAfterDiscard();
              if (readyOffered)
                state = 7;
            }
            if (kongOffered)
              state = 5;
            else if (winOffered)
              state = 9;
          }
          frameCounter = ++frameCounter % 256;
          sleep(100L);
          break;
        case 14 :
          Scene.startScene(new PauseMenuScreen());
          break;
        case 15 :
          return new HomeScreen();
        case 16 :
          return new BankruptScreen();
        case 18 :
          // A settled score sheet ends here with a message, reset progress and the home screen; a
          // drawn game starts a fresh MahjongGame instead.
          if (demoFinished)
          {
            Scene.showMessage("\u904a\u6232\u8a66\u73a9\u5df2\u7d93\u7d50\u675f\uff0c\u60f3\u8981\u7e7c\u7e8c\u904a\u6232\uff0c\u5feb\u53bb\u4e0b\u8f09\u6b63\u5f0f\u7248\uff01( \u5728\u4e3b\u9078\u55ae\u9078\u64c7\"\u96e2\u958b\u904a\u6232\"\u5f8c\u53ef\u4ee5\u76f4\u63a5\u9023\u5230\u904a\u6232\u7db2\u7ad9\u3002)");
            LoadingScreen.resetProgress();
            return new HomeScreen();
          }
          return new MahjongGame();
        default :
          frameCounter = ++frameCounter % 256;
          sleep(100L);
          break;
      }
      handleMenuKey();
      Scene.clearInput();
      Scene.repaintCanvas();
    }
  }

  private boolean hasBigFourWinds()
  {
    // Big four winds needs exactly three of each wind, 30 to 33, in winningHand.
    if (countTile(2, 30, 0, 13) != 3)
      return false;
    if (countTile(2, 31, 0, 13) != 3)
      return false;
    if (countTile(2, 32, 0, 13) != 3)
      return false;
    if (countTile(2, 33, 0, 13) != 3)
      return false;
    return true;
  }

  private boolean hasSmallFourWinds()
  {
    // Small four winds needs any copy of each wind, and computeScore tests it only after big four
    // winds fails.
    if (indexOfTile(2, 30, 0, 13) == -1)
      return false;
    if (indexOfTile(2, 31, 0, 13) == -1)
      return false;
    if (indexOfTile(2, 32, 0, 13) == -1)
      return false;
    if (indexOfTile(2, 33, 0, 13) == -1)
      return false;
    return true;
  }

  private boolean hasBigDragons()
  {
    // Dragons are codes 34 to 36; big dragons needs three of each.
    if (countTile(2, 34, 0, 13) == 3 && countTile(2, 35, 0, 13) == 3 && countTile(2, 36, 0, 13) == 3)
      return true;
    return false;
  }

  private boolean hasSmallDragons()
  {
    // Small dragons needs at least one of each dragon.
    if (countTile(2, 34, 0, 13) != 0 && countTile(2, 35, 0, 13) != 0 && countTile(2, 36, 0, 13) != 0)
      return true;
    return false;
  }

  private int countDragonPungs()
  {
    // Counts dragon codes with exactly three copies. computeScore uses it only when neither dragon
    // pattern holds.
    int count = 0;
    if (countTile(2, 34, 0, 13) == 3)
      count++;
    if (countTile(2, 35, 0, 13) == 3)
      count++;
    if (countTile(2, 36, 0, 13) == 3)
      count++;
    return count;
  }

  private int countConcealedPungs()
  {
    // Counts triples in the concealed part of winningHand, group by group up to slot 11, plus
    // concealed kong markers. A triple of currentTile counts only on a self-drawn win, so winning
    // on a discarded 25 that completes 25, 25, 25 does not add it.
    int count = 0;
    int start = winner == 1 ? opponentMeldEnd : playerMeldEnd;
    for (int i = start; i < 12; i += 3)
      if (winningHand[i] == winningHand[i + 1] && winningHand[i] == winningHand[i + 2] && (winFlag == -1 || currentTile != winningHand[i]))
        count++;
    for (int i = 0; i < start; i++)
      if (winner == 0 ? playerHand[i] == -11 : opponentHand[i] == -11)
        count++;
    return count;
  }

  private boolean isAllPungs()
  {
    // Checks the four sets at slots 0, 3, 6 and 9. Melds count as sets here because computeScore
    // wrote them as plain tiles.
    for (int i = 0; i < 12; i += 3)
      if (winningHand[i] != winningHand[i + 1] || winningHand[i] != winningHand[i + 2])
        return false;
    return true;
  }

  private boolean isPureSuit()
  {
    // Slot 0 and every odd slot reach at least one tile of each set and of the pair, and each set
    // or pair keeps to one suit, so these samples cover the hand. An honour in slot 0 rules it
    // out.
    int suit = winningHand[0] / 10;
    if (suit == 3)
      return false;
    for (int i = 1; i < 14; i += 2)
      if (winningHand[i] / 10 != suit)
        return false;
    return true;
  }

  private boolean isMixedSuit()
  {
    // Takes the suit of the last number tile, then requires every tile to be that suit or an
    // honour. A hand of honours alone has no suit and fails.
    int suit = -1;
    for (int i = 0; i < 14; i++)
      if (winningHand[i] < 30 && winningHand[i] >= 0)
        suit = winningHand[i] / 10;
    if (suit == -1)
      return false;
    for (int i = 0; i < 14; i++)
      if (winningHand[i] / 10 != suit && winningHand[i] / 10 != 3)
        return false;
    return true;
  }

  private boolean isAllSequences()
  {
    // Each of the four sets must be three distinct number tiles.
    for (int i = 0; i < 12; i += 3)
      if (winningHand[i] > 29 || winningHand[i + 1] > 29 || winningHand[i + 2] > 29 || winningHand[i] == winningHand[i + 1] || winningHand[i] == winningHand[i + 2]
          || winningHand[i + 1] == winningHand[i + 2])
        return false;
    return true;
  }

  // no melds, or only concealed kongs
  private static boolean isConcealedHand(int[] hand, int meldEnd)
  {
    // A hand is concealed when it has no melds or one -11 marker per three meld slots, so meldEnd
    // 6 with two concealed kongs passes.
    int[] copy = new int[14];
    for (int i = 0; i < 14; i++)
      copy[i] = hand[i];
    if (meldEnd == 0)
      return true;
    int kongs = 0;
    for (int i = 0; i <= meldEnd; i++)
      if (copy[i] == -11)
        kongs++;
    if (kongs * 3 == meldEnd)
      return true;
    return false;
  }

  /**
   * The last tile is the one drawn before the 36th discard, or that discard itself.
   */
  private boolean isLastTile()
  {
    if (discardsLeft == 0 || discardsLeft == 1 && winFlag == -1)
      return true;
    return false;
  }

  private boolean hasSeatWindPung()
  {
    // Picks the winner's seat wind from dealer. The code is then kept within the four winds 30 to
    // 33.
    int wind = winner == 0 ? LoadingScreen.dealer : LoadingScreen.dealer == 0 ? 1 : 0;
    // The dealer's seat wind is 30 and the other seat's is 31, so with dealer 1 an opponent win
    // looks for three 30s.
    if (countTile(2, 30 + (wind > 3 ? wind - 4 : wind), 0, 13) == 3)
      return true;
    return false;
  }

  private boolean checkSevenPairs(int meldEnd, int[] hand)
  {
    // Needs no melds. It sorts hand in place, reads the same array back, and checks the seven
    // pairs from 0-1 to 12-13; four equal tiles count as two pairs.
    if (meldEnd != 0)
      return false;
    int[] sorted = sortTiles(hand, 0, 13);
    for (int i = 0; i < 13; i += 2)
      if (sorted[i] != sorted[i + 1])
        return false;
    return true;
  }

  private static boolean hasDoubleSequence(int start, int[] hand)
  {
    // Finds two identical runs among the sets from start, comparing a run starting below slot 7
    // with each later set. For example, 12, 13, 14 in slots 0 to 2 and again in 3 to 5 passes.
    for (int i = start; i < 7; i += 3)
      if (hand[i] + 1 == hand[i + 1] && hand[i] + 2 == hand[i + 2])
        for (int j = i + 3; j < 13; j += 3)
          if (hand[j] == hand[i] && hand[j + 1] == hand[i + 1] && hand[j + 2] == hand[i + 2])
            return true;
    return false;
  }

  private boolean hasStraight(int start)
  {
    // A straight is every rank 0 to 8 of one number suit between start and slot 13.
    boolean found = true;
    for (int i = 0; i < 9; i++)
      if (countTile(2, i, start, 13) < 1)
      {
        found = false;
        break;
      }
    if (found)
      return true;

    found = true;
    for (int i = 0; i < 9; i++)
      if (countTile(2, 10 + i, start, 13) < 1)
      {
        found = false;
        break;
      }
    if (found)
      return true;

    found = true;
    for (int i = 0; i < 9; i++)
      if (countTile(2, 20 + i, start, 13) < 1)
      {
        found = false;
        break;
      }
    if (found)
      return true;

    return false;
  }

  private static boolean isAllSimples(int[] hand)
  {
    // Fails on any number tile of rank 0 or 8; honours and negative markers pass.
    for (int i = 0; i < 14; i++)
      if (hand[i] < 30 && hand[i] >= 0 && (hand[i] % 10 == 0 || hand[i] % 10 == 8))
        return false;
    return true;
  }

  private boolean isNineGates(int meldEnd)
  {
    // Needs no melds and takes its suit from slot 0: three of rank 0, one each of ranks 1 to 7 and
    // three of rank 8. The fourteenth tile is any tile of that suit, which isPureSuit has already
    // required.
    if (meldEnd > 0)
      return false;
    int suit = winningHand[0] / 10;
    if (countTile(2, suit * 10, 0, 13) < 3)
      return false;
    if (indexOfTile(2, suit * 10 + 1, 0, 13) == -1)
      return false;
    if (indexOfTile(2, suit * 10 + 2, 0, 13) == -1)
      return false;
    if (indexOfTile(2, suit * 10 + 3, 0, 13) == -1)
      return false;
    if (indexOfTile(2, suit * 10 + 4, 0, 13) == -1)
      return false;
    if (indexOfTile(2, suit * 10 + 5, 0, 13) == -1)
      return false;
    if (indexOfTile(2, suit * 10 + 6, 0, 13) == -1)
      return false;
    if (indexOfTile(2, suit * 10 + 7, 0, 13) == -1)
      return false;
    if (countTile(2, suit * 10 + 8, 0, 13) < 3)
      return false;
    return true;
  }

}
