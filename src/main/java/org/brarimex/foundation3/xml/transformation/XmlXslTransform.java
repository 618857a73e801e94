package org.brarimex.foundation3.xml.transformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.StackObjectPool;

/**
 * The class <code>XmlXslTransform</code> works as a pool of the
 * {@link XslTransform} instances. Different transformation types can be
 * registered by using the {@link #addTransformation(XslTransformInitParameters)
 * addTransformation} or {@link #init(List) init} methods. Each registered
 * transformation has its own pool of XslTransform instances that can be used.
 * When an object is taken to perform the transformation, the corresponding
 * pool is requested. If some object is available in the pool, it'll be used,
 * otherwise a new instance is created and used. And when the object is returned
 * to the pool it retains the previously set parameters, so we should
 * explicitly clear them.
 * 
 */
public class XmlXslTransform {

  /** Instance of this class. */
  private static XmlXslTransform _instance = null;

  /** Map of transformation pools. */
  private Map<String, ObjectPool> _map;

  /**
   * Gets instance of this class. This method should be used instead of
   * constructor.
   * 
   * @return this class instance
   */
  public static synchronized XmlXslTransform getInstance() {
    if (_instance == null) {
      _instance = new XmlXslTransform();
    }

    return _instance;
  }

  /**
   * @deprecated XmlXslTransform init should not be used
   * @throws RuntimeException
   */
  @Deprecated
  public static synchronized void init(List<XslTransformInitParameters> parameters) {
    // A null or empty list is rejected. Entries are then registered one by one, so if a later
    // entry fails, the earlier ones stay registered.
    if ((parameters == null) || (parameters.size() < 1)) {
      throw new RuntimeException(Messages.getString("XmlXslTransform.1")); //$NON-NLS-1$
    }
    for (XslTransformInitParameters p : parameters) {
      getInstance().addTransformation(p);
    }
  }

  /** Private constructor to prevent external instantiation. */
  private XmlXslTransform() {
    // Single map operations are synchronized by this wrapper. Iterating keys or values needs an
    // explicit lock on the map, as in getTransformationNames.
    setMap(Collections.synchronizedMap(new HashMap<String, ObjectPool>()));
  }

  /**
   * Adds new transformation.
   * 
   * @param parameter
   *          settings for the transformation pool
   * @throws RuntimeException
   *           when some settings are missed
   */
  public void addTransformation(final XslTransformInitParameters parameter) {
    if (parameter == null) {
      throw new RuntimeException("Null parameter"); //$NON-NLS-1$
    }
    if (StringUtils.isEmpty(parameter.getTransformationName())) {
      throw new RuntimeException("Bad transformation name"); //$NON-NLS-1$
    }
    final File xslFile = parameter.getXslFile();
    // Checks that the file with xslt sheet exists.
    if ((xslFile == null) || !xslFile.exists()) {
      throw new RuntimeException("Bad xsl file location"); //$NON-NLS-1$
    }

    // The sheet file is only checked for existence here. The pool reads it again each time it
    // makes a new instance, so a file removed later fails when an object is borrowed.
    ObjectPool pool = createPool(parameter);
    // A name that is already registered gets the new pool in its place.
    getMap().put(parameter.getTransformationName(), pool);
  }

  /**
   * Gets existing transformation names.
   * 
   * @return existing transformation names list
   */
  public List<String> getTransformationNames() {
    // The key set of a synchronized map must be iterated while holding the map's lock. Copying it
    // into the list iterates it.
    synchronized (getMap()) {
      return new ArrayList<String>(getMap().keySet());
    }
  }

  /** Removes all the transformations. */
  public void removeAllTransformations() {
    getMap().clear();
  }

  /**
   * Removes one of the transformations.
   * 
   * @param transformationName
   *          name of transformation that should be removed
   * @return value; true if the specified transformation was successfully
   *         removed; false if the transformation wasn't found or some problem
   *         occurred during the removing
   */
  public boolean removeTransformation(final String transformationName) {
    // Empty names can never be registered, so they are answered false without touching the map.
    if (StringUtils.isEmpty(transformationName)) {
      return false;
    }

    return getMap().remove(transformationName) != null;
  }

  /**
   * Transforms the source XML file with some of the registered
   * transformations.
   * 
   * @param transName
   *          name of the registered transformation
   * @param source
   *          the XML file, which should be transformed
   * @return modified content of the source file
   * @see #transform(String, InputStream, Map)
   */
  public String transform(final String transName, final InputStream source) {
    return transform(transName, source, (Map<String, String>) null);
  }

