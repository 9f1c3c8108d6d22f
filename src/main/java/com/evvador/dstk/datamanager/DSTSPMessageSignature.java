package com.evvador.dstk.datamanager;

import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.esb.DSMessageMediation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class DSTSPMessageSignature extends DSTSPSignature implements DSMessageMediation {

	private byte[] signedContentBytes = null;
	private Object inputBytes = null;

	static final String _RCSID = "$Id $";

	/**
	 * Reserved for internal use by this class factory.
	 */
	protected DSTSPMessageSignature(DSMediationFactory fact)
	{
		super(fact);
	}

	/**
	 * Esegue l'operazione di trasformazione dei dati in ingresso.
	 *
	 * @param in dati in ingresso alla mediation
	 * @return dati in uscita dalla mediation
	 * @see DSMessageMediation
	 */
	public Object exec(Object in)
		throws Exception
	{
		setInputMessage(in);
		exec();
		return getOutputMessage();
	}

	/**
	 * Esegue l'operazione di trasformazione dei dati in ingresso.
	 *
	 * @param in dati in ingresso alla mediation
	 * @return dati in uscita dalla mediation
	 * @see DSMessageMediation
	 */
	public Object exec(Object[] in)
		throws Exception
	{
		for (int i = 0; i < in.length; i++)
			setInputMessage(in[i], i);
		exec();
		return getOutputMessage();
	}

	/**
	 * Legge i dati da trasformare.
	 *
	 * @return dati in ingresso.
	 */
	public Object getInputMessage()
	{
		return getInputMessage(0);
	}

	/**
	 * Legge i dati da trasformare.
	 *
	 * @param idx Indice del parametro richiesto.
	 * @return dati in ingresso.
	 */
	public Object getInputMessage(int idx)
	{
		Object ret = null;

		switch (idx)
		  {
			// Caso dati in chiaro.
			case 0:
				ret = inputBytes;
				break;

			// Caso contenuto firmato.
			case 1:
				ret = signedContentBytes;
				break;

			// Default.
			default:
				ret = null;
				break;
		  }
		return ret;
	}

	/**
	 * Legge i dati trasformati.
	 *
	 * @return dati in uscita.
	 */
	public Object getOutputMessage()
	{
		return ((ByteArrayOutputStream)getOutputData()).toByteArray();
	}

	/**
	 * Memorizza i dati da trasformare.
	 *
	 * @param in dati in ingresso
	 */
	public void setInputMessage(Object in)
	{
		setInputMessage(in, 0);
	}

	/**
	 * Memorizza i dati da trasformare.
	 *
	 * @param in dati in ingresso
	 * @param idx Indice del parametro richiesto.
	 */
	public void setInputMessage(Object in, int idx)
	{
		// Caso dati in chiaro.
		if (idx == 0)
		  {
			inputBytes = (byte[])in;
			super.setOutputData(new ByteArrayOutputStream());
		  }
		// Caso contenuto firmato.
		else if (idx == 1)
			signedContentBytes = (byte[])in;

		ByteArrayInputStream iStream =
		  new ByteArrayInputStream((byte[])in);

		super.setInputData(iStream, idx);
	}
}
