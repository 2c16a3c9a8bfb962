package com.sun.kvem.ktools;

import java.io.File;
import java.io.PrintWriter;
import org.eclipse.jdt.core.compiler.batch.BatchCompiler;

/**
 * Stand-in for the emulator toolkit's compiler: the Eclipse batch compiler, which takes javac's
 * options and still emits the class-file levels (1.3) that device VMs load.
 */
public class Compiler {
    public static void compile(String[] args, boolean deploy, File classDir) throws ExecutionException {
        if (!BatchCompiler.compile(args, new PrintWriter(System.out, true), new PrintWriter(System.err, true), null)) {
            throw new ExecutionException("Compilation failed");
        }
    }
}
