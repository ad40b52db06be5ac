/*
 * Holds one level's scenery, its grid of karts, the player racer and a timed bonus pickup, and
 * draws, advances, saves and restores them. The constructor loads shared static images, then
 * buildLevel() creates the kart grid from the level's hill tile, and only then may saved state be
 * read into those objects. Each update() moves every kart row, then the player, then the bonus
 * timer. paint() draws scenery back to front and slips the player in among the kart rows by
 * vertical position. The images are static, so they are shared across instances until release()
 * drops them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScene
{
        
    /**
     * Owning screen: supplies level, tier, rank and balance, and receives bonus payouts through
     * setBalance.
     */
    GameScreen          game;
    
    Racer               player;

    /**
     * One row per rowOffsets entry and two karts per row; row y grows with its index, so rows run
     * top to bottom.
     */
    Kart         [][]   karts;

    /**
     * Indexed by game.tier, so tier must be 0 to 2.
     */
    static final int[]  bonusDelays =           { 10000, 9000, 8000 };    
    int                 bonusX = 0;
    int                 bonusY = 0;
    int                 bonusWidth = 0;
    int                 bonusHeight = 0;
    /**
     * Counts down by delta: while the bonus is hidden it is the wait before it appears, while
     * shown it is the time left before it vanishes.
     */
    int                 bonusTimer = 10000;
    boolean             bonusActive = false;
    
    /**
     * World y of the hill band's top, taken from the water tile height; scenery and kart rows are
     * placed relative to it.
     */
    int                 baseY;
    /**
     * Row offsets below baseY, one tile width apart: a 32-wide tile with three rows gives 32, 64,
     * 96.
     */
    int[]               rowOffsets;
    /**
     * Static, so the most recently built scene sets it for every instance.
     */
    static int          tileWidth;
    public static Image waterTile;
    public static Image leftWall;
    public static Image rightWall;
    public static Image groundStrip;
    public static Image hillTile;
    public static Image centerSprite;    
    public static Image bonusImage;
    public static final int hillTileXs[]
                    = {  4018, 4431, 4846, 5281  };
    public static final int hillTileYs[]
                    = {  413,  415,  435,  439   };    
    public static final int spriteXs[]
                    = {  5720, 8192, 9967, 11994 };
    public static final int spriteYs[]
                    = {  2472, 1775, 2027, 2879  };

    
    
    /**
     * The write order here must match load() field for field: bonus state, then the player, then
     * each non-null kart row in index order.
     */
    final void save(DataOutputStream dos)
    {
    // Any stream error is caught and only logged, so a partial write leaves just the fields
    // written so far.
    try
    {
        dos.writeInt(bonusX);
        dos.writeInt(bonusY);
        dos.writeInt(bonusWidth);
        dos.writeInt(bonusHeight);
        dos.writeInt(bonusTimer);
        dos.writeBoolean(bonusActive);
        
        player.save(dos);
        for (int i = 0;(i < karts.length); ++i)
        {
            if (karts[i] == null)
                continue;
            for (int j = 0;(j < karts[i].length); ++j)
                karts[i][j].save(dos);
        }
    }
    catch (Exception ex)
    {
        System.out.println("E:save" + ex.getMessage());
    }
    }

    /**
     * Reads into objects that buildLevel() has already created, so the level and row count must
     * match those at save time.
     */
    private void load(DataInputStream dis)
    {
    try
    {
        bonusX = dis.readInt();
        bonusY = dis.readInt();
        bonusWidth = dis.readInt();
        bonusHeight = dis.readInt();
        bonusTimer = dis.readInt();
        bonusActive = dis.readBoolean();    
        
        player.load(dis);
        for (int i = 0;(i < karts.length); ++i)
        {
            if (karts[i] == null)
                continue;
            for (int j = 0;(j < karts[i].length); ++j)
                karts[i][j].load(dis);
        }
    }
    catch (Exception ex)
    {
        System.out.println("E:load" + ex.getMessage());
    }    
    }
    
    public GameScene(GameScreen screen, DataInputStream dis)
    {
        game = screen;
        player = new Racer();
        // Loaded only when absent, so a later scene reuses these images until release() nulls
        // them.
        if (waterTile == null)
            waterTile = MainCanvas.loadImage(0, 2292, 2);
        if (leftWall == null)
            leftWall = MainCanvas.loadImage(2402, 943, 2);
        if (rightWall == null)
            rightWall = MainCanvas.loadImage(3345, 673, 2);
        if (groundStrip == null)
            groundStrip = MainCanvas.loadImage(2292, 110, 2);
        baseY = waterTile.getHeight();
        
        // Bonus size comes from the coin image, so GameScreen.coinImage must be loaded before a
        // scene is built.
        bonusImage = GameScreen.coinImage;
        bonusWidth = bonusImage.getWidth();
        bonusHeight = bonusImage.getHeight();
        bonusActive = false;
        
        // The level must be built before load(), because load() reads into the existing player and
        // kart objects.
        buildLevel();
        if (dis == null)
            return;
        load(dis);
    }
    
    final void release()
    {
        waterTile = null;
        leftWall = null;
        rightWall = null;
        groundStrip = null;
        hillTile = null;
        centerSprite = null;
        bonusImage = null;
        clearKarts();
        if (player != null)
        {
            // Guarded by player being non-null, so a second release() call skips the racer images.
            Racer.releaseImages();
            player = null;
        }
    }

    /**
     * Nulls each kart slot but keeps the array, then drops kart and per-level images so
     * buildLevel() can load those for the new level.
     */
    private void clearKarts()
    {
        if (karts != null)
        {
            for (int i = 0;(i < karts.length); ++i)
            {
                if (karts[i] == null)
                    continue;
                for (int j = 0;(j < karts[i].length); ++j)
                    karts[i][j] = null;
            }    
        }
        Kart.clearImages();
        hillTile = null;
        centerSprite = null;
        rowOffsets = null;
    }    
    
    final void buildLevel()
    {
        clearKarts();
        
        final int level = game.level;
        // The level indexes four-entry tables, so it must be 0 to 3.
        hillTile = MainCanvas.loadImage(hillTileXs[level], hillTileYs[level], 2);
        centerSprite = MainCanvas.loadImage(spriteXs[level], spriteYs[level], 2);
        tileWidth = hillTile.getWidth();
        // Row count is hill height divided by width: a 32-wide, 96-tall tile gives three rows; a
        // tile shorter than it is wide gives none.
        rowOffsets = new int[hillTile.getHeight() / hillTile.getWidth()];
        for (int i = 0;(i < rowOffsets.length); ++i)
            rowOffsets[i] = tileWidth * (i + 1);
        karts = new Kart[rowOffsets.length][2];
        
        //Setup karts
        for (int i = 0;(i < karts.length); ++i)
            for (int j = 0;(j < karts[i].length); ++j)
            {
                // The upper half of the rows are left-side rows; with three rows only row 0, since
                // 3 / 2 is 1.
                final boolean leftSide = (i < (karts.length / 2));
                final int quarterTile = (tileWidth / 4);
                int y = baseY + rowOffsets[i] - quarterTile;
                
                final int gap = (Math.abs(GameScreen.random.nextInt()) % 176);
                int x = gap;
                // The second kart is placed from the first: left-side rows put it two widths plus
                // the gap to the right, others one width plus the gap to the left. With the first
                // at x 40, width 20 and gap 30, that gives 110 or -10.
                if (j > 0)
                {
                    if (leftSide)
                        x = karts[i][j - 1].getPosX() 
                                + (2 * karts[i][j - 1].width) + gap;
                    else
                        x = karts[i][j - 1].getPosX() 
                                - karts[i][j - 1].width - gap;
                }                
                // Each kart gets its whole row array, so the two karts of a row share it.
                karts[i][j] = new Kart(this, karts[i], x, y, leftSide);
            }
        // Done after the grid exists, since the player is attached to the finished track.
        player.attachTrack(this);
    }
    
    /**
     * Kart.rider is static and shared by all karts, so it is cleared before the player is attached
     * again.
     */
    final void resetPlayer()
    {
        Kart.rider = null;
        player.attachTrack(this);
    }

    final static int            bonusDisp = 58;
    public final void paint(Graphics g)
    {
        // Racer.cameraY acts as the vertical scroll offset for all scenery.
        int y = baseY - Racer.cameraY;
                
        // Water is anchored at its bottom and drawn upward, clipped to end at the hill band's top.
        g.setClip(0, 0, 176, (baseY - Racer.cameraY));
        for (int i = 0;(i < 176); i += waterTile.getWidth())
            g.drawImage(waterTile, i, y, Graphics.BOTTOM | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
		
        for (int i = 0;(i < 176); i += hillTile.getWidth())
            g.drawImage(hillTile, i, y, Graphics.TOP | Graphics.LEFT);
        // y moves past each band, so the ground strip starts where the hill ends.
        y += hillTile.getHeight();
        
        for (int i = 0;(i < 176); i += groundStrip.getWidth())
            g.drawImage(groundStrip, i, y, Graphics.TOP | Graphics.LEFT);
        y += groundStrip.getHeight();
        // Water is drawn below the ground only when the ground ends above the bottom of the
        // 208-high clip area.
        if (y < 208)
        {
            g.setClip(0, y, 176, (208-y));
            for (int i = 0;(i < 176); i += waterTile.getWidth())
                g.drawImage(waterTile, i, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 176, 208);
        }
		
        // Walls stand two-thirds down the water band: baseY 90 with cameraY 0 puts their bottom at
        // y 60.
        y = (baseY * 2 / 3) - Racer.cameraY;
        g.drawImage(leftWall, 0, y, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(rightWall, 176, y, Graphics.BOTTOM | Graphics.RIGHT);
		
        // Bottom-anchored, so the sprite's bottom sits one eighth of its height above the hill's
        // top.
        int centerY = baseY - Racer.cameraY - (centerSprite.getHeight() / 8);
        g.drawImage(centerSprite, 88, centerY, Graphics.BOTTOM | Graphics.HCENTER);
        
        if (bonusActive)
            g.drawImage(bonusImage, bonusX, (bonusY - Racer.cameraY), Graphics.HCENTER | Graphics.VCENTER);
        
        // The player is drawn just before the first row whose front kart is lower on screen, so
        // lower karts overlap it; if none is lower it is drawn last.
        boolean playerPainted = false;
        for (int i = 0;(i < karts.length); ++i)
        {
            if ((!playerPainted)
                && (player.getPosY() < karts[i][0].getPosY()))
            {
                player.paint(g);                
                playerPainted = true;
            }
            for (int j = 0;(j < karts[i].length); ++j)
                karts[i][j].draw(g);
        }        
        if (!playerPainted)
            player.paint(g);
        
        // A second pair of walls, with the images swapped sides, sits a third of baseY below the
        // ground strip.
        y = baseY - Racer.cameraY + hillTile.getHeight()
                + groundStrip.getHeight() + baseY / 3;
        g.drawImage(rightWall, 0, y, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(leftWall, 176, y, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void update(int delta, int keyState, int keyPressed, int keyReleased)
    {
        MainCanvas.repaintNeeded = true;
        if (karts != null)
        {
            for (int i = 0;(i < karts.length); ++i)
            {
                // The front kart has no leader; each later kart gets the one ahead, already moved
                // this frame because rows update in index order.
                karts[i][0].update(null, delta);
                for (int j = 1;(j < karts[i].length); ++j)
                    karts[i][j].update(karts[i][j - 1], delta);
                // Only the front kart is checked for recycling, after its whole row has moved.
                if (karts[i][0].status == 0)
                    karts[i][0].recycle();
            }            
        }
        if (player != null)
            player.update(delta, keyState, keyPressed, keyReleased);        
        
        updateBonus(delta);
    }

    /**
     * Runs two phases on one timer: while the bonus is hidden, expiry spawns it; while shown,
     * expiry or a touch hides it again.
     */
    private void updateBonus(final int delta)
    {
        bonusTimer -= delta;
        if (bonusActive)
        {
            boolean match = false;
            if (player.state != 5)
            {
                // Centre-distance overlap test: with reachX 20 and bonusWidth 16, a hit needs the
                // x gap to be at most 18, and likewise for y.
                match = (Math.abs(player.getPosX() - bonusX)
                                  <= ((player.reachX + bonusWidth) / 2))
                        && (Math.abs(player.getPosY() - bonusY)
                                <= ((player.reachY + bonusHeight) / 2));
            }
            if ((bonusTimer <= 0) || match)
            {
                // Both expiry and collection restart the hidden wait at 10000; only a collection
                // pays out.
                bonusTimer = 10000;
                bonusActive = false;
                
                if (match)
                {
                    SoundManager.play(1);
                    // For example, tier 1, random digit 7 and rank 2 give 200 + 70 + 100 = 370.
                    final int bonusVal = (100 * (game.tier + 1))
                            + (10 * Math.abs(GameScreen.random.nextInt() % 10))
                            + (game.rank * 50);
                    game.setBalance(game.balance + bonusVal);
                }
            }
        }
        else if (bonusTimer <= 0)
        {
            // More rows give the bonus a longer life: tier 0 with three rows gives 10000 + 1500 =
            // 11500.
            bonusTimer = bonusDelays[game.tier] + (rowOffsets.length * 500);
            bonusX = Math.abs(GameScreen.random.nextInt() % 176);
            // Spawns from half a bonus above baseY down to about the last row's offset below it,
            // so it lands among the kart rows.
            bonusY = baseY - (bonusHeight / 2)
                    + Math.abs(GameScreen.random.nextInt()
                    % (rowOffsets[rowOffsets.length - 1] + (bonusHeight / 2)));
            boolean match = false;
            if (player.state != 5)
            {
                match = (Math.abs(player.getPosX() - bonusX)
                         <= ((player.reachX + bonusWidth) / 2))
                        && (Math.abs(player.getPosY() - bonusY)
                                <= ((player.reachY + bonusHeight) / 2));
            }            
            // Move the bonus away if it would spawn on top of the player
            if (match)
                bonusX = (bonusX + bonusDisp) % 176;
            // Wrapping modulo 176 keeps the shifted x inside the drawn width.
            bonusActive = true;
        }
    }
    
};
