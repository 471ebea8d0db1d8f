package com.ibm.lwi.security.rolemap.file;

import com.ibm.lwi.security.exceptions.RoleMappingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class PropTable
{	//~ Static fields/initializers /////////////////////////////////////////////////////////////////
	/** How long to wait for the lock file. */
	public static long LOCK_WAIT_MILLIS = 10000L;
	/** What file to use for locking. */
	public static String LOCK_FILE_NAME = "role.lck";
	/** Name of this class for tracing. */
	private static String className = PropTable.class.toString();
	/** Character used to separate values in the property file. */
	public static char VALUE_SEPARATOR = '>';
	
	   /** The header comment written to the property file. */
    private String _headerComment = "";
		
   /** The case-insensitive indicator for keys. */
    boolean _caseInsensitive = false;
    
    /** Map of lower case keys and the real key */
    Hashtable _caseInsensitiveKeys = new Hashtable();
	
	/** Hashtable of properties. */
	protected Hashtable _propertiesHashtable = new Hashtable();
	/** The time the file was last modified in millis. */
	protected long _fileLastModified = 0;
	/** The role definition file. */
	protected File _propertyFile = null;
	/** File used to obtain a lock. */
	private File _fileToLock = null;
	/** Lock for file synchronization */
	private FileLock _fileLock = null;
	/** The open lock file that holds the lock; closed when the lock is released. */
	private RandomAccessFile _lockFileAccess = null;
	
	  protected PropTable(String headerComment, boolean caseInsensitive)
      {
         _headerComment = headerComment;
         _caseInsensitive = caseInsensitive;
      }


	
	/**
	* Removes all the entries from the table
	 */
	protected void clear()
	{
		_propertiesHashtable.clear();
		_caseInsensitiveKeys.clear();
		// Zero makes isOutOfDate report any existing file as newer.
		_fileLastModified = 0;
		releaseFileLock();
	} 
	
	 /**
	  * Maps a key to the first spelling registered for its lower-case form. Lookups pass addIfNew
	  * false so they never register a spelling; without case-insensitivity the key is returned
	  * unchanged.
	  */
	 protected String getCaseInsensitiveKey(String key, boolean addIfNew)
     {
        String methodName = "getCaseInsensitiveKey";
        if (_caseInsensitive == false)
        {
           return key;
        }
        
        if (Utils.logFine())
        {
           Utils.logFine("Doing case insensitive lookup of " + key, className, methodName);
        }
        
        if (key == null)
        {
           return null;
        }
    
        String ciKey = (String)_caseInsensitiveKeys.get(key.toLowerCase());
        
        if (Utils.logFine())
        {
           Utils.logFine("Case insensitive conversion returned " + ciKey, className, methodName);
        }
        
        if (ciKey != null)
        {
           return ciKey;
        }
        
        if (addIfNew)
        {
           _caseInsensitiveKeys.put(key.toLowerCase(), key);
        }
        return key;
     }
	
	/** 
	* Returns an array of values for a key.
	* Returns null if the key is not found.
	* 
	* @param key The key to look up.
	* @return The values associated with the key.
	 */
	protected String[] getValuesForKey(String key)
	{
		String methodName = "getValuesForKey";
		if (key == null)
		{
			return null;
		}
		
		// Exact match first; only on a miss is the registered spelling tried.
		String[] returnValues = (String [])_propertiesHashtable.get(key);

		// if we did not find anything with that object and we have case-insensitive keys,
		// try to get the right cased key
		if ((returnValues == null) && (_caseInsensitive))
		{
			String ciKey = getCaseInsensitiveKey(key, false);
			returnValues = (String [])_propertiesHashtable.get(ciKey);
			return returnValues;
		}

		return returnValues;
	} 

	/** 
	* Returns an enumeration of all the keys in the file
	*/
	protected Enumeration getAllKeys()
	{
		return _propertiesHashtable.keys();
	} 

	/**
	* Adds a key to the hashtable.
	* Does not store to the file.
	* Removes the key if the values are null or empty.
	 * @param key
	 * @param values
	 */
	protected void updateKey(String key, String[] values)
	{
		String methodName = "updateKey";
		if ((values == null) || (values.length == 0))
		{
			if (Utils.logFine())
			{
				Utils.logFine("Removing " + key + " because values is null", className,
					methodName);
			}
			// Removes the entry under its registered spelling and forgets that spelling, so a
			// later add may register a new one.
			key = getCaseInsensitiveKey(key, false);
			_propertiesHashtable.remove(key);
			
			if (_caseInsensitive)
	         {
	            _caseInsensitiveKeys.remove(key.toLowerCase());
	         }
			return;
		}
		// An existing spelling is reused, so updating "Admin" after "admin" replaces the "admin"
		// entry.
		key = getCaseInsensitiveKey(key, true);
		
		_propertiesHashtable.put(key, values);
	} 

	/**
	 * Builds a Properties object with the non-empty values of each key joined by the separator.
	 */
	protected Properties createPropertiesObject()
	{
		String methodName = "createPropertiesObject";
		
		Properties newProperties = new Properties();
		Enumeration keys = _propertiesHashtable.keys();
		StringBuffer scratch = new StringBuffer();

		// create a new properties object
		while (keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			String[] values = (String[])_propertiesHashtable.get(key);
			
			if ((values != null) && (values.length != 0))
			{
				scratch.setLength(0);
				for (int index = 0; index < values.length; index++)
				{
					// Null and empty values are skipped, e.g. {"a", "", "b"} becomes "a>b"; a key
					// with no non-empty values is left out and so vanishes from the stored file.
					if ((values[index] == null)
						|| (values[index].length() == 0))
					{
						continue;
					}
	
					if (scratch.length() > 0)
					{
						scratch.append(VALUE_SEPARATOR);
					}
					scratch.append(values[index]);
				}
				
				if (scratch.length() == 0)
				{
					continue;
				}
	
				newProperties.setProperty(key, scratch.toString());
			}
		}
		
		return newProperties;
	} 

	/**
	* Writes the updated info to a file.
	*/
	protected synchronized void storeTable()
		throws RoleMappingException
	{
		String methodName = "storeTable";

		try
		{
			if (Utils.log())
			{
				Utils.log(Utils.getMessage("UPDATING_ROLE_TABLE",
															_propertyFile.getAbsolutePath()),
									className, methodName);
			}

			// acquire the lockfile
			getFileLock(true);

			// The new content is written beside the live file and swapped in by renames, so
			// readers never see a half-written file; the original is kept as ".old" until the next
			// store.
			File newFile = new File(_propertyFile.getAbsolutePath() + ".new");
			File oldFile = new File(_propertyFile.getAbsolutePath() + ".old");

			// make sure we cleanup the old file
			if (oldFile.exists() && (oldFile.delete() == false))
			{
				throw Utils.createRoleMappingException(Utils.getMessage("COULD_NOT_DELETE_FILE",
																															 oldFile),
							className, methodName);
			}

			//create the new file
			try (FileOutputStream fos = new FileOutputStream(newFile))
			{
				Properties newProperties = createPropertiesObject();

				newProperties.store(fos, _headerComment);

				fos.close(); //close this before the rename
			}
			catch (Exception e)
			{
				String msg = Utils.getMessage("COULD_NOT_WRITE_FILE",
															newFile.getAbsolutePath()) + " "
										 + e.toString();
				throw Utils.createRoleMappingException(msg, className,
																													 methodName);
			}

			// rename the original file
			if (_propertyFile.exists() && (!_propertyFile.renameTo(oldFile)))
			{
				String msg = Utils.getMessage("COULD_NOT_RENAME",
															_propertyFile.getAbsolutePath(),
															oldFile.getAbsolutePath());
				throw Utils.createRoleMappingException(msg, className,
																													 methodName);
			}

			// rename the new file
			if (!newFile.renameTo(_propertyFile))
			{
				String msg = Utils.getMessage("COULD_NOT_RENAME",
															newFile.getAbsolutePath(),
															_propertyFile.getAbsolutePath());
				Utils.logError(msg, className, methodName);

				// Tries to put the original back so the live file is not left missing; if that
				// also fails, the message names the directory so the ".old" file can be restored
				// by hand.
				if (!oldFile.renameTo(_propertyFile))
				{
					msg = msg + " "
								+ Utils.getMessage("COULD_NOT_UNDO_RENAME",
																oldFile.getAbsolutePath(),
																_propertyFile.getAbsolutePath(),
																_propertyFile.getParentFile().getAbsolutePath());
				}

				throw Utils.createRoleMappingException(msg, className,
																													 methodName);
			}

			// set the modified time
			_fileLastModified = _propertyFile.lastModified();

			if (Utils.log())
			{
				Utils.log(Utils.getMessage("ROLE_TABLE_UPDATED",
															_propertyFile.getAbsolutePath()),
									className, methodName);
			}
		}
		finally
		{
			// release the lock
			releaseFileLock();
		}
	} 

	/**
	* Load up the values from the properties file.
	*/
	protected void readPropFile(File propertyFile)
		throws RoleMappingException
	{
		String methodName = "readPropFile";

		try
		{
			_propertyFile = propertyFile;
			// loading so clear
			clear();

			// get a lock
			getFileLock(false);
			
			// A missing file leaves the table empty and is not an error; the lock is still
			// released in finally.
			if ((_propertyFile.exists() == false))
			{
				if (Utils.log())
				{
					Utils.log("Role file not found. Skipping. " + _propertyFile,
									className, methodName);
				}

				return;
			}

			try
			{
				if (Utils.log())
				{
					Utils.log("Reading role file: "
											+ _propertyFile.getAbsolutePath(), className,
										methodName);
				}

				// load up the properties
				Properties roleProperties = new Properties();
				try (InputStream roleInputStream = new FileInputStream(_propertyFile))
				{
					roleProperties.load(roleInputStream);
				}

				Enumeration allNames = roleProperties.propertyNames();

				while (allNames.hasMoreElements())
				{
					String propertyName = (String)allNames.nextElement();
					String propertyValue = roleProperties.getProperty(propertyName);

					// ignore missing values
					if (propertyValue == null)
					{
						continue;
					}

					if (Utils.logFine())
					{
						Utils.logFine("Creating value array for " + propertyName
													+ "="
													+ propertyValue
													+ " "
													+ _propertyFile, className, methodName);
					}

					// make a String array of values
					String[] parsedValues = valuesToArray(propertyValue);
					String ciPropertyName = getCaseInsensitiveKey(propertyName, true);
					
					// trace dupes
					if (!ciPropertyName.equals(propertyName))
					{
						String msg = Utils.getMessage("MULTIPLE_CASE_ENTRIES", 
						   				_propertyFile, propertyName, ciPropertyName);
						Utils.logError(msg, className, methodName);
						continue;
					}
													   
					_propertiesHashtable.put(propertyName, parsedValues);
				}
			}
			catch (Exception e)
			{
				throw new RoleMappingException(Utils.getMessage("COULD_NOT_READ_FILE",
																						_propertyFile.getAbsolutePath()) + " "
																 + e.toString());
			}

			// Set only after a full load, so a failed read leaves it 0 and isOutOfDate stays true.
			_fileLastModified = propertyFile.lastModified();
		}
		finally
		{
			// unlock
			releaseFileLock();
		}
	} 

	/**
	 * Splits the separated values into an array of trimmed, interned, unique values.
	 */
	private static String[] valuesToArray(String values)
	{
		String methodName = "valuesToArray";
		if (values == null)
		{
			return null;
		}

		Vector valueVector = new Vector();
		// Empty tokens between separators are skipped by StringTokenizer, and duplicates are kept
		// once in first-seen order, e.g. "admin > user>admin" gives {"admin", "user"}.
		StringTokenizer tokenizer = new StringTokenizer(values,
				"" + VALUE_SEPARATOR);
		while (tokenizer.hasMoreTokens())
		{
			String value = tokenizer.nextToken().trim();
			value = value.intern();
			if (!valueVector.contains(value))
			{
				valueVector.addElement(value);
			}
		}

		String[] returnArray = new String[valueVector.size()];
		return (String[])valueVector.toArray(returnArray);
	} 

	/**
	 * Obtain the lock on the role file
	 * 
	 * @param force throw an exception if the lock cannot be obtained
	 */
	private synchronized void getFileLock(boolean force)
		throws RoleMappingException
	{
		String methodName = "getFileLock";

		// release any old lock
		releaseFileLock();

		if (Utils.logFine())
		{
			Utils.logFine("Acquiring role file lock "
									+ _propertyFile.getAbsolutePath(), className,
								methodName);
		}

		try
		{
			if (_fileToLock == null)
			{
				// Locks a separate file in the same directory because the property file itself is
				// replaced by renames. The lock file is resolved only once, so a later property
				// file in another directory still locks here.
				_fileToLock = new File(_propertyFile.getParentFile(),
					LOCK_FILE_NAME);
			}

			// get a lock of the file
			//the lockfile will be created if it doesn't exist
			RandomAccessFile rafLockFile = new RandomAccessFile(_fileToLock, "rw");
			_lockFileAccess = rafLockFile;
			FileChannel channel = rafLockFile.getChannel();
			_fileLock = null;
			long startTime = System.currentTimeMillis();

			// Polls tryLock every half second until LOCK_WAIT_MILLIS runs out or the thread is
			// interrupted; with 10000 that is about 20 attempts.
			while ((_fileLock == null)
						 && ((System.currentTimeMillis() - startTime) < LOCK_WAIT_MILLIS))
			{
				_fileLock = channel.tryLock();

				// check if we acquired
				if (_fileLock != null)
				{
					break;
				}

				// sleep
				try
				{
					Thread.sleep(500); //wait half a second
				}
				catch (InterruptedException e)
				{
					// keep the interrupt for the caller and stop waiting
					Thread.currentThread().interrupt();
					break;
				}
			}

			//unsuccessful
			if (_fileLock == null)
			{
				// Integer division, so the message shows whole seconds, e.g. 10000 gives "10".
				String msg = Utils.getMessage("LOCK_FILE_TIMEOUT",
															_fileToLock.getAbsolutePath(),
															"" + (LOCK_WAIT_MILLIS / 1000));

				Utils.logError(msg, className, methodName);

				// When not forced the caller carries on without a lock; reads use this so a stuck
				// lock cannot block loading.
				if (force)
				{
					throw new RoleMappingException(msg);
				}
					return;

			} //end unsuccessful (_fileLock==null)
			else
				{		
					if (Utils.logFine())
					{
						Utils.logFine("Role lock acquired. " + _fileLock, className,
							methodName);
					}
				}
		} //end try
		catch (Exception e)
		{
			if (e instanceof RoleMappingException)
			{
				throw (RoleMappingException)e;
			}

			String msg = Utils.getMessage("COULD_NOT_ACQUIRE_LOCK",
															_fileToLock.getAbsolutePath()) + " " + e;
			Utils.logError(msg, className, methodName);

			if (force)
			{
				throw new RoleMappingException(msg);
			}
		}
	} 

	/**
	* Release the role file lock.
	*/
	private void releaseFileLock()
	{
		String methodName = "releaseFileLock";

		if (_fileLock == null)
		{
			closeLockFile();
			return;
		}

		// release the lock
		if (Utils.logFine())
		{
			Utils.logFine("Releasing role lock. " + _fileLock, className,
									methodName);
		}

		try
		{
			_fileLock.release();
		}
		catch (Exception e)
		{
			// log only; rethrowing would make all future writes fail
			Utils.logError(Utils.getMessage("COULD_NOT_RELEASE_LOCK",
														_fileLock, e), className, methodName);
		}

		// Cleared even when release failed, so the next getFileLock starts fresh.
		_fileLock = null;
		closeLockFile();
	} 

	/**
	* Close the lock file that getFileLock opened, with or without a lock on it.
	*/
	private void closeLockFile()
	{
		String methodName = "closeLockFile";

		if (_lockFileAccess == null)
		{
			return;
		}

		try
		{
			_lockFileAccess.close();
		}
		catch (Exception e)
		{
			Utils.logError(Utils.getMessage("COULD_NOT_RELEASE_LOCK",
													_fileToLock, e), className, methodName);
		}
		_lockFileAccess = null;
	}

	/** 
	* Determine if the current file is out of date compared to in memory cache.
	* @return boolean
	*/
	protected boolean isOutOfDate()
	{
		String methodName = "isOutOfDate";

		// A missing file never counts as out of date; otherwise only a strictly newer time does.
		if (_propertyFile.exists() == false)
		{
			return false;
		}

		long currentLastModified = _propertyFile.lastModified();
		boolean rc = (currentLastModified > _fileLastModified);

		if (rc && Utils.logFine())
		{
			Utils.logFine("Role file is out of date: " + _propertyFile,
									className, methodName);
		}
		return rc;
	} 

}
