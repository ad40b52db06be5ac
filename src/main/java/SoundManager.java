/*
 * Plays a fixed list of MIDI or WAV resources through MMAPI Players, each one prepared when the
 * single instance is built. Starting a different sound first stops the current one, and the stop
 * records whether it was running so that resume() can restart it. enable and disable switch the
 * shared volume between 90 and 0 and resume or stop playback around that change.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds one prepared Player per sound. The static methods do nothing until ensureInstance() has
 * run. A volume of 0 means sound is off, and play() is then ignored.
 */
public final class SoundManager {
    public static SoundManager instance = null;
    private static int volume = 90;

    /**
     * Indexed by each entry of soundTypes, which also chooses the MIME type in createPlayer.
     */
    private static final String[] extensions = { ".mid", ".wav" }; // type 0: midi, type 1: wav

	private static final String[] soundNames = {"s1",
		"s2",
		"s3",
		"s4",
		"s5",
		"s6",
		"s7",
		"s8",
		"s9"
	};
    /**
     * One type per name; all are 0, so each path ends in .mid, e.g. /s1.mid.
     */
    private static final int[] soundTypes = { 0, 0, 0, 0, 0, 0, 0, 0 ,0};  
	
    static void ensureInstance() {
    	if (instance == null) {
    		instance = new SoundManager();
    	}
    }
	
	static final boolean isEnabled() {
    	if (volume != 0) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * volume must be non-zero before resume(), because resumePlayer does nothing at volume 0.
     */
    static final void enable() {
    	volume = 90;
    	resume();
    }
    
    /**
     * Stopping records what was playing, so a later enable() can resume that sound.
     */
    static final void disable() {
    	stop();
    	volume = 0;
    }
    
    public static final void stop() {
    	if (instance != null) { instance.stopPlayer(); }
    }
    
    /**
     * Ignored while sound is disabled, and the request is not remembered for later.
     */
    public static final void play(int type) {
  	  if (instance != null) {
    		if (volume > 0) {
        		instance.startPlayer(type);
        	}
    	}
    }
    
    public static final void resume() {
    	if (instance != null) { instance.resumePlayer(); }
    }
    
    private Player[] players;
    
    /**
     * Index of the last sound started, kept after it stops so resumePlayer knows which player to
     * restart; -1 when none has started or after a failed start.
     */
    private int currentIndex = -1;

    // Saved when a playing sound is stopped; resumePlayer() only resumes if a sound was playing.
    private static int playingIndex = -1;
    private static long savedMediaTime = -1L;
    private SoundManager() {
        // Builds every Player up front; a missing or failing resource leaves a null slot, which
        // startPlayer skips.
        players = new Player[soundNames.length];

        for (int i = 0; i < players.length; ++i) {
            players[i] = createPlayer((new StringBuffer()).append("/").append(soundNames[i]).append(extensions[soundTypes[i]]).toString(), soundTypes[i], (i == 0) ? -1 : 1);// first sound loops endlessly, the others play once
        }
    }
    
    private final Player createPlayer(final String fName, final int fType, final int count) {
    	final String FILE_TYPE_MIDI = "audio/midi";
        final String FILE_TYPE_WAV  = "audio/x-wav";
        
        Player player = null;
        InputStream ins = null;
        
        // getResourceAsStream returns null for a missing file, and the player then stays null.
        if((ins = getClass().getResourceAsStream(fName)) != null) {
            try{
                if((player = Manager.createPlayer(ins, (fType == 0) ? FILE_TYPE_MIDI : FILE_TYPE_WAV)) != null) {
                    player.realize();
                }
                
                player.prefetch();
                // A loop count of -1 repeats without end, while 1 plays once.
                player.setLoopCount(count);
            } catch(Exception e) {
            	System.out.println((new StringBuffer()).append("wrong sound:").append(fName).toString());
                e.printStackTrace();
                // A partly built player is closed to free its resources before the slot is set to
                // null.
                if(player != null) player.close();
                player = null;
            }
        }
        return player;
    }

    private void startPlayer(final int ID) {
    	if (players != null && (ID >= 0 && ID < players.length) && players[ID] != null) {
	    	try {
	    		if(currentIndex == ID) {
	    			// Don't start again; currently played file.
	    			if(players[ID].getState() == Player.STARTED) return;
	    		} else {
	    			// Stop previous file.
	    			stopPlayer();
	    		}
	    		
	    		currentIndex = ID;
	    		
	            // Set volume level.
	            VolumeControl vControl = (VolumeControl)players[ID].getControl("VolumeControl");
	            if(vControl != null) {
	                // Volume is applied on every start, so a change to the shared volume reaches a
	                // player the next time it starts.
	                vControl.setLevel(volume);
	            }
	            if(volume > 0) {
	            	// Start new file. A one-shot sound starts from its beginning; the looping first
	            	// sound goes on from where it was stopped.
	            	players[ID].prefetch();
	            	if(ID != 0) players[ID].setMediaTime(0L);
	    	        players[ID].start();
	            }
	    	} catch(Exception e) {
	    		// After a failed start no sound counts as current, so the next stop or resume does
	    		// nothing.
	    		currentIndex = -1;
	    		e.printStackTrace();
	        }
    	}
    }
    
    private void stopPlayer() {
        if(players != null && currentIndex >= 0 && players[currentIndex] != null) {
        	try {
        		if(players[currentIndex].getState() == Player.STARTED) {
        			// Save current state.
        			playingIndex = currentIndex;
        			savedMediaTime = players[currentIndex].getMediaTime();
        			// getMediaTime returns -1 (Player.TIME_UNKNOWN) when the time is unknown, and
        			// 0 is stored instead.
        			if(savedMediaTime == -1L) savedMediaTime = 0L; 
        		} else {
	        		playingIndex = -1;
        		}
        		
        		// Stop current file.
        		if(players[currentIndex].getState() != Player.CLOSED) {
        			// Player.stop pauses at the current media time, so the later start() in
        			// resumePlayer continues from there.
        			players[currentIndex].stop();
        			Thread.yield();
        		}
        	} catch(Exception e) {
        		e.printStackTrace();
            }
        }
    }
    
    private void resumePlayer() {
    	// Nothing was playing when stopped.
    	if(playingIndex < 0) return;
    	if(players != null && (currentIndex >= 0 && currentIndex < players.length) && players[currentIndex] != null) {
    		if(volume > 0) {
    			try {
                    // Set volume level.
    	            VolumeControl vControl = (VolumeControl)players[currentIndex].getControl("VolumeControl");
    	            if(vControl != null) {
    	                vControl.setLevel(volume);
    	            }
                    
                    // Resume this file.
    	            if(players[currentIndex].getState() != Player.CLOSED) {
    	    	        players[currentIndex].start();
    	            }
    	            // Clearing playingIndex means a second resume() without a stop in between does
    	            // nothing.
    	            playingIndex = -1;
                } catch(Exception e) {
                	players[currentIndex].getState();
                	// After a failed resume both indexes are reset, so stop and resume leave this
                	// player alone until it is played again.
                	currentIndex = -1;
                	playingIndex = -1;
                	e.printStackTrace();
                }
    		}
    	}
    }
    
}
