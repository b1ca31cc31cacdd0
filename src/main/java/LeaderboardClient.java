import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Client for the score server. Requests are '|'-joined fields encoded by encodePayload. Replies
 * are plain '|'-joined fields read with splitField: field 0 is "f", field 1 echoes the request id,
 * and field 3 is "s" for success or "e" with the error code in field 4. -666666 marks a value that
 * is not known.
 */
public final class LeaderboardClient
{

	/** The XPlayerURL parameter.*/
	private String serverUrl;
	/** The GGI parameter. */
	private static String ggiId;
	/** The http connection helper instance.*/
	private HttpFetcher connection;
	/** The uuid. */
	private String uuid;

	/** The playername. */
	public String playerName;
	/** The playerrank. */
	public int ownRank;
	/** Array of playernames. */
	private String[] names;
	/** Array of scores. */
	private int[] scores;
	/** Array of ranks. */
	private int[] ranks;
	/** The leader rank. */
	public int localRank;
	/** The leader score. */
	public int localScore;
	/** The leader response Data. */
	public int[] responseData;
	/** The leaderboard size. */
	private int count;
	/** The extra data in a leaderboard entry. */
	private int[][] extras = null;
	/** The initial extras' size. */
	private int extraFields = 0;
	/** The host name. */
	private String hostName = null;
	/** Not used. */
	private String pendingText = null;
	/** The status. */
	private int status;
	/** Set once the server has accepted the player's registration. */
	public boolean loaded = false;

	/**
	 * Without both XPlayerURL and GGI the constructor stops early: no uuid is loaded and
	 * playerName stays null.
	 */
	public LeaderboardClient(final MIDlet midlet) {
		this.localRank = -666666;
		this.localScore = -666666;
		this.responseData = null;
		this.count = -666666;
		this.names = null;
		this.scores = null;
		this.ranks = null;
		this.extras = null;
		this.extraFields = 0;
		this.hostName = null;
		this.pendingText = null;
		this.loaded = false;
		this.serverUrl = midlet.getAppProperty("XPlayerURL");
		ggiId = midlet.getAppProperty("GGI");
		this.connection = new HttpFetcher();
		if (this.serverUrl == null || ggiId == null) {
			return;
		}
		this.playerName = new String("");
		this.ownRank = -666666;
		this.loaded = false;
		this.initialize();
	}

	/**
	 * Initialization helper function. Tries to get a previously generated uuid
	 * from the RMS, and if it is not found, it generates a new uuid with
	 * <code>generateUuid</code>.
	 */
	private void initialize() {
		this.reset();
		RecordStore store = null;
		try {
			// Record 1 holds the uuid, so the same id is sent across runs. Any RMS exception is
			// swallowed, and uuid may then stay null.
			store = RecordStore.openRecordStore("UUID", true);
			if (store.getNumRecords() >= 1) {
				final byte[] record = store.getRecord(1);
				this.uuid = new String(record);
			} else {
				this.uuid = generateUuid();
				final byte[] bytes = this.uuid.getBytes();
				if (store.getNumRecords() >= 1) {
					store.setRecord(1, bytes, 0, bytes.length);
				} else {
					store.addRecord(bytes, 0, bytes.length);
				}
			}
		} catch (Exception ex) {}
		finally {
			try
			{
				// If opening failed, store is null, and the resulting exception is caught here.
				store.closeRecordStore();
			} catch (Exception ex2) {}
		}
	}

