/*
 * Drives the player figure over a scene of kart rows through a state machine: standing, jumping,
 * hanging from a kart, falling or landing off it, and being flung by a kart that touches it, then
 * crashing. attachTrack must run first to bind the scene and game and set the vertical bounds. The
 * screen then calls update once per tick with the elapsed delta and key bits, and paint to draw.
 * Positions and speeds are 16.16 fixed point, and each handler moves to the next state through a
 * start method that resets stateTimer and picks an animation, while scores and energy go back
 * through the bound game.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Racer {
    /**
     * Taken from the first Graphics that paints a mirrored frame and reused for every later
     * mirrored draw by any racer.
     */
    static DirectGraphics directGraphics = null;
    /**
     * State codes held in state, on which update dispatches; some are also passed to setAnim,
     * where they act as animFrames indexes instead.
     */
    final static int aState_standing = 0;
    final static int aState_jumping = 1;
    final static int aState_hanged = 2;
    final static int aState_letgo = 3;
    final static int aState_fallen = 4;
    final static int aState_Grab = 5;
    final static int aState_Grab_W = 6;
    
    /**
     * Delta units the racer must stand before updateIdle may pick an idle variation.
     */
    final static int wait_delta = 3 * 1000;
    
    private final static int fps = 60;
    /**
     * Delta units each animation frame lasts; advanceFrame counts frameTick down from this.
     */
    final static int ticksPerFrame = fps * 2;
    
    /**
     * Animation id of the plain grabbed pose; startCrash compares animId with it to choose the
     * matching crash pose.
     */
    final static int aIdle_W = 14;
    
    GameScreen game = null;
    
    /**
     * Pixel rows bounding vertical movement, and the row dividing the upper from the lower half of
     * the scene, all set by attachTrack.
     */
    int topY, bottomY, midY;
    /**
     * Size in pixels of the reach box that findGrabPoint tests karts against.
     */
    int reachX, reachY, reachDepth;
    
    /**
     * Kart the racer hangs from or has just picked; each path that drops it calls release first.
     */
    Kart attached = null;
    /**
     * That kart's speed minus braking in 16.16 fixed point, captured when the kart is picked.
     */
    int attachedSpeed;
    
    /**
     * Delta accumulated in the current state, reset whenever a state starts.
     */
    int stateTimer = 0;
    /**
     * 16.16 fixed point: the pixel is value >> 16.
     */
    int posX = 0;
    int posY = 0;
    
    /**
     * Speeds in 16.16 pixels per 1024 delta units, since moves apply velX * delta >> 10.
     */
    int velX = 0;
    int velY = 0;
    /**
     * Extra 16.16 vertical offset used when drawing and when testing the ground during a flight;
     * zero otherwise.
     */
    int offsetY = 0;
    
    /**
     * 16.16 x where a flight stops moving sideways, and y where it lands.
     */
    int targetX;
    int groundY;

    /**
     * animId indexes animFrames, frameIndex indexes that sequence, and frameTick counts down to
     * the next step.
     */
    int frameIndex = 0;
    int animId = 0;
    int frameTick = 0;
    
    static Image[] images;
    
    /**
     * First frame number held by each of the three sheets.
     */
    byte[] imageBase = { 0, 15, 18 };
    /**
     * Sheet index for each of the 22 frame numbers.
     */
    byte[] imageForFrame = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        1, 1, 1, 2, 2, 2, 2
    };
    /**
     * Column edges per sheet: span i covers spanBounds[i] up to spanBounds[i + 1], so each row has
     * one more entry than the frames on its sheet (15, 3 and 4).
     */
    short[][] spanBounds = {
        /* $00 */ {  0, 19, 38, 55, 72,  94, 115, 135, 153, 171, 188, 206, 224, 243, 271, 303 },
        /* $01 */ {  0, 20, 52, 84,  },
        /* $02 */ {  0, 42, 97, 141, 194,  },
    };
    /**
     * Per frame, the column within its span that sits on the racer's x.
     */
    short[] centerOffsets = {
        /* for $00 */ 13, 13, 10, 10, 14, 14, 14, 10, 10, 10, 10, 10, 11, 11, 11,
        /* for $01 */ 14, 14, 14,
        /* for $02 */ 19, 32, 25, 36,
    };
    /**
     * Per frame, the distance from the span's top to the racer's y.
     */
    short[] baseOffsets = {
        /* for $00 */ 39, 39, 39, 39, 39, 39, 39, 39, 39, 40, 40, 41, 41, 41, 41,
        /* for $01 */ 39, 39, 39,
        /* for $02 */ 24, 24, 20, 20,
    };

    boolean mirrored = false;

    /**
     * 0 up, 1 down, 2 left, 3 right, matching the input masks tested in updateIdle.
     */
    int direction = 1;
    int state = 0;
    
    /* Directions: (0) up  (1) down  (2) left  (3) right  */
    /* Direcion of the jumps is the same as input direction */

    int[][] animFrames = {
        /* Standing */
        { 0, 0, 0 },
        /* Standing, facing up */
        { 11, 11, 11 },
        /* Idle variation */
        { 0, 1, 1, 0 },
        /* Idle variation */
        { 0, 2, 2, 3, 3, 0 },
        /* Jumping sideways */
        { 5, 4, 4, 5, 6, 6 },
        /* Jumping up */
        { 10, 10, 9, 9 },
        /* Jumping down */
        { 7, 7, 8, 8 },
        /* Hanging, facing up */
        { 12 },
        /* Hanging */
        { 15 },
        /* Falling, facing up */
        { 13, 13, 13, 13, 14, 14, 14, 14 },
        /* Falling */
        { 16, 16, 16, 16, 17, 17, 17, 17 },
        /* Landing, facing up */
        { 14, 14, 14, 14, 13, 13, 13, 13 },
        /* Landing */
        { 17, 17, 17, 17, 16, 16, 16, 16 },
        /* Grabbed, facing up */
        { 20 },
        /* Grabbed */
        { 18 },
        /* Crash after grab, facing up */
        { 21 },
        /* Crash after grab */
        { 19 },
    };
    
    /* Any directional key */
    int inputMask = 43535;

    /**
     * Scene bound by attachTrack; its karts, rowOffsets and baseY drive grabbing and bounds.
     */
    GameScene track = null;

    static Image shadowImage;

    /**
     * Each construction reloads the static sheets shared by all racers and limits x to the
     * 176-pixel screen width.
     */
    public Racer () {
        game = null;
        images = new Image[3];
        images[0] = MainCanvas.loadImage (8344, 4016, 3);
        images[1] = MainCanvas.loadImage (12360, 1243, 3);
        images[2] = MainCanvas.loadImage (13603, 1904, 3);
        shadowImage = MainCanvas.loadImage (15507, 120, 3);
        minX = 0;
        maxX = 176;
    }
    /* Save racer */
    final void save (DataOutputStream out) {
        try {
            // Field order must match load exactly, since the stream carries no tags. Only
            // attachedSpeed is written, not the attached kart itself. Exceptions are printed and
            // swallowed, leaving a partial record.
            out.writeInt (attachedSpeed);
            out.writeInt (stateTimer);
            out.writeInt (posX);
            out.writeInt (posY);

            out.writeInt (velX);
            out.writeInt (velY);
            out.writeInt (offsetY);
            out.writeInt (targetX);

            out.writeInt (groundY);
            out.writeInt (frameIndex);
            out.writeInt (animId);
            out.writeInt (frameTick);

            out.writeBoolean (mirrored);
            out.writeInt (direction);
            out.writeInt (state);
            // cameraY is static and so shared by all racers; update recomputes it from posY on its
            // next call.
            out.writeInt (cameraY);
        } catch (Exception e) {
            System.out.println ("E:load" + e.getMessage ());
        }
    }
    /* Load racer */
    final void load (DataInputStream in) {
        try {
            // Reads in the exact order save writes; if the stream ends early, fields already read
            // hold new values and the rest keep their old ones.
            attachedSpeed = in.readInt ();
            stateTimer = in.readInt ();
            posX = in.readInt ();
            posY = in.readInt ();

            velX = in.readInt ();
            velY = in.readInt ();
            offsetY = in.readInt ();
            targetX = in.readInt ();

            groundY = in.readInt ();
            frameIndex = in.readInt ();
            animId = in.readInt ();
            frameTick = in.readInt ();

            mirrored = in.readBoolean ();
            direction = in.readInt ();
            state = in.readInt ();
            cameraY = in.readInt ();
        } catch (Exception e) {
            System.out.println ("E:load" + e.getMessage ());
        }
    }
    
    /**
     * Drops the static sheets; paint needs them, so a new Racer must be constructed before the
     * next paint.
     */
    static void releaseImages () {
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
            images = null;
        }
        shadowImage = null;
    }
    
    final void attachTrack (GameScene scene) {
        track = scene;
        game = scene.game;
        // A kart still held from an earlier scene is released before the link is dropped.
        if (attached != null) {
            attached.release ();
            attached = null;
        }
        // Vertical range runs from a quarter tile above baseY to a quarter tile below the last row
        // offset. Example: baseY 40, tile 24 and last offset 72 give topY 35 and bottomY 117.
        topY = scene.baseY - (GameScene.tileWidth / 4) + 1;
        bottomY = scene.baseY + GameScene.tileWidth / 4 + scene.rowOffsets[scene.rowOffsets.length - 1] - 1;
        midY = scene.baseY + (scene.karts.length / 2) * GameScene.tileWidth;

        // The reach box spans a sixth of a tile each way, plus half a tile of depth below.
        reachX = GameScene.tileWidth / 6;
        reachY = GameScene.tileWidth / 6;
        reachDepth = GameScene.tileWidth / 2;

        // 88 is half the 176-pixel screen width.
        posX = 88 << 16; /* Centered */
        posY = topY << 16;
        offsetY = 0;
        
        cameraY = 0;
        
        state = aState_standing; 
        setAnim (0);
        // When the scene is taller than the 208-pixel screen, scrolling starts once the racer is
        // more than one tile above the bottom. cameraY is a vertical scroll offset.
        int tmpHardLimit = (scene.baseY + GameScene.hillTile.getHeight () + GameScene.groundStrip.getHeight ()) + GameScene.tileWidth;
        if (tmpHardLimit > 208) {
            cameraLimit = 208 - GameScene.tileWidth;
        } else {
            cameraLimit = tmpHardLimit;
        }
        
        cameraY = Math.max (0, getPosY () - cameraLimit);
    }

    /**
     * Restarts sequence id from its first frame with a full frame time.
     */
    private void setAnim (int id) {
        this.animId = id;
        frameIndex = 0;
        frameTick = ticksPerFrame;
    }

    /**
     * Counts frameTick down by delta and steps at most one frame per call. Returns true only when
     * the sequence passes its end, then wraps to loopTo or holds the last frame. Example: from
     * frameTick 120 with delta 50, the third call leaves -30, adds 120 to get 90 and moves to
     * frame 1.
     */
    private boolean advanceFrame (int delta, boolean loop, int loopTo) {
        frameTick -= delta;
        if (frameTick < 0) {
            frameTick += ticksPerFrame;

            if (++frameIndex >= animFrames[animId].length) {
                frameIndex = loop ? loopTo : (animFrames[animId].length - 1);
                return true;
            }
        }
        return false;
    }

    public final void paint (Graphics g) {
        // The tables map the frame to a sheet, a column span and anchor offsets. Example: frame 16
        // is on sheet 1, whose first frame is 15, so span 1 covers columns 20 to 52, width 32,
        // anchored 14 from the left and 39 from the top.
        int frame = animFrames[animId][frameIndex];
        if (frame < 0) {
            return;
        }
        byte image = imageForFrame[frame];
        Image img = images[image];

        int span = frame - imageBase[image];
        short leftBound = spanBounds[image][span];
        short rightBound = spanBounds[image][span + 1];
        short center = centerOffsets[frame];
        short basis = baseOffsets[frame];

        int x = getPosX ();
        // offsetY lifts the sprite during a grab flight, and cameraY scrolls it vertically.
        int y = (posY + offsetY >> 16) - cameraY;
        // The shadow is drawn before the off-screen test and is skipped only in flight.
        if (state != aState_Grab) {
            g.drawImage (shadowImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        int height = img.getHeight ();
        int width = rightBound - leftBound;
        // Skips the sprite when it lies wholly outside the 176 by 208 screen, with a margin of one
        // sprite width and height.
        if (x + width < 0
                || x - width > 176
                || y + height < 0
                || y - height > 208) {
            return;
        }
        int imgLeft;

        int imgTop = y - basis;
        // Flipping the whole sheet and anchoring its right edge at imgLeft + rightBound puts
        // columns leftBound..rightBound at imgLeft..imgLeft + width, and the anchor column moves
        // to width - center.
        if (mirrored) {
            imgLeft = x - ((width - center));
            if (directGraphics == null) {
                directGraphics = DirectUtils.getDirectGraphics (g);
            }
            // Clip to the span inside the screen so only this frame of the sheet shows.
            g.setClip (imgLeft, imgTop, width, height);
            g.clipRect (0, 0, 176, 208);
            int tmpX = imgLeft + rightBound;
            directGraphics.drawImage (img, tmpX, imgTop, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            imgLeft = x - (center);
            g.setClip (imgLeft, imgTop, width, height);
            g.clipRect (0, 0, 176, 208);
            // Shifting the sheet left by leftBound makes the span start at imgLeft.
            g.drawImage (img, imgLeft - leftBound, imgTop, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full-screen clip for later drawing.
        g.setClip (0, 0, 176, 208);
    }
    
    final int getPosX () {
        return posX >> 16;
    }

    final int getPosY () {
        return posY >> 16;
    }
    
    int minX, maxX;
    public static int cameraLimit = 0;
    public static int cameraY = 0;

    public final void update (int delta, int input, int pInput, int keyMask) {
        // The camera follows the racer before the phase check, so it updates even when that check
        // returns early.
        cameraY = Math.max (0, getPosY () - cameraLimit);
        if (game.phaseStep == 777) {
            return;
        }
        // A handler may switch state through a start method; update dispatches on the new state
        // from its next call.
        switch (state) {
            case aState_standing:
                updateIdle (delta, input, pInput);
                break;

            case aState_jumping:
                updateJump (delta, input);
                break;

            case aState_hanged:
                updateHang (delta, input);
                break;

            case aState_letgo:
                updateRelease (delta);
                break;

            case aState_fallen:
                updateLanding (delta);
                break;

            case aState_Grab:
                updateFlight (delta);
                break;
                
            case aState_Grab_W:
                updateCrash (delta);
                break;
        }
        // Outside a flight, any kart touching the reach box flings the racer whatever its state,
        // and also replaces a hang just set up.
        if (state != aState_Grab) {
            Kart kart;
            if ((kart = findGrabPoint ()) != null) {
                grab (kart);
            }
        }
    }

    private void updateIdle (int delta, int input, int pInput) {
        // Animation ids picked at random after a long stand: two of the four picks keep the plain
        // pose, the others play one of the two idle variations.
        int[] variations = { aState_standing, aState_standing, aState_hanged, aState_letgo };
        boolean animEnd = advanceFrame (delta, true, 0);
        stateTimer += delta;
        //Only do the variations if in the standstill position
        if (animEnd && (direction == 1)) {
            //Return to the plain standing animation first
            if (animId != aState_standing) {
                setAnim (aState_standing);
                stateTimer = 0;
            } else if (stateTimer > wait_delta) {
                // Math.abs keeps the remainder of a negative nextInt within 0..3.
                setAnim (variations[Math.abs (GameScreen.random.nextInt () % variations.length)]);
                stateTimer = 0;
            }
        }
        //check for input actions for descending
        if ((pInput & 0x1090) != 0) {
            // A press in the 0x1090 bits tries to hang from a kart ahead instead of moving.
            tryGrab ();
            return;
        } else //check for directional input
           if ((input & inputMask) != 0) {
            // Stays -1 only if none of the four masks match, which cannot happen here since
            // inputMask is their union, 0xAA0F.
            int newDirection = -1;
            if ((input & 0x201) != 0) {
                //Move UP
                newDirection = 0;
            } else if ((input & 0x8002) != 0) {
                //Move DOWN
                newDirection = 1;
            } else if ((input & 0x804) != 0) {
                //Move LEFT
                newDirection = 2;
            } else if ((input & 0x2008) != 0) {
                //Move RIGHT
                newDirection = 3;
            }
            //Jump only if the "same direction" button is pressed
            if (newDirection == direction) {
                startJump ();
                return;
            } else {
                //Set the new direction
                direction = newDirection;
                // A new direction only turns the racer; a second press in that direction jumps.
                resetState ();
            }
        }
    }

    private void resetState () {
        stateTimer = 0;
        state = aState_standing;
        //Set the speeds to 0
        velY = 0;
        velX = 0;
        // Turning up uses animation id 1, the standing-facing-up pose; the other three use id 0
        // and differ only in mirroring.
        switch (direction) {
            case 0:
                //UP
                setAnim (aState_jumping);
                mirrored = true;
                break;
            case 1:
                //DOWN
                setAnim (aState_standing);
                mirrored = false;
                break;
            case 2:
                //LEFT
                setAnim (aState_standing);
                mirrored = true;
                break;
            case 3:
                //RIGHT
                setAnim (aState_standing);
                mirrored = false;
                break;
        }
    }

    private void tryGrab () {
        // row becomes the first row whose offset passes the point a quarter tile ahead in the
        // facing direction, or stays -1 if none does.
        int row = -1;
        int ahead = 0;
        if (direction == 0) {
            //Facing up: look above the racer
            ahead -= (GameScene.tileWidth / 4);
        } else {
            //Otherwise look below the racer
            ahead += (GameScene.tileWidth / 4);
        }
        int drop = getPosY () + ahead;
        //Search dropping point (passed threashold)
        for (int i = 0; i < track.rowOffsets.length; i++) {
            // Facing up, no row matches unless the drop point is below baseY. Example facing down:
            // baseY 40, tile 24, rowOffsets 0, 20, 40 and posY 50 give drop 56, 16 past baseY, so
            // row 1 is the first offset above it.
            if (direction == 0) {
                if (drop > track.baseY) {
                    if (track.rowOffsets[i] > (drop - track.baseY)) {
                        row = i;
                        break;
                    }
                }
            } else {
                if (track.rowOffsets[i] > (drop - track.baseY)) {
                    row = i;
                    break;
                }
            }
        }
        //Dropping point in bounds
        if ((row >= 0) && (row < track.rowOffsets.length)) {
            //search a grabbable kart in the facing direction
            for (int i = 0; i < track.karts[row].length; i++) {
                Kart kart = track.karts[row][i];
                // Takes the first kart in the row that lies ahead along its facing: right-facing
                // karts to the racer's right, left-facing ones with their right edge to its left.
                // attachedSpeed is later read as speed = attachedSpeed >> 16.
                if (kart.leftward) {
                    if (kart.getPosX() > getPosX()) {
                        attached = kart;
                        attachedSpeed = (attached.speed) - attached.braking;
                        attached.grab (this);
                        break;
                    } else {
                        continue;
                    }
                } else {
                    if ((kart.getPosX() + kart.width) < getPosX()) {
                        attached = kart;
                        attachedSpeed = (attached.speed) - attached.braking;
                        attached.grab(this);
                        break;
                    } else {
                        continue;
                    }
                }
            }
            //Kart must be on screen and within reach
            if ((attached == null)
                    || ((attached.getPosX() + attached.width) < 0)
                    || (attached.getPosX() > 176)
                    || (Math.abs((attached.getPosX()) + (attached.leftward ? 0 : attached.width) - getPosX()) > (3 * GameScene.tileWidth))) {
                
                // A kart off screen, or more than three tiles away measured from its left edge if
                // leftward and its right edge otherwise, is let go at once; the racer stays
                // standing, with the let-go pose unless facing up.
                if (attached != null) {
                    attached.release();
                    attached = null;
                }
                resetState();
                if (direction != 0) {
                    setAnim(aState_letgo);
                }
                // Mirrored when the drop point is below midY.
                mirrored = (drop > midY);
                return;
            }
            // Hanging: updateHang now waits for the kart to report status 1.
            stateTimer = 0;

            state = aState_hanged;
            SoundManager.play(3);
            if (direction == 0) {
                setAnim(7);
            } else {
                setAnim(8);
            }
            mirrored = drop > midY;
            return;
        }
        // No row offset lies past the drop point, so the racer simply stays standing.
        resetState();
        if (direction != 0) {
            setAnim(aState_letgo);
        }
        mirrored = (drop > midY);
    }

    private void updateHang(int delta, int input) {
        stateTimer += delta;
        // Holding on past 3000 delta units, or pressing any direction, drops the kart with no
        // score.
        if (stateTimer > 3000
                || (input & inputMask) != 0) {
            resetState();
            if (attached != null) {
                attached.release();
            }
            attached = null;
        }
        // Status 1 ends the ride; startLanding or startFalling then moves the racer out of the
        // hang state, so each ride is scored once.
        if ((attached != null) && (attached.status == 1)) {
            attached.markBonus();

            // A ride on the task's kart kind counts down the remaining rides.
            if (game.taskKind == 1 && game.taskKart == attached.kind) {
                --game.taskRides;
                game.refreshTask();
            }
            if (attached.mark == Kart.lossMark) {
                // A loss mark leads to applyLoss via startLanding, and special karts also add
                // energy.
                startLanding();
                if (attached.isSpecial()) {
                    game.addEnergy(GameScreen.energyGain[game.tier]);
                    return;
                }
            } else {
                startFalling();
                // Example: attachedSpeed 5 << 16 gives speed 5; at or below the game's cutoff a
                // slot starts instead of a win.
                int speed = attachedSpeed >> 16;
                if (speed <= game.getCutoff()) {
                    game.startSlot();
                    return;
                }
                game.applyWin(speed);
            }
        }
    }

    /**
     * Sets state letgo with a falling animation; updateRelease ends it when the sequence loops.
     */
    private void startFalling() {
        SoundManager.play(1);
        stateTimer = 0;
        state = aState_letgo;
        if (direction == 0) {
            setAnim(9);
        } else {
            setAnim(10);
        }
    }

    private void updateRelease(int delta) {
        // Waits one full pass of the sequence, eight frames of 120 delta units, before standing
        // again and dropping the kart.
        boolean animEnd = advanceFrame(delta, true, 0);
        if (animEnd) {
            resetState();
            if (attached != null) {
                attached.release();
            }
            attached = null;
        }
    }

    private void startLanding() {
        SoundManager.play(2);
        stateTimer = 0;
        state = aState_fallen;
        if (direction == 0) {
            setAnim(11);
        } else {
            setAnim(12);
        }
        // The loss is applied at once, before the landing animation plays.
        game.applyLoss();
    }

    private void updateLanding(int delta) {
        // Same hand-back as updateRelease, after the eight-frame landing sequence.
        boolean animEnd = advanceFrame(delta, true, 0);
        if (animEnd) {
            resetState();
            if (attached != null) {
                attached.release();
            }
            attached = null;
        }
    }

    private void startJump() {
        stateTimer = 0;
        state = aState_jumping;
        // Vertical jumps move 12 pixels and sideways ones 18 pixels per 1024 delta units.
        switch (direction) {
            case 0:
                setAnim(5);
                mirrored = false;
                velX = 0;
                velY = -(12 << 16);
                break;
            case 1:
                setAnim(6);
                mirrored = false;
                velX = 0;
                velY = 12 << 16;
                break;
            case 2:
                setAnim(4);
                mirrored = true;
                velX = -(18 << 16);
                velY = 0;
                break;
            case 3:
                setAnim(4);
                mirrored = false;
                velX = 18 << 16;
                velY = 0;
                break;
        }
        // For vertical jumps, the mirroring set above is replaced by the half of the scene the
        // racer is in.
        if ((direction == 0) || (direction == 1)) {
            mirrored = getPosY() > midY;
        }
    }

    private void updateJump(int delta, int input) {
        advanceFrame(delta, true, 0);
        stateTimer += delta;
        // The jump lasts only while a direction is held; letting go stands the racer where it is.
        if ((input & inputMask) == 0) {
            resetState();
            if ((direction == 0) || (direction == 1)) {
                mirrored = getPosY() > midY;
            }
            return;
        }
        // Example: velX 18 << 16 with delta 20 adds 23040, about a third of a pixel. The product
        // is an int, so delta must stay under about 1820 at this speed.
        posX += velX * delta >> 10;
        posY += velY * delta >> 10;

        if ((direction == 0) || (direction == 1)) {
            mirrored = getPosY() > midY;
        }

        // Clamp to minX..maxX and topY..bottomY.
        if (getPosX() < minX) {
            posX = minX << 16;
        } else if (getPosX() > maxX) {
            posX = maxX << 16;
        }
        if (getPosY() < topY) {
            posY = topY << 16;
        } else if (getPosY() > bottomY) {
            posY = bottomY << 16;
        }
    }

    private Kart findGrabPoint() {
        // The box reaches half a reach left of and above the racer and a full reach right and
        // below; a kart's y may lie up to reachDepth further below.
        int left = getPosX() - reachX / 2;
        int right = getPosX() + reachX;
        int top = getPosY() - reachY / 2;
        int bottom = getPosY() + reachY;

        for (int i = 0; i < track.karts.length; ++i) {
            // Each row is tested by its first kart's y, so all karts of a row are taken to share
            // it.
            Kart kart = track.karts[i][0];
            if (kart.getPosY() < top
                    || kart.getPosY() - reachDepth > bottom) {
                continue;
            }

            // Scanning stops at the first kart already past the box along its heading, so the rest
            // of the row is taken to lie further along.
            for (int j = 0; j < track.karts[i].length; ++j) {
                kart = track.karts[i][j];
                if (kart.leftward) {
                    if (kart.getPosX() > right) {
                        break;
                    } else if (kart.getPosX() + kart.width >= left) {
                        return kart;
                    }
                } else {
                    if (kart.getPosX() + kart.width < left) {
                        break;
                    } else if (kart.getPosX() <= right) {
                        return kart;
                    }
                }
            }
        }
        return null;
    }

    private void grab(Kart kart) {
        SoundManager.play(5);
        // Drops any kart being hung from; the flinging kart itself is not attached.
        if (attached != null) {
            attached.release();
            attached = null;
        }
        stateTimer = 0;
        state = aState_Grab;
        velY = 0;
        velX = 0;
        if (kart.leftward) {
            if (direction == 0) {
                setAnim(13);
            } else {
                setAnim(14);
            }
            mirrored = true;
            // Leftward karts carry the racer up to topY and others down to bottomY, up to 88
            // pixels sideways within minX..maxX.
            groundY = topY << 16;
            targetX = Math.max(getPosX() - 88, minX) << 16;
            // Sideways speed grows in quarter steps of 88 pixels: a distance of 88 gives 4 times
            // 18 << 16, 44 gives 2 times, and under 22 gives 0, so the racer then drops straight
            // down.
            velX = -1179648 * (4 * Math.abs(getPosX() - (targetX >> 16)) / 88);
        } else {
            if (direction == 0) {
                setAnim(13);
            } else {
                setAnim(14);
            }
            mirrored = false;
            groundY = bottomY << 16;
            targetX = Math.min(getPosX() + 88, maxX) << 16;
            velX = 1179648 * (4 * Math.abs(getPosX() - (targetX >> 16)) / 88);
        }
        // Launches upward at 156 pixels per 1024 delta units, with the sprite lifted by a third of
        // the first sheet's height.
        velY = -10223616;
        offsetY = -(images[0].getHeight() / 3 << 16);
    }
    /**
     * Move through the air towards the target until landing
     */
    private void updateFlight(int delta) {
        advanceFrame(delta, true, 0);
        stateTimer += delta;
        // At the capped vertical speed, velY * delta stays within int range only for delta under
        // about 210.
        int dx = velX * delta >> 10;
        int dy = velY * delta >> 10;
        // Sideways motion stops exactly at targetX rather than passing it.
        if (dx > 0) {
            if (posX + dx > targetX) {
                posX = targetX;
                velX = 0;
            } else {
                posX += dx;
            }
        } else if (dx < 0) {
            if (posX + dx < targetX) {
                posX = targetX;
                velX = 0;
            } else {
                posX += dx;
            }
        }
        // Gravity adds 19968 per delta unit, capped at the launch speed; with delta 16 that is
        // 319488 per call, so velY reaches zero after 32 calls.
        velY += 19968 * delta;
        if (velY > 10223616) {
            velY = 10223616;
        }
        // Landing is tested only while descending, with the lifted position posY + offsetY against
        // groundY; the racer then snaps to groundY.
        if (((velY > 0)
                && ((posY + offsetY >= groundY)
                || (posY + offsetY + dy > groundY)))) {
//reached the ground
            posY = groundY;
            offsetY = 0;
            startCrash();
            return;
        }
        posY += dy;
    }

    private void startCrash() {
        stateTimer = 0;
        state = aState_Grab_W;
        velY = 0;
        velX = 0;
        // After the plain grabbed pose (id 14) comes the plain crash pose 16; otherwise the
        // facing-up crash pose 15.
        if (animId == aIdle_W) {
            setAnim(16);
        } else {
            setAnim(15);
        }
    }

    private void updateCrash(int delta) {
        advanceFrame(delta, true, 0);
        stateTimer += delta;
        // After 2000 delta units on the ground the racer loses the energy set for the current tier
        // and stands again.
        if (stateTimer > 2000) {
            game.drainEnergy(GameScreen.energyLoss[game.tier]);
            resetState();
        }
    }
}
