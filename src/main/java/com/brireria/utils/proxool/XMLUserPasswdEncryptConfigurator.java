/*
 * Reads connection-pool definitions from XML as a SAX handler. Each pool is then either registered
 * with ProxoolFacade or kept as a JdbcConfig holding its driver, URL, user and password.
 * startElement resets the per-pool fields at each <proxool> and stores <property> attributes found
 * under <driver-properties>. endElement turns the text of other nested elements into pool
 * settings. At </proxool> it builds the pool URL, lets an optional external source replace the
 * driver and credentials, and decrypts them before registering. The fields carry state from one
 * callback to the next, so callbacks must arrive in document order from a single parse.
 */
package com.brireria.utils.proxool;

import com.brireria.dbsourceplugin.DBSoucreFactory;
import com.zallenor.utils.ClassLoaderUtils;
import com.zallenor.utils.ConfigUtils;

import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLUserPasswdEncryptConfigurator extends DefaultHandler {

    private static final String TRUE = "true";
	/** The log object */
    private static final Log LOG = LogFactory.getLog(XMLUserPasswdEncryptConfigurator.class);

    /** The contents of the current element(used for the property element's value attributes) */
    private StringBuffer content = new StringBuffer();
	/** Collected pool configurations, keyed by alias, when pools are not registered */
	private HashMap<String, JdbcConfig> configs = new HashMap<String, JdbcConfig>( );
    /** The alias of the pool */
    private String poolName;
    /** The driver class */
    private String driverClass;
    /** The driver URL */
    private String driverUrl;
    /** The pool properties (registered through the <property> elements) */
    private Properties properties = new Properties( );

    // Elements
    private static final String PROXOOL                     = "proxool";
    private static final String DRIVER_PROPERTIES           = "driver-properties";
    
    /**
     * These arrive as nested element text, so setProxoolProperty stores them as
     * "proxool.decrypt-class" and "proxool.decrypt-user", which are the keys decrypt_user_password
     * looks up.
     */
    private static final String DECRYPT_CLASS               = "decrypt-class";
    private static final String DECRYPT_USER                = "decrypt-user"; //default false
    
    private static final String PROPERTY                    = "property";
    // Attributes
    private static final String NAME                        = "name";
    private static final String VALUE                       = "value";

    /** true if we are inside delegate properties */
    private boolean insideDelegateProperties;

    /** true if we are inside a proxool element */
    private boolean insideProxool;
    

    /**
     * When true, each finished pool goes to ProxoolFacade; when false it is collected into configs
     * for getConfigs.
     */
    private boolean isregisterConnectionPool;
    /**
     * Constructor
     */
    public XMLUserPasswdEncryptConfigurator( ) {
        // The default constructor registers pools with Proxool.
        this(true);
    }

    public XMLUserPasswdEncryptConfigurator(boolean isregisterConnectionPool) {
      this.isregisterConnectionPool=isregisterConnectionPool;
    }


    public void startElement(String uri, String lname, String qname,Attributes attributes) throws org.xml.sax.SAXException {  	
        // Content is reset at every opening tag, so endElement sees only the text after the
        // innermost start tag, which is that element's own text.
        content.setLength(0);

        // Elements from any other namespace are ignored both here and in endElement.
        if(!namespaceOk(uri)) {
            return;
        }
        String elementName = getElementName(uri, lname, qname);
        if (elementName.equals(PROXOOL)) {
            
            if (insideProxool) {
                throw new SAXException("A <" + PROXOOL + "> element can't contain another <" + PROXOOL + "> element.");
            }
            insideProxool = true;
            
            // Properties are shared across pools, so clearing them here keeps one pool's settings
            // out of the next.
            properties.clear();
            driverClass = null;
            driverUrl = null;
            
        }
        if (insideProxool) {
            // Here we assume that the only nested elements are property elements
            if (elementName.equals(DRIVER_PROPERTIES)) {
                insideDelegateProperties = true;
            } else if (insideDelegateProperties && elementName.equals(PROPERTY)) {
                // Only <property> elements directly inside <driver-properties> read attributes;
                // their values come from name/value attributes, not element text.
                setDriverProperty(attributes);
            }
        }
    }
    
    public void characters(char[] chars, int start, int length) throws SAXException {
        // Text outside any <proxool> is dropped, since nothing there is turned into a setting.
        if (insideProxool) {
            content.append(chars, start, length);
        }
    }
    
	/**
	 * Runs only if a decrypt class was configured. The password is always passed through the
	 * decryptor; the user only when decrypt-user is "true" in any letter case, so "TRUE" also
	 * enables it.
	 */
	private void decrypt_user_password() throws SAXException {
		String ec = properties.getProperty(PROXOOL+"."+DECRYPT_CLASS);
		if(ec != null){
			DecryptTool dec=null;

			try {
			    // A decryptor that cannot be created is reported as a SAXException naming the
			    // class, which stops the parse.
			    dec = DecryptToolFactory.getDecrypTool(ec);
            } catch (Exception e) {        
                throw new SAXException(new StringBuilder("new Class [").append(ec).append("] fail!").toString(), e);
            }
			
			String decryptuser = properties.getProperty(PROXOOL+"."+DECRYPT_USER);
			boolean isdecryptuser =false;
			if(decryptuser!=null&&decryptuser.equalsIgnoreCase(TRUE))
			{
				isdecryptuser=true;
			}
           
			if(isdecryptuser){
				String user =properties.getProperty("user");
				properties.setProperty("user", dec.decrypt(user));
			}
			
			
			String password =properties.getProperty("password");
			properties.setProperty("password", dec.decrypt(password));
			
					
		}
		

		
	}
    
    public void endElement(String uri, String lname, String qname) throws SAXException {
        if(!namespaceOk(uri)) {
            return;
        }
        String elementName = getElementName(uri, lname, qname);
        if (elementName.equals(PROXOOL)) {
         
            // This check runs before dbSourcePlugin, so the XML must define both values even when
            // the external source later replaces them.
            if (driverClass == null || driverUrl == null) {
                throw new SAXException("You must define the driver-class and the driver-url.");
            }
            
            // Creates the pool's URL
            StringBuffer url = new StringBuffer( );
            url.append(PROXOOL);
            
            // Called before the URL is assembled, so a replaced driver class and URL end up in the
            // URL.
            dbSourcePlugin();
            
			// With alias "db1", driver "a.Driver" and URL "jdbc:x:y" the result is
			// "proxool.db1:a.Driver:jdbc:x:y"; with no alias it is "proxool:a.Driver:jdbc:x:y".
			if (poolName != null) { 
                   url.append(".");
                   url.append(poolName);
            }
			
            url.append(":");
            url.append(driverClass);
            url.append(":");
            url.append(driverUrl);
            
            if(LOG.isDebugEnabled())
            {
            	LOG.debug(new StringBuilder("Created url: ").append(url).toString());
            }
            
            // Decryption runs after dbSourcePlugin, so credentials taken from the external source
            // are decrypted too.
            decrypt_user_password();
            
            // Registers the pool
            try {
            	if(isregisterConnectionPool){
            		ProxoolFacade.registerConnectionPool(url.toString( ), properties);            		
            	} else {
            		JdbcConfig config = new JdbcConfig();
            		config.setDriverClass(this.getDriverClass());
            		config.setDriverUrl(this.getDriverUrl());
            		config.setUsername(this.getProperties().getProperty("user"));
            		config.setPassword(getProperties().getProperty("password"));
            		// Keyed by alias; a repeated alias replaces the earlier entry, and a pool
            		// without an alias is stored under the null key.
            		configs.put(poolName, config);
            		
            	}
                
            } catch (ProxoolException e) {
                throw new SAXException(e);
            }
            // Cleared after registration, so the block below is skipped for the closing </proxool>
            // itself.
            insideProxool = false;
        }
        if (insideProxool && !elementName.equals(PROXOOL)) {
            if (elementName.equals(DRIVER_PROPERTIES)) {
                insideDelegateProperties = false;
            } else if (!insideDelegateProperties) {
                setProxoolProperty(elementName, content.toString( ).trim( ));
            }
        }
    }
    
    /**
     * Active only when the system property is set. It loads an XML config, instantiates the class
     * named by "sourceclass", and replaces the driver class, URL, user and password for the
     * current alias. An unknown alias and any loading error both end the parse as a SAXException.
     */
    private void dbSourcePlugin() throws SAXException {
		if(System.getProperty("com.brireria.dbsourceplugin.config")!=null)
		{
			try {

				Configuration conf =ConfigUtils.loadXML(ConfigUtils.getSystemProperties().getString("com.brireria.dbsourceplugin.config"));
				DBSoucreFactory factory = (DBSoucreFactory)ClassLoaderUtils.loadClass(conf.getString("sourceclass")).newInstance();

				factory.initDBSource();
				
				if(factory.isExisted(poolName))
				{
					driverClass = factory.getDriverClass(poolName);
					driverUrl = factory.getDriverURL(poolName);
					
					Properties pros = factory.getProperties(poolName);
					
				    properties.put("user", pros.get("user"));
		            properties.put("password", pros.get("password"));
					
					System.out.println("proxool environment value get from DBSoucreFactory");
				}else{
					throw new SAXException("can't find correspond proxool alias");
				}
				
				
			} catch (Exception e) {
				throw new SAXException(e);
			}
			
		
		}
	}

	/**
     * Sets a property of the pool
     * 
     */
    private void setProxoolProperty(String localName, String value) {
		// "alias", "driver-class" and "driver-url" fill fields; every other element name becomes a
		// "proxool."-prefixed pool property.
		if (localName.equals("alias")) {
			poolName = value;
		} else if (localName.equals("driver-class")) {
			driverClass = value;
		} else if (localName.equals("driver-url")) {
			driverUrl = value;
		} else {
			if (LOG.isDebugEnabled()){
                LOG.debug(new StringBuilder("Setting property '").append(PROXOOL).append(".").append(localName).append("' to value '").append(value).append("'.").toString());
            }
    
            // For example, <maximum-connection-count>10</maximum-connection-count> is stored as
            // "proxool.maximum-connection-count" = "10".
            properties.put(new StringBuilder(PROXOOL).append(".").append(localName).toString(), value);
        }
    }
    
    /**
     * Sets a property of one of the current driver's properties
     * 
     */
    private void setDriverProperty(Attributes attributes) throws SAXException {
        String name = attributes.getValue(NAME);
        String value = attributes.getValue(VALUE);
        // An empty value is accepted; only a missing value or an empty or missing name is
        // rejected.
        if (name == null || name.length( ) < 1 || value == null) {
            throw new SAXException("Name or value attribute missing from property element." + "Name: '" + name + "' Value: '" + value + "'.");
        }
        if (LOG.isDebugEnabled( )) {
        	 // Any name containing "password" in any case is masked in the log, but the real value
        	 // is still stored.
        	 if(name.toLowerCase().indexOf("password")>-1){
        		 LOG.debug(new StringBuilder("Adding driver property: ").append(name).append("=").append("*******").toString());
        	 }else{
        		 LOG.debug(new StringBuilder("Adding driver property: ").append(name).append("=").append(value).toString());
        	 }
        	
         }
        // Stored without a prefix, so "user" and "password" properties here are the ones
        // decrypt_user_password rewrites.
        properties.put(name, value);
    }

	/**
	 * Just logs the warning	
	 */
	public void warning(SAXParseException e) throws SAXException {
	    // Warnings are logged at debug level only and parsing continues.
	    LOG.debug("The saxparser reported a warning.", e);
	}
	
	/**
	 * rethrows the input
	 */
	public void error(SAXParseException e) throws SAXException {
	    // Rethrowing makes recoverable parse errors stop the parse like fatal ones.
	    throw e;
	}
	
	/**
	 * rethrows the input
	 */
	public void fatalError(SAXParseException e) throws SAXException {
	    throw e;
	}
	
	private String getElementName(String uri, String lname, String qname) {
	    // Without a namespace URI the qualified name is used; with one, the local name is used.
	    return (uri == null || "".equals(uri) ? qname : lname);
	}
	
	private boolean namespaceOk(String uri) {
	    // Accepts a null or empty URI, or exactly this one string.
	    return (uri == null || uri.length( ) == 0 || uri.equals("The latest version is available at http://proxool.sourceforge.net/xml-namespace") ? true : false);
	}
	
	public String getDriverClass() {
		return driverClass;
	}
	public String getDriverUrl() {
		return driverUrl;
	}
	/**
	 * Returns the live Properties object, so changes by the caller affect the same pool settings.
	 */
	public Properties getProperties( ) {
	    return properties;
	}
	
	public HashMap<String, JdbcConfig> getConfigs() {
		return configs;
	}
}
