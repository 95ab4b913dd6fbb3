/*
 * Player-side callback: the match and table observer that answers the server with the card to put,
 * the required suit and the announcement for each move number.
 */
package dalrenex.remote.maumau;

import dalrenex.model.FrenchCard;
import dalrenex.model.maumau.Card;
import dalrenex.view.maumau.MatchObserver;
import dalrenex.view.maumau.TableObserver;

public interface PlayerBoundaryInterface extends MatchObserver, TableObserver
{
 public Card getCardToPut(int moveNumber);
 public FrenchCard.Suit getSuitRequired(int moveNumber);
 public Card.Announcement getAnnouncement(int moveNumber);
 public boolean isConnected();
}
