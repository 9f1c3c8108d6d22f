/*
 * Base class for mediation objects that keep named, possibly multi-valued attributes and a table
 * of actions indexed by id, one of which exec invokes by reflection. Attribute reads check the
 * local attributes first. They fall back to the DSMediationFactory when the name is absent, when a
 * position is past the local values, or when the lookup throws, and return null without a factory.
 * The protected constructor has subclasses register actions in initActions through addAction
 * before any stored dstkActionId is applied via setActionId.
 */
package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSConstantsValues;
import com.evvador.dstk.DSErrorCodeException;
import com.evvador.dstk.DSGenericException;
import com.evvador.dstk.esb.DSMediation;
import com.evvador.dstk.esb.DSMediationAction;
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.log.DSMessages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

public abstract class DSManager implements DSMediation {
    /**
     * Local attributes; created with the no-argument constructor, so names are matched
     * case-sensitively.
     */
    private Attributes attrs = new BasicAttributes();
    /**
     * The action exec runs; while null, exec does nothing.
     */
    private DSMediationAction action;

    /**
     * Indexed by action id, with null placeholders for ids never registered, so its size is one
     * more than the largest id added.
     */
    private ArrayList /*<DSMediationAction>*/ actionList = new ArrayList();

    /**
     * Fallback source for attributes missing locally; the package-private constructor leaves it
     * null.
     */
    protected DSMediationFactory factory;

    DSManager() {
	super();
    }

    protected DSManager(DSMediationFactory factory) {
	this.factory = factory;
	
	// Must come before setActionId, which looks the id up in actionList and throws if that slot is
	// empty.
	initActions();
	int actionId = getIntAttribute("dstkActionId");
	// A missing attribute reads as 0 and leaves no action selected; a non-numeric value makes
	// Integer.parseInt throw out of the constructor.
	if (actionId > 0)
	    setActionId(actionId);
    }

    protected abstract void initActions();

    public Object[] getAttributeValues(String name) {
	try {
	    Attribute attr = attrs.get(name);
	    // An attribute that exists but holds no values counts as absent and defers to the factory.
	    if (attr != null && attr.size() > 0) {
		Object[] out = new Object[attr.size()];
		for (int i = 0; i < out.length; i++)
		    out[i] = attr.get(i);
		return out;
	    } else {
		if (factory != null)
		    return factory.getAttributeValues(name);
		else
		    return null;
	    }
	} catch (NamingException e) {
	    if (factory != null)
		return factory.getAttributeValues(name);
	    else
		return null;
	}
    }

    public Object getAttribute(String name, int pos) {
	try {
	    Attribute attr = attrs.get(name);
	    // With local values [a, b], pos 1 returns b and pos 2 is passed to the factory.
	    if (attr != null && !(pos >= attr.size()))
		return attr.get(pos);
	    else {
		if (factory != null)
		    return factory.getAttribute(name, pos);
		else
		    return null;
	    }
	} catch (NamingException e) {
	    if (factory != null)
		return factory.getAttribute(name, pos);
	    else
		return null;
	}
    }

    /**
     * Appends to an existing attribute; a new one is created ordered, so values keep insertion
     * order and duplicates are kept.
     */
    public void addAttribute(String name, Object value) {
	Attribute attr = attrs.get(name);

	if (attr != null)
	    attr.add(value);
	else {
	    attr = new BasicAttribute(name, value, true);
	    attrs.put(attr);
	}
    }

    public Object getAttribute(String name) {
	try {
	    Attribute attr = attrs.get(name);
	    if (attr != null)
		return attr.get();
	    else {
		if (factory == null)
		    return null;
		else
		    return factory.getAttribute(name);
	    }
	} catch (NamingException e) {
	    if (factory != null)
		return factory.getAttribute(name);
	    else
		return null;
	}
    }

    /**
     * Replaces any previous values with this single value.
     */
    public void setAttribute(String name, Object value) {
	attrs.put(name, value);
    }

    public void delAttribute(String name) {
	attrs.remove(name);
    }

    public boolean getBooleanAttribute(String name) {
	return getBooleanAttribute(name, false);
    }

