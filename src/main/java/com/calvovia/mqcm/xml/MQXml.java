/*
 * Reads one MQ connection XML file into raw strings and hands them out through getters, turning
 * some of them into numbers with defaults. readXMLFile must be called first. It parses the file
 * with DTD validation, looks up each known child element directly under the root, and stores its
 * trimmed text, leaving the field null when the element is absent. The getters return those
 * strings unchanged, except that the monitor channel name falls back to "*", the refresh rate to
 * 60, and both port getters to -1 when the text is missing or not a number. MQObject.checkQM
 * copies every value out of a fresh instance and validates the set.
 */
package com.calvovia.mqcm.xml;

import com.calvovia.mqcm.objects.CWConstants;
import com.calvovia.mqcm.xml.DTD.ResolveLocalDTD;

import java.io.File;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The MQXml class is used to parse the input XML file containing
 * the MQ connection information.
 */

public class MQXml 
{
    /**
     * The file path is built by prefixing this directory, so a name such as cm.xml becomes
     * mq/cm.xml where the separator is a slash.
     */
    public  final static String MQ_PATH                    = "mq" + File.separator;
    /**
     * Names are matched exactly, case included, and only against direct children of the root
     * element; nested elements with these names are not found.
     */
    private final String MONITOR_CHL_NAME_ELEMENT          = "MonitorChannelName";
    private final String REFRESH_RATE_ELEMENT              = "RefreshRate";
    private final String CCDTFILE_ELEMENT                  = "CCDTFile";
	private final String QMGRNAME_ELEMENT                  = "QMgrName";
    private final String HOSTNAME_ELEMENT                  = "Hostname";
	private final String PORT_ELEMENT                      = "Port";
    private final String CHANNELNAME_ELEMENT               = "ChannelName";
	private final String USERID_ELEMENT                    = "UserID";
	private final String PASSWORD_ELEMENT                  = "Password";
	private final String SECURITYEXIT_ELEMENT              = "SecurityExit";
    private final String SECURITYEXITPATH_ELEMENT          = "SecurityExitPath";
    private final String CIPHERSUITENAME_ELEMENT           = "CipherSuiteName";
    private final String DISTINGUISHEDNAME_ELEMENT         = "DistinguishedName";
    private final String TRUSTEDSTORE_ELEMENT              = "TrustedStore";
    private final String TRUSTEDSTOREPASSWD_ELEMENT        = "TrustedStorePasswd";
    private final String KEYSTORE_ELEMENT                  = "KeyStore";
    private final String KEYSTOREPASSWD_ELEMENT            = "KeyStorePasswd";
    private final String LDAPSERVER_ELEMENT                = "LDAPServer";
    private final String LDAPSERVERPORT_ELEMENT            = "LDAPServerPort"; 
	
	/**
	 * Each field holds the raw trimmed text of one element, and null means no file read so far
	 * contained that element. Fields are not reset between calls, so reading a second file with
	 * the same instance keeps the first file's values wherever the second lacks an element.
	 */
	private String _qMgrName                          = null;
	private String _monitorChlName                    = null;
    private String _refreshRate                       = null;
    private String _fileCCDT                          = null;
	private String _hostname                          = null;
    private String _channelName                       = null;
	private String _port                              = null;
	private String _userID                            = null;
	private String _password                          = null;
	private String _securityExit                      = null;
    private String _securityExitPath                  = null;
    private String _cipherSuiteName                   = null;
    private String _distinguishedName                 = null;
    private String _trustedStore                      = null;
    private String _trustedStorePasswd                = null;
    private String _keyStore                          = null;
    private String _keyStorePasswd                    = null;
    private String _ldapServer                        = null;
    private String _ldapServerPort                    = null;	
		
