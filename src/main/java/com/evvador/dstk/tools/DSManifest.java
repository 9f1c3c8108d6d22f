/*
 * Reads attributes from the manifest of the jar that holds this class, taking them from the named
 * section "com/evvador/dstk" rather than the main section. Each static getter builds a new
 * instance and calls getAttribute, which reopens the jar through getManifest on every call. Any
 * failure, or a class not loaded from a jar, yields null.
 */
package com.evvador.dstk.tools;

import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class DSManifest {


	public static String getSpecificationTitle()
	{
		DSManifest me = new DSManifest();
		return me.getAttribute("Specification-Title");
	}

	public static String SpecificationVersion()
	{
		DSManifest me = new DSManifest();
		return me.getAttribute("Specification-Version");
	}

	public static String getSpecificationVendor()
	{
		DSManifest me = new DSManifest();
		return me.getAttribute("Specification-Vendor");
	}

	public static String getImplementationTitle()
	{
		DSManifest me = new DSManifest();
		return me.getAttribute("Implementation-Title");
	}

	public static String getImplementationVersion()
	{
		DSManifest me = new DSManifest();
		return me.getAttribute("Implementation-Version");
	}

	public static String getImplementationVendor()
	{
		DSManifest me = new DSManifest();
		return me.getAttribute("Implementation-Vendor");
	}

	public static String getBuildNumber()
	{
		DSManifest me = new DSManifest();
		return me.getAttribute("Build-Number");
	}
	
	/**
	* Gets the manifest for the given class file 
	* (or for the jar/zip that contains the class file)
	* @param referenceClass any <code>Class</code> instance
	* @return the corresponding <code>Manifest</code> instance or null if none is found
	*/
	public static Manifest getManifest(Class referenceClass) {
	 
	 Manifest manifest = null;
	 
	 try {
	 		// For example, com.evvador.dstk.tools.DSManifest becomes
	 		// /com/evvador/dstk/tools/DSManifest.class; the leading slash makes getResource treat
	 		// the path as absolute.
	 		String normalizedPathToThisClass = "/" + referenceClass.getName().replace('.', '/') + ".class";
	 		URL url = referenceClass.getResource(normalizedPathToThisClass);
			if (url != null) {
				String absolutePathToThisClass = url.getPath();

	          // Strip the 'mainclass' portion, e.g.: 
	          // in:  file:/path/to/lib/dstk.jar!/com/evvador/dstk/DSInitialDirContext.class
	          // out: file:/path/to/lib/dstk.jar
	 
				if (absolutePathToThisClass != null) {
					// Only a jar location contains "!", which separates the jar URL from the entry
					// path; a class loaded from a directory has none, so null is returned.
					int index = absolutePathToThisClass.lastIndexOf("!");
					if (index != -1) {
					
						String manifestPath = absolutePathToThisClass.substring(0, index);
	     
						if (manifestPath != null) {
						
							// The part before "!" is itself a URL, such as
							// file:/path/to/lib/dstk.jar, so it can be opened as a stream.
							JarInputStream jis = new  JarInputStream(new URL(manifestPath).openStream());
							try {
								if (jis != null)
									manifest = jis.getManifest();
							} finally {
								// Closing in finally releases the stream even when reading the
								// manifest fails.
								jis.close();
							}
						}
					}
				}
			}
		} catch (Exception any){
			// Silently hides the exception 
		}
		return manifest;
	}

	private String getAttribute(String attributeName) {
		String ret = null;
		Manifest manifest = getManifest(DSManifest.class);
		Attributes attrs = null;
		if (manifest != null)
			attrs = manifest.getAttributes("com/evvador/dstk");
		if (attrs != null)
			ret = attrs.getValue(attributeName);
		return ret;
	}
}
