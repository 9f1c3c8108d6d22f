package com.evvador.dstk.log;

import org.apache.commons.logging.Log;

import java.util.Vector;

/**
 * The DSTrc interface. It is used to produce tracing log messages from methods.
 * It also provides the following modes: call, ret and trace.The call mode
 * (printing '>' next to the trace areaId) will accept any number of items to be
 * printed. Subsequent calls will print the same number of '>'. The ret mode
 * combined with call mode (printing '<' next to the trace areaId) will decrease
 * the number of '>' displayed in subsequent calls.
 * 
 */

public interface DSTrc extends Log {

	/**
	 * Prints the 'call' trace message, with some strings placed in a list, and
	 * increases the virtual call stack that precedes the arrow ('>')
	 * 
	 * @param areaId
	 * @param list
	 *            list of strings to be printed starting from the arrow indented
	 *            by one character
	 */
	void call(String areaId, Object... list);

	/**
	 * Prints the line 'call' trace with the identifier <code>areaId</code>, and
	 * increases the virtual call stack that precedes the arrow ('>')
	 * 
	 * @param areaId
	 *            A human readable identifier of the processing that has been
	 *            called
	 */
	void call(String areaId);
	/**
	 * Call marker with no area id. It should be matched by one ret so the '>' nesting returns to
	 * its previous depth.
	 */
	public void call();

	/**
	 * Prints a 'ret' but returning <code>callResult</code>
	 * {@link DSTrc#ret(String, Object[])}.
	 */
	public void callRet(Object result);

	/**
	 * The same as call(String, Object[]) without an area id. It also raises the nesting depth.
	 */
	public void call(Object[] list);	
	
	/**
	 * Prints the line 'ret' trace with the identifier <code>areaId</code>, and
	 * decreases the virtual call stack that precedes the arrow ('<')
	 * 
	 * @param areaId
	 *            A human readable identifier of the processing corresponding to
	 *            to the returning call
	 */
	void ret(String areaId);
	
	/**
	 * Ret form that carries only a result. It lowers the nesting depth raised by the matching
	 * call.
	 */
	void ret(Object result);

	/**
	 * Prints the trace 'ret' message, with some strings placed in a list, and
	 * decreases the virtual call stack that precedes the arrow ('<')
	 * 
	 * @param areaId
	 * @param list
	 *            list of strings to be printed starting from the arrow indented
	 *            by one character
	 */
	void ret(String areaId, Object[] list);

	/**
	 * Prints the trace 'ret' message, returning <code>callResult</code>, and
	 * decreases the virtual call stack ('<') at the end of the message line
	 * Prints the trace 'ret' message, with some strings placed in a list, and
	 * decreases the virtual call stack that precedes the arrow ('<')
	 * 
	 * @param areaId
	 * @param list
	 *            list of strings to be printed starting from the arrow indented
	 *            by one character
	 * @param callResult
	 */
	void ret(String areaId, Object[] list, Object callResult);

	/**
	 * Prints a 'ret' but returning <code>callResult</code>
	 * {@link DSTrc#ret(String, Object[])}.
	 */

	void ret(String areaId, Object callResult);

	/**
	 * Prints a vector with the given label. Eg:
	 * <p>
	 * 
	 * <code> 20060406-173601.005 |   000 98617:98617  T ZONE             15007 BIssuerName    2.5.4.10  base64 value=MFQx ...  |dstk.ZONE
	 * 20060406-173601.005 |   000 98617:98617  T ZONE             15008 BIssuerName    2.5.4.10  string  value=ExampleOrg  |dstk.ZONE
	 * </code>
	 * </p>
	 * 
	 * @param label
	 *            The messaging label, identifying the processing context.
	 * @param data
	 *            the <code>Vector</code> containing the subClassNames of the DN
	 */
	void trace(String label, Vector data);

