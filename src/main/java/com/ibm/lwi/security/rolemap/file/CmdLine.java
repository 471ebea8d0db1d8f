/*
 * Parses the role-mapping command line, checks that the options fit together, then runs one add,
 * remove, purge or query task against a RoleMapRepositoryFileImpl built on the directory given by
 * -roleDataDir. main() first collects a single task code plus its parameters in local variables,
 * then validates the combination, then verifies the directory, and only then creates the mapper
 * and hands it to addToRole, removeFromRole, purgeRole or doQueryTask. Any invalid input ends in
 * usage(), which exits with status 1; success ends with status 0.
 */
package com.ibm.lwi.security.rolemap.file;

import java.util.logging.Level;

public class CmdLine {

  /**
   * Flag bit marking tasks that require -role; main() tests it with a bitwise AND rather than
   * listing the tasks.
   */
  private static int TASK_NEEDS_ROLE = 0x100;

  /**
   * Add, remove and purge all carry the 0x100 flag, giving 0x101, 0x102 and 0x103, so each stays
   * distinct while sharing the role requirement.
   */
  private static int ADD_MAPPING_TASK = 0x01 | TASK_NEEDS_ROLE;
  private static int REMOVE_MAPPING_TASK = 0x02 | TASK_NEEDS_ROLE;
  private static int PURGE_ROLE_TASK = 0x03 | TASK_NEEDS_ROLE;
  /**
   * Query is 0x04 with no 0x100 flag, so a query is accepted without -role.
   */
  private static int QUERY_TASK = 0x04;

  /**
   * These operation names are both the accepted words after -query and the keys doQueryTask
   * dispatches on, so the two places must stay in step.
   */
  private static String getRoles = "getRoles";
  private static String getRolesByUser = "getRolesByUser";
  private static String getRolesByGroup = "getRolesByGroup";
  private static String getUsersByRole = "getUsersByRole";
  private static String getGroupsByRole = "getGroupsByRole";
  private static String getRolesByApplication = "getRolesByApplication";

  public static String ROLE_PROPERTY_NAME = "roleDataDir";

  /**
   * Displays error message and exits.
   */
  public static void usage() {
    System.err.println(Utils.getMessage("USAGE"));
    System.exit(1);
  }

