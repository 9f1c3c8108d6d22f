package com.evvador.dstk.crl;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.token.DSIniFileSync;
import com.evvador.dstk.utils.DSX509Utils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class manage the crldp.ini initialization file.
 */
public class DSDPManager {
	
	private final static String DP_PREFIX = "DP";
	private final static String CFG_PATH = "/cfg";
	private final static String CRLDP_INI = "crldp.ini";
    static final String _RCSID = "$Id $";
    private String crlDPiniPath = null;
	private DSIniFileSync inifile;
	private String cdbPath = DSConfig.getInstance().getProperty("CDB", "CDBName");
	private File cdb;
    private static DSTrc trc = DSLogFactory.getTrc("F_CRLEDIT", DSDPManager.class);

	//section name
	private final static String DP_SECTION = "CRLDP";
	
	/**
	 * Default Costructor
	 * 
	 * @throws DSIOException
	 */
	public DSDPManager() throws DSIOException {
		
		// crlDPiniPath is always null at this point, so the file is always
		// <CDBName>/cfg/crldp.ini.
		if (crlDPiniPath == null)
			crlDPiniPath = cdbPath + CFG_PATH;
		cdb = new File(cdbPath);
		// The CDB folder itself is never created here; only the cfg folder below it is.
		if(!cdb.exists()) {
			if(trc.isErrorEnabled())
				trc.error("cdb " + cdb.getAbsolutePath() + "doesn'exist");
			throw new DSIOException
			(new IOException(
					DSMessages.format("DSTK0190", 
							cdbPath , false)),
							-531628032, 1680);
		}
		File crlDPini = new File(crlDPiniPath, CRLDP_INI);
		try {
				if(trc.isDebugEnabled())
					trc.debug("Create new crldp.ini " + crlDPini.getAbsolutePath());
				// mkdirs and createNewFile leave existing folders and files as they are, so an
				// existing crldp.ini keeps its entries.
				crlDPini.getParentFile().mkdirs();
				crlDPini.createNewFile();
				inifile = new DSIniFileSync(crlDPini);
		}
		catch (IOException e) {
			throw new DSIOException(
					e, -535298048, 106);
		}
	}

	/**
	 * Add a DP uri
	 * 
	 * @param dpName DP name in crldp.ini file
	 * @param dpUrl DP uri
	 * @throws DSIOException 
	 */
	public void addDP (String dpName, String dpUrl) 
	throws DSIOException {
		// Names and URLs must be non-empty and unique in the CRLDP section. URLs are compared as
		// exact strings, so a difference in case or encoding counts as a new URL. Empty or null
		// arguments raise DSIllegalArgumentException rather than DSIOException.
		if ( dpName != null && dpName.length() > 0 ){
			if ( dpUrl != null && dpUrl.length() > 0 ){
				if (getDP(dpName) != null)
					throw new DSIOException(	
							new IOException(DSMessages.format(
									"DSTK0178",
									dpName , false)),
								-531628032, 1680);
				
				if (dpUrlExist(dpUrl) != null)
					throw new DSIOException(	
							new IOException(DSMessages.format(
									"DSTK0179",
									new Object[] {dpUrl , dpUrlExist(dpUrl)} , false)),
								-531628032, 1680);
				inifile.setProperty(DP_SECTION, dpName, dpUrl);
			} else
				throw new DSIllegalArgumentException(
					new IllegalArgumentException("Wrong syntax for dpUrl"), 
							-531628032, 1632);
				
		} else
			throw new DSIllegalArgumentException(
				new IllegalArgumentException("Wrong syntax for dpName"), 
						-531628032, 1632);
	}
	

	/**
	 * Remove a DP uri
	 * 
	 * @param dpName DP name in crldp.ini file
	 * @throws DSIOException
	 */
	public void removeDP(String dpName) throws 
	DSIOException {
		if ( dpName != null && dpName.length() > 0 ){
		
			if (getDP(dpName) != null)
				inifile.delProperty(DP_SECTION, dpName);
			else
				throw new DSIOException(	
						new IOException(DSMessages.format(
								"DSTK0182",
								dpName , false)),
							-531628032, 1680);
		} else {
			throw new DSIllegalArgumentException(new IllegalArgumentException(), 
					-531628032, 1632);
		}
	}
	
