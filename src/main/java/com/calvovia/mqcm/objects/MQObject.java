/*
 * Holds the settings for reaching one MQ queue manager and checks that they form a usable
 * connection. The constructor only records an XML file name. checkQM then loads every field from
 * that file through MQXml and validates the combination, throwing IllegalArgumentException at the
 * first rule broken. Because the fields are public, callers can also set them directly and call
 * checkQM with a null file name to validate them as they stand.
 */
package com.calvovia.mqcm.objects;

import com.calvovia.mqcm.xml.MQXml;

import java.io.File;
import java.io.IOException;

import org.jdom.JDOMException;

/**
 * The MQObject class encapsulates the MQ Connection parameters
 */

public class MQObject 
{
    /**
     * These defaults hold only until checkQM loads a file; when those elements are absent, the XML
     * reader supplies "*" and 60 itself.
     */
    public String  monitorChlName    = "*";
    public int     refreshRate       = 60;
    public String  qMgrName          = null;
    public String  hostname          = null;
    public String  channelName       = null;
    /**
     * -1 marks "no port". MQXml.getPort also returns -1 for missing or non-numeric text, and
     * checkQM relies on that value to tell whether a port was given.
     */
    public int     port              = -1;
    public String  userID            = null;
    public String  password          = null;
    public String  securityExit      = null;
    public String  securityExitPath  = null;
    public String  cipherSuiteName   = null;
    public String  distinguishedName = null;
    public String  trustedStore      = null;
    public String  trustedStorePasswd = null;
    public String  keyStore          = null;
    public String  keyStorePasswd    = null;
    public String  ldapServer        = null;
    public int     ldapServerPort    = -1;
    public String  CCDTFile          = null;
    public String  mqXmlFile         = null;
    
    public MQObject(String xmlFile)
    {
    	mqXmlFile = xmlFile;
    }
    
    public void checkQM() throws IOException, JDOMException
    {
        if (mqXmlFile != null)
        {
        	// A fresh MQXml is created on each call, so no values carry over from an earlier read.
        	MQXml xml = new MQXml();
        	xml.readXMLFile(mqXmlFile);

        	monitorChlName    = xml.getMonitorChannelName();
            refreshRate       = xml.getRefreshRate();
        	qMgrName          = xml.getQMgrName();
        	hostname          = xml.getHostname();
        	channelName       = xml.getChannelName();
        	port              = xml.getPort();
        	userID            = xml.getUserID();
        	password          = xml.getPassword();
        	securityExit      = xml.getSecurityExit();
        	securityExitPath  = xml.getSecurityExitPath();
        	cipherSuiteName   = xml.getCipherSuiteName();
        	distinguishedName = xml.getDistinguishedName();
        	trustedStore      = xml.getTrustedStore();
        	trustedStorePasswd= xml.getTrustedStorePasswd();
        	keyStore          = xml.getKeyStore();
        	keyStorePasswd    = xml.getKeyStorePasswd();
        	ldapServer        = xml.getLdapServer();
        	ldapServerPort    = xml.getLdapServerPort();
        	CCDTFile          = xml.getCCDTFile();
        }
        
        // When the values come from XML, only an empty MonitorChannelName element can fail here,
        // because the reader turns an absent element into "*".
        if ("".equals(monitorChlName) || monitorChlName == null)
        {
            throw new IllegalArgumentException("MonitorChannelName tag cannot be blank.");
        }

        if ("".equals(qMgrName) || qMgrName == null)
        {
            throw new IllegalArgumentException("Missing a required XML tag: QMgrName within MQ");
        }
        
        // A UserID without a Password is allowed; only a Password without a UserID is refused.
        if (userID == null && password != null)
        {
            throw new IllegalArgumentException("Cannot have a Password without a UserID: UserID within MQ");
        }
        
        // There are two connection styles: give all three client-channel values, or give none of
        // them. With none, a CCDT file is optional but must exist if named. For example, a
        // Hostname alone with no Port goes to the else branch and fails with the missing Port
        // message.
        if (hostname == null && channelName == null && port == -1) 
        {
            if (CCDTFile != null)
            {
                File ccdtFile = new File(CCDTFile);
                if (!ccdtFile.exists())
                {
                    throw new IllegalArgumentException("Error: The CCDT file does not exists : " + CCDTFile);
                }
            }
        }
        else
        {
            if (hostname == null)
            {
                throw new IllegalArgumentException("Missing the XML tag: Hostname within MQ.");
            }
            if (channelName == null)
            {
                throw new IllegalArgumentException("Missing the XML tag: ChannelName within MQ.");
            }
            if (port == -1)
            {
                throw new IllegalArgumentException("Missing the XML tag: Port within MQ.");
            }
            if (CCDTFile != null)
            {
                throw new IllegalArgumentException("The user cannot specify both channelname/hostname/port and CCDTFile.  Please specify only one method of connecting to the remote queue manager.");
            }
        }
    }	
}
