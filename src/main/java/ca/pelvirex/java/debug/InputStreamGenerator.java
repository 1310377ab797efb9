/*
 * Builds replacement class files so that every stream close can be checked. main walks system
 * classes under the java prefix that directly extend InputStream, passing each one to rewriteClass
 * through the finder's listener. It then rewrites InputStream itself. rewriteClass takes the class
 * from the default Javassist pool, appends code to its own close(), and writes the result to disk.
 * An exception is printed and skips only that class.
 */
package ca.pelvirex.java.debug;

import ca.pelvirex.java.loader.ClassFinder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.bytecode.ClassFile;

/**
 * Writes patched copies of java.* InputStream subclasses, and of InputStream itself, into
 * build/patch/<module name>, mirroring their package paths.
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
		finder.addDirectSuperClassFilter(InputStream.class);
		finder.find();
		rewriteClass(InputStream.class);
		System.exit(0);
	}

	protected static void rewriteClass(Class<?> cls) {
		System.out.println("Rewriting: " + cls.getName());
		ClassPool pool = ClassPool.getDefault();
		try {
			CtClass cc = pool.get(cls.getName());
			// A class that does not declare close() makes this throw, and the catch below skips
			// it.
			CtMethod cm = cc.getDeclaredMethod("close");
			if (cls == InputStream.class) {
				// Every stream gets a CloseTracker from its constructor, and close() tells it.
				cc.addField(CtField.make("private ca.pelvirex.java.debug.CloseTracker closeTracker;", cc));
				// Only the first declared constructor is patched, and insertAfter runs the new
				// code after that constructor's body.
				cc.getDeclaredConstructors()[0].insertAfter("closeTracker = new ca.pelvirex.java.debug.CloseTracker(this);");
				cm.insertAfter("closeTracker.setClosed();");
			} else {
				// Appending super.close() lets a subclass's close reach InputStream.close, where
				// setClosed was inserted, even if its override never calls super.
				cm.insertAfter("super.close();");
			}
			ClassFile cf = cc.getClassFile();
			// The module name leads the path, so the output is grouped per module.
			File classFile = new File("build/patch/" + cls.getModule().getName() + "/" + cls.getName().replace(".", "/") + ".class");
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
