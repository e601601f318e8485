/*
 * Client for an online high-score service. It reads the server URL and game id from descriptor
 * attributes, sends request messages through the canvas request handler and receives replies
 * through onResultReceived. Multi-step operations are chained through the inherited kind field,
 * which records what to do when the next reply arrives, and requestPending, which marks one
 * request in flight. Scores that cannot be sent yet are queued in the "pending" record, and
 * session data is kept in the "auth" record. Outcomes reach the listener as notifyNetworkOperation
 * codes, with 0 for success and 3 for failure.
 */
import javax.microedition.io.HttpConnection;

public final class ScoreClient extends Entity implements ResultListener, Runnable
{
	private String serverUrl;
	private String gameId;
	/**
	 * Set when a request is handed off and cleared when its result arrives; results that arrive
	 * while it is false are ignored.
	 */
	private boolean requestPending;
	private boolean configured;
	/**
	 * A value of -1 means no player id or no session yet; both are filled from the auth record or
	 * from server replies.
	 */
	private int playerId;
	private int sessionId;
	private String token;
	private String playerName;
	private String boardName;
	/**
	 * Holds one entry taken out of the pending record; its name field carries the board name, not
	 * a player name.
	 */
	private RankEntry pendingEntry;
	private String scoreParam;
	private int score;
	private int level;
	private String extraData;

	public ScoreClient()
	{
		this.gameId = null;
		this.requestPending = false;
		this.playerId = -1;
		this.sessionId = -1;
		this.boardName = null;

		// The resource holds the name of the descriptor attribute, not the URL itself.
		String attrName = (String) GameCanvas.readResource(5, true);
		if (attrName != null)
		{
			this.serverUrl = GameCanvas.m_instance.listener.getJadAttribute(attrName);
		}

		if (this.serverUrl != null && this.serverUrl.trim().length() == 0)
		{
			this.serverUrl = null;
		}

		if (this.serverUrl != null)
		{
			if (this.serverUrl.indexOf("http://") == -1)
			{
				this.serverUrl = "http://" + this.serverUrl;
			}

			String url = this.serverUrl.substring(7, this.serverUrl.length());
			if (url.indexOf("/") == -1)
			{
				this.serverUrl += "/";
			}
			else if (url.indexOf("/") != url.length() - 1 && url.charAt(url.length() - 1) == '/')
			{
				this.serverUrl = this.serverUrl.substring(0, this.serverUrl.length() - 1);
			}
		}

		String idAttrName = (String) GameCanvas.readResource(8, true);
		if (idAttrName != null)
		{
			this.gameId = GameCanvas.m_instance.listener.getJadAttribute(idAttrName);
		}

		if ("".equals(this.gameId))
		{
			this.gameId = null;
		}

		// Every public operation fails at once unless both values are present.
		this.configured = this.gameId != null && this.serverUrl != null;
		kind = 0;
	}

	/**
	 * Requests a rank table as message tag 2. The reply arrives as tag 1 and is turned into
	 * RankEntry rows in handleResponse; this method does not wait for an earlier request.
	 */
	public final void fetchScores(String board, int playerId, int firstRank, int rowCount, String scoreInfo)
	{
		requestPending = true;

		TypedValue msg = new TypedValue((byte) 2, new Object[]
		{
				this.gameId, board, new Integer(playerId), scoreInfo, new Integer(firstRank), new Integer(rowCount)
		});

		kind = 7;
		GameCanvas.m_instance.getRequestHandler().handle(this.serverUrl, this, msg);
	}

	public final void run()
	{
	}