	/**
	 * Generates a new uuid.
	 *
	 * @return the generated uuid string
	 */
	private static String generateUuid() {
		final byte[] array = new byte[20];
		final Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		for (int i = 0; i < 20; ++i) {
			// nextInt() % 35 lies in -34..34, and negation folds it to 0..34.
			int nextInt = random.nextInt() % 35;
			if (nextInt < 0) {
				nextInt = -nextInt;
			}
			array[i] = (byte)nextInt;
			// Values 0..9 map to '0'..'9' (+48) and 10..34 map to 'a'..'y' (+87), e.g. 12 -> 'c'.
			if (array[i] < 10) {
				array[i] += 48;
			} else {
				array[i] += 87;
			}
		}
		final String s = new String(array);
		GameBase.collectGarbage();
		// Seconds since the epoch are appended after the 20 random characters.
		return new StringBuffer()
		.append(s)
		.append(Integer.toString((int)(System.currentTimeMillis() / 1000)))
		.toString();
	}

	/**
	 * Assigns the player's name.
	 *
	 * @param name player's name
	 */
	public final void setPlayerName(final String name) {
		this.playerName = new String(name);
	}

	/**
	 * @return the current status: -1 while the connection is busy, -2 if it
	 *         failed, -100 while a request is pending, -3 when idle, 0 on
	 *         success, 40 if the response could not be parsed, otherwise the
	 *         error code sent by the server
	 */
	public final int getStatus() {
		// Connection flags are checked before the stored status, so -1 or -2 take precedence over
		// a parsed result.
		if ( this.connection.busy ) {
			return -1;
		}
		if ( this.connection.failed ) {
			return -2;
		}
		return this.status;
	}

	/**
	 * Closes the current connection.
	 */
	public final void closeConnection() {
		this.connection.close();
	}

	/**
	 * Resets the connection helper.
	 */
	public final void resetConnection() {
		this.connection.reset();
	}

	/**
	 * Encodes the data in a base64-like format.
	 *
	 * @param  src the src string
	 * @return     the encoded string
	 */
	private String encodePayload(final String src) {
		// Packs the bytes into 6-bit groups, low bits first, with bit 7 of every byte dropped, so
		// the input should be 7-bit text. For example, "ab" (97, 98) gives groups 33, 9, 6, which
		// encode as "Hjg".
		final byte[] bytes = src.getBytes();
		int outPos = 0;
		int srcPos = 0;
		int bitsLeft = 8;
		// The buffer holds n * 8 / 6 characters plus one or two spare. For 2 characters: 16 / 6 =
		// 2 with remainder 4, so 4 slots. Only the outPos slots actually written are returned.
		int length = src.length() * 8 / 6;
		if (src.length() * 8 % 6 != 0) {
			length += 2;
		}
		else {
			++length;
		}
		final byte[] array = new byte[length];
		for (int i = 0; i < length; ++i) {
			array[i] = 0;
		}
		while (srcPos < src.length()) {
			final byte current = (byte)(bytes[srcPos] & 0x7F);
			byte value = (byte)(current >> 8 - bitsLeft);
			// Fewer than 6 bits remain in this byte, so the low bits of the next byte complete the
			// group.
			if (bitsLeft < 6) {
				++srcPos;
				if (srcPos < src.length()) {
					value |= bytes[srcPos] << bitsLeft;
					bitsLeft += 2;
				}
			} else {
				bitsLeft -= 6;
				if (bitsLeft == 0) {
					bitsLeft = 8;
					++srcPos;
				}
			}
			array[outPos] = toBase64Char((byte)(value & 0x3F));
			++outPos;
		}
		return new String(array, 0, outPos);
	}

	/**
	 * Converts a byte to a base64 token.
	 *
	 * @param  b the byte to convert
	 * @return 	 the base64 character
	 */
	private static byte toBase64Char(final byte b) {
		// Maps 0-25 to 'a'-'z', 26-51 to 'A'-'Z', 52-61 to '0'-'9', 62 to '_' and 63 to '-'.
		if (b < 26) {
			return (byte)(b + 97);
		}
		if (b < 52) {
			return (byte)(b + 39);
		}
		if (b < 62) {
			return (byte)(b - 4);
		}
		if (b == 62) {
			return 95;
		}
		return 45;
	}

