/**
 * Receives events identified by a string.
 */
public interface EventHandler {
	
	/**Handles an event of the given type.*/
	void handle(String eventType, ResultListener controller, TypedValue param);
}