  /** ************************************************************************
   * main
   **************************************************************************/
  public static void main(String[] args) throws Exception {

    // Keep track of a single task only.
    int         task = -1;

    // Keep track of the task parameters.
    String      roleDataDirectory = null;
    String[]    users = null;
    String[]    groups = null;
    String      applicationName = null;
    String      roleName = null;
    String      queryOperation = null;
    String      queryParameter = null;

    // Restricts the shared logger to WARNING and above so that fine-level logging does not mix
    // with the tool's printed results.
    Utils.logger.setLevel(Level.WARNING);

    //
    // Read the command line.
    //
    for (int argit = 0; argit < args.length; ++argit) {
      if ("-add".equals(args[argit])) {
        // task starts at -1, so any value of 0 or more means an earlier task option was already
        // seen; a second task option is rejected.
        if (task >= 0) {
          usage();
        }
        task = ADD_MAPPING_TASK;
      } else if ("-remove".equals(args[argit])) {
        if (task >= 0) {
          usage();
        }
        task = REMOVE_MAPPING_TASK;
      } else if ("-purge".equals(args[argit])) {
        if (task >= 0) {
          usage();
        }
        task = PURGE_ROLE_TASK;
      } else if ("-query".equals(args[argit])) {
        if (task >= 0) {
          usage();
        }
        task = QUERY_TASK;

        // -query takes the following argument as the operation name, so the loop index advances
        // past it here.
        argit += 1;
        if (argit >= args.length) {
          usage();
        }
        queryOperation = args[argit];

        if (!queryOperation.equals(getRoles)
            && !queryOperation.equals(getRolesByUser)
            && !queryOperation.equals(getRolesByGroup)
            && !queryOperation.equals(getUsersByRole)
            && !queryOperation.equals(getGroupsByRole)
            && !queryOperation.equals(getRolesByApplication)) {
          usage();
        }

        // Some query operations expect a parameter.
        if (queryOperation.indexOf("By") > 0) {
          argit += 1;
          if (argit >= args.length) {
            usage();
          }

          queryParameter = args[argit];
        }
      } else if ("-user".equals(args[argit])) {
        ++argit;
        if (argit >= args.length) {
          usage();
        }
        // parseList returns null for a value with no non-empty tokens, so "-user ,," counts later
        // as if -user were absent.
        users = parseList(args[argit]);
      } else if ("-group".equals(args[argit])) {
        ++argit;
        if (argit >= args.length) {
          usage();
        }
        groups = parseList(args[argit]);
      } else if ("-application".equals(args[argit])) {
        ++argit;
        if (argit >= args.length) {
          usage();
        }
        // The application name is trimmed, while the role name below is used exactly as typed.
        applicationName = args[argit].trim();
      } else if ("-role".equals(args[argit])) {
        ++argit;
        if (argit >= args.length) {
          usage();
        }
        roleName = args[argit];
      } else if ("-roleDataDir".equals(args[argit])) {
        ++argit;
        // A trailing -roleDataDir with no value leaves roleDataDirectory null instead of calling
        // usage(); the check after validation reports it.
        if (argit < args.length) {
          roleDataDirectory = args[argit];
        }
      } else {
        usage();
      }

    } // for


    //
    // Command line is processed. Verify that options are consistent.
    //
    if (task <= 0) {
      // task is still -1 when no task option was given.
      usage();
    }
    // For add, 0x101 & 0x100 = 0x100 > 0, so a role is demanded; for query, 0x04 & 0x100 = 0, so
    // it is not.
    if (((task & TASK_NEEDS_ROLE) > 0) && (roleName == null)) {
      usage();
    }
    if ((task == PURGE_ROLE_TASK)
        && ((users != null) || (groups != null) || (applicationName != null))) {
      usage();
    }
    // Add and remove need at least one non-empty target among users, groups and application; a
    // null from parseList counts as empty.
    if (((task == ADD_MAPPING_TASK) || (task == REMOVE_MAPPING_TASK))
        && ((groups == null) || (groups.length == 0))
        && ((users == null) || (users.length == 0))
        && ((applicationName == null) || (applicationName.length() == 0))) {
      usage();
    }
    // A query takes its only argument from -query itself, so target options are rejected here, as
    // they are for purge.
    if ((task == QUERY_TASK)
        && ((users != null) || (groups != null) || (applicationName != null))) {
      usage();
    }

    // Verify that the specified directory exists.
    if (roleDataDirectory == null || roleDataDirectory.length() == 0) {
      System.err.println("-roleDataDir was not specified");
      System.exit(1);
    }
    java.io.File roleFile = new java.io.File(roleDataDirectory);
    // The directory must exist and be writable even for a read-only query.
    if (!roleFile.exists() || !roleFile.canWrite()) {
      System.err.println(Utils.getMessage("DIRECTORY_NOT_FOUND",
          roleDataDirectory));
      System.exit(1);
    }



    //
    // Command line has been successfully processed. Perform requested action.
    //
    RoleMapRepositoryFileImpl mapper = new RoleMapRepositoryFileImpl(
        roleDataDirectory);

    // Each branch matches one task code validated above.
    if (task == ADD_MAPPING_TASK) {
      addToRole(mapper, users, groups, applicationName, roleName);

    } else if (task == REMOVE_MAPPING_TASK) {
      removeFromRole(mapper, users, groups, applicationName, roleName);

    } else if (task == PURGE_ROLE_TASK) {
      purgeRole(mapper, roleName);

    } else if (task == QUERY_TASK) {
      doQueryTask(mapper, queryOperation, queryParameter);

    } else {
      System.err.println("Unknown task: " + task);
      System.exit(1);
    }

    // Exits with status 0 explicitly, so the caller sees success only after the chosen task
    // returned without an exception.
    System.exit(0);

  }


  /**
   * Perform a query against the role mapper database.
   */
  static void doQueryTask(RoleMapRepositoryFileImpl mapper,
      String queryOperation,
      String queryParameter)
      throws Exception {
    String[]    results = null;


    // queryParameter is null only for getRoles, whose mapper call takes no argument.
    if (getRoles.equals(queryOperation)) {
      results = mapper.getRoles();

    } else if (getRolesByUser.equals(queryOperation)) {
      results = mapper.getRolesByUser(queryParameter);

    } else if (getRolesByGroup.equals(queryOperation)) {
      results = mapper.getRolesByGroup(queryParameter);

    } else if (getUsersByRole.equals(queryOperation)) {
      results = mapper.getUsersByRole(queryParameter);

    } else if (getGroupsByRole.equals(queryOperation)) {
      results = mapper.getGroupsByRole(queryParameter);

    } else if (getRolesByApplication.equals(queryOperation)) {
      results = mapper.getRolesByApplication(queryParameter);

    } else {
      System.err.println("Unknown query operation: " + queryOperation);
      System.exit(1);
    }

    // A null result is treated as nothing to print; otherwise each entry goes on its own line of
    // standard output.
    if (results == null) {
      return;
    }

    for (int resultit = 0; resultit < results.length; ++resultit) {
      System.out.println(results[resultit]);
    }

  }


