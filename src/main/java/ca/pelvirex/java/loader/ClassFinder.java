package ca.pelvirex.java.loader;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Looks at every class of the class path and, after includeSystem(), of the JDK image, and hands
 * those that pass the prefix and direct-superclass filters to the listener.
 */
public class ClassFinder {
	public interface ClassFinderListener {
		void onFindClass(Class<?> cls, File loadedFrom);
	}

	private final ClassFinderListener listener;
	private final List<String> prefixes = new ArrayList<String>();
	private final List<Class<?>> superClasses = new ArrayList<Class<?>>();
	private final Set<String> seen = new HashSet<String>();
	private boolean system = false;

	public ClassFinder(ClassFinderListener listener) {
		this.listener = listener;
	}

	public void includeSystem() {
		system = true;
	}

	public void addPrefix(String prefix) {
		prefixes.add(prefix);
	}

	public void addDirectSuperClassFilter(Class<?> cls) {
		superClasses.add(cls);
	}

	public void find() {
		try {
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
				File file = new File(entry);
				if (file.isDirectory()) {
					findIn(file.toPath(), file);
				} else if (file.isFile()) {
					ZipFile zip = new ZipFile(file);
					try {
						for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
							check(e.nextElement().getName(), file);
						}
					} finally {
						zip.close();
					}
				}
			}
			if (system) {
				// Each module of the JDK image is a root of class files.
				File modules = new File(System.getProperty("java.home"), "lib/modules");
				DirectoryStream<Path> roots = Files.newDirectoryStream(FileSystems.getFileSystem(URI.create("jrt:/")).getPath("/modules"));
				try {
					for (Path root : roots) {
						findIn(root, modules);
					}
				} finally {
					roots.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void findIn(Path root, File loadedFrom) throws IOException {
		Stream<Path> paths = Files.walk(root);
		try {
			for (Iterator<Path> i = paths.iterator(); i.hasNext();) {
				check(root.relativize(i.next()).toString(), loadedFrom);
			}
		} finally {
			paths.close();
		}
	}

	private void check(String path, File loadedFrom) {
		if (!path.endsWith(".class") || path.endsWith("module-info.class")) {
			return;
		}
		String name = path.substring(0, path.length() - 6).replace('/', '.');
		boolean match = prefixes.isEmpty();
		for (String prefix : prefixes) {
			match |= name.startsWith(prefix);
		}
		// A class that is under several roots, such as a class path copy of a JDK class, is looked at once.
		if (!match || !seen.add(name)) {
			return;
		}
		Class<?> cls;
		try {
			cls = Class.forName(name, false, ClassLoader.getSystemClassLoader());
		} catch (Throwable t) {
			// A class that fails to load is skipped.
			return;
		}
		if (superClasses.isEmpty() || superClasses.contains(cls.getSuperclass())) {
			listener.onFindClass(cls, loadedFrom);
		}
	}
}