	/**
	 * Splits a field in the <code>|</code> characters delimited string.
	 *
	 * @param  src   the string source
	 * @param  index the index of the searched substring
	 * @return       the substring corresponding to index. Null is returned if
	 * 				 the index is out of range.
	 */
	private static String splitField(final String src, final int index) {
		// The search starts at index 1, so a '|' at position 0 belongs to field 0. For "f|11|e|s",
		// index 1 gives "11", index 3 gives "s", and index 4 gives null.
		int start = 0;
		int next = src.indexOf('|', 1);
		for (int remaining = index; remaining > 0; --remaining) {
			if (start == -1) {
				return null;
			}
			start = next;
			next = src.indexOf('|', start + 1);
		}
		if (start == -1) {
			return null;
		}
		int end;
		if (next == -1) {
			end = src.length();
		} else {
			end = next;
		}
		if (index > 0) {
			++start;
		}
		if (start == end) {
			return "";
		}
		if (start > end) {
			return null;
		}
		try {
			final char[] value = new char[end - start];
			src.getChars(start, end, value, 0);
			return new String(value);
		} catch (IndexOutOfBoundsException ex) {
			return null;
		}
	}

	/**
	 * Sets the host name.
	 *
	 * @param hostName the host name
	 */
	public final void setHostName(final String hostName) {
		this.hostName = new String(hostName);
	}

	/**
	 * Sends the player's name and uuid (request 11), optionally followed by
	 * the given extra field.
	 */
	public final void registerPlayer(String extra) {
		// Values are inserted as-is, so a '|' inside the name or extra becomes an extra field
		// separator.
		String str = new StringBuffer()
		.append("f|11|i|")
		.append(LeaderboardClient.ggiId)
		.append("|n|")
		.append(this.playerName)
		.append("|u|")
		.append(this.uuid)
		.append("|")
		.toString();
		if (extra != null) {
			str = new StringBuffer().append(str).append("b|").append(extra).append("|").toString();
		}
		// -100 marks the request as pending until a handler parses a matching reply.
		this.status = -100;
		this.connection.fetch(this.serverUrl, this.encodePayload(str));
	}

	/**
	 * Closes the connection and forces the current status to idle (-3).
	 */
	public final void abortLevelRequest(final int level) {
		this.connection.close();
		this.status = -3;
	}

	/**
	 * Forces the current status to idle (-3) without closing the connection.
	 */
	public final void setIdle() {
		this.status = -3;
	}

	/**
	 * Closes the connection and forces the current status to idle (-3).
	 */
	public final void resetIdle() {
		this.connection.close();
		this.status = -3;
	}

	/**
	 * Processes the server's response to a request of type 11.
	 */
	public final void handleRegistrationResponse() {
		this.handleNameResponse(11);
	}

	/**
	 * Reads the status and the player name from the response to a request of
	 * the given type (11 or 14).
	 */
	private void handleNameResponse(final int requestId) {

        // A reply that is missing, still loading or for another request leaves status unchanged.
        if ( ! ((requestId == 11) || (requestId == 14))) return;
		final HttpFetcher conn = this.connection;

		if (conn.busy) return; if (conn.failed) return;
		if (conn.result == null) return;

		String result;
		if ( ( result = splitField(conn.result, 0) ).compareTo("f") != 0 ) return;
		if ((result = splitField(conn.result, 1)) == null) {return;}
		if ( (Integer.parseInt(result)) != requestId) return;
		if ((result = splitField(conn.result, 3)) == null) {return;}

		if (result.compareTo("e") == 0) {
			this.status = Integer.parseInt(splitField(conn.result, 4));
			// Error 3 that carries this exact server message is reported as -2, the same as a
			// failed connection.
			if (this.status == 3) {
				String s2;
				if ( (s2 = splitField(conn.result, 5) ) != null && s2.compareTo("d") == 0 && (s2 = splitField(conn.result, 6)).compareTo("5 M7 error, contact Online Team") == 0) {
					this.status = -2;
				}
			} else if (this.status == 5) {
				// An error 5 reply still carries a name, in field 6.
				this.playerName = splitField(conn.result, 6);
			}
		} else if ( result.compareTo("s" ) == 0 ) {
            this.status = 0;
            this.playerName = splitField(conn.result, 5);
            this.loaded = true;
        }
	}