  /**
   * Add the given users, groups and application to the given role.
   */
  private static void addToRole(RoleMapRepositoryFileImpl mapper, String[] users,
      String[] groups, String applicationName, String roleName)
      throws Exception {

    // Users, groups and application are handled independently, each with its own mapper call
    // followed by its own confirmation message, so any subset may be given.
    if ((users != null) && (users.length > 0)) {
      mapper.mapUsersToRole(users, roleName);
      System.out.println(Utils.getMessage("MAPPED_X_TO_ROLE",
          arrayToString(users), roleName));
    }

    if ((groups != null) && (groups.length > 0)) {
      mapper.mapGroupsToRole(groups, roleName);
      System.out.println(Utils.getMessage("MAPPED_X_TO_ROLE",
          arrayToString(groups), roleName));
    }

    if ((applicationName != null) && (applicationName.length() > 0)) {
      // The mapper associates an array of roles with an application, so the single role is wrapped
      // in a one-element array.
      String[]    roleArray = new String[1];
      roleArray[0] = roleName;
      mapper.associateRolesToApplication(roleArray, applicationName);
      System.out.println(Utils.getMessage("MAPPED_X_TO_ROLE",
          applicationName, roleName));
    }
  }

  /**
   * Remove the given users, groups and application from the given role.
   */
  private static void removeFromRole(RoleMapRepositoryFileImpl mapper,
      String[] users,
      String[] groups, String applicationName, String roleName)
      throws Exception {

    // Mirrors addToRole: each non-empty target is removed separately and reported after its call
    // returns.
    if ((users != null) && (users.length > 0)) {
      mapper.removeUsersFromRole(users, roleName);
      System.out.println(Utils.getMessage("REMOVED_X_FROM_ROLE",
          arrayToString(users), roleName));
    }

    if ((groups != null) && (groups.length > 0)) {
      mapper.removeGroupsFromRole(groups, roleName);
      System.out.println(Utils.getMessage("REMOVED_X_FROM_ROLE",
          arrayToString(groups), roleName));
    }

    if ((applicationName != null) && (applicationName.length() > 0)) {
      String[]    roleArray = new String[1];
      roleArray[0] = roleName;
      mapper.removeRolesFromApplication(roleArray, applicationName);
      System.out.println(Utils.getMessage("REMOVED_X_FROM_ROLE",
          applicationName, roleName));
    }
  }

  /**
   * Purge the role, leaving in the database no trace of the role.
   */
  private static void purgeRole(RoleMapRepositoryFileImpl mapper,
      String roleName)
      throws Exception {

    // Delete role from role map database without warning
    mapper.removeRoleMap(roleName);

    // The confirmation is printed only after removeRoleMap returns; an exception propagates out of
    // main instead.
    System.out.println(Utils.getMessage("REMOVED_ROLE", roleName));
  }

  /**
   * Utility method to parse a comma-separated string into an array of strings
   * @param  list - String of comma separated tokens
   * @return an String[] containing the trimmed, non-empty tokens.  Returns NULL
   *         if the input string was NULL, or if it contained no non-empty tokens.
   */
  private static String[] parseList(String list) {
    if (list == null) {
      return null;
    }

    java.util.Vector vec = new java.util.Vector();
    java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(list,
        ",");

    // Each comma-separated token is trimmed and blanks are dropped; for example "a, ,b" yields
    // {"a","b"}.
    while (tokenizer.hasMoreTokens()) {
      String name = tokenizer.nextToken().trim();
      if (name.length() > 0) {
        vec.addElement(name);
      }
    }
    // Returns null rather than an empty array, which is what the add/remove check in main() relies
    // on.
    if (vec.size() == 0) {
      return null;
    }
    String[] returnvec = new String[vec.size()];
    returnvec = (String[]) vec.toArray(returnvec);
    return returnvec;
  }

  /**
   * Joins entries with commas and no spaces for messages, for example {"a","b"} gives "a,b"; null
   * gives "".
   */
  private static String arrayToString(String[] list) {
    if (list == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < list.length; i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append(list[i]);
    }
    return sb.toString();
  }

} // end class
