package com.evvador.dstk.http.client;

import com.evvador.dstk.DSErrorDescription;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.lexer.Page;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TitleTag;
import org.htmlparser.util.NodeTreeWalker;
import org.htmlparser.util.ParserException;

/** Simple DigitalSign HTML error page parser
 * 
 * This class (a quick and dirty solution) is an attempt to extract the minimum amount 
 * of information from an HTML error page.
 * 
 * The Parser matches for the page title and the text of the first three table columns:
 * the first one holds the return code, the third one the message.
 *
 */

public class DSErrorPage {

	static final String _RCSID = "$Id: DSErrorPage.java,v 1.2 2007-05-22 08:07:09 devuser Exp $";

	private String title;

	private int retCode = 0;

	private String message = null;



    /**
     * Parses an HTML error page from the stream. Throws DSInvalidErrorPageException on an empty
     * page, on a second TITLE, on fewer than three table columns, or on a parser or encoding
     * failure. A first column that is not a decimal integer throws NumberFormatException instead.
     */
    public DSErrorPage(InputStream pageStream)
            throws DSInvalidErrorPageException
    {
        Parser parser = null;
        try {
            Page page = new Page(pageStream, null);
            parser = new Parser(new Lexer(page));
            int i = 0;
            String[] rows = new String[3];

            // Only the subtree of the first top-level node is walked. Depth-first order makes the
            // columns come in document order. An empty page has no such node.
            Node root = parser.elements().nextNode();
            if (root == null) {
                throw new DSInvalidErrorPageException( page.getText(), new Exception("Empty error page"));
            }
            NodeTreeWalker w = new NodeTreeWalker(root);
            w.setDepthFirst(true);
            // Walking stops after the third column, so later cells are never read. A TITLE placed
            // after them is left unset.
            while (w.hasMoreNodes() && (i < 3)) {

                Node n = w.nextNode();

                if (n instanceof TitleTag) {
                    if (title != null) {
                        throw new DSInvalidErrorPageException( page.getText(),
                                                               new Exception("Duplicate TITLE tag"));
                    }
                    else {
                        TitleTag t = (TitleTag) n;
                        title = t.getStringText();
                    }
                }

                if (n instanceof TableColumn) {
                    Node text = null;
                    // take the first text node inside the column; a column without one yields empty text
                    NodeTreeWalker cw = new NodeTreeWalker(n);
                    cw.setDepthFirst(true);
                    while (cw.hasMoreNodes() && !((text = cw.nextNode()) instanceof TextNode)) {
                        ;
                    }
                    rows[i++] = (text instanceof TextNode) ? text.getText() : "";
                }

            }

            // With fewer than three columns there is no return code or message to extract.
            if (i != 3) {
                throw new DSInvalidErrorPageException( page.getText(),
                                                       new Exception
                                                       ("Invalid number of rows ("+i+") in error page table:\n" + page.getText()));
            }

            // The first column is the return code and the third is the message; the second is
            // ignored.
            retCode = Integer.parseInt(rows[0]);
            message = rows[2];


        }
        catch(ParserException pe) {
            throw new DSInvalidErrorPageException(null, pe);
        } catch (UnsupportedEncodingException ue) {
            throw new DSInvalidErrorPageException(null, ue);
        }

    }

	public String getTitle() {
		return title;
	}



    /**
     * The reason code and facility both come from the one return code parsed from the page.
     */
    public int getReasonCode() {
        return DSErrorDescription.getReasonCode(retCode);
    }

    public int getFacility() {
        return DSErrorDescription.getFacility(retCode);
    }

	public String getMessage() {
		return message;
	}

}
