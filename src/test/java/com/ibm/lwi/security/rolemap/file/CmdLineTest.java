/*
 * Runs CmdLine in a child JVM against a temporary data directory and checks its messages, exit
 * codes and the roleuser.dat, rolegroup.dat and roleapp.dat files it leaves. cmdLine appends
 * -roleDataDir so every run uses that directory, and query wraps a -query run and requires exit
 * code 0. Tests chain several runs, so each run reads the files the previous ones wrote.
 */
package com.ibm.lwi.security.rolemap.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CmdLineTest {

  @TempDir
  File dir;

  /**
   * Builds the child command line: for ("-add", "-role", "admin") the array is [CmdLine, -add,
   * -role, admin, -roleDataDir, dir], length 3 + 3 = 6.
   */
  private ChildJava cmdLine(String... args) throws Exception {
    String[] full = new String[args.length + 3];
    full[0] = CmdLine.class.getName();
    System.arraycopy(args, 0, full, 1, args.length);
    full[args.length + 1] = "-roleDataDir";
    full[args.length + 2] = dir.getPath();
    return ChildJava.run(dir, full);
  }

  /**
   * Returns standard output only; a nonzero exit fails the test with the child's standard error as
   * the message.
   */
  private String query(String... operation) throws Exception {
    String[] args = new String[operation.length + 1];
    args[0] = "-query";
    System.arraycopy(operation, 0, args, 1, operation.length);
    ChildJava result = cmdLine(args);
    assertEquals(0, result.exitCode, result.err);
    return result.out;
  }

  /**
   * Reads a data file directly as Properties, bypassing CmdLine, so the tests check the stored
   * form: one key per name with the role as its value.
   */
  private Properties dat(String name) throws Exception {
    Properties properties = new Properties();
    try (FileInputStream in = new FileInputStream(new File(dir, name))) {
      properties.load(in);
    }
    return properties;
  }

  @Test
  void addWritesEachKindOfTargetAndNamesItInTheMessage() throws Exception {
    // The user list "alice, bob" holds a space, yet the message prints "alice,bob", so names are
    // split on commas and trimmed; one line is printed per kind of target, users first.
    ChildJava result = cmdLine("-add", "-role", "admin", "-user", "alice, bob", "-group", "staff",
        "-application", "payroll");

    assertEquals(0, result.exitCode, result.err);
    assertEquals(String.join(System.lineSeparator(), "alice,bob mapped to role admin.",
        "staff mapped to role admin.", "payroll mapped to role admin.", ""), result.out);
    assertEquals("admin", dat("roleuser.dat").getProperty("bob"));
    assertEquals("admin", dat("rolegroup.dat").getProperty("staff"));
    assertEquals("admin", dat("roleapp.dat").getProperty("payroll"));
  }

  @Test
  void removeTakesTheTargetsOffTheRoleOnly() throws Exception {
    cmdLine("-add", "-role", "admin", "-user", "alice,bob", "-group", "staff", "-application", "payroll");
    cmdLine("-add", "-role", "auditor", "-user", "bob");

    // bob holds both admin and auditor before this run, so removing admin must leave auditor on
    // bob and admin on alice.
    ChildJava result = cmdLine("-remove", "-role", "admin", "-user", "bob", "-group", "staff",
        "-application", "payroll");

    assertEquals(0, result.exitCode, result.err);
    assertTrue(result.out.startsWith("bob removed from role admin."), result.out);
    assertEquals("alice" + System.lineSeparator(), query("getUsersByRole", "admin"));
    assertEquals("auditor" + System.lineSeparator(), query("getRolesByUser", "bob"));
    // A query with no result prints nothing at all, not even an empty line.
    assertEquals("", query("getGroupsByRole", "admin"));
    assertEquals("", query("getRolesByApplication", "payroll"));
  }

  @Test
  void purgeRemovesTheRoleFromEveryTable() throws Exception {
    cmdLine("-add", "-role", "admin", "-user", "alice", "-group", "staff", "-application", "payroll");
    cmdLine("-add", "-role", "auditor", "-user", "alice");

    // Afterwards alice keeps only auditor; the group and application files still load but are
    // empty, so purge empties them rather than deleting them.
    ChildJava result = cmdLine("-purge", "-role", "admin");

    assertEquals(0, result.exitCode, result.err);
    assertEquals("Role admin removed from every user, group and application." + System.lineSeparator(),
        result.out);
    assertEquals("auditor" + System.lineSeparator(), query("getRoles"));
    assertEquals("auditor", dat("roleuser.dat").getProperty("alice"));
    assertTrue(dat("rolegroup.dat").isEmpty());
    assertTrue(dat("roleapp.dat").isEmpty());
  }

  @Test
  void queriesPrintOneResultALine() throws Exception {
    cmdLine("-add", "-role", "admin", "-user", "alice,bob", "-group", "staff", "-application", "payroll");
    cmdLine("-add", "-role", "auditor", "-user", "alice", "-group", "staff");
    String n = System.lineSeparator();

    // Roles print in the order they were added to the name; getRoles below is checked only for
    // count and members, as its order is not fixed by the test.
    assertEquals("admin" + n + "auditor" + n, query("getRolesByUser", "alice"));
    assertEquals("admin" + n + "auditor" + n, query("getRolesByGroup", "staff"));
    assertEquals("staff" + n, query("getGroupsByRole", "auditor"));
    assertEquals("admin" + n, query("getRolesByApplication", "payroll"));
    assertEquals("alice" + n, query("getUsersByRole", "auditor"));
    assertEquals("", query("getRolesByUser", "nobody"));
    String roles = query("getRoles");
    assertEquals(2, roles.split(n).length, roles);
    assertTrue(roles.contains("admin") && roles.contains("auditor"), roles);
  }

  @Test
  void refusesBadCommandLinesWithExitOne() throws Exception {
    // Missing role, missing target, only blank names, two operations, purge with a target, a query
    // without its argument, an unknown query, a query with a target and an unknown option: each
    // must end with exit code 1 and the usage text on standard error.
    String[][] refused = {
        {"-add", "-user", "alice"},
        {"-add", "-role", "admin"},
        {"-add", "-role", "admin", "-user", " , "},
        {"-add", "-purge", "-role", "admin", "-user", "alice"},
        {"-purge", "-role", "admin", "-user", "alice"},
        {"-query", "getRolesByUser"},
        {"-query", "getEverything"},
        {"-query", "getRoles", "-group", "staff"},
        {"-query", "getRoles", "-verbose"},
    };
    for (String[] args : refused) {
      ChildJava result = cmdLine(args);
      assertEquals(1, result.exitCode, String.join(" ", args));
      assertTrue(result.err.startsWith("Usage: java com.ibm.lwi.security.rolemap.file.CmdLine"),
          String.join(" ", args) + ": " + result.err);
    }
    // The data directory stays empty, so none of the refused command lines wrote a file there.
    assertEquals(0, dir.list().length);

    // Calls ChildJava directly because cmdLine would append the temporary directory as a second
    // -roleDataDir; the missing directory must give exit code 1 and that one message.
    File missing = new File(dir, "no-such-dir");
    ChildJava result = ChildJava.run(dir, CmdLine.class.getName(), "-query", "getRoles",
        "-roleDataDir", missing.getPath());
    assertEquals(1, result.exitCode);
    assertEquals("The role data directory " + missing.getPath() + " does not exist or cannot be written.",
        result.err.trim());
  }
}
