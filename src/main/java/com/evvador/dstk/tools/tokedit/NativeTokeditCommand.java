/*
 * Exposes tokedit commands as Java methods that forward each command name and its string arguments
 * to a DSNativeTokenWrapper, which writes command output to the stream given at construction.
 * Supported commands share one pattern: trace the call with secrets masked, build the argument
 * array, run it through the wrapper, and trace the return in a finally block. Some of them also
 * convert DSTokenException into the checked exception they declare. Commands this class does not
 * support throw DSUnsupportedMethodException at once. getHandle runs LIST into a private buffer
 * and parses its '|'-separated lines to find an object handle by type and label.
 */
package com.evvador.dstk.tools.tokedit;

import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertStoreNotFoundException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSUnsupportedMethodException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.token.DSNativeTokenWrapper;
import com.evvador.dstk.token.DSTokenException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;

/**
 * 
 ***************************************************************************
 * <br> Implements the basic tokedit commands by delegating them to the
 * native token wrapper.
 ***************************************************************************
 */
public class NativeTokeditCommand extends DSAbstractTokeditCommand {
  /**
   * Runs every supported command; it is set once by the constructor and shared by all calls on
   * this instance.
   */
  private DSNativeTokenWrapper ntWrapper = null;
  /**
   * Destination for command output, handed to the wrapper as is; it is null when the object is
   * built with the one-argument or no-argument constructor.
   */
  private OutputStream cmdOStream = null;
  /**
   * One tracer shared by all instances; call and ret entries are written only while call tracing
   * is enabled.
   */
  private static DSTrc trc = DSLogFactory.getTrc("F_TOKEDITLITE", NativeTokeditCommand.class);

  public NativeTokeditCommand (DSNativeTokenWrapper p_ntWrapper, OutputStream p_cmdStream) {
    ntWrapper = p_ntWrapper;
    cmdOStream = p_cmdStream;
  }
  
  /**
   * Leaves the output stream null.
   */
  public NativeTokeditCommand (DSNativeTokenWrapper p_ntWrapper) {
    this(p_ntWrapper, null);
  }
  
  /**
   * Creates its own wrapper, with a null output stream.
   */
  public NativeTokeditCommand () {
    this(new DSNativeTokenWrapper());
  }

  // hides secret values in trace output
  private static String mask(String secret) {
    // A null secret stays null, so the trace still shows whether a secret was supplied; the fixed
    // "***" also hides its length.
    return secret == null ? null : "***";
  }
  
  public void TOKCREA(String SOPin, String UserPin, String label, String fileout) throws DSTokenException    {
    if (trc.isCallEnabled()) {
      // Only the two PINs go through mask; the label and file name are traced as they are.
      trc.call("TOKCREA", new Object[] {"SOPin", mask(SOPin), "UserPin", mask(UserPin), "label", label, "fileout", fileout});
    }
    
    try {
      // Arguments reach the wrapper in the order SOPin, UserPin, label, fileout; a
      // DSTokenException from the wrapper propagates unchanged.
      ntWrapper.execute("TOKCREA", new String[] {SOPin, UserPin, label, fileout} , cmdOStream);
    } finally { 
      if (trc.isCallEnabled()) {
        // Being in finally, the ret entry is traced even when execute throws, so every traced call
        // has a matching return.
        trc.ret("TOKCREA");
      }        
    }
  }

  public void LIST() throws DSTokenException    {
    if (trc.isCallEnabled()) {
      trc.call("LIST");
    }
    
    try {
      // LIST takes no arguments, so the array is null; output goes to cmdOStream, unlike the LIST
      // run inside getHandle.
      ntWrapper.execute("LIST", null, cmdOStream);
    } finally { 
      if (trc.isCallEnabled()) {
        trc.ret("LIST");
      }        
    }
  }

  
  /**
   * The wrapper receives label, keySize and crqFile, Tokedit's "AKEYGEN label size file" form.
   */
  public void AKEYGEN(String label, int keySize, String crqFile) throws UnrecoverableKeyException    {
    if (trc.isCallEnabled()) {
      trc.call("AKEYGEN", new Object[] {"label",label, "keySize", new Integer(keySize), "crqFile", crqFile});
    }
    
    try {
      // The size is passed as text, e.g. keySize 2048 becomes "2048".
      ntWrapper.execute("AKEYGEN", new String[] {label, Integer.toString(keySize), crqFile}, cmdOStream);
    } catch (DSTokenException e) {
      // Only DSTokenException is converted, into the checked type this method declares; runtime
      // exceptions pass through unchanged.
      throw new UnrecoverableKeyException();
    } finally { 
      if (trc.isCallEnabled()) {
        trc.ret("AKEYGEN");
      }        
    }
  }
  
