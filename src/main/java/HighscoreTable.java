/**
 * Keeps best-time leaderboards per track and issues score requests through a ScoreClient. setTrack
 * picks the index that fetchScores, sendTime and setResults all use, so it must be called first.
 * Replies arrive separately: setResults fills the name and time slots and the reached position,
 * while onSubmitResult sets the submitted flag and failure code that the getters expose.
 */
public final class HighscoreTable
{
	/**
	 * Track identifiers sent with each request, indexed by the track index.
	 */
	private String[] m_oTrackNames =
	{
		"track_1_1",
		"track_1_2",
		"track_1_3",
		"track_2_1",
		"track_2_2",
		"track_2_3",
		"track_3_1",
		"track_3_2",
		"track_3_3",
		"track_4_1",
		"track_4_2",
		"track_4_3"
	};
	
	/**
	 * Per track, five {name, formatted time} pairs whose placeholders stay until setResults
	 * overwrites them.
	 */
	private String[][][] m_oScores =
	{
		{ { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" } },
		{ { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" } },
		{ { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" } },
		{ { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" } },
		{ { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" } },
		{ { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" } },
		{ { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" } },
		{ { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" } },
		{ { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" } },
		{ { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" } },
		{ { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" } },
		{ { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" } },
		{ { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" }, { "none", "?:??:??" } }
	};
	
	/**
	 * Last reported placing per track, -1 while none has been reported.
	 */
	private int[] m_oPositions = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	
	private ScoreClient m_oSender = new ScoreClient();
	
	private int m_iTrackIndex;
	
	private boolean m_bSubmitted = false;
	
	private String m_sNick;
	
	/**
	 * The code of the last failed request (1 or 3, see onSubmitResult; 4 for a refused nick), 0
	 * when none failed since the last request started.
	 */
	private int m_iFailure = 0;
	
	public final void setTrack(int index)
	{
		m_iTrackIndex = index;
	}
	
	public final void fetchScores()
	{
		// Clearing both flags first keeps an earlier request's outcome from being read as this
		// one's.
		m_bSubmitted = false;
		m_iFailure = 0;
		m_oSender.fetchScores(m_oTrackNames[m_iTrackIndex], 0, 1, 5, "");
	}
	
	public final void sendTime(int time)
	{
		m_bSubmitted = false;
		m_iFailure = 0;
		// The time is passed negated to saveScore.
		m_oSender.saveScore(-time, m_oTrackNames[m_iTrackIndex]);
	}
	
	public final void setResults(int position, RankEntry[] oEntries)
	{
		// A negative position means no placing was reported, so the flag and stored position keep
		// their old values.
		if(position >= 0)
		{
			m_bSubmitted = true;
			m_oPositions[m_iTrackIndex] = position;
		}
		
		String[][] oScores = m_oScores[m_iTrackIndex];
		for(int i = 0; i < oEntries.length; i++)
		{
			// Undoes the negation from sendTime: a stored score of -9000 is formatted as 9000.
			oScores[i][1] = Format.format(-oEntries[i].getScore());
			oScores[i][0] = oEntries[i].getName();
		}
	}
	
	public final void onSubmitResult(int result)
	{
		// Result 2 sends the nick stored by setNick, so setNick must run beforehand; submission
		// stays unmarked.
		if(result == 2)
		{
			m_oSender.sendName(m_sNick);
			m_bSubmitted = false;
		}
		else if(result == 0)
		{
			m_bSubmitted = true;
		}
		else if(result == 4)
		{
			System.out.println("Wrong nick: " + m_sNick);
			m_iFailure = result;
			m_bSubmitted = false;
		}
		else
		{
			System.out.println("Highscore fail!");
			m_iFailure = result;
			m_bSubmitted = false;
		}
	}
	
	public final String[][] getScores(int index)
	{
		return m_oScores[index];
	}
	
	public final int getPosition(int index)
	{
		return m_oPositions[index];
	}
	
	public final boolean isSubmitted()
	{
		return m_bSubmitted;
	}
	
	public final int getFailure()
	{
		return m_iFailure;
	}
	
	public final void setNick(String nick)
	{
		// Surrounding whitespace is dropped; a null nick throws here.
		m_sNick = nick.trim();
	}
}
