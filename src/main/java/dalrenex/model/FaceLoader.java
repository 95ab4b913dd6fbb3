/*
 * Finds sets of card face images and serves them as BufferedImages, one image for each card of a
 * 52-card French deck. At construction it registers the gif and png sets bundled on the classpath,
 * each only when all 52 images load. It then registers each readable subdirectory of a root
 * directory where every card has a readable, non-empty, decodable image file and no two of those
 * files share a CRC32 checksum. Sets are kept under lower-case names, and one of them is the
 * default that getFace uses when no name or an unknown one is given. Images are read again on
 * every getFace call, and the sized variants scale the result to the requested width and height.
 */
package dalrenex.model;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class FaceLoader {
    static final Logger LOGGER = Logger.getLogger(FaceLoader.class);
    /**
     * Order matters here. The first two entries name the bundled sets and serve as their keys, and
     * all four are tried in this order as file extensions inside a face directory.
     */
    public static final String[] FORMATS = new String[]{"gif", "png", "bmp", "jpg"};

    /**
     * Maps face name to a card-to-file map. The bundled gif and png sets map to null, because
     * getFace reads them from the classpath instead. Being a TreeMap, it iterates its keys in
     * sorted order.
     */
    TreeMap<String, TreeMap<FrenchCard, Envelope>> loaderMap;
    /**
     * Name of the face used when none or an unknown one is given. Once the constructor returns, it
     * is always a key of loaderMap.
     */
    String defaultFace;


    /**
     * Directory whose subdirectories are scanned for face sets.
     */
    File root;

    public FaceLoader() {
        this(new File(System.getProperty("java.io.tmpdir")));
    }

    public FaceLoader(File rootDir) {
        // A missing, non-directory or unreadable root is replaced by the system temp directory
        // instead of failing.
        if (!rootDir.exists() || !rootDir.isDirectory() || !rootDir.canRead()) {
            this.root = new File(System.getProperty("java.io.tmpdir"));
            LOGGER.warn("got illegal dir " + rootDir + ", using " + this.root + " instead");
        } else {
            this.root = rootDir;
        }
        loaderMap = new TreeMap<String, TreeMap<FrenchCard, Envelope>>();

        // check jar faces
        boolean defaultLoaded = true;
        // The cards field is filled by its initializer before this constructor body runs. A single
        // missing or undecodable bundled gif stops the loop and keeps the whole gif set out.
        for (FrenchCard c : cards) {
            try {
                if (getBufferedImageGif(c) == null) {
                    LOGGER.error("failed to load default gif for " + c);
                    defaultLoaded = false;
                    break;
                }
            } catch (IOException e) {
                LOGGER.error("failed to load default gif for " + c, e);
                defaultLoaded = false;
                break;
            }
        }
        if (defaultLoaded) {
            defaultFace = FORMATS[0];
            loaderMap.put(FORMATS[0], null);
            LOGGER.info("loaded default " + FORMATS[0]);
        }

        // The png set is checked second, so when both bundled sets load, png becomes the default.
        defaultLoaded = true;
        for (FrenchCard c : cards) {
            try {
                if (getBufferedImagePng(c) == null) {
                    LOGGER.error("failed to load default png for " + c);
                    defaultLoaded = false;
                    break;
                }
            } catch (IOException e) {
                LOGGER.error("failed to load default png for " + c, e);
                defaultLoaded = false;
                break;
            }
        }
        if (defaultLoaded) {
            defaultFace = FORMATS[1];
            loaderMap.put(FORMATS[1], null);
            LOGGER.info("loaded default " + FORMATS[1]);
        }

        // check dirs below root
        TreeMap<FrenchCard, Envelope> dirMap;
        String faceKey;

        File[] files = root.listFiles();
        for (File f : files) {
            if (f.isDirectory() && f.canRead()) {

                dirMap = getMappingFromDir(f);
                if (dirMap != null) {
                    // Keys are lowercased. A directory whose name clashes with an existing key,
                    // such as one called gif or two names differing only in case, gets '+' and the
                    // current time in milliseconds appended.
                    faceKey = f.getName().toLowerCase();
                    if (loaderMap.containsKey(faceKey)) {
                        faceKey = faceKey + '+' + System.currentTimeMillis();
                    }
                    loaderMap.put(faceKey, dirMap);
                    LOGGER.info("added " + faceKey);
                }
            }
        }

        // With neither a bundled set nor any valid directory there is nothing to serve, so
        // construction fails with an IllegalStateException.
        if (loaderMap.isEmpty()) {
            IllegalStateException i = new IllegalStateException("failed to load any face from " +
                    this.root.getAbsolutePath());
            LOGGER.error("init failed", i);
            throw i;
        }

        if (defaultFace == null) {
            // When no bundled set loaded, the alphabetically first directory key becomes the
            // default.
            defaultFace = loaderMap.firstKey();
        }

        LOGGER.info("got " + loaderMap.size() + " faces available: " + loaderMap.keySet() + " default: " +
                defaultFace);
    }

    public Set<String> getLoadableFacesNames() {
        // Returns the map's live key view, so it shows the registered names in sorted order.
        return loaderMap.keySet();
    }

    /**
     * Trims and lowercases the name first. It returns false, leaving the default unchanged, when
     * the name is already the default or is not registered.
     */
    public boolean setDefault(String newDefault) {
        newDefault = newDefault.trim().toLowerCase();
        if (!newDefault.equals(defaultFace) && loaderMap.containsKey(newDefault)) {
            defaultFace = newDefault;
            return true;
        } else {
            return false;
        }
    }

    public BufferedImage getFace(FrenchCard card) {
        return getFace(card, this.defaultFace);
    }

    public BufferedImage getFace(FrenchCard card, String faceName) {

        faceName = faceName.trim().toLowerCase();

        // An unknown name falls back to the default with a warning instead of failing.
        if (!loaderMap.containsKey(faceName)) {
            LOGGER.warn("got illegal name " + faceName + ", using " + this.defaultFace + " instead");
            faceName = this.defaultFace;
        }

        BufferedImage img = null;
        try {
            if (faceName.equals(FORMATS[0])) {
                img = getBufferedImageGif(card);

            } else if (faceName.equals(FORMATS[1])) {
                img = getBufferedImagePng(card);

            } else {
                // Directory faces are found by card through the TreeMap, which matches keys by
                // FrenchCard ordering rather than by identity with the LoaderCard keys. The file
                // is then read again from disk.
                img = ImageIO.read(loaderMap.get(faceName).get(card).file);
            }

        } catch (IOException e) {
            // A read error is logged and yields null, just as a file ImageIO cannot decode does.
            LOGGER.error("failed to load face " + faceName + " for " + card, e);
        }
        return img;
    }

    /**
     * Snapshot of one face file's path, modification time, size and CRC32, taken when the envelope
     * is built. Later changes to the file are not seen.
     */
    class Envelope {
        File file;
        Long lastModified;
        Long length;
        Long crc;

        public Envelope(File f) {
            this.file = f;
            this.lastModified = new Long(f.lastModified());
            this.length = new Long(f.length());
            this.crc = getCRC32(f);
        }

        public boolean hasContent() {
            return length > 0;
        }

        public boolean equalsCrc(Envelope other) {
            // A missing checksum counts as equal. So a file whose CRC could not be computed makes
            // the duplicate check in getMappingFromDir reject its whole directory.
            if (crc == null || other.crc == null) {
                return true;
            }
            return crc.equals(other.crc);
        }
    }

    /**
     * Reads the whole file byte by byte through the checked stream, which updates the CRC32 as
     * bytes pass. The checksum is taken only after end of file, and the result is null when
     * reading fails.
     */
    Long getCRC32(File checkFile) {
        Long crc32 = null;

        FileInputStream inStream = null;

        try {
            inStream = new FileInputStream(checkFile);
            CheckedInputStream crcStream = new CheckedInputStream(inStream, new CRC32());
            BufferedInputStream in = new BufferedInputStream(crcStream);

            while ((in.read()) != -1) {
            }

            crc32 = new Long(crcStream.getChecksum().getValue());

        } catch (IOException i) {
            LOGGER.error("failed building CRC32 for " + checkFile.getName(), i);

        } finally {
            // Only the file stream is closed, as the checked and buffered streams merely wrap it.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException i) {
                    LOGGER.error("failed closing " + checkFile.getName(), i);
                }
            }
        }
        return crc32;
    }

    /**
     * Returns null as soon as any card lacks a usable image or two cards' files share a checksum,
     * so a directory is registered only when complete.
     */
    TreeMap<FrenchCard, Envelope> getMappingFromDir(File dir) {
        LOGGER.info("building grid from " + dir.getAbsolutePath());
        TreeMap<FrenchCard, Envelope> mapping;
        mapping = new TreeMap<FrenchCard, Envelope>();
        Envelope envelope = null;
        File faceFile;
        boolean faceLoaded;
        for (FrenchCard c : cards) {
            faceLoaded = false;

            // Tries <card>.gif, .png, .bmp and .jpg in that order and stops at the first that
            // exists, is non-empty and decodes. The decoded image serves only as a check and is
            // discarded.
            for (int i = 0; i < FORMATS.length && !faceLoaded; i++) {
                faceFile = new File(dir, c.toString() + '.' + FORMATS[i]);
                if (faceFile.exists() && faceFile.isFile() && faceFile.canRead()) {
                    envelope = new Envelope(faceFile);
                    if (envelope.hasContent()) {
                        try {
                            faceLoaded = ImageIO.read(faceFile) != null;
                        } catch (IOException e) {
                            LOGGER.warn("failed to load face from " + faceFile.getName(), e);
                        }
                    }
                }
            }

            // The envelope holds the last file tried for this card, which is the one that decoded
            // whenever faceLoaded is true.
            if (faceLoaded) {
                mapping.put(c, envelope);
            } else {
                LOGGER.warn("failed to load face for " + c + " from " + dir.getName());
                return null;
            }
        }

        // check duplicates
        LOGGER.info("validating " + mapping.size() + " faces");
        // Compares every ordered pair of distinct cards, 52 times 51 checks. The same image file
        // content under two card names rejects the directory.
        for (FrenchCard c : cards) {
            envelope = mapping.get(c);
            for (FrenchCard cc : cards) {
                if (c.equals(cc)) {
                    continue;
                }
                if (envelope.equalsCrc(mapping.get(cc))) {
                    LOGGER.error("detected colliding checksums, " +

                            mapping.get(c).file.getName() + " (" +
                            mapping.get(c).crc + ") == " +

                            mapping.get(cc).file.getName() + " (" +
                            mapping.get(cc).crc + ')');
                    return null;
                }
            }
        }

        LOGGER.info(mapping.size() + " faces loadable from " + dir.getName());
        return mapping;
    }

    /**
     * All 52 cards, ace to king in each of the four suits. They serve as map keys and file-name
     * sources for every face set.
     */
    FrenchCard[] cards =
            {new LoaderCard(FrenchCard.Rank.Ace, FrenchCard.Suit.Spades), new LoaderCard(FrenchCard.Rank.Two, FrenchCard.Suit.Spades)
                    , new LoaderCard(FrenchCard.Rank.Three, FrenchCard.Suit.Spades), new LoaderCard(FrenchCard.Rank.Four, FrenchCard.Suit.Spades)
                    , new LoaderCard(FrenchCard.Rank.Five, FrenchCard.Suit.Spades), new LoaderCard(FrenchCard.Rank.Six, FrenchCard.Suit.Spades)
                    , new LoaderCard(FrenchCard.Rank.Seven, FrenchCard.Suit.Spades), new LoaderCard(FrenchCard.Rank.Eight, FrenchCard.Suit.Spades)
                    , new LoaderCard(FrenchCard.Rank.Nine, FrenchCard.Suit.Spades), new LoaderCard(FrenchCard.Rank.Ten, FrenchCard.Suit.Spades)
                    , new LoaderCard(FrenchCard.Rank.Jack, FrenchCard.Suit.Spades), new LoaderCard(FrenchCard.Rank.Queen, FrenchCard.Suit.Spades)
                    , new LoaderCard(FrenchCard.Rank.King, FrenchCard.Suit.Spades),

                    new LoaderCard(FrenchCard.Rank.Ace, FrenchCard.Suit.Hearts), new LoaderCard(FrenchCard.Rank.Two, FrenchCard.Suit.Hearts)
                    , new LoaderCard(FrenchCard.Rank.Three, FrenchCard.Suit.Hearts), new LoaderCard(FrenchCard.Rank.Four, FrenchCard.Suit.Hearts)
                    , new LoaderCard(FrenchCard.Rank.Five, FrenchCard.Suit.Hearts), new LoaderCard(FrenchCard.Rank.Six, FrenchCard.Suit.Hearts)
                    , new LoaderCard(FrenchCard.Rank.Seven, FrenchCard.Suit.Hearts), new LoaderCard(FrenchCard.Rank.Eight, FrenchCard.Suit.Hearts)
                    , new LoaderCard(FrenchCard.Rank.Nine, FrenchCard.Suit.Hearts), new LoaderCard(FrenchCard.Rank.Ten, FrenchCard.Suit.Hearts)
                    , new LoaderCard(FrenchCard.Rank.Jack, FrenchCard.Suit.Hearts), new LoaderCard(FrenchCard.Rank.Queen, FrenchCard.Suit.Hearts)
                    , new LoaderCard(FrenchCard.Rank.King, FrenchCard.Suit.Hearts),

                    new LoaderCard(FrenchCard.Rank.Ace, FrenchCard.Suit.Diamonds), new LoaderCard(FrenchCard.Rank.Two, FrenchCard.Suit.Diamonds)
                    , new LoaderCard(FrenchCard.Rank.Three, FrenchCard.Suit.Diamonds), new LoaderCard(FrenchCard.Rank.Four, FrenchCard.Suit.Diamonds)
                    , new LoaderCard(FrenchCard.Rank.Five, FrenchCard.Suit.Diamonds), new LoaderCard(FrenchCard.Rank.Six, FrenchCard.Suit.Diamonds)
                    , new LoaderCard(FrenchCard.Rank.Seven, FrenchCard.Suit.Diamonds), new LoaderCard(FrenchCard.Rank.Eight, FrenchCard.Suit.Diamonds)
                    , new LoaderCard(FrenchCard.Rank.Nine, FrenchCard.Suit.Diamonds), new LoaderCard(FrenchCard.Rank.Ten, FrenchCard.Suit.Diamonds)
                    , new LoaderCard(FrenchCard.Rank.Jack, FrenchCard.Suit.Diamonds), new LoaderCard(FrenchCard.Rank.Queen, FrenchCard.Suit.Diamonds)
                    , new LoaderCard(FrenchCard.Rank.King, FrenchCard.Suit.Diamonds),

                    new LoaderCard(FrenchCard.Rank.Ace, FrenchCard.Suit.Clubs), new LoaderCard(FrenchCard.Rank.Two, FrenchCard.Suit.Clubs)
                    , new LoaderCard(FrenchCard.Rank.Three, FrenchCard.Suit.Clubs), new LoaderCard(FrenchCard.Rank.Four, FrenchCard.Suit.Clubs)
                    , new LoaderCard(FrenchCard.Rank.Five, FrenchCard.Suit.Clubs), new LoaderCard(FrenchCard.Rank.Six, FrenchCard.Suit.Clubs)
                    , new LoaderCard(FrenchCard.Rank.Seven, FrenchCard.Suit.Clubs), new LoaderCard(FrenchCard.Rank.Eight, FrenchCard.Suit.Clubs)
                    , new LoaderCard(FrenchCard.Rank.Nine, FrenchCard.Suit.Clubs), new LoaderCard(FrenchCard.Rank.Ten, FrenchCard.Suit.Clubs)
                    , new LoaderCard(FrenchCard.Rank.Jack, FrenchCard.Suit.Clubs), new LoaderCard(FrenchCard.Rank.Queen, FrenchCard.Suit.Clubs)
                    , new LoaderCard(FrenchCard.Rank.King, FrenchCard.Suit.Clubs)
            };

    /**
     * Value reported by every LoaderCard, since these cards only name and key faces.
     */
    final static Integer CARD_VALUE_WITHOUT_INIT = new Integer(-1);

    /**
     * Sets rank and suit directly on the FrenchCard fields after the no-argument constructor. As
     * an inner class, each instance belongs to one FaceLoader.
     */
    class LoaderCard extends FrenchCard {

        LoaderCard(FrenchCard.Rank rank, FrenchCard.Suit suit) {
            super();
            this.suit = suit;
            this.rank = rank;
        }

        public Integer getValue() {
            return CARD_VALUE_WITHOUT_INIT;
        }
    }

    /**
     * Builds the classpath path /dalrenex/model/faces/gif/<card>.gif from the card's string form.
     * It is static, so it needs no loader instance.
     */
    public static BufferedImage getBufferedImageGif(FrenchCard card) throws IOException {
        StringBuffer fileName = new StringBuffer(512);
        fileName.append("/dalrenex/model/faces/gif/");
        fileName.append(card.toString());
        fileName.append(".gif");
        // A missing resource gives null, as an image that cannot be decoded does.
        try (InputStream in = FrenchCard.class.getResourceAsStream(fileName.toString())) {
            return in == null ? null : ImageIO.read(in);
        }
    }

    /**
     * Same as the gif loader, but uses the png resource folder and extension.
     */
    public static BufferedImage getBufferedImagePng(FrenchCard card) throws IOException {
        StringBuffer fileName = new StringBuffer(512);
        fileName.append("/dalrenex/model/faces/png/");
        fileName.append(card.toString());
        fileName.append(".png");
        // A missing resource gives null, as an image that cannot be decoded does.
        try (InputStream in = FrenchCard.class.getResourceAsStream(fileName.toString())) {
            return in == null ? null : ImageIO.read(in);
        }
    }

    /**
     * Uses the default face at the given size.
     */
    public BufferedImage getFace(FrenchCard card, int width, int height) {
        return getFace(card, this.defaultFace, width, height);
    }

    /**
     * Stretches to exactly width by height without keeping the aspect ratio, using the source's
     * image type, or ARGB where the source's type is custom. Returns null when the face cannot be
     * loaded.
     */
    public BufferedImage getFace(FrenchCard card, String faceName, int width, int height) {
        BufferedImage original = getFace(card, faceName);

        if (original == null) {
            return null;
        }

        BufferedImage resized = new BufferedImage(width, height,
                original.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : original.getType());
        Graphics2D g = resized.createGraphics();

        // The null observer is fine here, because drawing a fully decoded BufferedImage completes
        // within this call.
        g.drawImage(original, 0, 0, width, height, null);
        // Releases the graphics context once drawing is done. The resized image keeps its pixels.
        g.dispose();

        return resized;
    }
}