    /**
     * Any string other than "true", ignoring case, yields false; def is used only when the
     * attribute is missing everywhere.
     */
    public boolean getBooleanAttribute(String name, boolean def) {
	String attrValue = (String) getAttribute(name);
	if (attrValue == null)
	    return def;
	else
	    return new Boolean(attrValue).booleanValue();
    }

    public int getActionId() {
	return getIntAttribute("dstkActionId");
    }

    private int getIntAttribute(String prop_action_id) {
	String actionIdStr = (String) getAttribute("dstkActionId");
	if (actionIdStr != null)
	    return Integer.parseInt(actionIdStr);
	return 0;
    }

    /**
     * Counts non-null slots first so the array has no gaps; slots [null, A, null, B] give [A, B].
     */
    public DSMediationAction[] getAvailableActions() {
	int numAction = 0;
	for (Iterator iter = actionList.iterator(); iter.hasNext();) {
	    if (iter.next() != null)
		numAction++;
	}
	DSMediationAction[] out = new DSMediationAction[numAction];
	int i = 0;
	for (Iterator iter = actionList.iterator(); iter.hasNext();) {
	    DSMediationAction action = (DSMediationAction) iter.next();
	    if (action == null)
		continue;
	    out[i++] = action;
	}

	return out;
    }

    public void setActionId(int actionId) {
	// Only ids of registered actions are accepted, and the id is stored as a string attribute so
	// getActionId reads it back.
	if (actionList != null && actionId < actionList.size()) {
	    this.action = (DSMediationAction) actionList.get(actionId);
	    if (this.action == null)
		throw new IllegalArgumentException("Action ID '" + actionId + "' doesn't correspond to a valid action on "
			+ this);
	    setAttribute("dstkActionId", "" + actionId);
	} else
	    throw new IllegalArgumentException("Action ID '" + actionId + "' doesn't correspond to a valid action on "
		    + this);
    }

    public void setAction(DSMediationAction action) {
	this.action = action;
    }

    public DSMediationAction getAction() {
	return action;
    }

    public void release() {
    }

    /**
     * Calls the selected action's method on this object with no arguments.
     */
    public void exec() throws Exception {
	if (action == null)
	    return;

	Method actionMethod = action.getMethod();
	try {
	    actionMethod.invoke(this, null);
	} catch (IllegalAccessException e) {
	    throw new DSGenericException(e, -531300352, 95, DSMessages
		    .format("DSTK0048", actionMethod.getName())); //$NON-NLS-1$
	} catch (InvocationTargetException e) {
	    Throwable targetException = e.getTargetException();
	    // Failures that already carry a toolkit error code are rethrown as they are; any other
	    // failure is wrapped together with the method name.
	    if (targetException instanceof DSErrorCodeException)
		throw (Exception) targetException;
	    else
		throw new DSGenericException(e, -531300352, 95, DSMessages
			.format("DSTK0048", actionMethod.getName())); //$NON-NLS-1$
	}
    }

    public String getEncryptionAlgorithm() {
	return (String) getAttribute("dstkSymmetricCipherAlgorithm");
    }

    protected void setEncryptionAlgorithm(String encryptionAlgorithm) {
	// A name that DSConstantsValues maps is stored as its mapped value; an unmapped one is stored
	// as given.
	String encAlg = (String) DSConstantsValues.getInstance().get(encryptionAlgorithm);
	// Deleting first leaves exactly one value, because addAttribute would otherwise append to the
	// old ones.
	delAttribute("dstkSymmetricCipherAlgorithm");
	addAttribute("dstkSymmetricCipherAlgorithm", encAlg == null ? encryptionAlgorithm
		: encAlg);
    }

    /**
     * Pads the list with nulls up to the action's id, then fills that slot; with size 2 and id 4
     * it adds three nulls and sets index 4. A repeated id keeps the later action.
     */
    protected void addAction(DSMediationAction action) {
	int actionId = action.getId();

	int lastId = actionList.size();
	for (int i = lastId; i <= actionId; i++) {
	    actionList.add(null);
	}

	actionList.set(actionId, action);
    }

    public boolean hasAction(int actionId) {
	if (actionList == null)
	    return false;
	if (actionId >= actionList.size())
	    return false;
	if (actionList.get(actionId) == null)
	    return false;

	return true;
    }
}