  public void AKEYGEN(String label, String crqFile) throws UnrecoverableKeyException    {
    // defaulting the key size to 1024
    AKEYGEN(label, 1024, crqFile);
  }
    

  public void IMPORT(String objType, String format, String fileIn, String label, String pwd, String application) throws DSIOException {
    if (trc.isCallEnabled()) {
      trc.call("IMPORT", new Object[] {"objType", objType, "format", format, "fileIn", fileIn, "label", label, "pwd", mask(pwd), "application", application});
    }
    
    try {
      ntWrapper.execute("IMPORT", new String[] {objType, format, fileIn, label, pwd, application}, cmdOStream);
    } catch (DSTokenException e) {
      // The caught exception is handed to DSIOException, the only checked exception IMPORT
      // declares.
      throw new DSIOException(e, 0, 0);
    } finally { 
      if (trc.isCallEnabled()) {
        trc.ret("IMPORT");
      }        
    }
  }

  public void IMPORT(String objType, String format, String fileIn, String label, String pwd) throws DSIOException {
    // A missing application becomes an empty string rather than null, so the wrapper still
    // receives a six-element array.
    IMPORT(objType, format, fileIn, label, pwd, "");
  }

  public void IMPORT(String objType, String format, String fileIn, String label) throws DSIOException {
    // Both the password and the application default to empty strings.
    IMPORT(objType, format, fileIn, label, "", "");
 }
  
  public void SSCHGEN(String label, String selfSignedCertFile) throws DSKeyStoreException {
    if (trc.isCallEnabled()) {
      trc.call("SSCHGEN", new Object[] {"label", label, "selfSignedCertFile", selfSignedCertFile});
    }
    
    try {
      ntWrapper.execute("SSCHGEN", new String[] {label, selfSignedCertFile}, cmdOStream);
    } catch (DSTokenException e) {
      // Failures surface as DSKeyStoreException, the type this method declares.
      throw new DSKeyStoreException(e, 0, 0);
    } finally { 
      if (trc.isCallEnabled()) {
        trc.ret("SSCHGEN");
      }        
    }
  }
  
  public void P12EXP(String type,String fileOut) throws DSKeyStoreException {
    // Both trailing arguments are passed as null.
    P12EXP(type, fileOut, null);
  }
  
  public void P12EXP(String type,String fileOut,String passwd) throws DSKeyStoreException {
    P12EXP(type, fileOut, passwd, null);
  }

  public void P12EXP(String typeS, String fileOut, String labelOrPassword, String passwdParam) throws DSKeyStoreException{
    if (trc.isCallEnabled()) {
       
      // The third argument is masked as well, since it may carry a password.
      trc.call("P12EXP",new Object[] {"typeS", typeS, "fileOut",fileOut, "labelOrPassword", mask(labelOrPassword), "passwdParam", mask(passwdParam)});
   }
  
    try {    
      // Missing trailing arguments reach the wrapper as null array elements, which it leaves out.
      ntWrapper.execute("P12EXP", new String[] {typeS, fileOut, labelOrPassword, passwdParam}, cmdOStream);
    } catch (DSTokenException e) {
      throw new DSKeyStoreException(e, 0, 0);
    } finally { 
    if (trc.isCallEnabled()) {
        trc.ret("P12EXP");
      }        
    } 
  }

  public void P12IMP(String fileIn)throws DSKeyStoreException{
    // The password is passed as null when omitted.
    P12IMP(fileIn,null);
  }
  public void P12IMP(String fileIn,String passwd)throws DSKeyStoreException{
    if (trc.isCallEnabled()) {
       
      trc.call("P12IMP",new Object[] {"fileIn",fileIn,"passwd",mask(passwd)});
   }
    try {    
      // Output goes to cmdOStream like every other command.
      ntWrapper.execute("P12IMP", new String[] {fileIn,passwd}, cmdOStream);
    } catch (DSTokenException e) {
      throw new DSKeyStoreException(e, 0, 0);
    } finally { 
    if (trc.isCallEnabled()) {
       trc.ret("P12IMP");
     }        
   }
  }
  
