package dalrenex.remote.maumau;

import dalrenex.model.maumau.Card;
import dalrenex.view.maumau.ObservableMatch;
import dalrenex.view.maumau.ObservableTable;

import java.util.ArrayList;

/**
 * Interface exposure of dalrenex.controls.Table for Simon client/server
 * remoting.
 * 
 */
public interface GameBoundaryInterface extends ObservableTable, ObservableMatch {

	// login & identification
	
	/**
	 * @return game/table name (as passed to GameServer constructor)
	 */
	public String getTableName();
	
	/**
	 * @return server timestamp (set at compile time!) for client/server match
	 */
	public String getServerId();

	/**
	 * @param remoteBoundary
	 *            interface to client side
	 * @param userName
	 *            player's name to display
	 * @return player's login to refer to when calling server
	 * @throws GameServerException
	 */
	public String logIn(PlayerBoundaryInterface remoteBoundary, String userName) throws GameServerException;

	/**
	 * @param logInString
	 *            proxy name returned by logIn call
	 * @return whether the player's boundary got disconnected
	 * @throws GameServerException
	 */
	public boolean logOff(String logInString) throws GameServerException;

	/**
	 * @param logInString
	 *            proxy name returned by logIn call
	 * @return the respective player's id
	 * @throws GameServerException
	 */
	public int getId(String logInString) throws GameServerException;

	/**
	 * @return number of players vacant to log in with
	 */
	public int getNumberOfVacantLogins();
	
	
	// content
	
	/**
	 * @param logInString
	 *            proxy name returned by logIn call
	 * @param cardNumber
	 *            position of card to get on hand
	 * @return player's hand card under the respective number
	 */
	public Card getHandCard(String logInString, int cardNumber);

	/**
	 * @param logInString
	 *            proxy name returned by logIn call
	 * @return player's hand cards
	 */
	public ArrayList<Card> getHandCards(String logInString);

	// set two tokens: log in string in and new name out
	/**
	 * @param logInString
	 *            proxy name returned by logIn call
	 * @param newName
	 *            player's name to replace current name with
	 * @return whether new name had been set
	 */
	public boolean setName(String logInString, String newName);

	/**
	 * @param playerId
	 *            player's id
	 * @return respective player's minus points
	 * @throws IllegalArgumentException
	 * @see Player#getId()
	 */
	public int getMinusPoints(int playerId) throws IllegalArgumentException;

	/**
	 * @param playerId
	 *            player's id
	 * @return respective player's games won in current match
	 * @throws IllegalArgumentException
	 * @see Player#getId()
	 */
	public int getGamesWon(int playerId) throws IllegalArgumentException;

	/**
	 * @return the number of cards the specified player holds
	 */
	public int getNumberOfHandCards(int playerId) throws IllegalArgumentException;

	/**
	 * @param playerId
	 *            player's id
	 * @return respective player's name
	 * @throws IllegalArgumentException
	 * @see Player#getId()
	 */
	public String getName(int playerId) throws IllegalArgumentException;
	
}
