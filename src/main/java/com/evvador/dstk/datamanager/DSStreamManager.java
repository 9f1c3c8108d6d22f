package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSUnsupportedEncodingException;
import com.evvador.dstk.codec.DSPEMDecoderInputStream;
import com.evvador.dstk.codec.DSPEMEncoderOutputStream;
import com.evvador.dstk.esb.DSStreamMediation;
import com.evvador.dstk.log.DSMessages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Questa classe rappresenta una estensione del DataManager con la
 * particolarit&agrave; di gestire stream di input e output.
 * Viene definito un meccanismo per l'impostazione dei flussi di input e output
 * per le operazioni da effettuare.
 */
public abstract class DSStreamManager extends DSCMSDataManager implements DSStreamMediation {

	static final String _RCSID = "$Id: DSStreamManager.java,v 1.16 2007-12-17 15:20:20 cu0139 Exp $";

	/**
	 * Costruisce un nuovo oggetto per la gestione gli stream e inizializza il
	 * facility dei messaggi.
	 */
	protected DSStreamManager(int aInt)
	{
		facility = aInt;
	}

	/**
	 * Costruisce un nuovo oggetto per la gestione gli stream usando la factory.
	 */
	DSStreamManager(DSDataManagerFactory fact)
	{
		super(fact);
	}

	/**
	 * Memorizza lo stream contenente i dati da processare.
	 * Questo stream dipende dall'implementazione.
	 * 
	 * @param is InputStream contenente i dati da elaborare.
	 */
	public void setInputStream(InputStream is)
	{
		plaintextInputStream = is;
	}

	/**
	 * Memorizza lo stream contenente i dati da processare.
	 * Questo stream dipende dall'implementazione.
	 * 
	 * @param is InputStream contenente i dati da elaborare.
	 */
	public void setInput(InputStream is)
	{
		setInput( is, 0 );
	}

	/**
	 * Legge lo stream contenente i dati da processare.
	 * Questo stream dipende dall'implementazione.
	 *
	 * @return InputStream contenente i dati da elaborare.
	 */
	public InputStream getInput()
	{
		return plaintextInputStream;
	}

	/**
	 * Memorizza lo stream contenente i dati da processare.
	 * Questo stream dipende dall'implementazione.
	 * 
	 * @param is InputStream contenente i dati da elaborare.
	 * @param iFormat identificativo del formato di input dei dati.
	 *           Se l'identificativo del formato non &egrave; supportato,
	 *           dovr&agrave; essere generata una
	 *           {@link DSUnsupportedEncodingException}.
	 * @throws DSUnsupportedEncodingException indica un tipo di codifica non
	 *            riconosciuto.
	 */
	public void setInputStream(InputStream is, String iFormat)
		throws DSUnsupportedEncodingException
	{
		if ( iFormat.equals( "PEM" ) )
			setInputStream( new DSPEMDecoderInputStream( is ) );
		else if ( iFormat.equals( "BER" ) )
			setInputStream( is );
		else
			throw new DSUnsupportedEncodingException( iFormat, facility );
	}

	/**
	 * Memorizza i due stream (i dati in chiaro e la firma) per la verifica. Se
	 * la firma viene integrata con i dati, il secondo stream pu&ograve; essere
	 * espressamente ignorato dal manager.
	 * Questi stream dipendono dall'implementazione.
	 * 
	 * @param plaintext InputStream contenente i dati da verificare.
	 * @param ciphertext InputStream contenente la firma.
	 */
	public void setInputStream(InputStream plaintext, InputStream ciphertext)
	{
		signedContents = plaintext;
		plaintextInputStream = ciphertext;
	}

	/**
	 * Memorizza i due stream (i dati in chiaro e la firma) per la verifica. 
	 * Se la firma viene integrata con i dati, il secondo stream pu&ograve; 
	 * essere espressamente ignorato dal manager.
	 * Questi stream dipendono dall'implementazione.
	 * 
	 * @param plaintext InputStream contenente i dati da verificare.
	 * @param ciphertext InputStream contenente la firma.
	 * @param iFormat identificativo del formato di input dei dati.
	 *           Se l'identificativo del formato non &egrave; supportato, dovr&agrave;
	 *           essere generata una
	 *           {@link DSUnsupportedEncodingException}.
	 * @throws DSUnsupportedEncodingException indica un tipo di codifica non
	 *            riconosciuto.
	 */
	public void setInputStream(InputStream plaintext, InputStream ciphertext, String iFormat)
		throws DSUnsupportedEncodingException
	{
		if ( iFormat.equals( "PEM" ) )
			setInputStream( plaintext, new DSPEMDecoderInputStream( ciphertext ) );
		else if ( iFormat.equals( "BER" ) )
			setInputStream( plaintext, ciphertext );
		else
			throw new DSUnsupportedEncodingException( iFormat, facility );
	}

	/**
	 * Memorizza lo stream, specificato come OutputStream, su cui verranno
	 * memorizzati i dati da processare.
	 * Questo stream dipende dall'implementazione.
	 * Questo stream viene interpretato in base al valore specificato nel
	 * parametro di formato dell'output.
	 * Se non viene specificato un formato, si utilizza il valore prevede per la
	 * factory invocata.
	 * 
	 * @param os OutputStream che permette di scrivere i dati elaborati.
	 */
	public void setOutputStream(OutputStream os)
	{
		try
		{
			setOutputStream( os, (String)getAttribute( "dstkOutputEncoding" ) );
		}
		catch ( DSUnsupportedEncodingException e )
		{
			ciphertextOutputStream = os;
		}
	}

