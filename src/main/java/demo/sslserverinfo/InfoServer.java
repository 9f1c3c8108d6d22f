/*
 * Listens on a TCP port and hands each accepted connection to a new InfoRequestHandler on its own
 * thread, so one slow request does not hold up the loop. An IOException from accept ends the loop
 * after calling SSLServerInfo.exit(2).
 */
package demo.sslserverinfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class InfoServer implements Runnable {

    private ServerSocket serverSocket;

    public InfoServer(int port) throws IOException {

        // Port 0 lets the system pick a free port, which getLocalPort then reports.
        serverSocket = new ServerSocket(port);
    }

    public void run() {
        accept();
    }

    public int getLocalPort() {
        return serverSocket.getLocalPort();
    }

    public void accept() {
        while (true) {
            try {
                Socket s = serverSocket.accept();
                InfoRequestHandler handler = new InfoRequestHandler(s);
                new Thread(handler).start();
            } catch (IOException ex) {
                System.err.println("Fatal error in accept:");
                ex.printStackTrace(System.err);
                SSLServerInfo.exit(2);
                return;
            }
        }
    }

}
