package com.ibm.lwi.security.rolemap;

import com.ibm.lwi.security.interfaces.IRoleMapRepository;
import com.ibm.lwi.security.rolemap.file.Utils;

/**
 * The RoleMapRepository controls which role mapping implementation
 * is used. The role mapping implementation is selected by altering the
 * startup command line to include the following property:
 * 		-Dcom.ibm.lwi.rolemappingimplementation=xxx
 * where "xxx" is the role mapping implementation. The format of "xxx"
 * depends on whether the implementation is available as a Java class
 * or as an OSGi service. The role mapping implementation is assumed
 * to be a Java class unless the startup command line includes
 * 		-Dcom.ibm.lwi.rolemappingimplementation.isService=true
 * which instructs the RoleMapRepository that the role mapping implementation
 * is provided by an OSGi service.
 */
public class RoleMapRepository
{
  // Class name used for logging and exception messages.
  private static final String className = RoleMapRepository.class.toString();

  /**
   * Name of property that specifies the role mapping implementation.
   */
  public static String ROLE_IMPL_PROPERTY = "com.ibm.lwi.rolemappingimplementation";

  /**
   * If value is "true", the role mapping implementation is an OSGi service.
   * If value is "false, the role mapping implementation is a Java class.
   */
  public static String ROLE_PROP_IS_SERVICE = "com.ibm.lwi.rolemappingimplementation.isService";

  /**
   * Specifies class for service tracker.
   */
  public static String SERVICE_TRACKER_CLASS = "org.osgi.util.tracker.ServiceTracker";

  /**
   * Specifies class for Eclipse stater.
   */
  public static String ECLIPSE_STARTER_CLASS = "org.eclipse.core.runtime.adaptor.EclipseStarter";

  /**
   * Specifies the application ID of the module that provides the 
   * role mapper's service.
   */
  public static String SERVICE_APP_ID = "com.ibm.lwi.rolemappingimplementation.serviceApplicationId";

  /**
   * A singleton object that points to the implementation class of the
   * IRoleMapRepository interface, which provides access to the
   * role mapping database.
   */
  private static IRoleMapRepository _roleMapImplSingleton = null;

  /**
   * Default timeout for role mapper service (milliseconds)
   */
  private static long serviceTrackerTimeout = 5000; // Milliseconds
  private static String ROLE_MAPPER_SERVICE_TIMEOUT = "roleMapperServiceTimeout";

  /**
   * The lifecycle class loader
   */
  static java.lang.ClassLoader _lifecycleClassLoader = null;

  /**
   * Object to be used to start and load services. 
   */
  private static IRoleMapServiceLoader _serviceLoader = null;


  /**
   * Sets the loader that will be used to start and load services. 
   */
  public static void setServiceLoader(IRoleMapServiceLoader loader)
  {
    // Must be set before getDefaultImpl is first called with isService=true, or
    // getRoleMapAsService throws. Once the singleton exists, a new loader has no effect on it.
    _serviceLoader = loader;
  }

  /**
   * Returns an object that points to an implementation class of the
   * IRoleMapRepository interface. This interface provides access to the
   * role mapping database.
   * 
   * If a command line specifies a role mapping implementation that is a JAVA class use:
   *        -Dcom.ibm.lwi.rolemappingimplementation=xxx
   *        
   * If a command line specifies a role mapping implementation that is an OSGi service use:
   *        -Dcom.ibm.lwi.rolemappingimplementation=xxx
   *        -Dcom.ibm.lwi.rolemappingimplementation.isService=true
   *
   * @return an implementation class of the IRoleMapRepository interface.
   *
   * @throws RuntimeException if the implementation is not specified or
   *         cannot be loaded.
   */
  public static synchronized IRoleMapRepository getDefaultImpl() 
  {
    String methodName = "getDefaultImpl";

    // Return singleton if it has previously been created.
    if (_roleMapImplSingleton != null)
    {
      // Later changes to the system properties are ignored once an implementation has been
      // created. A load that throws leaves the singleton null, so the next call tries again.
      return _roleMapImplSingleton;
    }

    String repositoryImpl = System.getProperty(ROLE_IMPL_PROPERTY);
    // True only when the property equals "true", ignoring case. If it is absent or has any other
    // value, repositoryImpl is loaded as a class.
    boolean isService = Boolean.getBoolean(ROLE_PROP_IS_SERVICE);
    if (Utils.logFine()) 
    {
      Utils.logFine(ROLE_IMPL_PROPERTY+"="+repositoryImpl+" isService="+isService,
          className, methodName);
    }
    // A missing property fails every call. The logged and thrown message ends in "=null".
    if (repositoryImpl == null)
    {
      Utils.logError(ROLE_IMPL_PROPERTY+"="+repositoryImpl,
          className, methodName);
      throw new java.lang.RuntimeException(ROLE_IMPL_PROPERTY+"="+repositoryImpl);
    }

    if (isService)
    {
      _roleMapImplSingleton = getRoleMapAsService(repositoryImpl);
    }
    else
    {
      _roleMapImplSingleton = getRoleMapAsClass(repositoryImpl);
    }

    return _roleMapImplSingleton;
  }


