/*
 * Opens a connection to an MQ queue manager described by an MQObject and keeps it in a field that
 * subclasses can use. connect picks one of three ways to connect. If a channel name is set, a
 * client connection is built from a property table with optional credentials, a security exit and
 * SSL settings. Otherwise, if a CCDT file is named, that file is used; failing both, only the
 * queue manager name is given. disconnect closes the connection and ignores MQ errors.
 */
package com.calvovia.mqcm.mq;

import com.calvovia.mqcm.objects.MQObject;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.MQSecurityExit;
import com.ibm.mq.constants.CMQC;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.LDAPCertStoreParameters;
import java.util.ArrayList;
import java.util.Hashtable;

/**********************************************************************************
 * MyMQ - a class to setup connecting to MQ
 *
 *
 **********************************************************************************/
public class MyMQ extends Thread
{
   protected MQObject qm;
   /**
    * Null until connect succeeds; disconnect skips it while null.
    */
   protected MQQueueManager _qMgr = null;


   /**
    * Constructor for MyMQ
    */
   public MyMQ(MQObject qm)
   {
      super();
      this.qm = qm;
   }


   /**
    * This will connect up to the MQ queue manager.
    * @throws InvalidAlgorithmParameterException 
    * @throws NoSuchAlgorithmException 
    */
   public void connect() 
   	      throws MQException, 
   	      	     MalformedURLException, 
   	      	     ClassNotFoundException, 
   	      	     InstantiationException, 
   	      	     IllegalAccessException, 
   	             InvalidAlgorithmParameterException, 
   	             NoSuchAlgorithmException
   {
      // Clearing the MQ classes' static log turns off their exception logging for the whole JVM.
      MQException.log = null;
      
   	  if (qm.channelName != null)
   	  {
   	  	  Hashtable<String, Object> props = new Hashtable<String, Object>();
   	  	  
      	  props.put(CMQC.CHANNEL_PROPERTY, qm.channelName);
   	  	  props.put(CMQC.HOST_NAME_PROPERTY, qm.hostname);
  	  	  props.put(CMQC.PORT_PROPERTY, new Integer(qm.port));
      	  if (qm.userID != null)
      	  {
      	  	  props.put(CMQC.USER_ID_PROPERTY, qm.userID);
      	  }
      	  if (qm.password != null)
      	  {
      	  	  props.put(CMQC.PASSWORD_PROPERTY, qm.password);
      	  }
      	  // MQCSP authentication is on only when both user ID and password are non-null and
      	  // non-empty; for example, user "app" with password "" sends the user ID without MQCSP.
      	  if ("".equals(qm.userID)  || qm.userID == null ||
      	      "".equals(qm.password) || qm.password == null)
      	  {
      	  	  props.put(CMQC.USE_MQCSP_AUTHENTICATION_PROPERTY, false);
      	  }
      	  else
      	  {
      	  	  props.put(CMQC.USE_MQCSP_AUTHENTICATION_PROPERTY, true);
      	  	  String userId = (String)(props.get(CMQC.USER_ID_PROPERTY));
      	  	  if (userId != null)
      	  	  {
                 // Changes the JVM-wide user.name property to the configured user ID.
                 System.setProperty("user.name", userId);
      	  	  }
      	  }

      	  if (qm.securityExit != null)
      	  {
      	  	  // The exit class is loaded from the named jar and built with its no-argument
      	  	  // constructor; a class that is not an MQSecurityExit fails the cast with
      	  	  // ClassCastException.
      	  	  props.put(CMQC.SECURITY_EXIT_PROPERTY, (MQSecurityExit)getSEClass(qm.securityExit, qm.securityExitPath).newInstance());
      	  }
      	  
      	  if (qm.cipherSuiteName != null)
      	  {
      	  	  props.put(CMQC.SSL_CIPHER_SUITE_PROPERTY, qm.cipherSuiteName);
      	  }
      	  if (qm.distinguishedName != null)
      	  {
      	  	  props.put(CMQC.SSL_PEER_NAME_PROPERTY, qm.distinguishedName);
      	  }
  	  	  if (qm.trustedStore != null)
  	  	  {
  	  	  	  // These javax.net.ssl properties are JVM-wide and are set before the queue manager
  	  	  	  // object is created, so they also apply to any later SSL connection in the process.
  	  	  	  System.setProperty("javax.net.ssl.trustStore", qm.trustedStore);
  	  	  }
  	  	  if (qm.trustedStorePasswd != null)
  	  	  {
  	  	  	  System.setProperty("javax.net.ssl.trustStorePassword", qm.trustedStorePasswd);
  	  	  }
  	  	  if (qm.keyStore != null)
  	  	  {
  	  	  	  System.setProperty("javax.net.ssl.keyStore", qm.keyStore);
  	  	  }
  	  	  if (qm.keyStorePasswd != null)
  	  	  {
  	  	  	  System.setProperty("javax.net.ssl.keyStorePassword", qm.keyStorePasswd);
  	  	  }
  	  	  // The LDAP certificate store is used only when a server is named and its port is
  	  	  // non-zero.
  	  	  if ((qm.ldapServer != null) && (qm.ldapServerPort != 0))
  	  	  {
  	  	  	  CertStore cs = CertStore.getInstance("LDAP", new LDAPCertStoreParameters(qm.ldapServer, qm.ldapServerPort));
  	  	  	  ArrayList<CertStore> as = new ArrayList<CertStore>();
  	  	  	  as.add(cs);
      	  	  props.put(CMQC.SSL_CERT_STORE_PROPERTY, as);
  	  	  }
      	  
    	  // Creating MQQueueManager opens the connection and throws MQException on failure,
    	  // leaving _qMgr unchanged.
    	  _qMgr = new MQQueueManager(qm.qMgrName, props);
   	  }
   	  else if (qm.CCDTFile != null)
   	  {
   	  	  // For CCDT connections the key repository comes from the MQSSLKEYR environment variable,
   	  	  // with ".jks" appended; "key" becomes a trust store named "key.jks".
   	  	  String keyRepo = System.getenv("MQSSLKEYR");
   	  	  if (keyRepo != null)
   	  	  {
   	  	  	  System.setProperty( "javax.net.ssl.trustStore", keyRepo + ".jks" );
   	  	  }
  	  	  URL ccdtURL = new File(qm.CCDTFile).toURI().toURL();
   	      _qMgr = new MQQueueManager(qm.qMgrName, ccdtURL);
   	  }
   	  else
   	  {
   	  	 // With neither a channel name nor a CCDT file, only the queue manager name is passed, so
   	  	 // the library's default connection settings apply.
   	  	 _qMgr = new MQQueueManager(qm.qMgrName);
   	  }
   }

 
   /**
    * This returns the Class for a given Security Exit.
    * 
    * @param className the class name of the user's security exit.
    * @param jarFileName the jar file name of the user's security exit.
    * 
    * @return Class the user's security exit.
    * @throws MalformedURLException 
    * @throws ClassNotFoundException 
    */
   private Class getSEClass(String className, String jarFileName) 
   	      throws MalformedURLException, 
   	      	     ClassNotFoundException
   {
      ClassLoader cl = null;
      URL url = new File(jarFileName).toURI().toURL();
      URL[] urls = new URL[1];
      urls[0] = url;
      // Each call creates a new class loader over that one jar, parented to the system class
      // loader.
      cl = new URLClassLoader(urls);
      return (cl.loadClass(className));
   }


   /**
    * Disconnect the MQQueueManager.
    */
   public void disconnect()
   {
      try
      {
      	 if (_qMgr != null)
      	 {
            // _qMgr is not reset afterwards, so a later disconnect call is made on the same object
            // again.
            _qMgr.disconnect();
      	 }
      }
      catch (MQException mqe)
      {
         // doing nothing
      }
   }
}