	/**
	 * Memorizza lo stream, specificato come OutputStream, su cui verranno
	 * memorizzati i dati da processare.
	 * Questo stream viene interpretato in base al valore specificato nel
	 * parametro di formato dell'output.
	 * Se non viene specificato un formato, si utilizza il valore previsto per
	 * la factory invocata.
	 * 
	 * @param os OutputStream che permette di scrivere i dati elaborati.
	 */
	public void setOutput(OutputStream os)
	{
		setOutputStream(os);
	}

	/**
	 * Legge lo stream, specificato come OutputStream, su cui sono stati
	 * memorizzati i dati da processare.
	 * Questo stream dipende dall'implementazione.
	 * 
	 * @return OutputStream dove scrivere i dati elaborati.
	 */
	public OutputStream getOutput()
	{
		return ciphertextOutputStream;
	}

	/**
	 * Memorizza lo stream, specificato come OutputStream, su cui verranno
	 * memorizzati i dati da processare, specificando il formato di output.
	 * Questo stream viene interpretato in base al valore specificato nel
	 * parametro di formato dell'output.
	 * Se il formato &egrave; null, i dati vengono scritti senza codifica.
     *
	 * @param os OutputStream che permette di scrivere i dati elaborati.
	 * @param oFormat identificativo del formato di output dei dati.
	 *           Se l'identificativo del formato non &egrave; supportato,
	 *           dovr&agrave; essere generata una
	 *           {@link DSUnsupportedEncodingException}.
	 * @throws DSUnsupportedEncodingException indica un tipo di codifica non
	 *            riconosciuto.
	 */
	public void setOutputStream(OutputStream os, String oFormat)
		throws DSUnsupportedEncodingException
	{
		if ( oFormat == null || oFormat.equals( "BER" ) )
			ciphertextOutputStream = os;
		else if ( oFormat.equals( "PEM" ) )
			ciphertextOutputStream = new DSPEMEncoderOutputStream( os );
		else
			throw new DSUnsupportedEncodingException( oFormat, facility );
	}

	/**
	 * Metodo invocato dalle implementazioni per effettuare le operazioni
	 * necessarie per la chiusura dell'OutputStream.
	 * 
	 * @throws IOException generata nel caso si verifichi un errore nella
	 *            scrittura dei dati.
	 */
	protected void finishOutputStream()
		throws IOException
	{
		if ( ciphertextOutputStream instanceof DSPEMEncoderOutputStream )
			( (DSPEMEncoderOutputStream)ciphertextOutputStream ).close( false );
	}

	/**
	 * Memorizza lo stream contenente i dati da processare.
	 * Questo stream dipende dall'implementazione.
	 * 
	 * @param is InputStream contenente i dati da elaborare.
	 * @param idx Indice dello stream.
	 */
	public void setInput(InputStream is, int idx)
	{
		// Identifica la codifica desiderata.
		String iFormat = (String)getAttribute( "dstkInputEncoding" );

		switch ( idx )
		{
			// Caso dati in chiaro.
			case 0:
				if ( "PEM".equals( iFormat ) )
					plaintextInputStream = new DSPEMDecoderInputStream( is );
				else
					plaintextInputStream = is;
				break;

			// Caso contenuto firmato, dati non codificati.
			case 1:
				signedContents = is;
				break;

			default:
				throw new IndexOutOfBoundsException( DSMessages.format( "DSTK0063",
					new Integer( idx ) ) );
		}
	}

	/**
	 * Legge lo stream contenente i dati da processare.
	 * Questo stream dipende dall'implementazione.
	 * 
	 * @param idx Indice dello stream.
	 * @return InputStream contenente i dati da processare.
	 */
	public InputStream getInput(int idx)
	{
		switch ( idx )
		{
			case 0:
				return plaintextInputStream;
			case 1:
				return signedContents;
			default:
				throw new IndexOutOfBoundsException( DSMessages.format( "DSTK0063",
					new Integer( idx ) ) );
		}
	}

	/**
	 * Esegue l'operazione di trasformazione dei dati in ingresso.
	 * 
	 * @param in dati in ingresso alla mediation.
	 * @param out dati in uscita dalla mediation.
	 * @see DSStreamMediation
	 * @throws Exception nel caso si verifichi un errore di elaborazione.
	 */
	public void exec(InputStream in, OutputStream out)
		throws Exception
	{
		// Nel caso dell'input controlla se lo passa direttamente o va
		// decodificato
		setInput( in );
		setOutput( out );
		exec();
	}

	/**
	 * Esegue l'operazione di trasformazione dei dati in ingresso.
	 * 
	 * @param in dati in ingresso alla mediation.
	 * @param out dati in uscita dalla mediation.
	 * @see DSStreamMediation
	 * @throws Exception nel caso si verifichi un errore di elaborazione.
	 */
	public void exec(InputStream[] in, OutputStream out)
		throws Exception
	{
		for ( int i = 0; i < in.length; i++ )
			setInput( in[i], i );

		setOutput( out );
		exec();
	}

	// Stream di input e output.
	protected InputStream plaintextInputStream = null;
	protected OutputStream ciphertextOutputStream = null;

	// Flusso di input del contenuto dei dati da verificare. Utilizzato
	// nella firma di tipo detached.
	protected InputStream signedContents = null;

	private int facility;
}
