/**
 * Sends requests to a URL and hands each answer to a listener.
 */
public interface EventHandler {
	
	/**Sends the request to the URL; the answers come to the listener.*/
	void handle(String url, ResultListener listener, TypedValue request);
}