  /**
   * Constructs a Java object representing a Role Map implementation that is
   * provided by an OSGi service.
   * @param repositoryImpl -- the name of the interface (within OSGi)
   * @return a Java object representing the implementation
   */
  private static IRoleMapRepository getRoleMapAsService(String repositoryImpl)
  {
    String methodName = "getRoleMapAsService";

    if (Utils.logFine()) 
    {
      Utils.logFine("Loading role map as service",
          className, methodName);
    }

    // Check that service loader has been set.
    if (_serviceLoader == null)
    {
      String       msg = Utils.getMessage("SERVICE_LOADER_NOT_SET");
      Utils.logError(msg, className, methodName);
      throw new java.lang.RuntimeException(msg);
    }

    // Retrieve ID of service loader application. If null, assume that
    // the role mapper repository implementation application ID is the same.
    String serviceLoaderAppId = System.getProperty(SERVICE_APP_ID);
    Utils.logFine("Service application id="+serviceLoaderAppId,
        className, methodName);
    // With no application ID property, the service interface name is also used as the application
    // ID.
    if (serviceLoaderAppId == null)
    {
      serviceLoaderAppId = repositoryImpl;
    }

    // Load the service.
    Object roleMapService = null;
    try {
      roleMapService = _serviceLoader.loadNamedService(repositoryImpl, 
          serviceLoaderAppId);
    } catch (Throwable t) {
      // RuntimeExceptions from the loader pass through unchanged and unlogged. Everything else,
      // including Errors, is logged and wrapped with the original as the cause.
      if(t instanceof java.lang.RuntimeException)
      {
        throw (java.lang.RuntimeException) t;
      }
      String msg = Utils.getMessage("COULD_NOT_LOAD_SERVICE",
          repositoryImpl, t.toString());
      Utils.logException(msg, className, methodName, t);
      throw new java.lang.RuntimeException(msg, t);
    }
    // A loader that returns null instead of throwing is reported as MAPPER_NOT_FOUND.
    if (roleMapService == null)
    {
      String msg = Utils.getMessage("MAPPER_NOT_FOUND",
          repositoryImpl);
      Utils.logError(msg, className, methodName);
      throw new java.lang.RuntimeException(msg);
    }
    // The service object must implement IRoleMapRepository itself; anything else is rejected
    // rather than adapted.
    if (!(roleMapService instanceof IRoleMapRepository))
    {
      String msg = Utils.getMessage("INCORRECT_OBJECT_TYPE",
          repositoryImpl);
      Utils.logError(msg, className, methodName);
      throw new java.lang.RuntimeException(msg);
    }


    return (IRoleMapRepository) roleMapService;
  }


  /**
   * Constructs a Java object representing a Role Map implementation that is a
   * Java class.
   * @param repositoryImpl -- the name of the class.
   * @return a Java object representing the implementation
   */
  private static IRoleMapRepository getRoleMapAsClass(String repositoryImpl)
  {
    String methodName = "getRoleMapAsClass";

    if (Utils.logFine()) 
    {
      Utils.logFine("Loading role map as class",
          className, methodName);
    }

    try
    {
      // The thread's context class loader is tried first, so the implementation can come from a
      // loader other than this class's. When no context loader is set, the system loader is used.
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      if (loader == null) {
        loader = ClassLoader.getSystemClassLoader();
      }
      Class        implClass = loader.loadClass(repositoryImpl);

      if (implClass == null)
      {
        String		msg = Utils.getMessage("MAPPER_NOT_FOUND",
            repositoryImpl);
        Utils.logError(msg, className, methodName);
        throw new java.lang.RuntimeException(msg);
      }

      // newInstance needs an accessible no-argument constructor. Any failure here is caught below.
      Object       implObject = implClass.newInstance();

      if (!(implObject instanceof IRoleMapRepository))
      {
        String		msg = Utils.getMessage("INCORRECT_OBJECT_TYPE",
            ROLE_IMPL_PROPERTY+"="+repositoryImpl);
        Utils.logError(msg, className, methodName);
        throw new java.lang.RuntimeException(msg);
      }


      return (IRoleMapRepository) implObject;
    } // try
    catch (Throwable t)
    {
      // The RuntimeExceptions thrown inside this try are caught here too. Callers therefore always
      // see ERROR_LOADING_REPOSITORY, with the earlier exception as the cause.
      String		msg = Utils.getMessage("ERROR_LOADING_REPOSITORY", ROLE_IMPL_PROPERTY+"="+repositoryImpl, t.toString());
      Utils.logException(msg, className, methodName, t);
      throw new java.lang.RuntimeException(msg, t);
    }
  }


  /**
   * Sets this class's lifecycle class loader to the specified
   * class loader.
   * 
   * @param loader The classloader
   */
  public static void setLifecycleClassLoader(ClassLoader loader)
  {
    _lifecycleClassLoader = loader;
  }

} // RoleMapRepository
