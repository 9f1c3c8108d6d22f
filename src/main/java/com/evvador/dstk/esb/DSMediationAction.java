/*
 * Binds a numeric action id to a public no-argument method of a mediation class. The method is
 * resolved by reflection at construction, so an action can only exist for a method that is
 * actually present. It also prepares a display string.
 */
package com.evvador.dstk.esb;

import java.lang.reflect.Method;

/**
 * Mediation actions.
 *
 */
public class DSMediationAction {

  private int id;
  private Class  mediationClass;
  private String name;
  private Method method;
  private String actionString;

  public DSMediationAction(int id, Class mediationClass, String name) throws SecurityException, NoSuchMethodException  {
    this.id = id;
    this.name = name;
    this.mediationClass = mediationClass;
    // A null parameter-type array means no parameters; public inherited methods are found too, and
    // a missing method makes the constructor throw NoSuchMethodException.
    method = mediationClass.getMethod(name, null);

    String className = mediationClass.getName();
    // Strips the package. With no dot, lastIndexOf gives -1 and substring(0) keeps the whole name.
    className = className.substring(className.lastIndexOf('.')+1);
    // Example: id 1, class a.b.Signer, name "sign" gives "{1}Signer.sign()".
    actionString = "{" + id + "}" + className + "." + name + "()";
  }

  public int getId() {
    return id;
  }

  public Method getMethod() {
    return method;
  }

  public String getName() {
    return name;
  }

  public Class getMediationClass() {
    return mediationClass;
  }

  @Override
  public String toString() {
    return actionString;
  }
}
