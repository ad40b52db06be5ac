/*
 * Builds the resource files the game reads. main first turns a UTF-8 string list into the /lng
 * table through writeStrings. It then builds the four data files d0 to d3 by drawing a one-colour
 * PNG for each ART row and each kart image and laying each one at its byte offset with place.
 * Last, it writes nine identical MIDI files. The data arrays start empty and grow as place writes
 * into them, so the rows need not come in offset order.
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Build step: encodes the string table into /lng (two writeUTF strings: the texts joined, then one
 * char per text holding its length) and writes the blank placeholder art d0-d3 and sounds s1-s9.mid.
 * Usage: java Assets.java strings.txt outputDir
 */
public class Assets {
    // file id, offset, slot length, width, height, colour
    static final int[][] ART = {
        {0, 0, 21572, 176, 208, 0x2060a0},
        {0, 21572, 541, 274, 15, 0xf0f0c0}, {0, 22113, 455, 243, 15, 0xf0f0c0},
        {0, 22568, 398, 171, 15, 0xf0f0c0}, {0, 23271, 374, 166, 15, 0xf0f0c0},
        {0, 22966, 305, 73, 15, 0xffe080},
        {1, 0, 205, 16, 8, 0xffff00}, {1, 205, 3938, 44, 16, 0x804000}, {1, 4143, 119, 44, 10, 0x0a6000},
        {1, 4262, 2417, 44, 100, 0x0c4800}, {1, 6679, 217, 4, 180, 0x40c040},
        {1, 6896, 555, 130, 17, 0x0050a0}, {1, 7451, 619, 14, 168, 0xc0a000},
        {2, 0, 2292, 16, 40, 0x3070e0}, {2, 2292, 110, 16, 8, 0x806040},
        {2, 2402, 943, 24, 26, 0x909090}, {2, 3345, 673, 24, 26, 0x707070},
        {2, 4018, 413, 32, 128, 0x5a5a5a}, {2, 4431, 415, 32, 128, 0x5a5a5a},
        {2, 4846, 435, 32, 128, 0x5a5a5a}, {2, 5281, 439, 32, 128, 0x5a5a5a},
        {2, 5720, 2472, 60, 30, 0xa04080}, {2, 8192, 1775, 60, 30, 0xa04080},
        {2, 9967, 2027, 60, 30, 0xa04080}, {2, 11994, 2879, 60, 30, 0xa04080},
        {2, 14873, 603, 24, 47, 0x603000}, {2, 15476, 334, 28, 28, 0xe0e0e0},
        {2, 15810, 168, 16, 160, 0x8000c0}, {2, 15978, 379, 12, 28, 0xff4000},
        {2, 16357, 401, 14, 14, 0xffd700}, {2, 16758, 429, 12, 11, 0xff0000},
        {2, 17187, 155, 8, 8, 0xffff80}, {2, 17342, 514, 30, 40, 0x00c0c0},
        {2, 17856, 200, 20, 20, 0xff8000}, {2, 18056, 254, 20, 20, 0xc06000},
        {2, 18310, 203, 20, 20, 0x904800}, {2, 18513, 292, 20, 20, 0x603000},
        {3, 8344, 4016, 303, 45, 0xff2020}, {3, 12360, 1243, 84, 45, 0xff6060}, {3, 13603, 1904, 194, 30, 0xc00000},
        {3, 15507, 120, 16, 6, 0x202020},
    };
    // Kart images in d3: offsets, lengths and frame counts as Kart.imgX, imgY and imgZ hold them
    static final int[] KART_X = {0, 427, 987, 1568, 2342, 3173, 3963, 4694, 5497, 6089, 6758, 7443, 7896};
    /**
     * Each kart offset is the previous offset plus the previous length (0+427=427, 427+560=987).
     * The thirteen slots are therefore contiguous and end at 7896+448=8344, where the first d3 row
     * of ART begins.
     */
    static final int[] KART_LEN = {427, 560, 581, 774, 831, 790, 731, 803, 592, 669, 685, 453, 448};
    /**
     * The frame count sets the image height at 20 pixels a frame, so a three-frame kart is drawn
     * 40 by 60.
     */
    static final int[] KART_FRAMES = {1, 2, 2, 3, 3, 3, 3, 3, 2, 2, 1, 1, 1};

    public static void main(String[] args) throws IOException {
        // args[1] is read before anything is created, so a run with fewer than two arguments fails
        // with ArrayIndexOutOfBoundsException and writes nothing.
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        // The string table is written before any art, so a PNG that overflows its slot still
        // leaves lng in place.
        writeStrings(Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8), out.resolve("lng"));
        // There is one empty array per d file; column 0 of every ART row must be 0 to 3 to index
        // it.
        byte[][] files = new byte[4][0];
        for (int[] a : ART) {
            // Order does not matter: in d0 the row at 23271 comes before the one at 22966, and
            // place grows an array only when a PNG reaches past its current end.
            files[a[0]] = place(files[a[0]], a[1], a[2], png(a[3], a[4], a[5]));
        }
        for (int i = 0; i < KART_X.length; i++) {
            // The colour drops by 0x000c10 per index, e.g. 0x2094ef for index 1, so neighbouring
            // kart images differ.
            files[3] = place(files[3], KART_X[i], KART_LEN[i], png(40, 20 * KART_FRAMES[i], 0x20a0ff - i * 0x000c10));
        }
        for (int i = 0; i < files.length; i++) {
            // Each file ends at the last byte of its furthest PNG, not at the end of that PNG's
            // slot.
            Files.write(out.resolve("d" + i), files[i]);
        }
        for (int i = 1; i <= 9; i++) {
            // All nine sound files get the same bytes.
            Files.write(out.resolve("s" + i + ".mid"), silentMidi());
        }
    }

    static void writeStrings(List<String> lines, Path file) throws IOException {
        StringBuilder text = new StringBuilder();
        StringBuilder lengths = new StringBuilder();
        for (String line : lines) {
            // A literal backslash followed by n becomes a newline, so one input line can hold a
            // multi-line text; the newline counts as one char of its length.
            String s = line.replace("\\n", "\n");
            text.append(s);
            lengths.append((char) s.length());
        }
        try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(file.toFile()))) {
            // writeUTF takes at most 65535 encoded bytes per string and throws
            // UTFDataFormatException beyond that, which caps the total size of all texts together.
            dos.writeUTF(text.toString());
            dos.writeUTF(lengths.toString());
        }
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Every pixel gets the same colour, so the encoded size depends on the dimensions
                // and on how ImageIO compresses them.
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    /** Lays the PNG at offset; the zero bytes before it fill the earlier slots' tails. */
    static byte[] place(byte[] file, int offset, int slot, byte[] png) {
        // A larger PNG would run into the next slot's bytes, so the build stops and reports the
        // size and offset.
        if (png.length > slot) {
            throw new IllegalStateException("PNG of " + png.length + " bytes exceeds its slot at " + offset);
        }
        byte[] grown = file;
        // The array grows to exactly offset plus the PNG length; bytes between the old end and the
        // offset stay zero.
        if (file.length < offset + png.length) {
            grown = new byte[offset + png.length];
            System.arraycopy(file, 0, grown, 0, file.length);
        }
        // When the array is already long enough, the PNG is written over it in place and the same
        // array is returned.
        System.arraycopy(png, 0, grown, offset, png.length);
        return grown;
    }

    /** One track, 96 ticks a quarter at 120 bpm: a tempo event, then the track's end one second on. */
    static byte[] silentMidi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20,
            (byte) 0x81, 0x40, (byte) 0xff, 0x2f, 0};
    }
}
