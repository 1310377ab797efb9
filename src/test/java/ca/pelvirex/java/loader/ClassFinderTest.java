/*
 * Runs ClassFinder with the given prefixes and superclass filter, and checks what it reports and
 * where each class came from. JDK classes are reported from the lib/modules file under java.home,
 * and only after includeSystem. Class path directories and jars are reported as they are, and no
 * class is reported twice.
 */
package ca.pelvirex.java.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ClassFinderTest {
	/** Returns each class the finder reports, with where it came from; a class reported twice fails. */
	private static Map<String, File> find(boolean system, Class<?> filter, String... prefixes) {
		final Map<String, File> found = new HashMap<String, File>();
		ClassFinder finder = new ClassFinder(new ClassFinder.ClassFinderListener() {
			public void onFindClass(Class<?> cls, File loadedFrom) {
				// put returns the previous value, so a non-null result means the class was
				// reported before.
				assertNull(cls.getName(), found.put(cls.getName(), loadedFrom));
			}
		});
		if (system) {
			finder.includeSystem();
		}
		for (String prefix : prefixes) {
			finder.addPrefix(prefix);
		}
		if (filter != null) {
			finder.addDirectSuperClassFilter(filter);
		}
		finder.find();
		return found;
	}

	@Test
	public void systemClassesPassPrefixAndDirectSuperClassFilter() {
		Map<String, File> found = find(true, InputStream.class, "java.io.");
		assertEquals(new File(System.getProperty("java.home"), "lib/modules"), found.get("java.io.FileInputStream"));
		// Its superclass is FilterInputStream.
		assertFalse(found.containsKey("java.io.BufferedInputStream"));
		for (String name : found.keySet()) {
			assertTrue(name, name.startsWith("java.io."));
		}
	}

	@Test
	public void classPathDirectoriesAndJarsOnlyWithoutIncludeSystem() {
		// Full class names used as prefixes limit the scan to these classes and any class whose
		// name starts with them.
		Map<String, File> found = find(false, null, "java.io.", "ca.pelvirex.java.loader.ClassFinder", "javassist.ClassPool");
		assertFalse(found.containsKey("java.io.FileInputStream"));
		assertTrue(found.get(ClassFinder.class.getName()).isDirectory());
		assertTrue(found.get("javassist.ClassPool").getName().endsWith(".jar"));
	}
}