	/**
	 * Prints a byte array. Eg:
	 * <p>
	 * 
	 * <code>20060406-174009.859 |   001 100719:100719 T ZONE             00000 Pkey    0000 30820275 30820120 06072A86 48CE3804 01308201 13024100 FD7F5388 1128C47A B95316A1 079809F1 6CD1DA04 88B71AAA 1813A727 6C9B6D60 81254283 EEB3302B E017A3C2 236C07B4 B1C02196 921C43B6 B4479B1C  |dstk.ZONE
	 * 20060406-174009.859 |   001 100719:100719 T ZONE             00001 Pkey    0016 41820297 DEEBD407 4EFB7D8E B0E56794 88D9FB12 02219297 9BAD7FD7 C848AA48 C8142FD8 3891A787 9795B429 3D159ED3 07        |dstk.ZONE 	
	 * </code>
	 * </p>
	 * 
	 * @param label
	 *            The messaging label, identifying the processing context.
	 * @param data
	 *            the byte array.
	 * @see trace(String label, byte[] data, int offset, int length).
	 */
	void trace(String label, byte[] data);

	/**
	 * Prints a byte array. Eg:
	 * <p>
	 * 
	 * <code> 20060406-175401.098 T ZONE             00000 Pkey C 19970127 |  |dstk.ZONE
	 * </code>
	 * </p>
	 * 
	 * @param label
	 * @param data
	 * @param offset
	 * @param length
	 */
	void trace(String label, byte[] data, int offset, int length);

	/**
	 * Prints a char array.
	 * 
	 * @param label
	 *            The messaging label, identifying the processing context.
	 * @param data
	 *            the <code>char</code> array.
	 */
	void trace(String label, char[] data);

	/**
	 * Prints an array of objects. Eg:
	 * <p>
	 * 
	 * <code>20060406-180504.003 |   020 106636:106636 T ZONE             00000 Filename      base64 value=L3Vzci9sb2NhbC9kc3Rr  |dstk.ZONE
	 * 20060406-180504.003 |   020 106636:106636 T ZONE             00001 service_id    string  value=dstk_99999999  |dstk.ZONE
	 * 20060406-180504.003 |   020 106636:106636 T ZONE             00002 ZoneProperty  Long    value=265859427  |dstk.ZONE
	 * </code>
	 * </p>
	 * 
	 * @param label
	 *            The messaging label, identifying the processing context.
	 * @param data
	 *            the <code>Object[]</code> array to be traced
	 */
	void trace(String label, Object[] data);

	/**
	 * Prints the label and the <code>StringBuffer</code> argument. Eg:
	 * <p>
	 * 
	 * <code> 20060407-100141.492 |   000 106133:106133 D ZONE             00000 Not saving certificate, log dir is not set.  |dstk.ZONE
	 * </code>
	 * </p>
	 * 
	 * @param label
	 *            The messaging label, identifying the certContext.
	 * @param data
	 *            StringBuffer to be output.
	 */
	void trace(String label, StringBuffer data);

	/**
	 * Prints the label and the <code>String</code> argument. Eg:
	 * <p>
	 * 
	 * <code> 20060407-100001.393 |   000 106100:106100 A ALAR 31
	 *            Licensing/Validity          
	 *            AuthRootLicenseValidator  |dstk.ALAR 20060407-100001.410
	 *            |   000 106100:106100 A ALAR 31 Licensing/Validity         
	 *            AuthRootLicense.isValid  |dstk.ALAR 20060407-100001.410 |  
	 *            000 106100:106100 A ALAR 31 Licensing/Validity           VALID: Release date reached. </code>
	 * </p>
	 * 
	 * @param label
	 *            The messaging label, identifying the processing context.
	 * @param data
	 *            The <code>String</code> to be printed.
	 */
	void trace(String label, String data);

	/**
	 * Generic form of tracing. The string representation of the
	 * <code>data</code> argument will be printed
	 * 
	 * @param label
	 *            The messaging label, identifying the processing context.
	 * @param data
	 *            The object to be traced
	 */
	void trace(String label, Object data);

    /**
     * Checks whether the logs will need to print the calls to the this
     * trace object.
     * @return true if call tracing is enabled
     */
	public boolean isCallEnabled();
}
