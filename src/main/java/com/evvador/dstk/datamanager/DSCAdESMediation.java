package com.evvador.dstk.datamanager;

import com.evvador.dstk.esb.DSSignatureMediation;

/**
 * A trasforms mediator for CAdES that translates between String and cryptographic and binary objects.
 * It can accept binary data and transforms it to a signature, and accept a signature and transform it to binary data.
 * 
 */
public interface DSCAdESMediation extends DSSignatureMediation {

    /**
     * Signature format property.
     */
    String PROP_SIGNATURE_FORMAT = "CAdES-Format";

    /**
     * CAdES-BES signature format property.
     */
    String PROP_FORMAT_CADES_BES = "CAdES-BES";

    /**
     * CAdES-EPES signature format property.
     */
    String PROP_FORMAT_CADES_EPES = "CAdES-EPES";

    /**
     * CAdES-T signature format property.
     */
    String PROP_FORMAT_CADES_T = "CAdES-T";
}
