/*
 * Holds one leaderboard row's name and score. The score client builds these from server rank
 * tables and from queued pending entries.
 */
import java.util.Date;

public final class RankEntry
{
	private String name;
	private int score;

	public RankEntry(int rank, String name, int score)
	{
		this(rank, name, score, null);
	}

	private RankEntry(int rank, String name, int score, Date date)
	{
		this.name = name;
		this.score = score;
	}

	public final String getName()
	{
		return this.name;
	}

	public final int getScore()
	{
		return this.score;
	}
}
