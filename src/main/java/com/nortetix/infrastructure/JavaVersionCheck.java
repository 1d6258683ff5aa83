package com.nortetix.infrastructure;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JavaVersionCheck {
	
	private static class ClassVersion {
		/**
		 * Boxed so the comparator can use compareTo.
		 */
		private Float version;
		private String classname;
		
		private ClassVersion(float version, String classname) {
			this.version = version;
			this.classname = classname;
		}
	}
	
	/**
	 * Print out all or some versions of Java used in the given classes. 
	 * Orders versions in ascending number, as a list of lines to standard out.
	 * Use max to limit which class files in the path are shown depending on their version number. 
	 *Only generates output for classes whose version is greater than maxVersion.
	 *
	 *@param args optionally -max and a number, optionally -class and a class name, followed by directories, jars or java class files. <br/>
	 *ie `pathToJar` [-max versionNumber] [-class unqualifiedClassName]
	 */
	public static void main(String[] args) throws Exception {
		
		if (args.length == 0) {
			System.err.println("Usage: pathToJar [-max versionNumber] [-class unqualifiedClassName] filesOrDirectories...");
			System.exit(-1);
		}
		
		// 0 prints every class, since only versions above maxVersion are shown.
		float maxVersion = 0;
		String className = null;
		// Options apply only to paths after them, e.g. "-max 49 a.jar -max 50 b.jar". A missing
		// value after -max or -class throws ArrayIndexOutOfBoundsException.
		for (int n = 0; n < args.length; n++) {
			String arg = args[n];
			if ("-max".equals(arg)) {
				n++;
 				maxVersion = Float.valueOf(args[n]);
 				
			} else if ("-class".equals(arg)) {
				n++;
				className = args[n];
			} else {
				File inputFile = new File( arg );
				if (!inputFile.exists()) {
					System.err.println("File does not exist at "+inputFile.getAbsolutePath());
					System.exit(-2);
				}
				
				processFile(inputFile, maxVersion, className);
			}
		}
	}
	
	private static void processFile(File inputFile, float maxVersion, String className) throws IOException {
		
		List<ClassVersion> result = new LinkedList<ClassVersion>();

		String filename = inputFile.getName();
		if (filename.endsWith(".class")) {
			String unqualifiedName = filename.substring(0, filename.length() - ".class".length());
			if (className == null || className.equals(unqualifiedName) ) {
				FileInputStream fileIn = new FileInputStream(inputFile);
				try {
					readClassBytes(result, unqualifiedName, fileIn);
				} finally {
					fileIn.close();
				}
			}
		} else if (inputFile.isDirectory()) {
			// Each file in a directory is processed and printed separately, so sorting only
			// applies within one jar or one class file.
			for (File file : inputFile.listFiles()) {
				processFile(file, maxVersion, className);
			}
			return;
		} else if (filename.endsWith(".jar") || filename.endsWith(".zip")) {
			
			JarFile jarFile = new JarFile(inputFile);
			try {
				Enumeration<JarEntry> en = jarFile
						.entries();
		
				while (en.hasMoreElements()) {
					JarEntry eachEntry = en.nextElement();
		
					String entryName = eachEntry.getName();
					if (entryName.endsWith(".class")) {
						String noSuffixName = entryName.substring(0, entryName.length() - ".class".length() );
						String unqualifiedName = noSuffixName.substring(noSuffixName.lastIndexOf('/')+1);
						
						if (className == null || className.equals(unqualifiedName) ) {
							InputStream inputStream = jarFile.getInputStream(eachEntry);
							try {
								readClassBytes(result, noSuffixName, inputStream);
							} finally {
								inputStream.close();
							}
						}
					}
		
				}
			} finally {
				jarFile.close();
			}
		} else {
			return;
		}
		
		
		Collections.sort(result, new Comparator<ClassVersion>() {
			public int compare(ClassVersion o1, ClassVersion o2) {
				return o1.version.compareTo(o2.version);
			}
		});
		StringBuffer sb = new StringBuffer();
		for (ClassVersion entry: result) {
			
			if (entry.version <= maxVersion) {
				continue;
			}
			
			if (sb.length() > 0) {
				sb.append('\n');
			}
			// Output line example: "50.0 com/x/Foo /path/lib.jar".
			sb.append(entry.version + " " + entry.classname + " " + inputFile.getAbsolutePath());
		}
		if (sb.length() > 0) {
			System.out.println(sb.toString());
		}
	}

	private static void readClassBytes(List<ClassVersion> result, String name, InputStream inputStream) throws IOException {
		byte[] buff = new byte[4];
		
		//skip past the 4 bytes of magic number
		for (int byteCount = 0; byteCount < 4; ) {
			long skipped = inputStream.skip(4 - byteCount);
			if (skipped <= 0 && inputStream.read() < 0) {
				throw new EOFException(name + " ends before its version number");
			}
			byteCount += skipped > 0 ? skipped : 1;
		}
		for (int byteCount = 0; byteCount < buff.length; ) {
			int read = inputStream.read(buff, byteCount, buff.length - byteCount);
			if (read < 0) {
				throw new EOFException(name + " ends before its version number");
			}
			byteCount += read;
		}
		//the bytes store shorts, in 2 bytes each
		//first the minor version number, then the major version number
		short intPart = (short) ((buff[2] << 8) + buff[3]);
		short decPart = (short) ((buff[0] << 8) + buff[1]);
		
		//major.minor as a single number
		float versionNumber = (float) (intPart + decPart * 0.01);
		result.add(new ClassVersion(versionNumber, name));
	}
	
}
