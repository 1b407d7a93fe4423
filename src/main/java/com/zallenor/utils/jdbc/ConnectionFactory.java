package com.zallenor.utils.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A source of JDBC connections, set up once from properties.
 */
public abstract class ConnectionFactory
{
        /**
         * Sets the factory up from the given properties.
         */
        public void initialize(Properties config) throws SQLException
        {
                configure(config);
        }

        protected abstract void configure(Properties config) throws SQLException;

        public abstract Connection getConnection() throws SQLException;
}
