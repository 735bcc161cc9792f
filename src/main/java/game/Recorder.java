/*
 * Posts the bytes collected in output to Mid.serverUrl, with type as the op query parameter, on
 * whatever thread runs it. The first reply byte goes into status. The open stream and connection
 * are left in the public fields for the caller.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.brain.Mid;

public final class Recorder implements Runnable {
    // stays -1 unless a reply is read: 0 means success to the callers
    public int status = -1;
    public InputStream input;
    public ByteArrayOutputStream output;
    public Object connection;
    private int type;

    public Recorder(int type, ByteArrayOutputStream output) {
        this.type = type;
        this.output = output;
    }

    public void run() {
        try {
            HttpConnection http = (HttpConnection) Connector.open(Mid.serverUrl + "?op=" + type);
            connection = http;
            http.setRequestMethod(HttpConnection.POST);
            OutputStream out = http.openOutputStream();
            out.write(output.toByteArray());
            out.close();
            // Only an HTTP 200 reply is read. An empty body makes read return -1, so status then
            // still reads as a failure.
            if (http.getResponseCode() == HttpConnection.HTTP_OK) {
                input = http.openInputStream();
                status = input.read();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
