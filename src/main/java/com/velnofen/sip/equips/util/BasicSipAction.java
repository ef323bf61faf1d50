/*
 * Gives Struts actions a common base that looks up the SIP factory stored in the servlet context,
 * builds SIP URIs through it, and hands out the data facades held by EquipsInitializer. The
 * factory lookup depends on InitializerPlugIn having stored the factory under the same attribute
 * name first. If the attribute is absent, the cast yields null and both create methods throw
 * NullPointerException.
 */
package com.velnofen.sip.equips.util;

import com.velnofen.sip.equips.location.LocationFacade;
import com.velnofen.sip.equips.presence.PresenceAccessFacade;
import com.velnofen.sip.equips.presence.PresenceListFacade;
import com.velnofen.sip.equips.role.RoleMapperFacade;
import com.velnofen.sip.equips.users.SubscriberFacade;

import javax.servlet.ServletContext;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

import org.apache.struts.action.Action;

public abstract class BasicSipAction extends Action {

  
	/**
	 * The attribute name must match exactly the one InitializerPlugIn uses in setAttribute, or
	 * this returns null.
	 */
	protected SipFactory getSipFactory(ServletContext ctx){
		return (SipFactory)ctx.getAttribute("javax.servlet.sip.SipFactory");
	} 
  
  protected SipURI createSipURI(ServletContext ctx,String user,String host){
		return getSipFactory(ctx).createSipURI(user,host);
	} 
  
  /**
   * Throws ServletParseException when the string cannot be parsed as a URI by the factory.
   */
  protected URI createURI(ServletContext ctx,String uri) throws ServletParseException {
      return getSipFactory(ctx).createURI(uri);
  } 
  
  /**
   * @return subscriber data facade
   */
  protected SubscriberFacade getSubscriber(){
  	// Facades come from static accessors on EquipsInitializer rather than from fields of the
  	// action.
  	return EquipsInitializer.getSubscriber();  	
  }
  
  /**
   * @return location data facade
   */
  protected LocationFacade getLocation(){
  	return EquipsInitializer.getLocation();  	
  }

  /**
   * @return presence access data facade
   */
  public PresenceAccessFacade getPresenceAccess(){
  	return EquipsInitializer.getPresenceAccess();  	
  }
  
  /**
   * @return presence list data facade
   */
  public  PresenceListFacade getPresenceList(){
  	return EquipsInitializer.getPresenceList();  	
  }
  
  /**
   * @return role mapper facade
   */
  public RoleMapperFacade getRoleMapper(){
  	return EquipsInitializer.getRoleMapper();  	
  }
  
}
