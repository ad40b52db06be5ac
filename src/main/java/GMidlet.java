import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. The static instance and canvas let startApp tell a first start from a
 * resume.
 */
public class GMidlet extends MIDlet {
    static GMidlet instance = null;
    static MainCanvas canvas = null;
    public static String version = "0.0.0"; //Version of the software
    public static String siteUrl = null;      //Website location
    public GMidlet () {
        try {
            // Strings must load before verifyManifest runs, because matchesJarPath reads
            // StringTable entries 50 to 55.
            StringTable.loadStrings ("/lng");
        } catch (IOException ioe) {
            ioe.printStackTrace ();
        }
        verifyManifest ();
        /* Set version */
        version = this.getAppProperty ("MIDlet-Version");
        // A missing MIDlet-Version property falls back to 1.0.0, replacing the static 0.0.0
        // default.
        if (version == null) {
            version = "1.0.0";
        }
        /* load the site url */
        loadSiteUrl ();
    }
    
    /* Load the site url from the application properties */
    public final void loadSiteUrl () {
        //Get Url from the application properties
        siteUrl = this.getAppProperty ("SiteURL");
    }
    
    /* Open the website with the phones default browser */
    public final void openSiteUrl () {
        //Check that a site URL was given before launching
        if (siteUrl != null) {
            //If the launch was successfull close application
            boolean success = false;
            // In MIDP, platformRequest returns true when the suite must exit before the request
            // can be handled, so a true result leads to destroyApp below.
            try {
                //Launch the site URL with the default browser in the phone
                success = this.platformRequest (siteUrl);
                //Wait a while before exiting
                Thread.sleep (100);
                //Launch request went through
                MainCanvas.siteFailed = false;
            } catch (Exception e) {
                //error launching the url so notify the main canvas
                MainCanvas.siteFailed = true;
            }
            //if everything was ok exit
            if (success) {
                destroyApp (true);
            }
        }
    }
    
    public final void startApp () {
        // Only the first start builds the canvas and its thread. Later calls after pauseApp show
        // the same canvas again and resume it.
        if (instance == null) {
            instance = this;
            canvas = new MainCanvas ();
            Display.getDisplay (this).setCurrent (canvas);
            (new Thread (canvas)).start ();
        } else {
            Display.getDisplay (this).setCurrent (canvas);
            canvas.resume ();
        }
    }
    
    public final void pauseApp () {
        // The paused check keeps a repeated pauseApp from pausing twice.
        if (!canvas.paused) {
            canvas.pause ();
        }
    }
    
    public final void destroyApp (boolean force) {
        MainCanvas.clearRepaint ();
        // Clearing instance means any later startApp builds a fresh canvas.
        instance = null;
        canvas = null;
        this.notifyDestroyed ();
    }
	
    /* Checks that the jar URL starts with the expected prefix and contains the given path right after it */
    private final boolean matchesJarPath (String path) {
        String s2 = null;
        try {
            s2 = this.getAppProperty ("MIDlet-Jar-URL");
        } catch (NullPointerException ne) {
            //Do nothing if property doesn't exist
            return false;
        }
        if (s2 == null) {
            //Jar property not specified
            return false;
        } else {
            String tag = StringTable.strings[50];
            // The URL must begin with strings[50], and then pos scans forward for path. The scan
            // stops before s2.length() - path.length(), so a match must leave at least one
            // character after it.
            if (s2.length () >= tag.length () && (tag.compareTo (s2.substring (0, tag.length ()))) == 0) {
                int pos = tag.length ();
                while ((pos < (s2.length () - path.length ())) && ((path.compareTo (s2.substring (pos, pos + path.length ()))) != 0)) {
                    pos++;
                }
            /* check if the path was found after the prefix */
                if (pos < (s2.length () - path.length ())) {
                    /* Problem when / is detected on the middle */
                    for (int i2 = tag.length (); i2 < pos; i2++) {
                        if (s2.charAt (i2) == '/') {
                            return false;
                        }
                    }
                    // Reached only when no '/' lies between the prefix and the match.
                    return true;
                }
                return false;
            }
            return false;
        }
    }
	
    /**
     * Returns false when the jar's own manifest names MIDlet-Jar-URL, or when the jar URL matches
     * none of entries 52, 53, 54, 55 and 51, tried in that order. Otherwise it returns true.
     */
    private boolean verifyManifest () {
        InputStream is = null;
        DataInputStream manifestStream = null;
        ByteArrayOutputStream manifestBAOStream = null;
        boolean manifestError = false;
        // Any failure here, including a missing manifest resource, only sets manifestError, so the
        // URL check below still runs.
        try {
            is = this.getClass ().getResourceAsStream ("/META-INF/MANIFEST.MF");
            manifestStream = new DataInputStream (is);
            try {
                manifestBAOStream = new ByteArrayOutputStream (1024);
                int curInt = 0;
                while (curInt != -1) {
                    curInt = manifestStream.read ();
                    manifestBAOStream.write (curInt);
                }
            } finally {
                //Close streams
                try {
                    manifestStream.close ();
                    is.close ();
                } catch (Throwable ex) {
                }
            }
        } catch (Throwable ex) {
        // Manifest could not be read
            manifestError = true;
        }
        if (!manifestError) {
//Convert the readed content to string for processing
            byte[] manifestBuffer = manifestBAOStream.toByteArray ();
            try {
                // ISO-8859-1 maps every byte to one char, so no byte sequence fails to decode.
                // Both sides are upper-cased to make the search case-insensitive.
                String manifestString = new String (manifestBuffer, "ISO-8859-1");
                manifestString = manifestString.toUpperCase ();
                String errorTag = "MIDlet-Jar-URL".toUpperCase ();
                if (manifestString.indexOf (errorTag) != -1) {
                    // Possible problem
                    return false;
                }
            } catch (Throwable ex) {
                //Exception on manifest verification
            }
        }
        if (!matchesJarPath (StringTable.strings[52]) ) {
            if (!matchesJarPath (StringTable.strings[53])) {
                if (!matchesJarPath (StringTable.strings[54])) {
                    if (!matchesJarPath (StringTable.strings[55])) {
                        if (!matchesJarPath (StringTable.strings[51])) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
