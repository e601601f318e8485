/**
 * Callbacks the game makes into the hosting MIDlet for language, JAD settings and online rankings.
 */
public interface MidletCallbacks {
	
	public abstract String getLanguage();//Returns the current language
	
	public abstract String getJadAttribute(String p_key);//Returns JAD attribute with given name
	
	public abstract void returnResultTable(String p_userName, int p_score, RankEntry[] p_rankList, int p_userRank);//Call this to return a Ranklist consistent with 'RankEntry' class

	public abstract void notifyNetworkOperation(int p_operation, int p_result, String p_messageCode);

}