  // unsupported tokedit commands (in lite version)
  public void CHPIN(String passwd, String confrmPasswd) {
    // DSUnsupportedMethodException must be unchecked, since these methods declare no throws clause
    // for it; every unsupported command uses the same code and names its own signature.
    throw new DSUnsupportedMethodException(-534183936, this.getClass(), "CHPIN(String passwd, String confrmPasswd)");
  }
  
  public void DUMPCR(String aliasOrHandle) throws DSTokenException {
    throw new DSUnsupportedMethodException(-534183936, this.getClass(), "DUMPCR(String aliasOrHandle)");
  }
  
  public void DUMPPR(String handle) throws DSTokenException {
    throw new DSUnsupportedMethodException(-534183936, this.getClass(), "DUMPPR(String handle)");
  }
  
  public void DUMPPU(String aliasOrHandle) {
    throw new DSUnsupportedMethodException(-534183936, this.getClass(), "DUMPPU(String aliasOrHandle)");
  }
  
  public void DELETE(String handle) {
    throw new DSUnsupportedMethodException(-534183936, this.getClass(), "DELETE()");
  }
  
  public void EXPORT(String aliasOrHandle, String objType, String fileOut, String format) throws DSTokenException {
    // A null password selects the four-argument form below.
    EXPORT(aliasOrHandle, objType, fileOut, format, null);
  }
  
  public void EXPORT(String handle, String objType, String fileOut, String format, String password) throws DSTokenException {
    if (trc.isCallEnabled()) {
      trc.call("EXPORT", new Object[] {"handle", handle, "objType", objType, "fileOut", fileOut, "format", format, "password", mask(password)});
    }
    try {
      String args[] = null;
      // A null password is left out of the array rather than passed as a null element, so the
      // wrapper gets four arguments instead of five.
      if (password != null) {
        args = new String[] {handle, objType, fileOut, format, password};
      }
      else {
        args = new String[] {handle, objType, fileOut, format};
      }
      // A DSTokenException from the wrapper propagates unchanged.
      ntWrapper.execute("EXPORT", args, cmdOStream);
    } finally {
      if (trc.isCallEnabled()) {
        trc.ret("EXPORT");
      }
    }
  }
  
  public void SKEYGEN(String label, String skType) throws DSTokenException, UnrecoverableKeyException {
    SKEYGEN(label, skType, null);
  }
  
  public void SKEYGEN(String label, String skType, String size) throws DSTokenException, UnrecoverableKeyException {
    
    if (trc.isCallEnabled()) {
      trc.call("SKEYGEN", new Object[] {"label", label, "type", skType, "keySize", size});
    }
    try {
      String args[] = null;
      // With no size the array has two elements, e.g. ("k1", "DES") gives {"k1", "DES"}; with size
      // "192" it gives {"k1", "DES", "192"}.
      if (size == null) {
        args = new String[] {label, skType};
      }
      else {
        args = new String[] {label, skType, size};
      }
      
      ntWrapper.execute("SKEYGEN",args, cmdOStream);
    } catch (Exception e) {
      // Catching Exception turns every failure here, including runtime exceptions and
      // DSTokenException, into UnrecoverableKeyException, so callers never see the declared
      // DSTokenException from this call.
      throw new UnrecoverableKeyException();
    } finally {
      if (trc.isCallEnabled()) {
        trc.ret("SKEYGEN");
      }
    }    
  }
  
  public void DUMPSK(String aliasOrHandle) throws DSTokenException {
    throw new DSUnsupportedMethodException(-534183936, this.getClass(), "DUMPSK(String aliasOrHandle)");
  }
  
  public void OSSLEXP(String label, String opensslPemFile) {
    // Delegates to the three-argument form, so the short overloads of these OpenSSL and OpenSSH
    // commands are unsupported too.
    OSSLEXP(label, opensslPemFile, null);
  }
  
  public void OSSLEXP(String label, String opensslPemFile, String password) {
    throw new DSUnsupportedMethodException(-534183936, this.getClass(), "OSSLEXP(String label, String opensslPemFile, String password)");
  }
  
  public void OSSLIMP(String label, String openSSLFileName){
    OSSLIMP(label, openSSLFileName, null);
  }
  
