package com.sun.kvem.ktools;

import java.io.File;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/** Stand-in for the emulator toolkit's compiler: javac of this JDK through javax.tools. */
public class Compiler {
    public static void compile(String[] args, boolean deploy, File classDir) throws ExecutionException {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null) {
            throw new ExecutionException("No Java compiler in this runtime");
        }
        if (javac.run(null, System.out, System.err, args) != 0) {
            throw new ExecutionException("Compilation failed");
        }
    }
}
