package com.ibm.lwi.security.rolemap.file;

import com.ibm.lwi.security.exceptions.RoleMappingException;
import com.ibm.lwi.security.interfaces.IRoleMapRepository;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * File-backed role map repository holding three PropTables: user to roles, group to roles and
 * application to roles. Each table is loaded from its own file in one directory. Mutating methods
 * reload the tables if the files have changed, apply the change, then write the whole table back.
 */
public class RoleMapRepositoryFileImpl implements IRoleMapRepository {

	private static String className = RoleMapRepositoryFileImpl.class.toString();
	/**
	 * A relative path, so java.io.File resolves it against the process working directory, not
	 * against this class or jar.
	 */
	private static final String DEFAULT_REPOSITORY_LOCATION = "../../conf/admin"; 
	
	/**
	 * Name of the file that has user&lt;--&gt;role mapping information.
	 */
	public static final String USER_TO_ROLE_FILE = "roleuser.dat";
	
	/**
	 * Header for the file that has user&lt;--&gt;role mapping information.
	 */
	public static final String USER_TO_ROLE_FILE_HEADER = " DO NOT MODIFY. This file is managed by the lwiMapRole\n# command and the Authorization service.\n# This file contains the user<->role mapping information.\n# The file format is specified by java.utils.Properties.";
	
	/**
	 * Name of the file that has group&lt;--&gt;role mapping information.
	 */
	public static final String GROUP_TO_ROLE_FILE = "rolegroup.dat";
	
	/**
	 * Header of the file that has group&lt;--&gt;role mapping information.
	 */
	public static final String GROUP_TO_ROLE_FILE_HEADER = " DO NOT MODIFY. This file is managed by the lwiMapRole\n# command and the Authorization service.\n# This file contains the group<->role mapping information.\n# The file format is specified by java.utils.Properties.";

	/**
	 * Name of the file that has application&lt;--&gt;role mapping information.
	 */	
	public static final String APP_TO_ROLE_FILE = "roleapp.dat";
	
	/**
	 * Header of the file that has application&lt;--&gt;role mapping information.
	 */
	public static final String APP_TO_ROLE_FILE_HEADER = " DO NOT MODIFY. This file is managed by the lwiMapRole\n# command and the Authorization service.\n# This file contains the application<->role mapping information.\n# The file format is specified by java.utils.Properties.";

	/**
	 * The tables stay null until createTables succeeds. A constructor that fails throws, so every
	 * method on a built instance can use the tables without null checks.
	 */
	private String _roleDataDirectory = "";
	private PropTable _user2RolesTable = null;
	private PropTable _group2RolesTable = null;
	private PropTable _app2RolesTable = null;
	
	// The object used to lock the data stores during reads/writes
	private Object _lockObject = new Object();
	
	// Whether user names are treated case insensitively; passed on
	// to the user<-->role table when it is created
	private boolean _caseInsensitive = false;
	/**
	 * Only the exact value "false" makes user names case-insensitive. An unset property or any
	 * other value leaves them case-sensitive.
	 */
	public static String CASE_SENSITIVE_PROPERTY = "com.ibm.lwi.security.username.caseSensitive";
	
	// We have to check to see if the files have changed, but we don't
	// want to do it on EVERY operation. So we check immediately before
	// modifying the mappings, or if we haven't checked for
	// TIMESTAMP_DELTA milliseconds.
	private long _lastTimestampCheck = 0;
	/**
	 * Read-only queries touch the disk at most once per this many milliseconds, so a read may
	 * return data up to about 5 seconds older than the files. Mutating methods always check.
	 */
	public static int TIMESTAMP_DELTA = 5000; // milliseconds
	
	/**
	 * Uses the relative default directory. Public, so RoleMapRepository can create an instance
	 * this way when this class is selected by the implementation property.
	 */
	public RoleMapRepositoryFileImpl() 
	throws RoleMappingException {
		this(DEFAULT_REPOSITORY_LOCATION);
	}
	
