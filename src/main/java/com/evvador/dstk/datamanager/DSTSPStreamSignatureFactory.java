/*
 * Concrete factory whose newInstance returns a DSTSPStreamSignature tied to this factory, so the
 * inherited getInstance yields stream mediations already holding certificate store parameters. The
 * constructors only forward their configuration source to the superclass, and releaseInstance does
 * nothing.
 */
package com.evvador.dstk.datamanager;

import java.net.URI;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * TSP signature streaming factory.
 */
public class DSTSPStreamSignatureFactory extends DSTSPSignatureFactory {
    
    static final String _RCSID =
        "$Id: DSTSPStreamSignatureFactory.java,v 1.1 2007-10-26 13:53:13 dev01 Exp $";

    public DSTSPStreamSignatureFactory(Properties props) {

        super(props);
    }

    public DSTSPStreamSignatureFactory(Attributes attrs) throws NamingException {

        super(attrs);
    }
    
    public DSTSPStreamSignatureFactory() {

        super();
    }
    
    public DSTSPStreamSignatureFactory(URI url) {
        super(url);
     }

    /*  (non-Javadoc)
     * @see com.evvador.dstk.esb.DSMediationFactory#releaseInstance()
     */
    public void releaseInstance() {
        
    }

    /* (non-Javadoc)
     * @see com.evvador.dstk.datamanager.DSTSPSignatureFactory#newInstance()
     */
    protected DSTSPSignature newInstance() {
        
        // Passing this factory lets the handler's constructor chain hand it on to DSManager.
        return new DSTSPStreamSignature(this);
    }
}
