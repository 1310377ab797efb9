package ca.pelvirex.java.debug;

import ca.pelvirex.java.loader.ClassFinder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.ClassFile;

/**
 * Writes patched copies of java.* InputStream subclasses into build/patch, mirroring their package
 * paths.
 */
public class InputStreamGenerator {
	public static void main(String args[]) {
		ClassFinder finder = new ClassFinder(new ClassFinder.ClassFinderListener() {
			public void onFindClass(Class<?> cls, File loadedFrom) {
				rewriteClass(cls);
			}
		});
		finder.includeSystem();
		finder.addPrefix("java");
		// Only classes whose direct superclass is InputStream are rewritten.
		finder.addDirectSuperClassFilter(InputStream.class);
		finder.find();
		System.exit(0);
	}

	protected static void rewriteClass(Class<?> cls) {
		System.out.println("Rewriting: " + cls.getName());
		ClassPool pool = ClassPool.getDefault();
		try {
			CtClass cc = pool.get(cls.getName());
			// A class without its own close() throws here, and that class is skipped.
			CtMethod cm = cc.getDeclaredMethod("close");
			// super.close() runs after the class's own close body returns normally.
			cm.insertAfter("super.close();");
			ClassFile cf = cc.getClassFile();
			File classFile = new File("build/patch/" + cls.getName().replace(".", "/") + ".class");
			if (!classFile.getParentFile().exists()) {
				classFile.getParentFile().mkdirs();
			}
			DataOutputStream out = new DataOutputStream(new FileOutputStream(classFile));
			try {
				cf.write(out);
				System.out.println("Wrote: " + classFile.getAbsolutePath());
			} finally {
				out.flush();
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
