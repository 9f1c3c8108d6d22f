/*
 * Holds the outcome of checking one signature: the signer's issuer, serial number and subject, its
 * certificate, a pass/fail status with its error, a timestamp and the countersigners. Protected
 * setters let this package or subclasses fill it in, and public getters read the results back.
 */
package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSErrorCodeException;
import com.evvador.dstk.DSGenericException;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

public class DSSignerInfo {

	static final String _RCSID = "$Id: DSSignerInfo.java,v 1.10 2007-11-23 20:36:16 cu0139 Exp $";

	private String issuer;
	private String serialNumber;
	private String subject;
	private X509Certificate certificate;
	private boolean status;
	private DSErrorCodeException statusException;
	private Date timestamp;
	
	// Array di informazioni sui Controfirmatari.
	private ArrayList countersigners;

	protected void setIssuer(String anIssuer)
	{
		issuer = anIssuer;
	}

	public String getIssuer()
	{
		return issuer;
	}

	protected void setSerialNumber(String aSerialNumber)
	{
		serialNumber = aSerialNumber;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	protected void setSubject(String aSubject)
	{
		subject = aSubject;
	}

	public String getSubject()
	{
		return subject;
	}

	protected void setCertificate(X509Certificate x509)
	{
		certificate = x509;
	}

	public X509Certificate getCertificate()
	{
		return certificate;
	}

	protected void setStatus(boolean flag, DSErrorCodeException ex)
	{
		status = flag;
		statusException = ex;
	}

	protected void setStatus(boolean flag)
	{
		// A failing status with no explicit error gets a generic error-code exception, while a
		// passing status clears the error to null.
		setStatus(flag, flag ? null : new DSGenericException( -532283392, 12 ));
	}

	public boolean getStatus()
	{
		return status;
	}

	public DSErrorCodeException getStatusException()
	{
		return statusException;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	protected void setTimestamp(java.util.Date aTimestamp)
	{
		timestamp = aTimestamp;
	}

	public Exception getException()
	{
		// Returns the stored error only when it is also an Exception, so a passing status yields
		// null.
		return (statusException instanceof Exception) ? (Exception)statusException : null;
	}

	protected void setCountersigners( ArrayList counters )
	{
		// Keeps the given list reference as is; the getter returns null until this is called.
		this.countersigners = counters;
	}

	/**
	 * Legge elenco controfirmatari della firma.
	 */
	public ArrayList getCountersigners()
	{
		return this.countersigners;
	}
}
