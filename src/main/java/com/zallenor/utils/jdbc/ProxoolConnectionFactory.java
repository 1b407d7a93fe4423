/*
 * Gets connections from a Proxool pool. configure registers the pools described in the given
 * properties and records the alias, and getConnection asks DriverManager for the "proxool.<alias>"
 * URL, so configure must run first.
 */
package com.zallenor.utils.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.configuration.PropertyConfigurator;

/**
 * Help everybody out from retrieving connection from datasource like
 * <code>javax.sql.DataSource</code> <code>java.sql.Driver</code>. Make thing
 * more easier
 * 
 */
public class ProxoolConnectionFactory extends ConnectionFactory
{
        @Override
        protected void configure(Properties config) throws SQLException
        {
                try
                {
                        PropertyConfigurator.configure(config);
                        alias = "proxool." + config.getProperty("jdbc.proxool.alias");
                }
                catch (ProxoolException e)
                {
                        // Proxool's configuration error is wrapped, so callers only have to handle
                        // SQLException.
                        throw new SQLException(e);
                }
        }

        public Connection getConnection() throws SQLException
        {
                return DriverManager.getConnection(alias);
        }

        private String alias;
}