	public void readXMLFile(String xmlFile) throws JDOMException, IOException
	{
		//-------------------------------------------------------
		// SAXBuilder with DTD validation
		//-------------------------------------------------------
        SAXBuilder builder = new SAXBuilder(true);
      	// Entity lookups, including the DTD named in the DOCTYPE, go through ResolveLocalDTD,
      	// which is given the DTD file name from CWConstants.
      	builder.setEntityResolver(new ResolveLocalDTD(CWConstants.MQ_DTD));
      	// The DTD is still loaded for validation; only external general entities are refused
      	builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      	
        // Because the builder validates, a document that breaks the DTD, malformed XML or an
        // unreadable file ends here with JDOMException or IOException, before any field is set.
        Document doc = builder.build(MQ_PATH + xmlFile);
        Element rootNode = doc.getRootElement();
        
        // getTextTrim strips surrounding whitespace, so an element that is empty or holds only
        // spaces yields "" rather than null.
        if (rootNode.getChild(MONITOR_CHL_NAME_ELEMENT) != null)
        {
        	_monitorChlName = rootNode.getChild(MONITOR_CHL_NAME_ELEMENT).getTextTrim();
        }
        if (rootNode.getChild(REFRESH_RATE_ELEMENT) != null)
        {
            _refreshRate = rootNode.getChild(REFRESH_RATE_ELEMENT).getTextTrim();
        }
        if (rootNode.getChild(QMGRNAME_ELEMENT) != null)
        {
            _qMgrName = rootNode.getChild(QMGRNAME_ELEMENT).getTextTrim();
        }
        if (rootNode.getChild(CCDTFILE_ELEMENT) != null)
        {
            _fileCCDT = rootNode.getChild(CCDTFILE_ELEMENT).getTextTrim();
        }
        if (rootNode.getChild(HOSTNAME_ELEMENT) != null)
        {
        	_hostname = rootNode.getChild(HOSTNAME_ELEMENT).getTextTrim();
        }
        if (rootNode.getChild(PORT_ELEMENT) != null)
        {
        	_port = rootNode.getChild(PORT_ELEMENT).getTextTrim();
        }
        if (rootNode.getChild(CHANNELNAME_ELEMENT) != null)
        {
        	_channelName = rootNode.getChild(CHANNELNAME_ELEMENT).getTextTrim();
        }
        if (rootNode.getChild(USERID_ELEMENT) != null)
        {
        	_userID = rootNode.getChild(USERID_ELEMENT).getTextTrim();
        }
        if (rootNode.getChild(PASSWORD_ELEMENT) != null)
        {
        	_password = rootNode.getChild(PASSWORD_ELEMENT).getTextTrim();
        }
        if (rootNode.getChild(SECURITYEXIT_ELEMENT) != null)
        {
        	_securityExit = rootNode.getChild(SECURITYEXIT_ELEMENT).getTextTrim();
        }
        if (rootNode.getChild(SECURITYEXITPATH_ELEMENT) != null)
        {
            _securityExitPath = rootNode.getChild(SECURITYEXITPATH_ELEMENT).getTextTrim();
        }
        if (rootNode.getChild(CIPHERSUITENAME_ELEMENT) != null)
        {
            _cipherSuiteName = rootNode.getChild(CIPHERSUITENAME_ELEMENT).getTextTrim();
        }
        if (rootNode.getChild(DISTINGUISHEDNAME_ELEMENT) != null)
        {
            _distinguishedName = rootNode.getChild(DISTINGUISHEDNAME_ELEMENT).getTextTrim();
        }
        if (rootNode.getChild(TRUSTEDSTORE_ELEMENT) != null)
        {
            _trustedStore = rootNode.getChild(TRUSTEDSTORE_ELEMENT).getTextTrim();
        }
        if (rootNode.getChild(TRUSTEDSTOREPASSWD_ELEMENT) != null)
        {
            _trustedStorePasswd = rootNode.getChild(TRUSTEDSTOREPASSWD_ELEMENT).getTextTrim();
        }
        if (rootNode.getChild(KEYSTORE_ELEMENT) != null)
        {
            _keyStore = rootNode.getChild(KEYSTORE_ELEMENT).getTextTrim();
        }
        if (rootNode.getChild(KEYSTOREPASSWD_ELEMENT) != null)
        {
            _keyStorePasswd = rootNode.getChild(KEYSTOREPASSWD_ELEMENT).getTextTrim();
        }
        if (rootNode.getChild(LDAPSERVER_ELEMENT) != null)
        {
            _ldapServer = rootNode.getChild(LDAPSERVER_ELEMENT).getTextTrim();
        }
        if (rootNode.getChild(LDAPSERVERPORT_ELEMENT) != null)
        {
            _ldapServerPort = rootNode.getChild(LDAPSERVERPORT_ELEMENT).getTextTrim();
        }
	}

	/**
	 * The plain getters return the stored text unchanged, or null when the element was absent.
	 */
	public String getCCDTFile()
	{
		return _fileCCDT;
	}

	public String getQMgrName()
	{
		return _qMgrName;
	}

    /**
     * Returns "*" only when the element was absent; an empty element returns "", which
     * MQObject.checkQM rejects.
     */
    public String getMonitorChannelName()
    {
        if (_monitorChlName != null)
        {
            return _monitorChlName;
        }
        else
        {
            return "*";
        }
    }
    
    /**
     * Missing or non-numeric text falls back to 60, because Integer.parseInt throws
     * NumberFormatException for null as well as for bad digits. For example, "30" gives 30 and
     * "abc" gives 60. "-5" passes through as -5, since no range is checked.
     */
    public int getRefreshRate()
    {
        int intValue = 60;
        
        try
        {
            intValue = Integer.parseInt(_refreshRate);
        }
        catch (NumberFormatException e)
        {
            intValue = 60;
        }
        
        return intValue;
    }

	public String getHostname()
	{
		return _hostname;
	}

    public String getChannelName()
    {
        return _channelName;
    }
	
	/**
	 * Integer.parseInt(null) and parseInt("") both throw NumberFormatException, so a missing,
	 * empty or non-numeric Port gives -1, the value MQObject.checkQM treats as no port. For
	 * example, "1414" gives 1414 and "14a" gives -1.
	 */
	public int getPort()
	{
		int port = 1414;
		
		try
		{
			port = Integer.parseInt(_port);
		}
		catch (NumberFormatException e)
		{
			port = -1;
		}
		
		return port;
	}

	public String getUserID()
	{
		return _userID;
	}

	public String getPassword()
	{
		return _password;
	}

	public String getSecurityExit()
	{
		return _securityExit;
	}
    
    public String getSecurityExitPath()
    {
        return _securityExitPath;
    }
    
    public String getCipherSuiteName()
    {
        return _cipherSuiteName;
    }
    
    public String getDistinguishedName()
    {
        return _distinguishedName;
    }

    public String getTrustedStore()
    {
        return _trustedStore;
    }
    
    public String getTrustedStorePasswd()
    {
        return _trustedStorePasswd;
    }

    public String getKeyStore()
    {
        return _keyStore;
    }
    
    public String getKeyStorePasswd()
    {
        return _keyStorePasswd;
    }

    public String getLdapServer()
    {
        return _ldapServer;
    }
    
    /**
     * Uses the same parsing as getPort: "636" gives 636, and an absent, empty or non-numeric
     * LDAPServerPort gives -1.
     */
    public int getLdapServerPort()
    {
        int port = 389;
        
        try
        {
            port = Integer.parseInt(_ldapServerPort);
        }
        catch (NumberFormatException e)
        {
            port = -1;
        }
        
        return port;
    }
}