	/**
	 * Import DP uri from a certificate
	 * 
	 */
	public void importDP(String certFileName) 
	throws DSIOException {
		String dpUrl = null;
		String dpName = null;
		try {	
			DSX509Utils x509 = new DSX509Utils(certFileName);
			// Only certificates carrying a distribution point add an entry; otherwise nothing
			// changes.
			URI url = x509.getDistributionPointValue();
			if (url != null) {
				dpUrl = url.toASCIIString();
				if (dpUrlExist(dpUrl) != null)
				{
					throw new DSIOException	
					(new IOException(DSMessages.format(
												"DSTK0179",
												new Object[] {dpUrl , dpUrlExist(dpUrl)} , false)),
							-531628032, 1680);
					
				}
				// New names continue after the largest DP<number> name; for example, DP1, DP7 and
				// MyDP give DP8.
				int dpid = lastDpId();
				dpid++;
				dpName = DP_PREFIX + dpid;
				addDP(dpName, dpUrl);
			}
		} catch (URISyntaxException u) {
			// URI and read errors are printed to standard output, not thrown; only a duplicate URL
			// or a failure in addDP reaches the caller. Both are DSIOExceptions, which are
			// IOExceptions too, so they are passed on before the read-error catch below.
			System.out.println(DSMessages.format("DSTK0195", dpUrl, false));
		} catch (DSIOException d) {
			throw d;
		} catch (IOException i) {
			System.out.println(DSMessages.format("DSTK0196", certFileName, false));

		}
	}
	public String getCrlIniName() {
		return inifile.getIniFile().getPath();
	}
	
	/**
	 * Returns all the DPs contained in crldp.ini file 
	 * 
	 * @return a list of DPs
	 * @throws DSIOException 
	 */
	public HashMap getDPList() throws DSIOException {
		HashMap map = inifile.getProperties(DP_SECTION);
		// Never returns null; a missing section gives an empty map.
		if(map == null)
			return new HashMap();
		return map;
	}

	/**
	 * Get the last DP ID used 
	 *  
	 * @return last DP ID number ( extract from dpName )
	 */
	private int lastDpId() {
		int maxDp = 0;
		try {
			HashMap map = getDPList();
			Set setMap = map.keySet();
			Iterator iterator = setMap.iterator();
			int currDp = 0;
			while (iterator.hasNext()) {
				String dpString = iterator.next().toString();
				// Strips trailing digits. "DP12" leaves "DP" and counts as 12, "XDP3" leaves "XDP"
				// and is ignored, and a bare "DP" has no digits and is skipped. The ini file gives
				// the names back lower-cased ("dp12"), so the prefix is compared ignoring case.
				String dpNum = dpString.replaceAll("[0-9]*$", "");
				if (DP_PREFIX.equalsIgnoreCase(dpNum))
					dpNum = dpString.substring(DP_PREFIX.length());
				else
					dpNum = null;
				if (dpNum != null && dpNum.length() > 0) {
					currDp = Integer.parseInt(dpNum);
					maxDp = Math.max(currDp, maxDp);
				}
			}
		} catch (DSIOException i) {
			// A read failure is only traced and gives 0, so numbering restarts at DP1.
			if(trc.isErrorEnabled())
				trc.error("Unable to get list of Distribution Points");
		}
		return maxDp;
	}

	/**
	 * Verify if the dpUrl already exist as DP
	 * @param dpUrl
	 * @return the DP name
	 */
	public String dpUrlExist(String dpUrl) {
		// Returns the first name mapped to dpUrl, or null when none matches or the list cannot be
		// read.
		String dpName = null;
		try {
			HashMap map = getDPList();
			Set entries = map.entrySet();
			for (Iterator entry = entries.iterator(); entry.hasNext(); ) {
				Map.Entry dpPair = (Map.Entry)entry.next();
			    if (dpPair.getValue().equals(dpUrl)) {
			    	dpName = ((String)(dpPair.getKey()));
			    	break;
			    }
			}
		} catch (DSIOException i) {
			if(trc.isErrorEnabled())
				trc.error("Unable to get list of Distribution Points");
		}
		return dpName;
	}

	/**
	 * Get the dp uri 
	 * 
	 * @param dpName DP name in crldp.ini file
	 * @return the DP uri 
	 * @throws DSIOException 
	 */
	public String getDP(String dpName) throws DSIOException {
		return inifile.getProperty(DP_SECTION, dpName);
	}
}
