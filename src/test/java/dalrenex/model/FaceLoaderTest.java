/*
 * Tests FaceLoader against face sets written to a temporary folder. writeFaces writes an 8 by 12
 * PNG for each rank and suit, each with its own colour in the first pixel, so a face served can be
 * traced to its file. A complete RGB set, a set lacking one card and a 16-bit set are written; the
 * loader lists the loadable sets together with the bundled "gif" and "png", and serves faces by
 * default set, by set name and scaled.
 */
package dalrenex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FaceLoaderTest {

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	/** writes a face of the type for every card, each of another colour, but leaves out the one to lack */
	void writeFaces(File dir, FrenchCard lacking, ImageTypeSpecifier type) throws IOException {
		dir.mkdir();
		int colour = 0;
		for (FrenchCard.Suit suit : FrenchCard.Suit.values()) {
			for (FrenchCard.Rank rank : FrenchCard.Rank.values()) {
				FrenchCard card = card(rank, suit);
				BufferedImage face = type.createBufferedImage(8, 12);
				// The colour counts up over all cards (1, 2, 3 and so on), so each file's first
				// pixel differs.
				face.setRGB(0, 0, ++colour);
				if (!card.equals(lacking)) {
					// Named after the card's toString, as in "King of Hearts.png" read later.
					ImageIO.write(face, "png", new File(dir, card + ".png"));
				}
			}
		}
	}

	static FrenchCard card(FrenchCard.Rank cardsRank, FrenchCard.Suit cardsSuit) {
		// Sets the rank and suit fields directly; the value is fixed at 0 because faces do not
		// depend on it.
		return new FrenchCard() {
			{
				rank = cardsRank;
				suit = cardsSuit;
			}

			public Integer getValue() {
				return 0;
			}
		};
	}

	@Test
	public void loadsTheBundledAndEveryCompleteFaceSetAndServesTheDefaultsFaces() throws IOException {
		FrenchCard king = card(FrenchCard.Rank.King, FrenchCard.Suit.Hearts);
		ImageTypeSpecifier rgb = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
		writeFaces(new File(root.getRoot(), "Mine"), null, rgb);
		writeFaces(new File(root.getRoot(), "lacking"), king, rgb);
		// 16 bits a colour, which decodes to a custom image type
		writeFaces(new File(root.getRoot(), "deep"), null, ImageTypeSpecifier.createInterleaved(
				ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] {0, 1, 2}, DataBuffer.TYPE_USHORT, false, false));

		FaceLoader faces = new FaceLoader(root.getRoot());
		// "lacking" is left out because one face is missing; names come back in lower case ("Mine"
		// as "mine") and in sorted order.
		assertEquals(Arrays.asList("deep", "gif", "mine", "png"), new ArrayList<String>(faces.getLoadableFacesNames()));
		// Before any default is set, the face comes from a bundled set 71 pixels wide, not from
		// the 8-pixel files written here.
		assertEquals(71, faces.getFace(king).getWidth());

		assertTrue(faces.setDefault("Mine"));
		BufferedImage own = ImageIO.read(new File(root.getRoot(), "Mine/King of Hearts.png"));
		assertEquals(own.getRGB(0, 0), faces.getFace(king).getRGB(0, 0));
		// A set name the loader does not know falls back to the default set.
		assertEquals(own.getRGB(0, 0), faces.getFace(king, "unknown").getRGB(0, 0));
		BufferedImage scaled = faces.getFace(king, 30, 40);
		assertEquals(30, scaled.getWidth());
		assertEquals(40, scaled.getHeight());
		// The 16-bit set scales too.
		assertEquals(30, faces.getFace(king, "deep", 30, 40).getWidth());
	}

	@Test
	public void aBundledFaceThatIsMissingIsNotLoaded() throws IOException {
		FrenchCard joker = new FrenchCard() {
			public Integer getValue() {
				return 0;
			}

			public String toString() {
				return "Joker";
			}
		};
		// No bundled file is named after the Joker, so both loaders return null.
		assertNull(FaceLoader.getBufferedImageGif(joker));
		assertNull(FaceLoader.getBufferedImagePng(joker));
	}
}
