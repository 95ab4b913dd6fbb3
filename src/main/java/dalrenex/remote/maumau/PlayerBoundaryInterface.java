package dalrenex.remote.maumau;

import dalrenex.model.FrenchCard;
import dalrenex.model.maumau.Card;
import dalrenex.view.maumau.MatchObserver;
import dalrenex.view.maumau.TableObserver;

/**
 * Callback side of one player, registered by the proxy as both table and match observer.
 */
public interface PlayerBoundaryInterface extends MatchObserver, TableObserver
{
 public Card getCardToPut(int id);
 public FrenchCard.Suit getSuitRequired(int id);
 public Card.Announcement getAnnouncement(int id);
 public boolean isConnected();
}