	/**
	 * Sends a score (request 0), optionally with a level.
	 */
	public final void reportNativeScore(final int score, final int level, final int type) {
		this.closeConnection();
		String s = new StringBuffer()
		.append("f|0|i|")
		.append(LeaderboardClient.ggiId)
		.append("|u|")
		.append(this.uuid)
		.toString();
		if (level >= 0) {
			s = new StringBuffer().append(s).append("|l|").append(level).toString();
		}
		String payload = this.encodePayload(new StringBuffer().append(s).append("|t|").append(type).append("|s|").append(score).append('|').toString());
		this.status = -100;
		// Cleared so that a rank from an earlier report is not read for this one.
		this.ownRank = -666666;
		this.connection.fetch(this.serverUrl, payload);
	}

	/**
	 * Processes the response to a score report and reads the player's rank.
	 */
	public final void parseRankResponse()
	{
		final HttpFetcher conn = this.connection;
		if (conn.busy) return;
		if (conn.failed) return;

		if (conn.result == null) return;

		String key = splitField(conn.result, 0);
		if (key.compareTo("f") != 0) return;
		key = splitField(conn.result, 1);
		if ( Integer.parseInt(key) != 0 ) return;
		key = splitField(conn.result, 3);

		if (key.compareTo("e") == 0) {
			this.status = Integer.parseInt(splitField(conn.result, 4));
			return;
		}
		if (key.compareTo("s") == 0) {
			this.status = 0;
			int n = 4;

			// An optional level field pair comes before the rank field pair.
			String str;
			// With the level pair in fields 4-5, "r" is field 6 and the rank is field 7. Without
			// it, "r" is field 4 and the rank is field 5.
			if ((str = splitField(conn.result, 4)).compareTo("l") == 0) {
				str = splitField(conn.result,n + 2);
				n += 2;
			}
			if (str.compareTo("r") == 0) {
				this.ownRank = Integer.parseInt(splitField(conn.result,n + 1));
			}
		}
	}

	/**
	 * Requests a leaderboard page (request 12).
	 */
	public final void requestNativeTopN(final int level, final int pageSize, final int type, final int extraCount) {
		this.closeConnection();
		String s = new StringBuffer()
		.append("f|12|i|")
		.append(LeaderboardClient.ggiId)
		.append("|u|")
		.append(this.uuid)
		.append("|")
		.append("p|")
		.append(pageSize)
		.append("|")
		.append("t|")
		.append(type)
		.append("|")
		.toString();
		if (level >= 0) {
			s = new StringBuffer().append(s).append("l|").append(level).append("|").toString();
		}
		String payload = this.encodePayload(s);
		// The previous page is cleared before sending. extraFields must match the number of extra
		// ints per entry in the reply, because parsing sizes the entries with it.
		this.reset();
		this.status = -100;
		this.extraFields = extraCount;
		this.connection.fetch(this.serverUrl, payload);
	}

	/**
	 * Processes the response to a leaderboard request.
	 */
	public final void handleNativeTopNResponse() {
		if (this.connection.busy) {
			return;
		}
		if (this.connection.failed) {
			return;
		}
		if (this.connection.result != null) {
			final String response = this.connection.result;
			final String tmp = splitField(response, 0);
			if (tmp.compareTo("f") != 0) {
				return;
			}
			if (Integer.parseInt(splitField(response, 1)) != 12) {
				return;
			}
			final String tmp2 = splitField(response, 3);
			if (tmp2.compareTo("e") == 0) {
				status = Integer.parseInt(splitField(response, 4));
				return;
			}
			if (tmp2.compareTo("s") == 0) {
				status = 0;
				// If parsing throws, status becomes 40; the count and any arrays filled so far are
				// kept.
				reset();
				try {
					parseLeaderboard(response);
				} catch (final Exception e) {
					status = 40;
				}
			}
		}
	}