  public void OSSLIMP(String label, String openSSLFileName, String password) {
    throw new DSUnsupportedMethodException(-534183936, this.getClass(), "OSSLIMP(String label, String openSSLFileName, String password)");
  }
  
  public void OSSHEXP(String label, String opensshPrivateKeyfile) {
    OSSHEXP(label, opensshPrivateKeyfile, null);
  }
  
  public void OSSHEXP(String label, String opensshPrivateKeyfile, String opensshPassphrase) {
    throw new DSUnsupportedMethodException(-534183936, this.getClass(), "OSSHEXP(String label, String opensshPrivateKeyfile, String opensshPassphrase)");
  }
  
  public void OSSHIMP(String label,String opensshPrivateKeyFile){
    OSSHIMP(label, opensshPrivateKeyFile,null);
  }
  
  public void OSSHIMP(String label,String opensshPrivateKeyFile,String passphrase) {
    throw new DSUnsupportedMethodException(-534183936, this.getClass(), "OSSHIMP(String label, String opensshPrivateKeyFile, String passphrase )");
  }
  
  public void HELP() {
    throw new DSUnsupportedMethodException(-534183936, this.getClass(), "HELP()");
  }
  
  public void H() {
    throw new DSUnsupportedMethodException(-534183936, this.getClass(), "H()");
  }

  public void IMPORT(String objType, String format, InputStream dataIn, String label, String pwd, String application) 
    throws DSNoSuchProviderException, DSPasswordNotFoundException, DSCertificateException, DSKeyStoreException,
           NoSuchAlgorithmException, UnrecoverableEntryException, UnrecoverableKeyException, DSCertStoreNotFoundException,
           DSCertStoreException, DSCertPathBuilderException, DSIOException {
    // Only the file-based IMPORT overloads are supported; this stream-based one always throws.
    throw new DSUnsupportedMethodException(-534183936, this.getClass(), 
                  "IMPORT(String objType, String format, InputStream dataIn, String label, String pwd, String application)");
  }  
    
  /**
   * Finds the handle of the first LIST line that matches the type and label, using a substring
   * match on the type and an exact match on the trimmed label; a null filter matches everything.
   * Returns null when nothing matches; a LIST failure is thrown as a KeyStoreException.
   */
  public String getHandle(String p_label, String type) 
    throws DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertificateException, 
           KeyStoreException, DSPasswordNotFoundException, NoSuchAlgorithmException,
           UnrecoverableKeyException{
    String ret = null;
    
    // LIST output is captured in memory instead of being written to cmdOStream, so nothing reaches
    // the user's output stream.
    ByteArrayOutputStream ostream = new ByteArrayOutputStream();
    try{
      ntWrapper.execute("LIST", null, ostream);
      ByteArrayInputStream listOut = new ByteArrayInputStream(ostream.toByteArray()); 
      // The buffered bytes are decoded with the platform default charset.
      BufferedReader outReader = new BufferedReader(new InputStreamReader(listOut));
      String line = null;
 
      while ((line = outReader.readLine()) != null) {
        // String.split drops trailing empty fields, so a line such as "12|CERT|lbl|" yields only
        // three tokens and is skipped below.
        String tokens[] = line.split("\\|");
        
        // Only lines with at least four '|' fields count. For "12 |CERT| mylabel |x" the tokens
        // are "12 ", "CERT", " mylabel ", "x"; the label field is trimmed before it is compared, and
        // the result is "12". A label "key" does not match "key2".
        if(tokens.length > 3){
          boolean found = true;
          
          // The type is matched as a substring of the untrimmed field, so "KEY" also matches a
          // field such as "PRIVKEY".
          if(type != null)
            if(!tokens[1].contains(type))
              found = false;
          if(p_label != null)
            if(!tokens[2].trim().equals(p_label))
              found = false;
          if(found){
            ret = tokens[0].trim();
            // Stopping at the first match means that when several objects share a label, the one
            // listed first wins.
            break;
          }
        }
      }
    } catch(Exception e) {
      // A failure is reported to the caller rather than returned as null.
      throw new KeyStoreException(e);
    }finally{
      try {
        // Closing a ByteArrayOutputStream has no effect, so the ignored IOException cannot change
        // the result.
        ostream.close();
      } catch (IOException ignored) {
      }
    }
    
    // The result stays null when no line matched or the listing was empty.
    return ret;
  }
}
