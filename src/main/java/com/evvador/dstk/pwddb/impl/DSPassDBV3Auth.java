package com.evvador.dstk.pwddb.impl;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.pwddb.DSPasswordDBException;
import com.evvador.dstk.utils.DSSystemUtils;

/**
 * DSPassDBV3Auth:
 * Decides whether a user is authorized to access the password database.
 * <p>The authentication method is read from the "Method" property of the "PAM" configuration section.</p>
 *
 */
public class DSPassDBV3Auth {
	static final String _RCSID = "$Id $";

	// group whose members can access all the entries of the data base
	private static String DS_ADMIN_GROUP_NAME ="DS_MANAGER";

    /**
     * Traces go to the same "F_DSPWD" channel as the password database managers.
     */
    private static DSTrc trc = DSLogFactory.getTrc("F_DSPWD",DSPassDBV3Auth.class);
    
    /**
     * Creates a new authorization object.
     */
    public DSPassDBV3Auth() {
    	if (trc.isCallEnabled()) {
	       trc.callRet(new Object[0]);
	    }
    }

    /**
     * Determines if the given user is authorized to access the Password DataBase.
     * <p>
     * With authentication method "none" every user is authorized.
     * With authentication method "system" a user is authorized if the current system user belongs
     * to the admin group, or if the given user is the current system user.
     * Any other method causes a DSPasswordDBException.
     *  
     * <pre><code>
     * try {
     *   if (passwordDatabaseAuth.isUserAuthorized("user2")) {
     *      // access the entries of user2
     *   }	   
     * } catch (Exception e) {
     *   process(e);
     * }
     * </code></pre>
     * 
     * @param userName the name of the user that will be checked to determine if he is authorized to perform pwdb access.
     * @return true if the user is authorized.
     * @throws DSPasswordDBException if the authentication method is not supported.
     */
    public boolean isUserAuthorized(String userName) 
    	throws DSPasswordDBException {
    	boolean retValue = false;
		if (trc.isCallEnabled()) {     	
    		trc.call("isUserAuthorized", new Object[] {"userName" , userName});
    	}
    	
		     
    	try {   
    	    // If the PAM Method property comes back null, compareTo throws NullPointerException
    	    // instead of the DSPasswordDBException below. The comparison is case-sensitive, so
    	    // "None" is rejected.
    	    String authenticationMethod = DSConfig.getInstance().getProperty("PAM", "Method");
			if ("none".compareTo(authenticationMethod) == 0) {
				if (trc.isTraceEnabled()) {
					trc.trace("No authentication required, user '" + userName + "' is authorized to access password database.");
				}
				retValue = true;					
			} else if ("system".compareTo(authenticationMethod) == 0) {
				retValue = isSystemUserAuthorized(userName);					
			} else {
				// An unknown method is reported as an error, not as a denied user, so callers must
				// handle both outcomes.
				throw new DSPasswordDBException(68);
			}
	    	
    		return retValue;

    	} finally {
   			if (trc.isCallEnabled()) {
   		   		// When an exception escapes, the traced return value is the initial false.
   		   		trc.ret("isUserAuthorized",new Boolean(retValue));
   			}	
    	}
    } //isUserAuthorized

    
    /**
     * This internal auth method checks if user is authorized as a system user:
     * either the current system user belongs to the admin group or it is
     * the given user.
     * 
     * @param userName the name of the user that will be checked to determine if he is authorized to perform pwdb access.
     * @return true if user is authorized to access passwordDBs.
     * 
     * @throws DSPasswordDBException
     */
    private boolean isSystemUserAuthorized(String userName) 
    	throws DSPasswordDBException {
    	boolean retValue = false;
		if (trc.isCallEnabled()) {     	
		  trc.call("isSystemUserAuthorized", new Object[] {"userName" , userName});
    	}
    	
		try {   
	    	
    		String systemUser = System.getProperty("user.name");
	    	    	
	       	// Admin group membership is tested for the process's system user, not for userName,
	       	// and grants access to any user's entries.
	       	if (DSSystemUtils.sysUserBelongsTo(DS_ADMIN_GROUP_NAME)) {
				if (trc.isTraceEnabled()) {
					 trc.trace("user belongs to "+ DS_ADMIN_GROUP_NAME +" group it has complete access to the password database."); 
				}
				retValue = true;
			}    		

	       	// This check runs even after the admin grant. A null userName throws
	       	// NullPointerException here whatever the group membership.
	       	if (userName.compareTo(systemUser)==0) {
	    		if (trc.isTraceEnabled()) {
	    			 trc.trace("current system user is authorized to access only his own entries on password database."); 
	    		}
	    		retValue = true;    			
    		}
	    	
	    	// Access is granted only by admin membership or an exact, case-sensitive name match
	    	// with the system user.
	    	if (!retValue) {
	    		if (trc.isTraceEnabled()) {
					 trc.trace("user is NOT authorized to access password database!"); 
	    		}
	    	}
	    	
	    	return retValue;
	    
    	} finally {
   			if (trc.isCallEnabled()) {
   		   		trc.ret("isUserAuthorized",new Boolean(retValue));
   			}	
    	}    	
    } //isSystemUserAuthorized
 
}