  /**
   * Transforms the source XML file with some of the registered
   * transformations. The source is provided with a map of parameters that
   * should be set to the transformation.
   * 
   * @param transName
   *          name of the registered transformation
   * @param source
   *          the XML file that should be transformed
   * @param parameters
   *          a map of parameters that should be set for this transformation
   * @return modified content of the source file
   */
  public String transform(final String transName, final InputStream source,
      final Map<String, String> parameters) {
    try {
      // Names are stored only when non-empty, so a null transName never finds a pool.
      ObjectPool objectPool = getMap().get(transName);
      if (objectPool == null) {
        throw new RuntimeException("No registered transformation found: "//$NON-NLS-1$
            + transName);
      }
      // If no idle instance is available, the factory compiles a new one from the sheet file.
      // Otherwise an idle one is reused with whatever parameters it still holds.
      XslTransform transform = (XslTransform) objectPool.borrowObject();
      String result;
      try {
        if (parameters != null) {
          setParameters(transform, parameters);
        }
        result = transform.transform(source);
        // Clearing before return keeps this call's values from reaching the next borrower. When no
        // map was given nothing was set here, so nothing is cleared.
        if (parameters != null) {
          transform.clearParameters();
        }
      }
      catch (Exception e) {
        objectPool.invalidateObject(transform);
        throw e;
      }
      objectPool.returnObject(transform);
      return result;
    }
    catch (NoSuchElementException e) {
      throw new RuntimeException(e.getLocalizedMessage());
    }
    catch (IllegalStateException e) {
      throw new RuntimeException(e.getLocalizedMessage());
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e.getLocalizedMessage());
    }
  }

  /**
   * Transforms the source XML file with some of the registered
   * transformations.
   * 
   * @param transName
   *          name of the registered transformation
   * @param reader
   *          the XML file, which should be transformed
   * @return modified content of the source file
   * @see #transform(String, Reader, Map)
   */
  public String transform(final String transName, final Reader reader) {
    return transform(transName, reader, (Map<String, String>) null);
  }

  /**
   * Transforms the source XML file with some of the registered
   * transformations. The source is provided with a map of parameters that
   * should be set to the transformation.
   * 
   * @param transName
   *          name of the registered transformation
   * @param reader
   *          the XML file that should be transformed
   * @param parameters
   *          a map of parameters that should be set for this transformation
   * @return modified content of the source file
   */
  public String transform(final String transName, final Reader reader,
      final Map<String, String> parameters) {
    try {
      ObjectPool objectPool = getMap().get(transName);
      if (objectPool == null) {
        throw new RuntimeException(String.format(
            Messages.getString("XmlXslTransform.3"), transName)); //$NON-NLS-1$
      }
      XslTransform transform = (XslTransform) objectPool.borrowObject();
      String result;
      try {
        if (parameters != null) {
          setParameters(transform, parameters);
        }
        result = transform.transform(reader);
        if (parameters != null) {
          transform.clearParameters();
        }
      }
      catch (Exception e) {
        objectPool.invalidateObject(transform);
        throw e;
      }
      objectPool.returnObject(transform);
      return result;
    }
    catch (NoSuchElementException e) {
      throw new RuntimeException(e.getLocalizedMessage());
    }
    catch (IllegalStateException e) {
      throw new RuntimeException(e.getLocalizedMessage());
    }
    catch (Exception e) {
      throw new RuntimeException(e.getLocalizedMessage());
    }
  }

  /**
   * The factory reads the sheet file and URI map from parameter each time it makes an instance.
   */
  private ObjectPool createPool(final XslTransformInitParameters parameter) {
    // Creates new ObjectPool
    ObjectPool pool = new StackObjectPool(
        new BasePoolableObjectFactory() {

          @Override
          public Object makeObject() throws Exception {
            FileInputStream fis = new FileInputStream(parameter.getXslFile());
            return new XslTransform(fis, parameter.getUriMap());
          }

          @Override
          public boolean validateObject(final Object obj) {
            // Only the type is checked, so an instance that still holds parameters passes.
            return obj instanceof XslTransform;
          }
        }, parameter.getMaxNumObjects(), parameter.getInitNumObjects());
    return pool;
  }

  /**
   * Accessor method as per JavaBeans Specification.
   * 
   * @return value
   */
  private Map<String, ObjectPool> getMap() {
    return _map;
  }

  /**
   * Accessor method as per JavaBeans Specification.
   * 
   * @param map
   *          value
   */
  private void setMap(final Map<String, ObjectPool> map) {
    _map = map;
  }

  private void setParameters(final XslTransform transform,
      final Map<String, String> parameters) {
    // Clearing first guarantees that only this map's entries are set, even if an earlier user left
    // values on this pooled instance.
    transform.clearParameters();
    Iterator<String> it = parameters.keySet().iterator();
    if (it == null) {
      throw new RuntimeException(Messages.getString("XmlXslTransform.2")); //$NON-NLS-1$
    }
    while (it.hasNext()) {
      String parameterName = it.next();
      transform.setParameter(parameterName, parameters.get(parameterName));
    }
  }

}