	/**
	 * Create a new <code>RoleMapRepositoryFileImpl</code> that stores its
	 * data in the specified directory. The data files stored in that
	 * directory are:
	 * <ul>
	 * <li> {@link #USER_TO_ROLE_FILE} - user&lt;---&gt;role mapping information.
	 * <li> {@link #GROUP_TO_ROLE_FILE} - group&lt;---&gt;role mapping information.
	 * <li> {@link #APP_TO_ROLE_FILE} - application&lt;---&gt;role mapping information.
	 * </ul>
	 * 
	 * @param repositoryDirectory The name of the directory to store the data files.
	 */
	
	public RoleMapRepositoryFileImpl(String repositoryDirectory) 
	throws RoleMappingException {
		String methodName = "RoleMapRepositoryFileImpl";
		
		// The literal comes first so an unset property (null) is just "not false" rather than a
		// NullPointerException.
		if ("false".equals(System.getProperty(CASE_SENSITIVE_PROPERTY))) {
			_caseInsensitive = true;
		}
		else {
			_caseInsensitive = false;
		}
		if(Utils.logFine()) {
			Utils.logFine("Case sensitive login is: " + _caseInsensitive, className, methodName);
		}
		_roleDataDirectory = repositoryDirectory;
		// Throws RoleMappingException when the directory does not exist, so no instance is built
		// without loaded tables.
		createTables();
	}
	
//	Create a new set of tables, and fill them with data from the data files.
	private void createTables()
	throws RoleMappingException {
		String methodName = "createTables";
		
		if(Utils.log()) {
			Utils.log(Utils.getMessage("READING_ROLE_FILES",_roleDataDirectory), className, methodName);
		}

		PropTable newUser2RolesTable = new PropTable(USER_TO_ROLE_FILE_HEADER, _caseInsensitive);
		PropTable newGroup2RolesTable = new PropTable(GROUP_TO_ROLE_FILE_HEADER, false);
		PropTable newApp2RolesTable = new PropTable(APP_TO_ROLE_FILE_HEADER, false);
		
		readRoleDataFiles(newUser2RolesTable, newGroup2RolesTable, newApp2RolesTable);
		_user2RolesTable = newUser2RolesTable;
		_group2RolesTable = newGroup2RolesTable;
		_app2RolesTable = newApp2RolesTable;
	}

	/**
	 * The null checks cover the window before createTables has assigned the tables. The tables are
	 * emptied in place, not replaced.
	 */
	private void clearData() {
		String methodName = "clearData";

		if (_user2RolesTable != null) {
			_user2RolesTable.clear();
		}
		if (_group2RolesTable != null) {
			_group2RolesTable.clear();
		}
		if (_app2RolesTable != null) {
			_app2RolesTable.clear();
		}
	}


	/**
	 * Map the specified users to the specified role.
	 * If any of the specified users currently has other roles
	 * mapped to them, the new role will simply be added to
	 * the list of mapped roles.
	 *
	 * <p>If <code>roleName</code> is null or blank (""), then do
	 * nothing (and return false).
	 * 
	 * @param userNames The users to that will be mapped to the role.
	 * @param roleName The role to map to the users. If <code>roleName</code>
	 *                 is null or blank (""), then do nothing (and return false).
	 * 
	 * @return true if the operation succeeded, else false. If the operation
	 *         is unsuccessful, the role<--->user table will probably be
	 *         in an inconsistent/incomplete state.
	 */
	
	public boolean mapUsersToRole(String[] userNames, String roleName) 
	throws RoleMappingException {
		String methodName = "mapUsersToRole";
		boolean returnValue = true;
		
		// The forced check reloads from disk before the change. Without it, an edit made to the
		// file outside this process would be lost when storeTable writes the stale cached table
		// over it. Holding the lock keeps a reload from swapping tables in the middle of an
		// update.
		synchronized(_lockObject) {
			checkTableTimestamps(true);
			returnValue = addValues("mapUsersToRole", _user2RolesTable,
										userNames, roleName);
		}
		
		return returnValue;
	}
	
