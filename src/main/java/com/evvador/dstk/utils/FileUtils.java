package com.evvador.dstk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class FileUtils {
	
	/**
	 * Unpack the contents of a ZIP archive in a directory. Directory entries of the ZIP are created when missing. 
	 * @param inFile the file containing the ZIP archive
	 * @param outDir output directory
	 * @param overwrite if <code>true</code> the file will be overwritten. if <code>false</code> and a file exists an exception will be thrown.
	 * @throws ZipException 
	 * @throws IOException 
	 */
	public static void unpack(File inFile, File outDir, boolean overwrite) throws ZipException, IOException {
		// Entries are processed in archive order. A file entry's parent directory is created when
		// missing, as packAdd writes a directory's entry after its contents.
		ZipFile zipFile = new ZipFile(inFile);
		try {
		Enumeration entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			// With a null outDir the name resolves against the working directory and the
			// containment check below is skipped.
			File out = new File(outDir, entry.getName());
			// reject entries that would be written outside the output directory
			if (outDir != null) {
				String outPath = out.getCanonicalPath();
				String basePath = outDir.getCanonicalPath();
				// Canonical paths resolve ".." and links. The added separator keeps a sibling such
				// as "/out2" from passing for base "/out"; an entry "../x" under "/out" resolves
				// to "/x" and is rejected.
				if (!outPath.equals(basePath) && !outPath.startsWith(basePath + File.separator)) {
					throw new IOException("Entry " + entry.getName() + " is outside the output directory");
				}
			}
			if (entry.isDirectory()) {
				if (!out.exists()) out.mkdirs();
			}
			else {
				// With overwrite false the first existing file stops the unpack; files written
				// before it stay on disk.
				if (out.exists()  && !overwrite) {
					throw new IOException("File " + out.getName() + "already existing"); 
				}
				out.getAbsoluteFile().getParentFile().mkdirs();
			    byte[] buff = new byte[4096];  
			    FileOutputStream os = new FileOutputStream(out.getAbsolutePath());
			    try {
			    InputStream is = zipFile.getInputStream(entry);
			    try {
			    
			    // read data from the archive and write it to the new file  
			    int n = 0;  
			    while ((n = is.read(buff)) > 0)  
			    {  
			        os.write(buff, 0, n);  
			    }  
			    } finally {
			        is.close();
			    }
			    } finally {
			        os.close();
			    }
			}
			
		}
		} finally {
			zipFile.close();
		}

	}
	
	/**
	 * Unpack the contents of a ZIP archive in a directory. Directory entries of the ZIP are created when missing.
	 * Existing files are overwritten. 
	 * @param inFile the file containing the ZIP archive
	 * @param outDir output directory
	 * @throws ZipException 
	 * @throws IOException 
	 */
	public static void unpack(File inFile, File outDir) throws ZipException, IOException {
		unpack(inFile, outDir, true);
	}

	/**
	 * Create a ZIP archive, open a stream to this ZIP archive.
	 * -  The stream <b> must be closed </b> calling {@link ZipOutputStream#close()} after all the operation on the archive are finished.
	 * @param zipName the zip archive name
	 * @return the stream writing the archive
	 * @throws FileNotFoundException
	 */
	public static ZipOutputStream packInit(File zipName) throws FileNotFoundException {
		// The caller owns the returned stream and must finish it with packEnd and then close it.
		return new ZipOutputStream(new FileOutputStream(zipName));
	}

	/**
	 * Adds a file, or a directory's contents recursively followed by the directory itself. The
	 * entry name is the absolute path with baseDir's absolute path cut off by length: baseDir
	 * "/data" and file "/data/a/b.txt" give "/a/b.txt", leading separator kept. With a null
	 * baseDir the full absolute path is used.
	 */
	public static void packAdd(File file, File baseDir, ZipOutputStream zip) throws IOException {
		// A null zip or file adds nothing.
		if (zip == null || file == null) return;

		String name = null;
		FileInputStream istream = null;
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				File item = files[i];
				packAdd(item, baseDir, zip);
			}
            name = file.getAbsolutePath() + "/";
		}
		else {
			name = file.getAbsolutePath();
			istream = new FileInputStream(file);
		}
		
		if (baseDir != null) {
			// Assumes file lies under baseDir; only the prefix length is used, the prefix itself
			// is not compared.
			name = name.substring(baseDir.getAbsolutePath().length());
		}
        ZipEntry zipEntry = new ZipEntry(name);
        try {
        zip.putNextEntry(zipEntry);
        
        if (istream != null) {
            // Copies into the current entry; the zip stream stays open for later entries.
            IOUtils.copy(istream, zip);
        }
        } finally {
            if (istream != null) istream.close();
        }

        zip.closeEntry();
	}
	
	/**
	 * This method must be called after all the elements have been added successfully in the archive. 
	 * It finishes the archive without closing the relative stream.
	 * @param zip the archive
	 * @throws IOException
	 */
	public static void packEnd(ZipOutputStream zip) throws IOException {
		if(zip != null){
			// finish writes the archive's central directory; the underlying stream stays open.
			zip.flush();
			zip.finish();		
		}
	}

}