	/**
	 * Requests the entries around the player (request 13).
	 */
	public final void requestNativeRankAround(final int level, final int pageSize, final int type, final int extraCount) {
		this.closeConnection();
		String s = new StringBuffer().append("f|13|i|").append(LeaderboardClient.ggiId).append("|u|").append(this.uuid).append("|").append("p|").append(pageSize).append("|").append("t|").append(type).append("|").toString();
		if (level >= 0) {
			s = new StringBuffer().append(s).append("l|").append(level).append("|").toString();
		}
		String payload = this.encodePayload(s);
		this.reset();
		this.status = -100;
		this.extraFields = extraCount;
		this.connection.fetch(this.serverUrl, payload);
	}

	/**
	 * Processes the response to a rank around player request.
	 */
	public final void handleRankAroundResponse() {
		if (this.connection.busy) {
			return;
		}
		if (this.connection.failed) {
			return;
		}
		if (this.connection.result != null) {
			final String response = this.connection.result;
			final String tmp = splitField(response, 0);
			if (tmp.compareTo("f") != 0) {
				return;
			}
			if (Integer.parseInt(splitField(response, 1)) != 13) {
				return;
			}
			final String tmp2 = splitField(response, 3);
			if (tmp2.compareTo("e") == 0) {
				status = Integer.parseInt(splitField(response, 4));
				return;
			}
			if (tmp2.compareTo("s") == 0) {
				status = 0;
				reset();
				try {
					parseRankAround(response);
				} catch (final Exception e) {
					status = 40;
				}
			}
		}
	}

	/**
	 * Getter for the current session's leaderboard.
	 *
	 * @return the leadeboard size
	 */
	public final int getCount() {
		// names is allocated only for a positive count, so an empty or unparsed page reads as -1.
		if (this.names == null) {
			return -1;
		}
		return this.count;
	}

	/**
	 * Getter for the current session's leaderboard.
	 *
	 * @param  index the index of the requested leader
	 * @return       the player name
	 */
	public final String getName(final int index) {
		// Only the upper bound is checked, so the index must be non-negative.
		if (index >= this.count || this.names == null) {
			return null;
		}
		return this.names[index];
	}

	/**
	 * Getter for the current session's leaderboard.
	 *
	 * @param  index the index of the requested leader
	 * @return       the score
	 */
	public final int getScore(final int index) {
		if (index >= this.count || this.scores == null) {
			return -1;
		}
		return this.scores[index];
	}

	/**
	 * Getter for the current session's leaderboard.
	 *
	 * @param  index the requested leader's index
	 * @return       the rank of the entry
	 */
	public final int getRank(final int index) {
		if (index >= this.count || this.ranks == null) {
			return -666666;
		}
		return this.ranks[index];
	}

	/**
	 * Getter for the current session's leaderboard.
	 *
	 * @param  index the requested leader's index
	 * @return       the extra data associated with the leader entry
	 */
	public final int[] getExtras(final int index) {
		if (index >= this.count || this.extras == null) {
			return null;
		}
		return this.extras[index];
	}

