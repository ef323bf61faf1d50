/*
 * Struts plug-in run at module startup that finds its own entry among the module's plug-in
 * configurations and reads that entry's properties. It then publishes a SIP factory as a servlet
 * context attribute for the actions, and installs optional hostname and username patterns into
 * InputCheck. These steps happen only when a matching entry exists; otherwise init only logs. Any
 * exception is logged and rethrown as ServletException, so the module fails to start.
 */
package com.velnofen.sip.equips.util;

import com.velnofen.sip.engine.SipFactoryFacade;
import com.velnofen.sip.equips.webui.WebSipFactoryImpl;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.sip.SipFactory;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.config.PlugInConfig;

public class InitializerPlugIn implements PlugIn {

  private static final Logger log = Logger.getLogger(InitializerPlugIn.class);

  private String dbSchema = null;

  public void destroy() { /* no-op */ }

  public void init(ActionServlet servlet, ModuleConfig config) throws ServletException {
  	try{
  		log.info("init:START");
  		ServletContext ctx = servlet.getServletContext();
  		PlugInConfig pconfig = null;
  		PlugInConfig[] configs = config.findPlugInConfigs();
      for (int i = 0; i < configs.length; i++) {
        final String className = configs[i].getClassName();
        // Matching is by fully qualified class name; if several entries match, the last one wins.
        if (className.equals(this.getClass().getName())) {
            pconfig = configs[i];
        }
      }
      boolean editableLocation = true;
      log.debug("[pconfig:"+pconfig+"]");
      if(pconfig!=null){
        Map map = pconfig.getProperties();
        String editable = (String)map.get("location.editable");
        // Only the exact string "true" enables editing, so a missing or "TRUE" value gives false;
        // the default true holds only when no entry was found.
        editableLocation = "true".equals(editable);
        log.info("[editableLocation:"+editableLocation+"]");
      
        // make the SIP factory available to the actions
        ctx.setAttribute("javax.servlet.sip.SipFactory", getSipFactory());
        //check regular expressions for 'regexp.hostname' & 'regexp.username'
        String regExp = (String)map.get("regexp.hostname");
      	log.debug("[regExp.hostname:"+regExp+"]");
        // Blank or whitespace-only patterns are skipped, so InputCheck keeps whatever pattern it
        // already had.
        if(regExp != null && regExp.trim().length() > 0) {
        	InputCheck.setHostnameRegExp(regExp);
        }

        regExp = (String)map.get("regexp.username");
      	log.debug("[regExp.username:"+regExp+"]");
        if(regExp != null && regExp.trim().length() > 0) {
        	InputCheck.setUsernameRegExp(regExp);
        }
      }
      log.info("init:END");
  	}catch(Exception e){
  		// the web UI would run without its SIP factory or input patterns
  		log.error("error",e);
  		throw new ServletException(e);
  	}
  }

  /**
   * Each call wraps a new WebSipFactoryImpl in a new facade; init calls it once per module
   * startup.
   */
  public SipFactory getSipFactory(){
    return new SipFactoryFacade(new WebSipFactoryImpl());
  }
}