	/**
	 * Blocks the caller while a request is in flight, waking every 200 ms for at most 100 waits
	 * (about 20 seconds), then proceeds regardless. An interrupt does not use up a retry.
	 */
	private synchronized void waitForResponse()
	{
		int retries = 100;
		while (requestPending && retries > 0)
		{
			try
			{
				this.wait(200L);
				retries--;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Has three outcomes. Without a session it requests one and queues the score. With a session
	 * but no player id it queues the score and reports code 2. Otherwise the score is sent at
	 * once.
	 */
	public final void saveScore(int score, String board)
	{
		waitForResponse();

		if (!this.configured)
		{
			notifyFailure();
			return;
		}

		if (this.loadAuth() == -1)
		{
			this.requestSession((byte) 2);
			storePending(score, board);
			return;
		}

		if (this.playerId == -1)
		{
			storePending(score, board);
			GameCanvas.m_instance.listener.notifyNetworkOperation(1, 2, null);
			return;
		}

		this.sendScore(score, board);
	}

	/**
	 * loadAuth returns the session id. The sixth field is the session id, score and player name
	 * run together as text; for example, session 5 and score 120 give "5120" followed by the name.
	 */
	private void sendScore(int score, String board)
	{
		this.boardName = board;
		int authId = this.loadAuth();
		TypedValue msg = null;

		if (authId != -1)
		{
			if (this.scoreParam == null)
			{
				this.scoreParam = GameCanvas.m_instance.listener.getJadAttribute("High-Scores-Param");
			}

			// A missing attribute becomes an empty string and is cached, so the lookup runs only
			// once.
			if (this.scoreParam == null)
			{
				this.scoreParam = "";
			}

			msg = new TypedValue((byte) 1, new Object[]
			{
					this.gameId, board, new Integer(authId), this.playerName,
					new Integer(score), authId + "" + score + this.playerName,
					this.scoreParam, new Integer(10)
			});
		}

		this.requestPending = true;
		this.kind = 1;
		GameCanvas.m_instance.getRequestHandler().handle(this.serverUrl, this, msg);
	}

	/**
	 * The flag is cleared before dispatch, so only the first result per request is handled. Status
	 * 1 reports code 1, and any other non-200 status reports code 3 with the status number as
	 * text; both reset kind to 0.
	 */
	public final void onResultReceived(int status, TypedValue result)
	{
		if (!this.requestPending)
		{
			return;
		}

		this.requestPending = false;

		if (status == HttpConnection.HTTP_OK)
		{
			this.handleResponse(result);
		}
		else if (status == 1)
		{
			GameCanvas.m_instance.listener.notifyNetworkOperation(1, 1, null);
			this.kind = 0;
		}
		else
		{
			GameCanvas.m_instance.listener.notifyNetworkOperation(1, 3, new StringBuffer().append("").append(status).toString());
			this.kind = 0;
		}
	}

	/**
	 * Asks for a session (message tag 0) and stores kind so that the tag 0 reply in handleResponse
	 * knows which operation to resume.
	 */
	private void requestSession(byte kind)
	{
		TypedValue msg = new TypedValue((byte) 0, new Object[]
		{
				this.gameId, GameCanvas.m_instance.listener.getLanguage()
		});

		this.requestPending = true;
		this.kind = kind;
		GameCanvas.m_instance.getRequestHandler().handle(this.serverUrl, this, msg);
	}

	/**
	 * A non-empty name replaces the stored player name before the queued score is sent; an empty
	 * name keeps the previous one. With nothing queued, it reports success straight away.
	 */
	public final void sendName(String name)
	{
		waitForResponse();

		if (!this.configured)
		{
			notifyFailure();
			return;
		}

		if (!this.hasPendingEntry())
		{
			notifySuccess(null);
			return;
		}

		if (this.loadAuth() == -1)
		{
			this.requestSession((byte) 2);
			return;
		}

		if (!name.equals(""))
		{
			this.playerName = name;
		}

		this.flushPending();
	}

	/**
	 * Sends at most one queued entry per call. handleResponse calls it again after each rank-table
	 * reply, which moves on to the next entry.
	 */
	private void flushPending()
	{
		if (!this.hasPendingEntry())
		{
			notifySuccess(null);
		}
		else
		{
			this.sendScore(this.pendingEntry.getScore(), this.pendingEntry.getName());
			this.pendingEntry = null;
		}
	}

	private static void notifySuccess(String msg)
	{
		GameCanvas.m_instance.listener.notifyNetworkOperation(1, 0, null);
	}

	private static void notifyFailure()
	{
		GameCanvas.m_instance.listener.notifyNetworkOperation(1, 3, null);
	}

	// The "pending" record holds queued entries as "score:board:" repeated
	private boolean hasPendingEntry()
	{
		if (this.pendingEntry != null)
		{
			return true;
		}

		String data = GameCanvas.loadRecord("pending");
		if (data == null)
		{
			return false;
		}

		int entryScore = Integer.parseInt(data.substring(0, data.indexOf(":")));
		data = data.substring(data.indexOf(":") + 1);
		String name = data.substring(0, data.indexOf(":"));
		GameCanvas.saveRecord("pending", data.substring(data.indexOf(":") + 1));

		this.pendingEntry = new RankEntry(0, name, entryScore);
		return true;
	}

	/**
	 * Appends to the end, so entries are taken out oldest first.
	 */
	private static void storePending(int score, String board)
	{
		String existing = GameCanvas.loadRecord("pending");
		String entry = "" + score + ":" + board + ":";
		if (existing == null)
		{
			existing = "";
		}
		GameCanvas.saveRecord("pending", existing + entry);
	}

	// The "auth" record holds "playerId:sessionId:token:playerName"
	private int loadAuth()
	{
		// The record is parsed only while no session is cached; after that this just returns
		// sessionId. Empty fields keep their current value, the last field takes everything after
		// the third colon, and a bad number stops parsing at that field.
		if (this.sessionId == -1)
		{
			String data = GameCanvas.loadRecord("auth");
			if (data != null && data.indexOf(":") >= 0)
			{
				try
				{
					try
					{
						String part = data.substring(0, data.indexOf(":"));
						if (!part.equals(""))
						{
							this.playerId = Integer.parseInt(part);
						}

						data = data.substring(data.indexOf(":") + 1);
						part = data.substring(0, data.indexOf(":"));
						if (!part.equals(""))
						{
							this.sessionId = Integer.parseInt(part);
						}

						data = data.substring(data.indexOf(":") + 1);
						part = data.substring(0, data.indexOf(":"));
						if (!part.equals(""))
						{
							this.token = part;
						}

						part = data.substring(data.indexOf(":") + 1);
						if (!part.equals(""))
						{
							this.playerName = part;
						}
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
				catch (Throwable t)
				{
					System.out.println("Caught!");
					t.printStackTrace();
				}
			}
		}
		return this.sessionId;
	}

	private void saveAuth()
	{
		// String concatenation writes a null token or name as the text null, which loadAuth then
		// reads back as a value.
		GameCanvas.saveRecord("auth", "" + this.playerId + ":" + this.sessionId + ":" + this.token + ":" + this.playerName);
	}

	/**
	 * Dispatches on the reply tag. For session replies, it uses kind to resume the operation that
	 * asked for the session.
	 */
	private void handleResponse(TypedValue result)
	{
		switch (result.tag)
		{
		// Tag -1 is a refusal. When kind is 3, it retries with message tag 4 carrying the game id
		// and session id; otherwise it reports failure.
		case -1:
			if (this.kind == 3)
			{
				this.requestPending = true;

				TypedValue msg = new TypedValue();
				msg.tag = 4;
				msg.args = new Object[]
				{
						this.gameId,
						new Integer(this.loadAuth())
				};

				GameCanvas.m_instance.getRequestHandler().handle(this.serverUrl, this, msg);
			}
			else
			{
				this.kind = 0;
				notifyFailure();
			}
			break;

		case 0:
			// A session was granted, so it is stored and persisted before the pending operation
			// resumes.
			this.sessionId = ((Integer) result.args[0]).intValue();
			this.token = (String) result.args[1];
			this.saveAuth();

			// Kind 4 fails if a player id already exists; otherwise it only asks again when the
			// session id is negative.
			if (this.kind == 4)
			{
				String name = this.playerName;
				// sessionId is set by now, so loadAuth returns it without reading the record;
				// authId is negative only if the server sent a negative id.
				int authId = this.loadAuth();
				if (this.playerId >= 0)
				{
					notifyFailure();
					return;
				}
				this.playerName = name;
				if (authId < 0)
				{
					this.requestSession((byte) 4);
				}
				return;
			}

			// Kind 8 resends the deferred score as message tag 3 with its level. Kind 9 below does
			// the same as tag 5 with extra data, and both then wait as kind 6.
			if (this.kind == 8)
			{
				String name = this.boardName;
				int sc = this.score;
				int lvl = this.level;
				int authId = this.loadAuth();
				if (authId < 0)
				{
					this.boardName = name;
					this.score = sc;
					this.level = lvl;
					this.requestSession((byte) 8);
					return;
				}

				this.requestPending = true;
				TypedValue msg = new TypedValue((byte) 3, new Object[]
				{
						this.gameId, name, new Integer(sc), this.scoreParam, new Integer(authId), new Integer(lvl)
				});
				this.kind = 6;
				GameCanvas.m_instance.getRequestHandler().handle(this.serverUrl, this, msg);
				return;
			}

			if (this.kind == 9)
			{
				String name = this.boardName;
				int sc = this.score;
				String extra = this.extraData;
				int authId = this.loadAuth();
				if (authId < 0)
				{
					this.boardName = name;
					this.score = sc;
					this.extraData = extra;
					this.requestSession((byte) 9);
					return;
				}

				this.requestPending = true;
				TypedValue msg = new TypedValue((byte) 5, new Object[]
				{
						this.gameId, name, new Integer(sc), extra, new Integer(authId)
				});
				this.kind = 6;
				GameCanvas.m_instance.getRequestHandler().handle(this.serverUrl, this, msg);
				return;
			}

			// Any other kind resets and reports code 2.
			this.kind = 0;
			GameCanvas.m_instance.listener.notifyNetworkOperation(1, 2, null);
			break;

		case 1:
			// Response layout: nextIndex, count, then count triples of (rank, name, score)
			Object[] response = (Object[]) result.args[0];
			int nextIndex = ((Integer) response[0]).intValue();
			int count = ((Integer) response[1]).intValue();
			RankEntry[] entries = new RankEntry[count];
			int idx = 0;

			// Triples start at index 2; for example, a count of 2 reads indexes 2 to 4 and 5 to 7.
			for (int i = 2; i < count * 3 + 2; i += 3)
			{
				entries[idx] = new RankEntry(((Integer) response[i]).intValue(),
						(String) response[i + 1], ((Integer) response[i + 2]).intValue());
				idx++;
			}

			GameCanvas.m_instance.listener.returnResultTable(this.boardName, 2, entries, nextIndex);
			this.boardName = null;
			this.kind = 0;
			// A finished table read triggers the next queued score, if there is one.
			this.flushPending();
			break;

		// Tag 2 with kind 3 delivers the player id, which is persisted together with the session.
		case 2:
			if (this.kind == 3)
			{
				this.playerId = ((Integer) result.args[0]).intValue();
				this.saveAuth();
				this.kind = 0;
				notifySuccess(null);
			}
			else
			{
				this.kind = 0;
				notifyFailure();
			}
		}
	}
}
