package dalrenex.model.maumau;

import java.util.Random;
import java.util.Stack;

public class CardStack extends Stack<Card> {
	static Random RANDOM = new Random();

	/**
	 * Shuffles the stack's Cards.
	 * @param includeTop when true, all cards will be swapped, otherwise current top will not participate
	 */
	public synchronized void shuffle(boolean includeTop) {
		// Excluding the top needs a size above 2. With one participating card, left and right are
		// always equal and the loop never ends.
		if (size() <= (includeTop ? 1 : 2)) return; // need more than 1 participating card to shuffle
		for (int swaps = 0; swaps < size(); ) {
			int left, right;
			if (includeTop) {
				left = RANDOM.nextInt(size());
				right = RANDOM.nextInt(size());
			} else { // exclude current top card
				// The top is the last element, so indices stop at size() - 2.
				left = RANDOM.nextInt(size() - 1);
				right = RANDOM.nextInt(size() - 1);
			}
			if (left == right) continue; // no sense in swapping a card with itself
			Card card = set(left, elementAt(right));
			set(right, card);
			swaps++;
		}
	}	
}
