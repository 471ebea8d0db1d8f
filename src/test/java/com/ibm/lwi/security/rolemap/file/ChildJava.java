/*
 * Runs a main class, or a single source file, in a separate JVM taken from the current java.home,
 * with the class path set to the location that holds CmdLine and the working directory given by
 * the caller. Standard output is read through the pipe until the child closes it, then the exit
 * code and standard error are collected into one ChildJava value.
 */
package com.ibm.lwi.security.rolemap.file;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a program of target/classes in a child java process, since the programs end in System.exit. */
final class ChildJava {

  final int exitCode;
  final String out;
  final String err;

  private ChildJava(int exitCode, String out, String err) {
    this.exitCode = exitCode;
    this.out = out;
    this.err = err;
  }

  static ChildJava run(File workingDirectory, String... mainAndArgs) throws Exception {
    List<String> command = new ArrayList<>();
    command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    command.add("-cp");
    command.add(new File(CmdLine.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
    command.addAll(Arrays.asList(mainAndArgs));
    // Standard error goes to a file so that only standard output has to be drained while the child
    // runs; two pipes read one after the other could stall a child that fills the unread one.
    File errFile = File.createTempFile("child", ".err");
    Process process = new ProcessBuilder(command).directory(workingDirectory)
        .redirectError(errFile).start();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      throw new AssertionError("child java did not end: " + command);
    }
    String err = new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8);
    errFile.delete();
    return new ChildJava(process.exitValue(), out, err);
  }
}
