/*
 * Runs one postRequest off the caller's thread and reports through the listener. A null response
 * gives one callback with the stored status and null, and a normal response gives one HTTP_OK
 * callback per packet. Any exception gives one callback with code 1 and null.
 */
import javax.microedition.io.HttpConnection;

final class RequestThread extends Thread {
    private final String url;
    private final TypedValue request;
    private final ResultListener listener;
    private final KeyHandler sender;

    RequestThread(KeyHandler sender, String url, TypedValue request, ResultListener listener) {
        this.sender = sender;
        this.url = url;
        this.request = request;
        this.listener = listener;
    }

    public final void run() {
        try {
            TypedValue[] response = KeyHandler.postRequest(this.sender, this.url, this.request);
            if (response == null) {
                this.listener.onResultReceived(KeyHandler.getResponseCode(this.sender), null);
                return;
            }
            for (int i = 0; i < response.length; i++) {
                this.listener.onResultReceived(HttpConnection.HTTP_OK, response[i]);
            }
        } catch (Exception e) {
            this.listener.onResultReceived(1, null);
        }
    }
}
