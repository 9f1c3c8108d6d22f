package com.evvador.dstk.codec;

/**
 * 	Struttura dati ottimizzata per copiare dati byte a byte in ingresso 
 *  e leggerli in blocchi in uscita.
 */
class DSByteArrayBuffer {
	private static final String _RCSID = "$Id $";
	/**
	 * Unread bytes always sit in data[pos, filledPos). Bytes before pos have already been read.
	 */
	private byte[] data;
	private int pos;
	private int filledPos;

	public DSByteArrayBuffer(int size) {
		data = new byte[size];
	}

	/**
	 * Inserisce dati nel buffer, se necessario ristruttura i dati al 
	 * suo interno. 
	 * @param srcData sorgente dei dati da inserire
	 * @param srcPos posizione di partenza nell'array di dati sorgente
	 * @param length numero di dati da inserire
	 */
	public void put(byte[] srcData, int srcPos, int length) {
		checkEmptySpace(length);
			System.arraycopy(srcData,srcPos,this.data,filledPos,length);
		filledPos += length;
	}

	/**
	 * Effettua una ottimizzazione del numero di dati nel buffer.
	 * @param length numero di elementi da inserire successivamente nel buffer
	 */
	private void checkEmptySpace( int length) {
		// If the unread bytes plus the new ones exceed capacity, the array is replaced by one of
		// exactly that size, with the unread bytes moved to index 0. The second check then finds
		// enough room.
		int availableData = available();
		if ( availableData + length > data.length ) {
			// riallocca l'array di dati
			byte[] newData = new byte[ available() + length ];  
			System.arraycopy(data, pos, newData, 0, filledPos - pos);
			data = newData;
			pos = 0;
			filledPos = availableData;
		} 
		// If the total fits but the free tail is too short, the unread bytes are shifted to index
		// 0 instead of growing the array.
		if ( filledPos + length > data.length ) {
			// sposta dati nel buffer da pos a 0
			for ( int i = pos; i < filledPos; i++ )
				data[i-pos] = data[i];
			filledPos -= pos;
			pos = 0;
		}
	}

	/**
	 * Numero di dati disponibili.
	 * @return dati disponibili
	 */
	public int available() {
		return filledPos - pos;
	}

	/**
	 * Legge dati contenuti nel buffer 
	 * @param dstData vettore destinazione dei dati 
	 * @param dstPos posizione di partenza nel vettore destinazione
	 * @param length numero di dati richiesti
	 * @return numeri di dati copiati
	 */
	public int get(byte[] dstData, int dstPos, int length) {
		int availableData = available();
		int srcPos = pos;
		// Returns 0 when empty and copies at most available() bytes, so the result can be smaller
		// than length.
		if ( availableData == 0 )
			return 0;
		if ( availableData < length )
			length = availableData;
		System.arraycopy(data,srcPos,dstData,dstPos,length);
		pos += length;
		return length;
	}

	public int get() {
		if ( available() > 0 ) {
			byte byteData = data[pos++];
			// Returns 0..255, or -1 when empty, following the InputStream.read() convention.
			return byteData >= 0 ? byteData : 256 + byteData;
		}
		return -1;
	}
	
	public void put(int b) {
		checkEmptySpace(1);
		data[filledPos++] = (byte)b;	
	}

}