	/**
	 * Map the specified groups to the specified role.
	 * Note that groups are not globally unique. The first field
	 * of each group is the group id, which should be unique,
	 * but may not be. The second field is the group display name,
	 * which may not even exist.
	 * 
	 * <p>If <code>roleName</code> is null or blank (""), then do
	 * nothing (and return false).
	 * 
	 * <p>If any of the specified groups currently has other roles
	 * mapped to them, the new role will simply be added to
	 * the list of mapped roles.
	 * 
	 * @param groupNames The groups to which the role will be mapped.
	 * @param roleName The role to map to the groups. If <code>roleName</code>
	 *        is null or blank (""), then do nothing (and return false).
	 * 
	 * @return true if the operation succeeded, else false. If the operation
	 *         is unsuccessful, the role<--->group table will probably be
	 *         in an inconsistent/incomplete state.
	 */

	public boolean mapGroupsToRole(String[] groupNames, String roleName) 
	throws RoleMappingException {
		String methodName = "mapGroupsToRole";
		boolean returnValue = true;
		
		synchronized(_lockObject) {
			checkTableTimestamps(true);
			returnValue = addValues("mapGroupsToRole", _group2RolesTable,
									groupNames, roleName);
		}
		
		return returnValue;
	}
	
	/**
	 * Remove the specified users from the role.
	 * If any of the specified users currently has other roles
	 * mapped to them, the other roles won't be affected.
	 * 
	 * @param userNames The users whose roles are to be altered.
	 * @param roleName The role to remove from the users.
	 * 
	 * @return true if the operation succeeded, else false. If the operation
	 *         is unsuccessful, the role<--->user table will probably be
	 *         in an inconsistent/incomplete state.
	 */
	
	public boolean removeUsersFromRole(String[] userNames, String roleName) 
	throws RoleMappingException {
		String methodName = "removeUsersFromRole";
		boolean returnValue = true;
		
		synchronized(_lockObject) {
			checkTableTimestamps(true);
			returnValue = removeValues("removeUsersFromRole", _user2RolesTable,
										userNames, roleName);
		}
		
		return returnValue;
	}
	
	/**
	 * Remove the specified groups from the role.
	 * Note that groups are not globally unique. The first field
	 * of each group is the group id, which should be unique,
	 * but may not be. The second field is the group display name,
	 * which may not even exist.
	 * 
	 * <p>If any of the specified groups currently has other roles
	 * mapped to them, the other roles will not be affected.
	 * 
	 * @param groups The groups from which the role will be removed.
	 * @param roleName The role to remove from the groups.
	 * 
	 * @return true if the operation succeeded, else false. If the operation
	 *         is unsuccessful, the role<--->group table will probably be
	 *         in an inconsistent/incomplete state.
	 */

	public boolean removeGroupsFromRole(String[] groups, String roleName)
	throws RoleMappingException {
		String methodName = "removeGroupsFromRole";
		boolean returnValue = true;
		
		synchronized(_lockObject) {
			checkTableTimestamps(true);
			returnValue = removeValues("removeGroupsFromRole", _group2RolesTable,
										groups, roleName);
		}
		
		return returnValue;
	}

	/**
	 * Remove all mappings to the role.
	 * 
	 * @param roleName The role whose mappings will be removed.
	 * 
	 * @return always true.
	 */
	public boolean removeRoleMap(String roleName) 
	throws RoleMappingException {
		String methodName = "removeRoleMap";
	
		// A null role is a no-op that still reports success. A blank role goes on to the scan.
		if (roleName == null) {
			return true;
		}
		
		synchronized(_lockObject) {
			checkTableTimestamps(true);
			// Index 0, 1, 2 selects the user, group and application tables in turn.
			for (int index = 0; index < 3; index++) {
				PropTable tableToUse = null;
				if (index == 0) {
					tableToUse = _user2RolesTable;
				}
				else if (index == 1) {
					tableToUse = _group2RolesTable;
				}
				else {
					tableToUse = _app2RolesTable;
				}
				Enumeration keys = tableToUse.getAllKeys();
				boolean needToStore = false;
				while (keys.hasMoreElements()) {
					String key = (String)keys.nextElement();
					String[] values = tableToUse.getValuesForKey(key);
					if (values == null) {
						continue;
					}
					for (int vindex = 0; vindex < values.length; vindex++) {
						// Each match removes one occurrence and rewrites that key. needToStore
						// makes sure only tables that actually changed are written back.
						if (roleName.equals(values[vindex])) {
							values = removeEntryFromArray(values, roleName);
							tableToUse.updateKey(key, values);
							needToStore = true;
						}
					}
				}
				if (needToStore) {
					tableToUse.storeTable();
				}
			}
		}
	
		return true;
	} 
	
	
	/**
	 * Get the names of all roles that have been mapped.
	 * 
	 * @return The array of mapped roles, empty if no roles have been mapped.
	 */
	
