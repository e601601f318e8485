/*
 * Sends one request packet by HTTP POST and decodes the reply; handle starts a RequestThread,
 * which calls postRequest. postRequest writes the packet with an X-count header of 1 and returns
 * null when the status is not HTTP_OK. Otherwise it reads as many packets as the reply's X-count
 * header names. When that count is zero or below, it returns a single TypedValue of type -1 with a
 * null value.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class KeyHandler implements EventHandler {
    /**
     * Status of the latest postRequest on this handler, read back through getResponseCode when
     * postRequest returns null.
     */
    private int responseCode;

    public final void handle(String url, ResultListener resultListener, TypedValue request) {
        new RequestThread(this, url, request, resultListener).start();
    }

    static TypedValue[] postRequest(KeyHandler handler, String url, TypedValue request) throws IOException {
        System.out.println(new StringBuffer().append("URL: ").append(url).toString());
        HttpConnection conn = (HttpConnection) Connector.open(url, Connector.READ, true);
        OutputStream os = null;
        InputStream is = null;
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("X-count", "1");
            os = conn.openOutputStream();
            PacketCodec.writePacket(os, request, "UTF-8");
            // Asking for the response code completes the request. The status is kept on the
            // handler because the return value carries only packets.
            handler.responseCode = conn.getResponseCode();
            if (handler.responseCode != HttpConnection.HTTP_OK) {
                if (os != null) {
                    os.close();
                }
                if (conn != null) {
                    conn.close();
                }
                return null;
            }
            is = conn.openInputStream();
            // A missing or non-numeric header makes parseInt throw, which leaves postRequest
            // through the finally block.
            int count = Integer.parseInt(conn.getHeaderField("X-count"));
            if (count > 0) {
                TypedValue[] commands = PacketCodec.readPackets(is, count, "UTF-8");
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
                if (conn != null) {
                    conn.close();
                }
                return commands;
            }
            TypedValue[] commandArr = new TypedValue[]{new TypedValue((byte) -1, null)};
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            if (conn != null) {
                conn.close();
            }
            return commandArr;
        } finally {
            // Closes what is still open when a step above throws; closing twice has no effect
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            conn.close();
        }
    }

    static int getResponseCode(KeyHandler handler) {
        return handler.responseCode;
    }
}