	/**
	 * Parses the leaderboard response and splits its fields.
	 *
	 * @param s the leaderboard response string
	 */
	private void parseLeaderboard(final String s) {
		// Field 4 is "y" or "n". With "y", fields 5-7 hold the player's rank, a skipped field and
		// the score, followed by the extras. Entries of 3 + extraFields fields (score, name, rank,
		// extras) come after that.
		int beginIndex = 4;
		final String str = splitField(s,beginIndex++);
		int n = 0;
		if (str.compareTo("y") == 0) {
			this.localRank = Integer.parseInt(splitField(s,beginIndex++));
			// A negative rank still has its block in the reply. Its fields are skipped and its
			// separators subtracted here, because localRank is reset before the later check.
			if (this.localRank < 0) {
				this.localScore = this.localRank = -666666;
				this.responseData = null;
				beginIndex += 2 + this.extraFields;
				n -= 3 + this.extraFields;
			} else {
				++beginIndex;
				this.localScore = Integer.parseInt(splitField(s,beginIndex++));
				if (this.extraFields > 0) {
					this.responseData = new int[this.extraFields];
				}
				for (int i = 0; i < this.extraFields; ++i) {
					this.responseData[i] = Integer.parseInt(splitField(s,beginIndex++));
				}
			}
		} else if (str.compareTo("n") != 0) {
			// Any marker other than "y" or "n" leaves count at the sentinel and allocates no
			// arrays.
			return;
		}
		// The number of entries follows from the number of separators.
		for (int j = s.indexOf('|', 1); j != -1; j = s.indexOf('|', j + 1)) {
			++n;
		}
		// Fields 0-4 account for 4 separators, and each entry adds 3 + extraFields. For example,
		// "f|12|x|s|n|100|bob|1|90|ann|2" has 10 separators, so (10 - 4) / 3 = 2 entries.
		n -= 4;
		if (this.localRank >= 0) {
			n -= 3 + this.extraFields;
		}
		this.count = n / (3 + this.extraFields);
		if (this.count <= 0) {
			return;
		}
		this.names = new String[this.count];
		this.scores = new int[this.count];
		this.ranks = new int[this.count];
		if (this.extraFields > 0) {
			this.extras = new int[this.count][this.extraFields];
		}
		for (int k = 0; k < this.count; ++k) {
			this.scores[k] = Integer.parseInt(splitField(s,beginIndex++));
			this.names[k] = new String(splitField(s,beginIndex++));
			this.ranks[k] = Integer.parseInt(splitField(s,beginIndex++));
			for (int l = 0; l < this.extraFields; ++l) {
				this.extras[k][l] = Integer.parseInt(splitField(s,beginIndex++));
			}
		}
	}

	/**
	 * Parses the report rank around response and splits its fields.
	 *
	 * @param  s the report rank around response
	 */
	private void parseRankAround(final String s) {
		int separators = 0;
		int beginIndex = 0;
		for (int k = s.indexOf('|', 1); k != -1; k = s.indexOf('|', k + 1)) {
			++separators;
		}
		separators -= 3;
		// There is no own-rank block, so entries start at field 4. For example, 9 separators with
		// no extras give (9 - 3) / 3 = 2 entries.
		this.count = separators / (3 + this.extraFields);
		if (this.count <= 0) {
			return;
		}
		this.names = new String[this.count];
		this.scores = new int[this.count];
		this.ranks = new int[this.count];
		if (this.extraFields > 0) {
			this.extras = new int[this.count][this.extraFields];
		}
		beginIndex = 4;
		for (int l = 0; l < this.count; ++l) {
			this.scores[l] = Integer.parseInt(splitField(s,beginIndex++));
			this.names[l] = new String(splitField(s,beginIndex++));
			this.ranks[l] = Integer.parseInt(splitField(s,beginIndex++));
			for (int n = 0; n < this.extraFields; ++n) {
				this.extras[l][n] = Integer.parseInt(splitField(s,beginIndex++));
			}
		}
	}

	/**
	 * Clears the parsed leaderboard data.
	 */
	private void reset() {
		this.names = null;
		this.scores = null;
		this.ranks = null;
		this.extras = null;
		this.localRank = this.localScore = -666666;
		this.responseData = null;
		this.count = -666666;
		GameBase.collectGarbage();
	}

	/**
	 * Forces the current status to idle (-3).
	 */
	public final void clearIdle() {
		this.status = -3;
	}
}
