/*
 * Offers the same menu and report as InfoRequestHandler inside a servlet container, with GET and
 * POST both going to handleRequest. It dispatches on the path info: "/" writes the menu from
 * InfoRequestHandler.showMenuPage. "/info" reads the hostname and port parameters, checks the port
 * with InfoRequestHandler.isValidPort and writes the SSLServerInfo report. Every other case
 * redirects to the servlet's own "/" URL.
 */
package demo.sslserverinfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SSLServerInfoServlet
 *
 * This servlet is the counterpart of the <samp>SSLServerInfo</samp> application.
 */

public class SSLServerInfoServlet extends HttpServlet {

    public static final String PARAM_HOSTNAME = "hostname";
    public static final String PARAM_PORT = "port";

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        handleRequest(req, resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        handleRequest(req, resp);
    }

    private void handleRequest(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        String url;
        // Absolute base URL of this servlet with a trailing slash, built from scheme, server name,
        // port and servlet path; with port 8080 and servlet path /svc it ends in ":8080/svc/". It
        // serves as the redirect target and as the base given to SSLServerInfo.
        url = new StringBuffer()
            .append(req.getScheme())
            .append("://")
            .append(req.getServerName()).append(":")
            .append(req.getServerPort())
            .append(req.getServletPath()).append("/")
            .toString();
        String pathInfo;
        pathInfo = req.getPathInfo();
        // A missing path info becomes empty and falls through to the redirect like any unknown
        // path.
        if (pathInfo == null) pathInfo = "";
        if (pathInfo.equals("/")) {
            resp.setContentType("text/html");
            PrintWriter out = resp.getWriter();
            InfoRequestHandler.showMenuPage(out);
            out.flush();
            out.close();
        } else if (pathInfo.equals("/info")) {
            String hostName = req.getParameter(PARAM_HOSTNAME);
            String sPort = req.getParameter(PARAM_PORT);
            if (hostName == null) hostName = "";
            if (sPort == null) sPort = "";
            // Both parameters must be present and non-empty; otherwise the client is sent back to
            // the menu.
            if (hostName.length() != 0 && sPort.length() != 0) {
                int port;
                try {
                    port = Integer.parseInt(sPort);
                } catch (NumberFormatException ex) {
                    // An unparsable port becomes -1, which isValidPort rejects, so it shares the
                    // redirect with out-of-range ports.
                    port = -1;
                }
                if (!InfoRequestHandler.isValidPort(port)) {
                    resp.sendRedirect(url);
                    return;
                }
                resp.setContentType("text/html");
                resp.setHeader("Pragma", "no-cache");
                resp.setHeader("Cache-Control", "no-cache");
                Writer out = resp.getWriter();
                SSLServerInfo info = new SSLServerInfo(hostName, port, out, url);
                info.showInfo();
                out.flush();
                out.close();
            } else {
                resp.sendRedirect(url);
            }
        } else {
            resp.sendRedirect(url);
        }
    }

}
