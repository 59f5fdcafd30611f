package p11cat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * This class is responsible for loading the native library. The
 * library is looked up in the jar in the directory mapped to the
 * current OS and architecture, with a "-rel", "-dbg" or no suffix,
 * copied to a temporary file and loaded from there.
 *
 */
public class LibLoader {
	private final static String MAP_FILE = "/native_arch.map";
	private final static String[] CFG = {"-rel", "-dbg", ""};
	
	/**
	 * Throws FileNotFoundException when the map file or the library itself is not found, and
	 * IOException when no mapping exists for this OS and architecture.
	 */
	void loadLibrary(String libname) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		File tmp = null;
		String name = null;
		
		try {
			// get the mapping from CPU architecture to directory in
			// Jar file
			
			in = getClass().getResourceAsStream(MAP_FILE);
			
			if (in == null) {
				throw new FileNotFoundException("jar:" + MAP_FILE);
			}
			
			Properties archMap = new Properties();
			
			archMap.load(in);
			in.close();
			
			in = null;
			
			// get some system info and construct the lookup key
			
			String os = System.getProperty("os.name");
			
			// Every Windows variant shares one map key, so the map needs only a single Windows
			// entry per architecture.
			if (os.startsWith("Windows")) {
				os = "Windows";
			}
			
			String arch = System.getProperty("os.arch");
			// The key has the form "<os.name>.<os.arch>", for example "Linux.amd64".
			String lookup = os + '.' + arch;
			String dirname = archMap.getProperty(lookup);
			
			if (dirname == null) {
				String dm = System.getProperty("sun.arch.data.model");
				System.out.println("Native Library Mapping Property not found");
				System.out.println("os.name: " + os);
				System.out.println("os.arch: " + arch);
				System.out.println("sun.arch.data.model: " + dm);
				throw new IOException("Native Library Mapping Property not found: " + lookup);
			}
			
		// first try for a "-rel" directory, then "-dbg", then no
		// further extension.

			for (int i = 0; ((in == null) && (i < CFG.length)); i++) {
				// The loop stops at the first candidate that exists, so a "-rel" build always wins
				// over "-dbg", and both win over the bare directory.
				name = "/" + dirname + CFG[i] + '/' + System.mapLibraryName(libname);
				
				// change ".a" to ".so" on AIX
				
				if (name.endsWith(".a") && os.equals("AIX")) {
					// The pattern's "." is a regex wildcard, but the "$" anchor limits the
					// replacement to the name's end.
					name = name.replaceFirst(".a$", ".so");
				}
				
				in = getClass().getResourceAsStream(name);
			}
			
			if (in == null) {
				throw new FileNotFoundException("jar:/" + dirname +
				"-<cfg>/" + System.mapLibraryName(libname));
			}
			
			// create a temporary file
			
			tmp = File.createTempFile(libname, name.substring(name.lastIndexOf('.')));
			out = new FileOutputStream(tmp);

			// copy the native library to the filesystem
			byte[] buf = new byte[1024];
			int rc;
		
			while ((rc = in.read(buf)) > 0) {
				out.write(buf, 0, rc);
			}
			
			out.close();
			out = null;
			in.close();
			
			// load the output file as a library
			
			System.load(tmp.getPath());
		} finally {
			
			// the finally block is needed to make sure that the streams
			// are closed and the temporary file deleted

			if (in != null) {
				in.close();
				in = null;
			}
			
			if (out != null) {
				out.close();
				out = null;
			}
			
			// A failed delete, which is common while the library is still loaded, triggers a
			// cleanup of at most three leftover copies from earlier runs that share the same
			// prefix and extension.
			if (tmp != null) {
				if (!tmp.delete()) {
					// The delete did not succeed. Try and find more.
					File directory = tmp.getParentFile();
					if (directory != null) {
						File[] lst = directory.listFiles(
								new Filter(libname, 
								name.substring(name.lastIndexOf('.'))));
						int max = 3;
						for (int inx = 0; (inx < lst.length) && (max > 0); inx++) {
							lst[inx].delete();
							max--;
						} // endfor
					} // endif
				} // end if
			} // endif
		}
	}
	
	class Filter implements FilenameFilter {
		String start;
		String end;
		
		public Filter(String startStr, String endStr) {
			start = startStr;
			end = endStr;
		}
		
		public boolean accept(File dir, String name) {
			return (name.startsWith(start)) && (name.endsWith(end));
		}
	}
}