	public String[] getRoles() 
	throws RoleMappingException {
		String methodName = "getRoles";
		
		// No forced check here, so the result may be up to TIMESTAMP_DELTA milliseconds behind the
		// files.
		checkTableTimestamps(false);
		
		// Roles are collected in first-seen order across users, then groups, then applications.
		// For example, user a=r1,r2 and group g=r2,r3 give [r1, r2, r3].
		Vector allRoles = new Vector();
		for (int index = 0; index < 3; index++) {
			Enumeration keys = null;
			PropTable curTable = null;
			if (index == 0) {
				curTable = _user2RolesTable;
			}
			else if (index == 1) {
				curTable = _group2RolesTable;
			}
			else {
				curTable = _app2RolesTable;
			}
			
			keys = curTable.getAllKeys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				String[] values = curTable.getValuesForKey(key);
				if (values == null) {
					continue;
				}
				for (int kindex = 0; kindex < values.length; kindex++) {
					if (allRoles.contains(values[kindex])) {
						continue;
					}
					else {
						allRoles.addElement(values[kindex]);
					}
				}
			}
		}
		// toArray fills the pre-sized array, so with no roles the result is a zero-length array,
		// never null.
		String[] returnRoles = new String[allRoles.size()];
		returnRoles = (String[]) allRoles.toArray(returnRoles);
		return returnRoles;
	}

	/**
	 * Get the roles that have are assigned to the specified user.
	 * The returned values are the roles assigned specifically to
	 * the user. They do not include roles that the user might
	 * execute based on group membership.
	 * 
	 * @param userName The user to search for.
	 * 
	 * @return The array of roles that have been mapped to the user,
	 *         or null if no roles are mapped to the user.
	 */
	
	public String[] getRolesByUser(String userName) 
	throws RoleMappingException {
		String methodName = "getRolesByUser";
		
		checkTableTimestamps(false);
		
		// Any case folding is up to the table, which was built with the case flag.
		String[] returnValue = _user2RolesTable.getValuesForKey(userName);

		// An empty list is reported as null, so callers only need a null check.
		if ((returnValue == null) || (returnValue.length == 0)) {
			returnValue = null;
		}
		
		return returnValue;
	}
	
	/**
	 * Get the roles that have are assigned to the specified group.
	 * Note that each group is not globally unique. The first field
	 * of each group is the group id, which should be unique,
	 * but may not be.
	 * 
	 * @param groupName The group to search for.
	 * 
	 * @return The array of roles that have been mapped to the group,
	 *         or null if no roles are mapped to the group.
	 */
	
	public String[] getRolesByGroup(String groupName) 
	throws RoleMappingException {
		String methodName = "getRolesByGroup";
		
		checkTableTimestamps(false);

		String[] returnValue = _group2RolesTable.getValuesForKey(groupName);

		if ((returnValue == null) || (returnValue.length == 0)) {
			returnValue = null;
		}
		
		return returnValue;
	}

	/**
	 * Get the users that are mapped to the specified role.
	 * The returned values are the users assigned specifically to
	 * the role. They do not include users that might
	 * execute the role based on group membership.
	 * 
	 * @param roleName The role to search for.
	 * 
	 * @return The array of users mapped to the role, or null if no users are
	 *         mapped.
	 */
	
	public String[] getUsersByRole(String roleName) 
	throws RoleMappingException {
		
		String methodName = "getUsersByRole";
		
		checkTableTimestamps(false);

		String[] returnValues = null;
		
		// findKeysByValue calls equals on the search value, so a null role is answered with null
		// here instead.
		if (roleName != null) {
			returnValues = findKeysByValue(roleName, _user2RolesTable);
		}

		if ((returnValues == null) || (returnValues.length == 0)) {
			returnValues = null;
		}
		
		return returnValues;
	}

	/**
	 * Get the groups that are mapped to the specified role.
	 * Each instance in the group array is the group id.
	 * Note that each group id is not globally unique. The first field
	 * of each group id is group id, which should be unique, but 
	 * may not be.
	 * 
	 * @param roleName The role to search for.
	 * 
	 * @return The array of groups mapped to the role, or null if no groups are
	 *         mapped.
	 */
	
	public String[] getGroupsByRole(String roleName) 
	throws RoleMappingException {
		
		String methodName = "getGroupsByRole";
		
		checkTableTimestamps(false);

		String[] returnValues = null;
		
		if (roleName != null) {
			returnValues = findKeysByValue(roleName, _group2RolesTable);
		}
		
		if ((returnValues == null) || (returnValues.length == 0)) {
			returnValues = null;
		}
		
		return returnValues;
	}

	/**
	 * Associate a list of roles with an application. The
	 * application name is completely arbitrary. However,
	 * if an application has already been mapped to a given
	 * role, this method will simply add any roles that are
	 * not already in the list.
	 * 
	 * @param roles The roles that should be mapped to the application.
	 * @param applicationName The name of the application.
	 * 
	 * @return true if the operation was successful, else false.
	 */
	
	public boolean associateRolesToApplication(String[] roles,
											   String applicationName)
	throws RoleMappingException {
		String methodName = "associateRolesToApplication";
		
		synchronized(_lockObject) {
			// The forced reload happens before validation, so even a call rejected for bad arguments
			// can rebuild the tables.
			checkTableTimestamps(true);
		
			// An empty roles array is rejected here. removeRolesFromApplication accepts one.
			if ((roles == null) || (roles.length == 0)) {
				String msg = Utils.getMessage("NULL_PARAMETER") + " associateRolesToApplication roles=null";
				Utils.logError(msg, className, methodName);
				return false;
			}
			if ((applicationName == null) || (applicationName.length() == 0)) {
				String msg = Utils.getMessage("NULL_PARAMETER") + " associateRolesToApplication applicationName=" + applicationName;
				Utils.logError(msg, className, methodName);
				return false;
			}
		
			String[] associatedRoles = _app2RolesTable.getValuesForKey(applicationName);
			for(int index = 0; index < roles.length; index++) {
				// Existing roles keep their order; new ones are appended. Duplicates and null or empty
				// entries are skipped. For example, [r1] plus {r2, r1, ""} gives [r1, r2].
				associatedRoles = addEntryToArray(associatedRoles, roles[index]);
			}
			// This is null only when the application had no roles and every given role was null or
			// empty.
			if (associatedRoles == null) {
				if (Utils.logFine()) {
					Utils.logFine("associatedRoles was null after processing app: " + applicationName, className, methodName);
					Utils.logFine("Num roles: " + roles.length, className, methodName);
					for (int index = 0; index < roles.length; index++) {
						Utils.logFine("\t" + index + ": " + roles[index], className, methodName);
					}
				}
				return false;
			}
			_app2RolesTable.updateKey(applicationName, associatedRoles);
			_app2RolesTable.storeTable();
		}

		return true;
	}

	/**
	 * Remove the association of specific roles with an application.
	 * 
	 * @param roles The roles that should be disassociated for the application.
	 * @param applicationName The name of the application.
	 * 
	 * @return true if the operation was successful, else false.
	 */
	
	public boolean removeRolesFromApplication(String[] roles,
											   String applicationName)
	throws RoleMappingException {
		String methodName = "removeRolesFromApplication";
		
		synchronized(_lockObject) {
			checkTableTimestamps(true);
		
			// An empty array passes this check and leads to a store with nothing removed.
			if (roles == null) {
				String msg = Utils.getMessage("NULL_PARAMETER") + " removeRolesFromApplication roles=" + roles;
				Utils.logError(msg, className, methodName);
				return false;
			}
			if ((applicationName == null) || (applicationName.length() == 0)) {
				String msg = Utils.getMessage("NULL_PARAMETER") + " removeRolesFromApplication applicationName=" + applicationName;
				Utils.logError(msg, className, methodName);
				return false;
			}
		
			String[] associatedRoles = _app2RolesTable.getValuesForKey(applicationName);
			for(int index = 0; index < roles.length; index++) {
				// If the application has no entry yet, the first call turns null into an empty array,
				// and updateKey drops a key with no values, so no entry is stored for it.
				associatedRoles = removeEntryFromArray(associatedRoles, roles[index]);
			}
			_app2RolesTable.updateKey(applicationName, associatedRoles);
			_app2RolesTable.storeTable();
		}

		return true;
	}

	/**
	 * Get the roles associated with a specific application.
	 * 
	 * @param applicationName The application name.
	 * 
	 * @return The roles associated with the application, or null.
	 */
	
	public String[] getRolesByApplication(String applicationName)
	throws RoleMappingException {
		String methodName = "getRolesByApplication";
		
		checkTableTimestamps(false);
		
		// Unlike getRolesByUser, an empty list is returned as is rather than converted to null.
		return _app2RolesTable.getValuesForKey(applicationName);
	}

	// If we haven't checked on the timestamps recently (based on the
	// TIMESTAMP_DELTA value), look
	// to see if the timestamps on any of the underlying tables (and files)
	// have changed. If they have, the tables will be rebuilt.
	// If the immediate parameter is true, then check now, regardless of
	// when the last check was made.
	private void checkTableTimestamps(boolean immediate)
	throws RoleMappingException {
		String methodName = "checkTableTimestamps";
		
		// _lastTimestampCheck starts at 0, so the first non-immediate call always checks. The time
		// is recorded before the reload, so if the reload throws, reads do not retry it until the
		// next interval.
		long currentTime = System.currentTimeMillis();
		long timeSinceLastCheck = currentTime - _lastTimestampCheck;
		if (! immediate) {
			if (timeSinceLastCheck < TIMESTAMP_DELTA) {
				return;
			}
		}
		_lastTimestampCheck = currentTime;
		// A change to any one file rebuilds all three tables, because createTables always reads
		// every file.
		if (_user2RolesTable.isOutOfDate() ||
			_group2RolesTable.isOutOfDate() ||
			_app2RolesTable.isOutOfDate()) {
			createTables();
		}
	}
	
	// Return the keys whose values match the specified searchValue.
	private String[] findKeysByValue(String searchValue,
									 PropTable tableToSearch) {
		String methodName = "findKeysByValue";
		
		Vector returnKeys = new Vector();
		Enumeration allKeys = tableToSearch.getAllKeys();

		while (allKeys.hasMoreElements()) {
			String key = (String)allKeys.nextElement();
			String[] values = tableToSearch.getValuesForKey(key);
			if ((values == null) || (values.length == 0)) {
				continue;
			}
			for (int index = 0; index < values.length; index++) {
				if (searchValue.equals(values[index])) {
					if (! returnKeys.contains(key)) {	// don't add it twice
						returnKeys.addElement(key);
					}
					break;
				}
			}
		}
		String[] returnArray = new String[returnKeys.size()];
		returnArray = (String[])returnKeys.toArray(returnArray);
		return returnArray;
	}
	
	
	// Add newValue to the list of values associated with each of the keys
	// specified by the 'keys' parameter.
	private boolean addValues(String callingMethod, PropTable tableToUpdate,
							  String[] keys, String newValue) 
	throws RoleMappingException {
		String methodName = "addValues";

		if (Utils.logFine()) {
			Utils.logFine(callingMethod + " mapping to value: " + newValue, className, methodName);
		}
		
		// Rejects a missing or empty key array and a null or empty value without writing anything.
		// Individual null or blank keys are skipped further down.
		if ((keys == null) || (keys.length == 0) ||
			(newValue == null) || (newValue.length() == 0)) {
			Utils.logError(Utils.getMessage("NULL_PARAMETER") + "addValues keys=" + keys + " value=" + newValue, className, methodName);
			return false;
		}

		// Add a new user<-->role mapping for each
		// user passed in.
		for (int userIndex = 0; userIndex < keys.length; userIndex++) {
			String key = keys[userIndex];
			if (key == null) {
				if (Utils.logFine()) {
					Utils.logFine(callingMethod + " key #" + userIndex + " is null", className, methodName);
				}
				continue;
			}
			// Keys are trimmed, so " bob " and "bob" update the same entry. The value is not
			// trimmed.
			key = key.trim();
			if (key.length() == 0) {
				if (Utils.logFine()) {
					Utils.logFine(callingMethod + " Key #" + userIndex + " is blank", className, methodName);
				}
				continue;
			}
			if (Utils.logFine()) {
				Utils.logFine(callingMethod +  " Key #" + userIndex + "=" + key, className, methodName);
			}
			// Get the roles mapped to the current user.
			// If the user has no mapped roles, this will return
			// null. If so, just pass that on.
			// If the user's currently-mapped roles doesn't already
			// include the roleName value passed to this method, then
			// add it to the list.
			String[] valueList =
				tableToUpdate.getValuesForKey(key);
			valueList = addEntryToArray(valueList, newValue);
			tableToUpdate.updateKey(key, valueList);
		}
		// Written once after all keys, even when every key was skipped or already had the value.
		tableToUpdate.storeTable();
		return true;
	}
	
	// Remove the specified oldValue from the list of values associated with
	// each of the keys specified by the 'keys' parameters.
	private boolean removeValues(String callingMethod, PropTable tableToUpdate,
									String[] keys, String oldValue)
	throws RoleMappingException {
		String methodName = "removeValues";

		if (Utils.logFine()) {
			Utils.logFine(callingMethod + " mapping to value: " + oldValue, className, methodName);
		}

		// Unlike addValues, an empty value or an empty key array is not rejected. Both lead to a
		// store that changes nothing.
		if ((keys == null) || (oldValue == null)) {
			return false;
		}

		// Remove the user<-->role mapping for each
		// user passed in.
		for (int userIndex = 0; userIndex < keys.length; userIndex++) {
			String key = keys[userIndex];
			if (key == null) {
				if (Utils.logFine()) {
					Utils.logFine(callingMethod + " key #" + userIndex + " is null", className, methodName);
				}
				continue;
			}
			key = key.trim();
			if (key.length() == 0) {
				if (Utils.logFine()) {
					Utils.logFine(callingMethod + " User #" + userIndex + " is blank", className, methodName);
				}
				continue;
			}
			if (Utils.logFine()) {
				Utils.logFine(callingMethod + " User #" + userIndex + "=" + key, className, methodName);
			}
			// Get the roles mapped to the current user.
			// If the user has no mapped roles, this will return
			// null. If so, just pass that on.
			// Otherwise, if the user's currently-mapped roles
			// includes the oldValue value passed to this method, then
			// remove it from the list.
			String[] valueList =
				tableToUpdate.getValuesForKey(key);
			// A key with no entry becomes an empty list here, and updateKey drops a key with no
			// values, so it stays absent.
			valueList = removeEntryFromArray(valueList, oldValue);
			tableToUpdate.updateKey(key, valueList);
		}
		tableToUpdate.storeTable();
		return true;
	}
	
	// Add the string newEntry to the end of the array 'existingList'
	// if newEntry is not already in 'existingList'.

	// If nothing was added, the same array is returned; otherwise a
	// new array is returned. So the calling method should replace its
	// variable for existingList with the returned list.
	String[] addEntryToArray(String[] existingList, String newEntry) {
		String methodName = "addEntryToArray";
		
		if ((newEntry == null) || (newEntry.length() == 0)) {
			return existingList;
		}
		if (existingList == null) {
			existingList = new String[1];
			existingList[0] = newEntry;
			return existingList;
		}
		
		for (int index = 0; index < existingList.length; index++) {
			if (newEntry.equals(existingList[index])) {
				// If the entry is already in the list, just return it
				return existingList;
			}
		}
		
		// The entry wasn't already in the existingList. So add it.
		String[] newList = new String[existingList.length + 1];
		System.arraycopy(existingList, 0, newList, 0, existingList.length);
		newList[existingList.length] = newEntry;
		return newList;
	}

	// Remove the specified entry from the array of entries.
	String[] removeEntryFromArray(String[] existingList, String entryToDelete) {
		String methodName = "removeEntryFromArray";
		
		if (existingList == null) {
			// No list at all: return an empty one
			return new String[0];
		}
		
		if ((entryToDelete == null) || (existingList.length == 0)) {
			return existingList;
		}
		
		// First find out if the entry is in the list. If not,
		// just return the existingList.
		int index = 0;
		for (;index < existingList.length; index++) {
			if (entryToDelete.equals(existingList[index])) {
				break;
			}
		}
		
		if (index >= existingList.length) {
			return existingList;
		}
		
		// For example, [a, b, c] without b: index is 1, so [a] is copied and then the one element
		// after b, giving [a, c].
		String[] newList = new String[existingList.length - 1];
		System.arraycopy(existingList, 0, newList, 0, index);
		System.arraycopy(existingList, index + 1, newList, index,
						 existingList.length - index - 1);
		return newList;
	}
	
	// Read the three role data files.
	private void readRoleDataFiles(PropTable newUser2RolesTable, PropTable newGroup2RolesTable, PropTable newApp2RolesTable)
	throws RoleMappingException {
		String methodName = "readRoleDataFiles";
		
		synchronized (_lockObject) {
			File repDir = new File(_roleDataDirectory);
			if (! repDir.exists()) {
				throw new RoleMappingException(Utils.getMessage("DIRECTORY_NOT_FOUND",_roleDataDirectory));
			}
			File roleFile = new File(repDir,USER_TO_ROLE_FILE);
			newUser2RolesTable.readPropFile(roleFile);
			roleFile = new File(repDir,GROUP_TO_ROLE_FILE);
			newGroup2RolesTable.readPropFile(roleFile);
			roleFile = new File(repDir,APP_TO_ROLE_FILE);
			newApp2RolesTable.readPropFile(roleFile);
		}
	}

	// This will save whatever data is currently in the roles tables.
	protected void saveRoleMappings()
	throws RoleMappingException {
		_user2RolesTable.storeTable();
		_group2RolesTable.storeTable();
		_app2RolesTable.storeTable();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		String[] tableNames = {"user2role", "group2role", "app2role"};
		PropTable[] propTables = {_user2RolesTable, _group2RolesTable, _app2RolesTable};
		for (int index = 0; index < tableNames.length; index++) {
			buffer.append(tableNames[index] + ":\n");
			Enumeration keys = propTables[index].getAllKeys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				buffer.append("\t" + key + "=");
				String[] values = propTables[index].getValuesForKey(key);
				if (values == null) {
					buffer.append("null\n");
				}
				else {
					for (int vindex = 0; vindex < values.length; vindex++) {
						if (vindex != 0) {
							buffer.append(',');
						}
						buffer.append(values[vindex]);
					}
					buffer.append("\n");
				}
			}
		}
		
		return buffer.toString();
	}
	
	private static void printStringArray(String methodName, String argument, String[] values) {
		System.out.print(methodName + "(" + argument + ")=");
		if (values == null) {
			System.out.println("null");
		}
		else {
			for (int index = 0; index < values.length; index++) {
				System.out.println(" " + values[index]);
			}
		}
	}
}
