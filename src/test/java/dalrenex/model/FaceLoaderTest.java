package dalrenex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FaceLoaderTest {

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	/** writes a face for every card, each of another colour, but leaves out the one to lack */
	void writeFaces(File dir, FrenchCard lacking) throws IOException {
		dir.mkdir();
		int colour = 0;
		for (FrenchCard.Suit suit : FrenchCard.Suit.values()) {
			for (FrenchCard.Rank rank : FrenchCard.Rank.values()) {
				FrenchCard card = card(rank, suit);
				BufferedImage face = new BufferedImage(8, 12, BufferedImage.TYPE_INT_RGB);
				face.setRGB(0, 0, ++colour);
				if (!card.equals(lacking)) {
					ImageIO.write(face, "png", new File(dir, card + ".png"));
				}
			}
		}
	}

	static FrenchCard card(FrenchCard.Rank cardsRank, FrenchCard.Suit cardsSuit) {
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
		writeFaces(new File(root.getRoot(), "Mine"), null);
		writeFaces(new File(root.getRoot(), "lacking"), king);

		FaceLoader faces = new FaceLoader(root.getRoot());
		assertEquals(Arrays.asList("gif", "mine", "png"), new ArrayList<String>(faces.getLoadableFacesNames()));
		assertEquals(71, faces.getFace(king).getWidth());

		assertTrue(faces.setDefault("Mine"));
		BufferedImage own = ImageIO.read(new File(root.getRoot(), "Mine/King of Hearts.png"));
		assertEquals(own.getRGB(0, 0), faces.getFace(king).getRGB(0, 0));
		assertEquals(own.getRGB(0, 0), faces.getFace(king, "unknown").getRGB(0, 0));
		BufferedImage scaled = faces.getFace(king, 30, 40);
		assertEquals(30, scaled.getWidth());
		assertEquals(40, scaled.getHeight());
	}
}
